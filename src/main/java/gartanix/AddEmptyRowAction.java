/*
 * Popup-menu listener that adds one row to its ImageGridPanel's grid through addRow, after which
 * all tiles are laid out again.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddEmptyRowAction implements ActionListener {
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		panel.addRow();
	}
	
	AddEmptyRowAction(ImageGridPanel panel) {
		this.panel = panel;
	}
	
	private ImageGridPanel panel;
}
