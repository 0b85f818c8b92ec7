package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls showPeakMap on its tile.
 */
final class ShrinkTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.showPeakMap();
	}
	
	ShrinkTileAction(CellPanel tile) {
		this.tile = tile;
	}
	
	private CellPanel tile;	
}
