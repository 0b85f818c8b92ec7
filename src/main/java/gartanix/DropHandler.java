/*
 * Accepts drags of files, either as a file list or as URI text, onto the image grid, and loads
 * each dropped file into a tile chosen by comparing the file with what the tiles already hold.
 * canImport runs as the drag moves and again at the start of importData, so the tile highlight it
 * draws follows the pointer up to the drop point. Tiles are read from the static Test.grid, and
 * each file is loaded, added to a tile or replaces one through CellPanel and grid methods.
 */
package gartanix;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.TransferHandler;
import javax.swing.border.LineBorder;

import nom.tam.fits.Fits;

final class DropHandler extends TransferHandler
{
    private DataFlavor uriFlavor;
    private Test owner;
    
    DropHandler(final Test owner) {
        super();
        this.owner = owner;
        try {
            // A second flavor, for drops that list files as URI text rather than as a
            // java.util.List of File.
            this.uriFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
        }
        catch (Exception ex) {}
    }
    
    @Override
    public final boolean canImport(final TransferSupport transferSupport) {
        // Returns true at the first flavor that is a file list or a URI list. Each such call
        // redraws every tile's border: 2 pixels on the tile under the drop point and 0 on the
        // rest.
        for (final DataFlavor flavor : transferSupport.getDataFlavors()) {
            if (DataFlavor.javaFileListFlavor.equals(flavor) || this.uriFlavor.equals(flavor)) {
                final Component component = Test.grid.getComponentAt(this.owner.toGridCoordinates(transferSupport.getDropLocation().getDropPoint()));
                for (final CellPanel tile : (ArrayList<CellPanel>)Test.grid.grid.items) {
                    int thickness = 0;
                    if (component != null && component instanceof CellPanel && tile.equals(component)) {
                        thickness = 2;
                    }
                    tile.setBorder(new LineBorder(new Color(100, 100, 255), thickness));
                }
                return true;
            }
        }
        return false;
    }
    
    @Override
    public final boolean importData(final TransferSupport transferSupport) {
        // Running canImport again also sets the borders for the final drop point.
        if (this.canImport(transferSupport)) {
            try {
                boolean droppedOnTile = false;
                final Component component = Test.grid.getComponentAt(this.owner.toGridCoordinates(transferSupport.getDropLocation().getDropPoint()));
                // instanceof is already false for null, so droppedOnTile is true only when a
                // CellPanel is under the drop point.
                if (component != null && component instanceof CellPanel) {
                    droppedOnTile = true;
                }
                List files = null;
                final Transferable transferable = transferSupport.getTransferable();
                // When both flavors are offered, the file list is used.
                if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    files = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
                }
                else if (transferable.isDataFlavorSupported(this.uriFlavor)) {
                    // If neither flavor is present, files stays null and the loop below throws.
                    files = parseUriList((String)transferable.getTransferData(this.uriFlavor));
                }
                // Entries that are not Files are skipped. Each file is handled on its own, so a
                // failure on one is printed and the rest are still loaded.
                for (final Object entry : files) {
                    if (!(entry instanceof File)) {
                        continue;
                    }
                    final File file = (File)entry;
                    try {
                        final Fits fits = new Fits(file.getAbsolutePath());
                        boolean appended = false;
                        boolean replace = false;
                        CellPanel tile;
                        if (droppedOnTile) {
                            // When the drop lands on an empty tile, the file is loaded into it
                            // directly.
                            tile = (CellPanel)component;
                            // For an already loaded target: a matching header tries loadStokes on
                            // that tile, an overlapping image marks the tile for replacement, and
                            // anything else searches the other tiles.
                            if (tile.loaded) {
                                if (tile.matchesHeader(fits)) {
                                    appended = tile.loadStokes(fits);
                                }
                                else if (tile.overlapsImage(fits)) {
                                    replace = true;
                                }
                                else {
                                    // look for another tile that fits this file, or an empty one
                                    boolean found = false;
                                    // The first other tile in grid order that matches the header,
                                    // overlaps the image or is not loaded is taken. The search
                                    // therefore stops at an unloaded tile even if a matching one
                                    // comes later.
                                    for (final CellPanel other : (ArrayList<CellPanel>)Test.grid.grid.items) {
                                        if (other == tile) {
                                            continue;
                                        }
                                        if (other.loaded) {
                                            if (other.matchesHeader(fits)) {
                                                appended = other.loadStokes(fits);
                                                found = true;
                                            }
                                            else if (other.overlapsImage(fits)) {
                                                found = replace = true;
                                            }
                                        }
                                        else {
                                            found = true;
                                        }
                                        if (found) {
                                            tile = other;
                                            break;
                                        }
                                    }
                                    // When nothing was found, an empty tile is used; if there is
                                    // none, a new tile is added and, as the last item, used.
                                    if (!found && (tile = Test.grid.grid.findEmptyTile()) == null) {
                                        Test.grid.addTile();
                                        tile = (CellPanel)Test.grid.grid.items.get(Test.grid.grid.items.size() - 1);
                                    }
                                }
                            }
                        }
                        else if ((tile = Test.grid.grid.findEmptyTile()) == null) {
                            Test.grid.addTile();
                            tile = (CellPanel)Test.grid.grid.items.get(Test.grid.grid.items.size() - 1);
                        }
                        // Both the appended case and the default case load from the path; only
                        // replace hands over the already open Fits object.
                        if (appended) {
                            tile.loadFile(file.getAbsolutePath());
                        }
                        else if (replace) {
                            tile.loadFits(fits);
                        }
                        else {
                            tile.loadFile(file.getAbsolutePath());
                        }
                        // The Fits object is opened before the header checks and closed after
                        // loading.
                        fits.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return true;
            }
            catch (UnsupportedFlavorException | IOException ex) {
                return false;
            }
        }
        return false;
    }
    
    private static List parseUriList(final String text) {
        final ArrayList<File> files = new ArrayList<File>(1);
        // CR and LF are each separate delimiters, so a CRLF pair or an empty line produces no
        // empty token.
        final StringTokenizer stringTokenizer = new StringTokenizer(text, "\r\n");
        while (stringTokenizer.hasMoreTokens()) {
            final String line = stringTokenizer.nextToken();
            if (!line.startsWith("#")) {
                try {
                    files.add(new File(new URI(line)));
                }
                catch (Exception ex) {}
            }
        }
        return files;
    }
}
