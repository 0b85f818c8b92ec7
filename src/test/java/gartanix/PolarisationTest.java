/*
 * Builds a 32x32 Stokes cube in the pattern the class javadoc sets out and loads it into a fresh
 * tile of one shared frame. The tests drive the legend's layer menu through `legendMenu` and
 * `choose`, then check the computed planes and the bin grid. They also check the painted EV
 * overlay by finding yellow stroke pixels near points 5 px from each bin centre. `beam` decides
 * whether the header gets BMAJ, BMIN and BPA.
 */
package gartanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.BufferedDataOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A 32x32 Stokes cube with a beam giving 4 px bins: the EVPA is 20*c - 70 degrees in bin column c,
 * the polarised intensity 5 in bin row 0 and bin (3,3), 2.5 in bin (2,2), 1 elsewhere, so row 0 and
 * (3,3) pass the clip set by the central bins.
 */
public class PolarisationTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private gartanix.Test frame;
    private float[][][][] d;
    private boolean beam = true;

    private CellPanel load(int firstCode, int planes) throws Exception {
        // Array order [Stokes][one plane][y][x], so FITS axis 4 is Stokes and axis 3 has a single
        // plane.
        d = new float[planes][1][32][32];
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) {
                // x / 4 is the bin column c, so the angle a runs from -70 degrees at c = 0 to 70
                // at c = 7. p is 5 in bin row 0 and bin (3, 3), 2.5 in bin (2, 2) and 1 elsewhere.
                double a = Math.toRadians(20 * (x / 4) - 70), p = (y < 4 || (x / 4 == 3 && y / 4 == 3)) ? 5 : (x / 4 == 2 && y / 4 == 2) ? 2.5 : 1;
                float[] v = {10f + x, (float) (p * Math.cos(2 * a)), (float) (p * Math.sin(2 * a))};
                // Picks the Stokes values from firstCode on: load(1, 3) stores I, Q and U, and
                // load(2, 2) stores only Q and U.
                for (int s = 0; s < planes; s++) d[s][0][y][x] = v[firstCode - 1 + s];
            }
        BasicHDU hdu = FitsFactory.hduFactory(d);
        Header h = hdu.getHeader();
        h.addValue("CTYPE1", "RA---SIN", ""); h.addValue("CRVAL1", 83.8, ""); h.addValue("CDELT1", -1e-4, ""); h.addValue("CRPIX1", 16.0, "");
        h.addValue("CTYPE2", "DEC--SIN", ""); h.addValue("CRVAL2", -5.4, ""); h.addValue("CDELT2", 1e-4, ""); h.addValue("CRPIX2", 16.0, "");
        h.addValue("CTYPE4", "STOKES", ""); h.addValue("CRVAL4", (double) firstCode, ""); h.addValue("CDELT4", 1.0, ""); h.addValue("CRPIX4", 1.0, "");
        // The beam is 5.1e-4 degrees across pixels of 1e-4 degrees, about 5 px; the tile then
        // reports 4 px bins.
        if (beam) { h.addValue("BMAJ", 5.1e-4, ""); h.addValue("BMIN", 5.1e-4, ""); h.addValue("BPA", 0.0, ""); }
        File f = tmp.newFile();
        Fits fits = new Fits();
        fits.addHDU(hdu);
        fits.write(new BufferedDataOutputStream(new FileOutputStream(f)));
        final CellPanel[] tile = new CellPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            // The frame is made once per test; every load adds another tile and loads the file
            // into it.
            if (frame == null) frame = new gartanix.Test(new String[0]);
            tile[0] = gartanix.Test.grid.addTile();
            tile[0].loadFile(f.getPath());
        });
        return tile[0];
    }

    @After
    public void close() { if (frame != null) frame.dispose(); }

    /** Clicks the legend and returns the items of the menu it opens, by label. */
    private static ArrayList<JMenuItem> legendMenu(CellPanel tile) throws Exception {
        ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
        SwingUtilities.invokeAndWait(() -> {
            // A click inside the legend opens the layer menu. The items are read and the menu is
            // hidden again, so later clicks start with it closed.
            tile.legendPanel.dispatchEvent(new MouseEvent(tile.legendPanel, MouseEvent.MOUSE_CLICKED, 0L, 0, 40, 20, 1, false, MouseEvent.BUTTON1));
            for (Component c : tile.layerMenu.getComponents())
                if (c instanceof JMenuItem) items.add((JMenuItem) c);
            tile.layerMenu.setVisible(false);
        });
        return items;
    }

    private static void choose(CellPanel tile, String label) throws Exception {
        for (JMenuItem i : legendMenu(tile))
            if (i.getText().equals(label)) { SwingUtilities.invokeAndWait(i::doClick); return; }
        throw new AssertionError(label);
    }

    private static String labels(ArrayList<JMenuItem> items) {
        String s = "";
        // Disabled items get an "(off)" suffix, e.g. "Constant(off),".
        for (JMenuItem i : items) s += i.getText() + (i.isEnabled() ? "," : "(off),");
        return s;
    }

    @Test
    public void legendMenuOffersTheProductsOfTheFile() throws Exception {
        // With I, Q and U, the overlay's options stay off until Overlay EV is chosen. The Q/U file
        // below gets them after choosing it.
        assertEquals("Stokes I,Stokes Q,Stokes U,EVPA,PIntensity,PFraction,Overlay EV,Constant(off),Intensity(off),Fraction(off),"
                + "Orthogonal(off),Simple Average(off),PIntensity-weighted Average(off),", labels(legendMenu(load(1, 3))));
        // Q and U only: no PFraction, so Fraction stays off once the overlay is on.
        CellPanel qu = load(2, 2);
        choose(qu, "Overlay EV");
        assertEquals("Stokes Q,Stokes U,EVPA,PIntensity,Overlay EV,Constant,Intensity,Fraction(off),"
                + "Orthogonal,Simple Average,PIntensity-weighted Average,", labels(legendMenu(qu)));
    }

    @Test
    public void pIntensityAndEvpaComeFromQAndU() throws Exception {
        CellPanel tile = load(1, 3);
        float[][][][] cube = d;
        choose(tile, "PIntensity");
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
                assertEquals(Math.sqrt(cube[1][0][y][x] * cube[1][0][y][x] + cube[2][0][y][x] * cube[2][0][y][x]), tile.currentPlane[y][x], 1e-5);
        choose(tile, "EVPA");
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
                assertEquals(Math.toDegrees(0.5 * Math.atan2(cube[2][0][y][x], cube[1][0][y][x])), tile.currentPlane[y][x], 1e-3);
    }

    private static boolean yellowNear(BufferedImage im, double x, double y) {
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                if ((im.getRGB((int) Math.round(x) + dx, (int) Math.round(y) + dy) & 0xffffff) == 0xffff00) return true;
        return false;
    }

    /** Paints the tile's cell (rebuilt by every reload) at zoom 4. */
    private static BufferedImage paint(CellPanel tile) throws Exception {
        ImagePanel c = (ImagePanel) tile.viewList.items.get(0);
        // At zoom 4 a data pixel covers 4 screen pixels, so a 4-pixel bin covers 16.
        c.zoom = 4;
        BufferedImage im = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> c.paint(im.getGraphics()));
        return im;
    }

    @Test
    public void overlayAnglesFollowQAndUAndOrthogonalTurnsThem() throws Exception {
        CellPanel tile = load(1, 3);
        choose(tile, "Overlay EV");
        assertEquals(4, tile.binsize);
        // The 32 px divide into 8x8 bins. The angle depends only on the column, so every row of
        // bin column c holds 20c - 70.
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++)
                assertEquals(20 * c - 70, tile.polangle_smap[r][c], 1e-3);
        BufferedImage plain = paint(tile);
        choose(tile, "Orthogonal");
        BufferedImage turned = paint(tile);
        ImagePanel cell = (ImagePanel) tile.viewList.items.get(0);
        // Bin row 0 is the bottom of the image; a point 5 px out from each bin centre along the angle.
        for (int c = 0; c < 8; c++) {
            // Bin centre on screen: x = 16(c + 0.5) past the offsets. The y axis is flipped, so
            // the bin row 0 centre at data row 2 lies at 4(32 - 2) = 120.
            double x = cell.dragOffsetX + cell.offsetX + 4 * 4 * (c + 0.5), y = cell.dragOffsetY + cell.offsetY + 4 * (32 - 4 * 0.5);
            // For c = 0, t = -70 degrees gives sx ≈ -4.70 and sy ≈ 1.71. The plain stroke must
            // reach (x + sx, y + sy) and not the point turned 90 degrees; Orthogonal must do the
            // reverse.
            double t = Math.toRadians(20 * c - 70), sx = 5 * Math.sin(t), sy = 5 * Math.cos(t);
            assertTrue("bin " + c, yellowNear(plain, x + sx, y + sy) && !yellowNear(plain, x + sy, y - sx));
            assertTrue("bin " + c, yellowNear(turned, x + sy, y - sx) && !yellowNear(turned, x + sx, y + sy));
        }
        // of the central bins only (3,3) passes; (2,2) stays under the clip
        for (int b = 2; b <= 3; b++) {
            // Bin (2, 2) centres at y = 4(32 - 10) = 88 and bin (3, 3) at 4(32 - 14) = 72.
            double x = cell.dragOffsetX + cell.offsetX + 4 * 4 * (b + 0.5), y = cell.dragOffsetY + cell.offsetY + 4 * (32 - 4 * (b + 0.5));
            double t = Math.toRadians(20 * b - 70);
            // Only bin (3, 3), with intensity 5, gets a stroke; bin (2, 2) at 2.5 draws none.
            assertEquals("bin " + b, b == 3, yellowNear(plain, x + 5 * Math.sin(t), y + 5 * Math.cos(t)));
        }
    }

    @Test
    public void cubeWithoutABeamBinsEachPixel() throws Exception {
        // With no beam cards, every pixel is its own bin.
        beam = false;
        CellPanel tile = load(1, 3);
        assertEquals(1, tile.binsize);
        assertTrue(tile.loaded);
    }
}
