/*
 * Checks how files given on the command line, or dropped on the window, are placed into tiles and
 * drawn. `write` saves a FITS file whose axis 4 starts at a chosen Stokes code, with the same sky
 * grid and beam in every file. The tests build a `gartanix.Test` frame on the event thread, then
 * inspect the grid's tiles. `drop` fakes a drag-enter and a drop of a one-file list on the frame's
 * drop target. `shown` paints a tile so its first cell builds the image under test.
 */
package gartanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.ArrayFuncs;
import nom.tam.util.BufferedDataOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Files given on the command line or dropped on the window, 8x8 pixels on one sky grid. */
public class LoadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private gartanix.Test frame;
    /**
     * When false, `write` leaves out TELESCOP, so later files differ from earlier ones in that
     * card.
     */
    private boolean telescope = true;

    @After
    public void close() { if (frame != null) frame.dispose(); }

    /** Writes data with the same WCS and beam; axis 4 is Stokes from firstCode, which also names the telescope. */
    private String write(Object data, int firstCode) throws Exception {
        BasicHDU hdu = FitsFactory.hduFactory(data);
        Header h = hdu.getHeader();
        // CDELT4 of 1 gives plane s of axis 4 the Stokes code firstCode + s, since FITS codes 1, 2
        // and 3 are I, Q and U. The sky axes all share 10.0 and 1e-4.
        for (int i = 1; i <= 4; i++) {
            h.addValue("CRPIX" + i, 1.0, "");
            h.addValue("CRVAL" + i, i == 4 ? firstCode : 10.0, "");
            h.addValue("CDELT" + i, i == 4 ? 1.0 : 1e-4, "");
        }
        h.addValue("CTYPE1", "RA---SIN", "");
        h.addValue("CTYPE2", "DEC--SIN", "");
        h.addValue("BMAJ", 4e-4, "");
        h.addValue("BMIN", 4e-4, "");
        // The telescope name follows the first code, so a file starting at Q names a different
        // telescope than one starting at I.
        if (telescope) h.addValue("TELESCOP", "T" + firstCode, "");
        File f = tmp.newFile();
        Fits fits = new Fits();
        fits.addHDU(hdu);
        fits.write(new BufferedDataOutputStream(new FileOutputStream(f)));
        return f.getPath();
    }

    private static float[][] plane() {
        float[][] p = new float[8][8];
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++) p[y][x] = x + y;
        return p;
    }

    private static CellPanel tile(int i) { return (CellPanel) gartanix.Test.grid.grid.items.get(i); }

    /** Paints the tile and returns what its first view cell drew. */
    private static BufferedImage shown(CellPanel tile) throws Exception {
        BufferedImage im = new BufferedImage(tile.getWidth(), tile.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> tile.paint(im.getGraphics()));
        // Returns the cell's image field after the paint, which is null when the tile holds no
        // data.
        return ((ImagePanel) tile.viewList.items.get(0)).image;
    }

    @Test
    public void commandLineFillsTilesBySeries() throws Exception {
        float[][] p = plane();
        String stokesI = write(new float[][][][] {{p, p}}, 1);
        String stokesQU = write(new float[][][][] {{p, p}, {p, p}}, 2);
        String image = write(ArrayFuncs.convertArray(p, int.class), 1);
        String cube = write(new float[][][] {p, p, p}, 1);
        SwingUtilities.invokeAndWait(() -> frame = new gartanix.Test(new String[] {stokesI, stokesQU, image, cube}));

        assertEquals(3, gartanix.Test.grid.grid.items.size());
        assertEquals(cube + " - Gartanix", frame.getTitle());
        assertTrue(tile(0).availableStokes.containsAll(Arrays.asList(PolarisationProduct.I, PolarisationProduct.Q, PolarisationProduct.U)));
        assertEquals("2ddata", tile(1).viewList.layout);
        assertEquals(0f, tile(1).currentPlane[0][0], 0f); // a zero pixel, with no IGNRVAL card
        // The three-plane cube opens in moment-map-0 layout; the 8-wide check below covers all
        // three tiles.
        assertEquals("momentmap-0", tile(2).viewList.layout);
        for (int i = 0; i < 3; i++) assertEquals(8, shown(tile(i)).getWidth());
    }

    @Test
    public void commandLineGoesOnPastAMissingFile() throws Exception {
        String image = write(plane(), 1);
        String missing = new File(tmp.getRoot(), "missing.fits").getPath();
        // The missing file sits between two good copies; only two tiles are made, and the second
        // is loaded.
        SwingUtilities.invokeAndWait(() -> frame = new gartanix.Test(new String[] {image, missing, image}));
        assertEquals(2, gartanix.Test.grid.grid.items.size());
        assertTrue(tile(1).loaded);
    }

    /** Drags a file over the window and drops it at a point of the grid. */
    private void drop(String path, Point inGrid) {
        // Offers one file under javaFileListFlavor, the flavor the drop handlers are asked for.
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            public Object getTransferData(DataFlavor f) { return Arrays.asList(new File(path)); }
        };
        DropTarget target = frame.getDropTarget();
        // The point is given in grid coordinates but delivered to the frame's drop target, so it
        // is converted to frame coordinates.
        Point p = SwingUtilities.convertPoint(gartanix.Test.grid, inGrid, frame);
        int copy = DnDConstants.ACTION_COPY;
        // The overrides make both events report the test's flavors and file list, which the
        // handlers read on dragEnter and again on drop.
        target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), p, copy, copy) {
            public DataFlavor[] getCurrentDataFlavors() { return files.getTransferDataFlavors(); }
            public Transferable getTransferable() { return files; }
        });
        target.drop(new DropTargetDropEvent(target.getDropTargetContext(), p, copy, copy) {
            public DataFlavor[] getCurrentDataFlavors() { return files.getTransferDataFlavors(); }
            public Transferable getTransferable() { return files; }
        });
    }

    @Test
    public void droppedFileWithFiveAxesIsRefusedAndTheNextFillsThatTile() throws Exception {
        String five = write(new float[2][2][2][2][2], 1);
        String image = write(plane(), 1);
        SwingUtilities.invokeAndWait(() -> {
            frame = new gartanix.Test(new String[0]);
            CellPanel t = tile(0);
            drop(five, new Point(t.getX() + t.getWidth() / 2, t.getY() + t.getHeight() / 2));
        });
        // The five-axis file still sets the title, but tile 0 stays unloaded and its cell has no
        // image.
        assertEquals(five + " - Gartanix", frame.getTitle());
        assertFalse(tile(0).loaded);
        assertNull(shown(tile(0)));

        // dropped beside the tiles, the next file goes to the topmost empty tile
        SwingUtilities.invokeAndWait(() -> drop(image, new Point(2, 2)));
        // The second drop fills the same empty tile instead of adding one, so the grid keeps a
        // single tile.
        assertEquals(1, gartanix.Test.grid.grid.items.size());
        assertEquals(8, shown(tile(0)).getWidth());
    }

    @Test
    public void droppedOverlappingImageStaysAsComposite() throws Exception {
        String image = write(plane(), 1);
        // Without TELESCOP and starting at code 2, the dropped file differs from the loaded one,
        // though it lies on the same sky grid.
        telescope = false;
        String dropped = write(plane(), 2);
        SwingUtilities.invokeAndWait(() -> frame = new gartanix.Test(new String[] {image}));
        int[] own = shown(tile(0)).getRGB(0, 0, 8, 8, null, 0, 8);

        SwingUtilities.invokeAndWait(() -> {
            CellPanel t = tile(0);
            drop(dropped, new Point(t.getX() + t.getWidth() / 2, t.getY() + t.getHeight() / 2));
        });
        int[] composite = ((ImagePanel) tile(0).viewList.items.get(0)).image.getRGB(0, 0, 8, 8, null, 0, 8);
        // The cell's image after the drop must differ from the single image, and a repaint must
        // keep that composite.
        assertFalse(Arrays.equals(own, composite));
        assertArrayEquals(composite, shown(tile(0)).getRGB(0, 0, 8, 8, null, 0, 8));
    }
}
