package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls grow on its tile.
 */
final class GrowTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.grow();
	}
	
	GrowTileAction(ImageTile tile) {
		this.tile = tile;
	}
	
	private ImageTile tile;	
}
