/*
 * Popup-menu listener that asks its ImageGridPanel to drop a row through removeRow, which refuses
 * when both edge rows hold tiles.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveEmptyRowAction implements ActionListener {
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		panel.removeRow();
	}
	
	RemoveEmptyRowAction(ImageGridPanel panel) {
		this.panel = panel;
	}
	
	private ImageGridPanel panel;
}
