package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls refreshRange on its tile.
 */
final class ResetTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.refreshRange();
	}
	
	ResetTileAction(CellPanel tile) {
		this.tile = tile;
	}
	
	private CellPanel tile;
}
