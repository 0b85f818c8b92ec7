package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls showFlipbook on its tile.
 */
final class FlipTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.showFlipbook();
	}
	
	FlipTileAction(CellPanel tile) {
		this.tile = tile;
	}
	
	private CellPanel tile;	
}
