package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that shows its tile as a channel map, always with the fixed value 9.
 */
final class ScaleTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.showChannelMap(9);
	}
	
	ScaleTileAction(CellPanel tile) {
		this.tile = tile;
	}
	
	private CellPanel tile;
}
