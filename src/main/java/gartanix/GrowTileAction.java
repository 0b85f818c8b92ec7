package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls showMoment2 on its tile.
 */
final class GrowTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.showMoment2();
	}
	
	GrowTileAction(CellPanel tile) {
		this.tile = tile;
	}
	
	private CellPanel tile;	
}
