package gartanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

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
 * The cube views picked from the tile menu, on a 4x4x5 cube that is zero except two pixels: B =
 * (2,3) has a single line of 10 in channel 3 (1-based), A = (3,3) has 2, 10 and 3 in channels 1,
 * 3 and 5. Channel 3 is the reference channel at the rest frequency of 230 GHz, so its velocity
 * is 0; channels are 2 MHz apart.
 */
public class CubeViewsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final float[][][] data = new float[5][4][4];
    private CellPanel tile;
    private gartanix.Test frame;

    @Before
    public void setUp() throws Exception {
        // Indexed [channel][y][x] with 0-based channels: B at x 2, y 3; A at x 3, y 3 in channels
        // 0, 2 and 4.
        data[2][3][2] = 10;
        data[0][3][3] = 2;
        data[2][3][3] = 10;
        data[4][3][3] = 3;
        Fits fits = new Fits();
        BasicHDU hdu = FitsFactory.hduFactory(data);
        String[][] cards = {{"CTYPE1", "RA---SIN"}, {"CTYPE2", "DEC--SIN"}, {"CTYPE3", "FREQ"}, {"CUNIT3", "Hz"}};
        for (String[] c : cards) hdu.getHeader().addValue(c[0], c[1], "");
        // Each row is an axis number and its CRVAL; axis 3 steps 2 MHz with reference pixel 3, the
        // sky axes 1e-4 deg from pixel 2.
        double[][] nums = {{1, 83.8}, {2, -5.4}, {3, 2.3e11}}; // CRVALn
        for (double[] n : nums) {
            hdu.getHeader().addValue("CRVAL" + (int) n[0], n[1], "");
            hdu.getHeader().addValue("CDELT" + (int) n[0], n[0] == 3 ? 2e6 : 1e-4, "");
            hdu.getHeader().addValue("CRPIX" + (int) n[0], n[0] == 3 ? 3.0 : 2.0, "");
        }
        // Equal to CRVAL3, so the reference channel 3 sits at velocity 0.
        hdu.getHeader().addValue("RESTFRQ", 2.3e11, "");
        hdu.getHeader().addValue("BMAJ", 5e-4, "");
        hdu.getHeader().addValue("BMIN", 4e-4, "");
        fits.addHDU(hdu);
        File f = tmp.newFile("cube.fits");
        BufferedDataOutputStream out = new BufferedDataOutputStream(new FileOutputStream(f));
        fits.write(out);
        // Closing flushes the buffered stream before the frame reads the file.
        out.close();
        frame = new gartanix.Test(new String[] {f.getPath()});
        tile = (CellPanel) gartanix.Test.grid.grid.items.get(0);
    }

    @After
    public void tearDown() {
        frame.dispose();
    }

    private void pick(String label) {
        click(tile.contextMenu.getComponents(), label);
    }

    private void click(Component[] items, String label) {
        for (Component c : items) {
            // Submenus are searched too, and every item with the label is clicked.
            if (c instanceof JMenu) click(((JMenu) c).getMenuComponents(), label);
            else if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(label)) ((JMenuItem) c).doClick();
        }
    }

    @Test
    public void moment0IsTheChannelSumOverTheSelectedChannels() {
        // Channels 1..2: A holds 2 + 0 = 2, B holds 0.
        tile.momentSource.setChannels(new int[] {1, 2});
        // The release from the selector makes the tile recompute the map.
        tile.dispatchEvent(new MouseEvent(tile.momentSource, MouseEvent.MOUSE_RELEASED, 0L, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        assertEquals(2f, tile.currentPlane[3][3], 1e-6);
        assertEquals(0f, tile.currentPlane[3][2], 1e-6);

        pick("Integrated Intensity (0th)"); // all channels, each of width 1 as computeMoments sums
        assertEquals("momentmap-0", tile.viewList.layout);
        // A sums 2 + 10 + 3 = 15; B has only its 10.
        assertEquals(15f, tile.currentPlane[3][3], 1e-5);
        assertEquals(10f, tile.currentPlane[3][2], 1e-5);
    }

    @Test
    public void moment1OfALineGivesTheVelocityOfItsChannel() {
        pick("Weighted Mean Velocity (1st)");
        assertEquals("momentmap-1", tile.viewList.layout);
        // 299792.458 * 2e6 / 2.3e11 = 2.61 km/s per channel, so the tolerance is well under one
        // channel.
        assertEquals(0.0, tile.currentPlane[3][2], 0.1); // one channel is about 2.6 km/s
    }

    @Test
    public void dispersionIsTheWeightedChannelSpreadInKms() {
        pick("Weighted Velocity Dispersion (sqrt 2nd)");
        assertEquals("momentmap-2", tile.viewList.layout);
        // A spreads over sqrt(167/15 - (47/15)^2) = 1.147 channels: 2.294 MHz
        assertEquals(299792.458 * 2.294e6 / 2.3e11, tile.currentPlane[3][3], 0.01);
    }

    @Test
    public void peakMapPicksTheBrightestChannel() {
        pick("Temperature at Spectrum Peak");
        assertEquals("momentmap-t", tile.viewList.layout);
        // A's peak is B's line, so both get the same temperature whatever the rest of A holds
        assertTrue(tile.currentPlane[3][2] > 0);
        assertEquals(tile.currentPlane[3][2], tile.currentPlane[3][3], 0f);
        // the colour bar spans the kelvins of the map, the only value it holds
        assertEquals(tile.currentPlane[3][3], tile.minValue, 0f);
        assertEquals(tile.currentPlane[3][3], tile.maxValue, 0f);
    }

    @Test
    public void flipbookShowsThePlaneOfTheSlider() {
        pick("Flipbook");
        // The slider is 1-based: channel 5 holds A's 3, channel 1 its 2.
        tile.flipbookSlider.setValue(5);
        assertEquals(3f, tile.currentPlane[3][3], 0f);
        tile.flipbookSlider.setValue(1);
        assertEquals(2f, tile.currentPlane[3][3], 0f);
    }

    @Test
    public void channelMapHasThePanelCountOfTheSelector() {
        // Setting both ends of the first range to 4 asks for four panels.
        ChannelBounds panels = (ChannelBounds) tile.channelSource.slider.channelRanges.get(0);
        panels.setFirst(4);
        panels.setSecond(4);
        pick("Channel Map");
        assertEquals(4, tile.viewList.items.size());
        assertEquals(4, tile.channelCubes.length);
        float total = 0;
        for (float[][] plane : tile.channelCubes) total += plane[3][3];
        // 2 + 10 + 3, split over the four panels.
        assertEquals(15f, total, 1e-4); // the panels share out all five channels
    }

    @Test
    public void panelSelectorPaintsWhenItsPanelsOutnumberTheChannels() {
        pick("Channel Map"); // the default 9 panels lie past the 5 channels of the selector
        assertEquals(9, tile.viewList.items.size());
        // Painting must not throw when the panel count exceeds the channels.
        tile.channelSource.paint(new BufferedImage(155, 28, BufferedImage.TYPE_INT_RGB).getGraphics());
    }
}
