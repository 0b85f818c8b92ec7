package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sets a tile's color product and reloads its file to show it.
 */
final class SetColorSchemeAction implements ActionListener {
	@Override
	public final void actionPerformed(ActionEvent e) {
		// The product goes first, since the file is reloaded through it.
		tile.polarisationProduct = product;
		tile.loadFile(tile.filePath);
	}
	
	SetColorSchemeAction(CellPanel tile, PolarisationProduct product) {
		this.tile = tile;
		this.product = product;
	}
	
	private PolarisationProduct product;
	private CellPanel tile;
}
