/*
 * Popup-menu listener that asks its ImageGridPanel to remove a column through removeColumn, which
 * refuses when both edge columns hold tiles.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveEmptyColumnAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		panel.removeColumn();
	}
	
	RemoveEmptyColumnAction(ImageGridPanel panel) {
		this.panel = panel;
	}
	
	private ImageGridPanel panel;
}
