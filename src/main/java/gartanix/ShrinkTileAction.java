package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls shrink on its tile.
 */
final class ShrinkTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.shrink();
	}
	
	ShrinkTileAction(ImageTile tile) {
		this.tile = tile;
	}
	
	private ImageTile tile;	
}
