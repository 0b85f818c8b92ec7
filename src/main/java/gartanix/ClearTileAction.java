package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that calls clear on its tile.
 */
final class ClearTileAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		tile.clear();
	}
	
	ClearTileAction(ImageTile tile) {
		this.tile = tile;
	}
	
	private ImageTile tile;
}
