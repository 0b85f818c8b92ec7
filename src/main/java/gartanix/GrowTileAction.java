package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls showSigmaMoment1 on its tile.
 */
final class GrowTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.showSigmaMoment1();
	}
	
	GrowTileAction(CellPanel tile) {
		this.tile = tile;
	}
	
	private CellPanel tile;	
}
