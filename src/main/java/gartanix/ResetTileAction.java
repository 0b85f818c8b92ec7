package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls reset on its tile.
 */
final class ResetTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.reset();
	}
	
	ResetTileAction(ImageTile tile) {
		this.tile = tile;
	}
	
	private ImageTile tile;
}
