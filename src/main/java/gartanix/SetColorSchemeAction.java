package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sets a tile's color scheme and redraws it with the tile's default map.
 */
final class SetColorSchemeAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		// The scheme goes first, since the map is applied through it.
		tile.colorScheme = scheme;
		tile.applyColorMap(tile.defaultMap);
	}
	
	SetColorSchemeAction(CellPanel tile, PolarisationProduct scheme) {
		this.tile = tile;
		this.scheme = scheme;
	}
	
	private PolarisationProduct scheme;
	private CellPanel tile;
}
