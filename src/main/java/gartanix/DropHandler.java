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

/**
 * Accepts files dropped onto the grid, either as a native file list or as a text/uri-list.
 */
final class DropHandler extends TransferHandler
{
    private DataFlavor uriFlavor;
    private Test owner;
    
    DropHandler(final Test owner) {
        super();
        this.owner = owner;
        try {
            // If this flavor fails to build, uriFlavor stays null and canImport will throw when it
            // compares against it.
            this.uriFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
        }
        catch (Exception ex) {}
    }
    
    @Override
    public final boolean canImport(final TransferSupport transferSupport) {
        // Hovering with a supported flavor also draws a 2-pixel border on the tile under the
        // pointer and clears it on all other tiles.
        for (final DataFlavor obj : transferSupport.getDataFlavors()) {
            if (DataFlavor.javaFileListFlavor.equals(obj) || this.uriFlavor.equals(obj)) {
                final Component component = Test.grid.getComponentAt(this.owner.toGridCoordinates(transferSupport.getDropLocation().getDropPoint()));
                for (final CellPanel cellPanel : (ArrayList<CellPanel>)Test.grid.grid.items) {
                    int thickness = 0;
                    if (component != null && component instanceof CellPanel && cellPanel.equals(component)) {
                        thickness = 2;
                    }
                    cellPanel.setBorder(new LineBorder(new Color(100, 100, 255), thickness));
                }
                return true;
            }
        }
        return false;
    }
    
    @Override
    public final boolean importData(final TransferSupport transferSupport) {
        if (this.canImport(transferSupport)) {
            try {
                // Records whether the drop landed on a tile. If it landed on empty grid space,
                // every file goes to an available tile or a new one.
                int droppedOnCell = 0;
                Component component;
                if ((component = Test.grid.getComponentAt(this.owner.toGridCoordinates(transferSupport.getDropLocation().getDropPoint()))) != null && component instanceof CellPanel) {
                    droppedOnCell = 1;
                }
                List list = null;
                final Transferable transferable;
                if ((transferable = transferSupport.getTransferable()).isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    list = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
                }
                else if (transferable.isDataFlavorSupported(this.uriFlavor)) {
                    // If neither flavor is present, list stays null and the loop below throws.
                    list = parseUriList((String)transferable.getTransferData(this.uriFlavor));
                }
                for (final Object next : list) {
                    Object o;
                    // Entries that are not files are skipped. Failures for a single file are
                    // printed, and the other files are still processed.
                    if (!((o = next) instanceof File)) {
                        continue;
                    }
                    final File file = (File)o;
                    try {
                        final Fits fits = new Fits(file.getAbsolutePath());
                        int appended = 0;
                        int replace = 0;
                        CellPanel cellPanel;
                        if (droppedOnCell != 0) {
                            // When the drop lands on an empty tile, cellPanel keeps that tile and
                            // the file is loaded into it directly.
                            if ((cellPanel = (CellPanel)component).loaded) {
                                if (cellPanel.matchesHeader(fits)) {
                                    // The file is added to a tile showing the same series. Whether
                                    // or not the append succeeds, the file is then loaded from its
                                    // path.
                                    appended = (cellPanel.loadStokes(fits) ? 1 : 0);
                                }
                                else if (cellPanel.overlapsImage(fits)) {
                                    replace = 1;
                                }
                                else {
                                    // look for another tile that fits this file, or an empty one
                                    int found = 0;
                                    for (final CellPanel cellPanel2 : (ArrayList<CellPanel>)Test.grid.grid.items) {
                                        if (cellPanel2 == cellPanel) {
                                            continue;
                                        }
                                        if (cellPanel2.loaded) {
                                            if (cellPanel2.matchesHeader(fits)) {
                                                appended = (cellPanel2.loadStokes(fits) ? 1 : 0);
                                                found = 1;
                                            }
                                            else if (cellPanel2.overlapsImage(fits)) {
                                                found = (replace = 1);
                                            }
                                        }
                                        else {
                                            found = 1;
                                        }
                                        if (found != 0) {
                                            cellPanel = cellPanel2;
                                            break;
                                        }
                                    }
                                    if (found == 0 && (cellPanel = Test.grid.grid.findEmptyTile()) == null) {
                                        Test.grid.addTile();
                                        cellPanel = (CellPanel)Test.grid.grid.items.get(Test.grid.grid.items.size() - 1);
                                    }
                                }
                            }
                        }
                        else if ((cellPanel = Test.grid.grid.findEmptyTile()) == null) {
                            Test.grid.addTile();
                            cellPanel = (CellPanel)Test.grid.grid.items.get(Test.grid.grid.items.size() - 1);
                        }
                        if (appended != 0) {
                            cellPanel.loadFile(file.getAbsolutePath());
                        }
                        else if (replace != 0) {
                            cellPanel.loadFits(fits);
                        }
                        else {
                            cellPanel.loadFile(file.getAbsolutePath());
                        }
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
    
    private static List parseUriList(final String s) {
        // Lines starting with "#" are comments in a uri-list. Lines that are not valid file URIs
        // are dropped without notice.
        final ArrayList<File> list = new ArrayList<File>(1);
        final StringTokenizer stringTokenizer = new StringTokenizer(s, "\r\n");
        while (stringTokenizer.hasMoreTokens()) {
            String line;
            if (!(line = stringTokenizer.nextToken()).startsWith("#")) {
                try {
                    list.add(new File(new URI(line)));
                }
                catch (Exception ex) {}
            }
        }
        return list;
    }
}
