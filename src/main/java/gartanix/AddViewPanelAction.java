/*
 * Popup-menu listener that adds a new tile at the panel's clickPoint, the spot GridMouseHandler
 * stored at the last right click.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddViewPanelAction implements ActionListener {	
	@Override
	public final void actionPerformed(ActionEvent e) {
		panel.addTileAt(panel.clickPoint);
	}
	
	AddViewPanelAction(ImageGridPanel panel) {
		this.panel = panel;
	}
	
	private ImageGridPanel panel;
}
