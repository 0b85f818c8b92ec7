package gartanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.BufferedDataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The linked views of a 12x6x16 cube whose line (10 above a floor of y) sits in channel x + 2
 * (0-based) at column x, with markers set by Shift+clicks on the source cell. The clicks are placed
 * with cellToPixel, which must invert the handlers' pixelToCell.
 */
public class LinkedViewsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Indexed [channel][row][column]; FITS takes the last index as axis 1, giving 12 columns, 6
     * rows and 16 channels.
     */
    private final float[][][] data = new float[16][6][12];
    private gartanix.Test frame;
    private CellPanel tile;
    private ImagePanel cell;

    @Before
    public void setUp() throws Exception {
        for (int z = 0; z < 16; z++)
            for (int y = 0; y < 6; y++)
                for (int x = 0; x < 12; x++) data[z][y][x] = (z == x + 2 ? 10 : 0) + y;
        Fits fits = new Fits();
        BasicHDU hdu = FitsFactory.hduFactory(data);
        String[][] cards = {{"CTYPE1", "RA---SIN"}, {"CTYPE2", "DEC--SIN"}, {"CTYPE3", "FREQ"}};
        for (String[] c : cards) hdu.getHeader().addValue(c[0], c[1], "");
        for (int i = 1; i <= 3; i++) {
            // Axis 3 is frequency: 1e11 Hz at channel 1, rising by 1e6 Hz per channel.
            hdu.getHeader().addValue("CRVAL" + i, i == 3 ? 1e11 : 10.0, "");
            hdu.getHeader().addValue("CDELT" + i, i == 3 ? 1e6 : 1e-4, "");
            hdu.getHeader().addValue("CRPIX" + i, 1.0, "");
        }
        fits.addHDU(hdu);
        File file = tmp.newFile("cube.fits");
        BufferedDataOutputStream out = new BufferedDataOutputStream(new FileOutputStream(file));
        fits.write(out);
        out.close();
        frame = new gartanix.Test(new String[] {file.getPath()});
        tile = (CellPanel) gartanix.Test.grid.grid.items.get(0);
        cell = (ImagePanel) tile.viewList.items.get(0);
    }

    @After
    public void tearDown() {
        frame.dispose();
    }

    private static void pick(CellPanel t, String label) throws Exception {
        for (Component c : t.contextMenu.getComponents())
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(label))
                SwingUtilities.invokeAndWait(((JMenuItem) c)::doClick);
    }

    /** Picks a linked view in the source's menu and returns the new tile. */
    private CellPanel open(String label) throws Exception {
        pick(tile, label);
        return (CellPanel) gartanix.Test.grid.grid.items.get(1);
    }

    /** Moves to data pixel (x, y) of the source cell and Shift+presses there; then the cell paints. */
    private void shiftClick(double x, double y, int button) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Point p = tile.cellToPixel(new Point2D.Double(x, y), cell);
            // The move comes first so the cell's cursor already rests on the point when the press
            // arrives; the tests rely on the cursor resting where they click.
            cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_MOVED, 0L, 0, p.x, p.y, 0, false));
            int mask = InputEvent.SHIFT_DOWN_MASK | (button == 3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK);
            cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_PRESSED, 0L, mask, p.x, p.y, 1, false, button));
            // Paints into a throwaway image so the drawing code runs after every click with the
            // new markers.
            cell.paint(new BufferedImage(cell.getWidth(), cell.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
        });
    }

    /**
     * Returns the first index of the largest value; ties keep the lower index.
     */
    private static int peak(float[] row) {
        int k = 0;
        for (int i = 1; i < row.length; i++) if (row[i] > row[k]) k = i;
        return k;
    }

    @Test
    public void pvCutAlongARowShowsTheSlopeOfTheLine() throws Exception {
        CellPanel pv = open("P-V Diagram");
        shiftClick(1, 3, 1); // pivot
        shiftClick(9, 3, 1); // direction
        shiftClick(9, 3, 1); // width 0
        float[][] image = pv.cube[0]; // [position][channel], positions 0..12 along x
        assertEquals(16, image[0].length);
        for (int x = 0; x <= 10; x++) {
            assertEquals(x + 2, peak(image[x]));
            // 13 is the line's 10 plus the floor 3 of row 3.
            assertEquals(13f, image[x][x + 2], 1e-4);
        }
    }

    /** Moves the mouse onto point (x, y) of the P-V diagram and returns its tile's read-out. */
    private static String readOut(CellPanel pv, double x, double y) throws Exception {
        ImagePanel diagram = (ImagePanel) pv.viewList.items.get(0);
        String[] text = {""};
        SwingUtilities.invokeAndWait(() -> {
            Point p = pv.cellToPixel(new Point2D.Double(x, y), diagram);
            diagram.dispatchEvent(new MouseEvent(diagram, MouseEvent.MOUSE_MOVED, 0L, 0, p.x, p.y, 0, false));
            for (Component c : pv.getComponents())
                if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().contains("Value:")) text[0] = ((JLabel) c).getText();
        });
        return text[0];
    }

    @Test
    public void pvReadOutGivesTheValueUnderTheMouse() throws Exception {
        CellPanel pv = open("P-V Diagram");
        shiftClick(1, 3, 1);
        shiftClick(9, 3, 1);
        shiftClick(9, 3, 1);
        // Position 4 is column 4, whose line lies in channel 6: 10 plus row 3 gives 13.
        String inside = readOut(pv, 6, 4); // channel 6 at position 4 along the cut
        assertTrue(inside, inside.endsWith("Value:</font> 13.0 "));
        // Position 20 lies past the last position of the cut.
        String beside = readOut(pv, 20, 4);
        assertTrue(beside, beside.endsWith("(outside the image)"));
    }

    @Test
    public void spectrumOfAPointAndMeanOfABox() throws Exception {
        CellPanel spec = open("Spectrum");
        shiftClick(3, 2, 1); // first corner, the cursor resting on it
        // One click gives the spectrum of that single pixel, column 3, row 2.
        for (int z = 0; z < 16; z++) assertEquals(data[z][2][3], spec.axisSamples[z], 1e-5);
        shiftClick(5, 4, 1);
        for (int z = 0; z < 16; z++) {
            float sum = 0;
            for (int y = 2; y <= 4; y++) for (int x = 3; x <= 5; x++) sum += data[z][y][x];
            // Both corners are inclusive: columns 3..5 by rows 2..4, a box of 9 pixels.
            assertEquals(sum / 9, spec.axisSamples[z], 1e-5);
        }
    }

    @Test
    public void curveThroughThreePointsGivesAnImageAsLongAsTheCurve() throws Exception {
        CellPanel pvc = open("P-V Diagram along Curve");
        shiftClick(2, 1, 1);
        shiftClick(5, 4, 1);
        shiftClick(8, 1, 3); // the final point
        float[][] image = pvc.cube[0];
        assertEquals(2 * 100 + 1, image.length); // 100 samples per segment and the end point
        assertEquals(16, image[0].length);
        assertEquals(4, peak(image[0])); // starts on column 2
        assertEquals(7, peak(image[100])); // passes column 5
        assertEquals(10, peak(image[200])); // ends on column 8
    }

    @Test
    public void twoPointCurveIsDrawnAfterZooming() throws Exception {
        open("P-V Diagram along Curve");
        shiftClick(2, 1, 1);
        shiftClick(8, 1, 3); // the final point: the cursor no longer extends the curve
        SwingUtilities.invokeAndWait(() -> {
            cell.zoom(2.0, true); // the resting cursor now falls on another cell point
            cell.paint(new BufferedImage(cell.getWidth(), cell.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
        });
    }

    @Test
    public void sliceAcrossAColumnReachesTheFarSideOfTheImage() throws Exception {
        CellPanel pv = open("P-V Diagram");
        shiftClick(2, 1, 1);
        shiftClick(2, 4, 1); // a cut along column 2 of the 12 columns
        shiftClick(2, 4, 1);
        assertEquals(2 * 9 + 1, pv.currentPlane[0].length); // columns 0..11 lie up to 9 from the cut
    }

    @Test
    public void removingTheCurveTileClearsItsLinkAndTheViewOpensAgain() throws Exception {
        CellPanel pvc = open("P-V Diagram along Curve");
        shiftClick(2, 1, 1);
        shiftClick(8, 1, 3);
        pick(pvc, "Remove View Panel");
        assertFalse(tile.hasPvcPanel());
        // A new tile opens, not the removed one, and the source links to it again.
        assertNotSame(pvc, open("P-V Diagram along Curve"));
        assertTrue(tile.hasPvcPanel());
    }
}
