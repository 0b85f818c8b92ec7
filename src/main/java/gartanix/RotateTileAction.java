package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls openPvPanel on its tile.
 */
final class RotateTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.openPvPanel();
	}
	
	RotateTileAction(CellPanel tile) {
		this.tile = tile;
	}
	
	private CellPanel tile;
}
