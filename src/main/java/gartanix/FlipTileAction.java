package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls flip on its tile.
 */
final class FlipTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.flip();
	}
	
	FlipTileAction(ImageTile tile) {
		this.tile = tile;
	}
	
	private ImageTile tile;	
}
