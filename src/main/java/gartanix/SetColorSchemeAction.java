package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sets a tile's color scheme and reloads its file to show it.
 */
final class SetColorSchemeAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		// The scheme goes first, since the file is reloaded through it.
		tile.polarisationProduct = scheme;
		tile.loadFile(tile.filePath);
	}
	
	SetColorSchemeAction(CellPanel tile, PolarisationProduct scheme) {
		this.tile = tile;
		this.scheme = scheme;
	}
	
	private PolarisationProduct scheme;
	private CellPanel tile;
}
