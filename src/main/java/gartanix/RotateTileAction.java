package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls rotate on its tile.
 */
final class RotateTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.rotate();
	}
	
	RotateTileAction(ImageTile tile) {
		this.tile = tile;
	}
	
	private ImageTile tile;
}
