package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that scales its tile, always by the fixed value 9.
 */
final class ScaleTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.scale(9);
	}
	
	ScaleTileAction(ImageTile tile) {
		this.tile = tile;
	}
	
	private ImageTile tile;
}
