package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls openPvcCurve on its tile.
 */
final class ClearTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.openPvcCurve();
	}
	
	ClearTileAction(CellPanel tile) {
		this.tile = tile;
	}
	
	private CellPanel tile;
}
