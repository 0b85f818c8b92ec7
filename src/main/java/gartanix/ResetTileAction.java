package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls showMoment1 on its tile.
 */
final class ResetTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.showMoment1();
	}
	
	ResetTileAction(CellPanel tile) {
		this.tile = tile;
	}
	
	private CellPanel tile;
}
