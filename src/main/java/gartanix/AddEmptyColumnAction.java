/*
 * Popup-menu listener that adds one column to its ImageGridPanel's grid through addColumn, which
 * then lays out every tile again.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddEmptyColumnAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		panel.addColumn();
	}
	
	AddEmptyColumnAction(ImageGridPanel panel) {
		this.panel = panel;
	}
	
	private ImageGridPanel panel;
}
