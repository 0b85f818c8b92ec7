package gartanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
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

/** A 20x20 image, value 1 + x + 32y at column x, row y, RA---SIN/DEC--SIN with the reference at pixel (10,10). */
public class DisplayTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private gartanix.Test frame;
    private String path;

    private CellPanel load() throws Exception {
        float[][] d = new float[20][20];
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 20; x++) d[y][x] = 1 + x + 32 * y;
        BasicHDU hdu = FitsFactory.hduFactory(d);
        Header h = hdu.getHeader();
        h.addValue("CTYPE1", "RA---SIN", ""); h.addValue("CRVAL1", 83.8227, ""); h.addValue("CDELT1", -1e-4, ""); h.addValue("CRPIX1", 10.0, "");
        h.addValue("CTYPE2", "DEC--SIN", ""); h.addValue("CRVAL2", -5.3912, ""); h.addValue("CDELT2", 1e-4, ""); h.addValue("CRPIX2", 10.0, "");
        h.addValue("BUNIT", "JY/BEAM", "");
        File f = tmp.newFile();
        path = f.getPath();
        Fits fits = new Fits();
        fits.addHDU(hdu);
        fits.write(new BufferedDataOutputStream(new FileOutputStream(f)));
        final CellPanel[] tile = new CellPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            frame = new gartanix.Test(new String[0]);
            tile[0] = gartanix.Test.grid.addTile();
            tile[0].loadFile(path);
        });
        return tile[0];
    }

    @After
    public void close() { if (frame != null) frame.dispose(); }

    private static JMenuItem find(Component[] items, String label) {
        for (Component c : items) {
            if (c instanceof JMenu) {
                JMenuItem i = find(((JMenu) c).getMenuComponents(), label);
                if (i != null) return i;
            } else if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(label)) return (JMenuItem) c;
        }
        return null;
    }

    private static JMenuItem item(CellPanel tile, String label) { return find(tile.contextMenu.getComponents(), label); }

    private static void choose(CellPanel tile, String label) throws Exception { SwingUtilities.invokeAndWait(item(tile, label)::doClick); }

    /** Paints the cell and returns the image it drew (data row y is image row 19 - y at zoom 1). */
    private static BufferedImage draw(ImagePanel c) throws Exception {
        BufferedImage im = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> c.paint(im.getGraphics()));
        return c.image;
    }

    private static void click(JButton b) throws Exception {
        SwingUtilities.invokeAndWait(() -> b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0L, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    public void colourMenuRecoloursTheCellAndStaysChecked() throws Exception {
        CellPanel tile = load();
        ImagePanel cell = (ImagePanel) tile.viewList.items.get(0);
        BufferedImage before = draw(cell);
        choose(tile, "Red");
        BufferedImage after = draw(cell);
        boolean changed = false;
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 20; x++) {
                assertEquals(0, after.getRGB(x, y) & 0xffff);
                changed |= after.getRGB(x, y) != before.getRGB(x, y);
            }
        assertTrue(changed);
        assertEquals(0xfe0000, after.getRGB(19, 0) & 0xffffff);
        // loading again rebuilds the menu, which checks the map in use
        SwingUtilities.invokeAndWait(() -> tile.loadFile(path));
        assertTrue(item(tile, "Red").isSelected());
        assertFalse(item(tile, "(Default)").isSelected());
    }

    @Test
    public void logScaleFollowsALogCurveAndLinearAStraightLine() throws Exception {
        CellPanel tile = load();
        ImagePanel cell = (ImagePanel) tile.viewList.items.get(0);
        choose(tile, "Gray");
        for (String scale : new String[] {"Log", "Linear"}) {
            choose(tile, scale);
            BufferedImage im = draw(cell);
            for (int y = 0; y < 20; y++)
                for (int x = 0; x < 20; x++) {
                    double p = (1 + x + 32 * y - tile.minValue) / (tile.maxValue - tile.minValue);
                    if (p > 0 && p < 1)
                        assertEquals(scale + " " + x + "," + y, scale.equals("Log") ? 255 * Math.log10(1 + 99 * p) / 2 : 255 * p,
                                im.getRGB(x, 19 - y) & 0xff, 2);
                }
        }
    }

    @Test
    public void plusDoublesTheZoomAndMinusHalvesIt() throws Exception {
        CellPanel tile = load();
        ImagePanel cell = (ImagePanel) tile.viewList.items.get(0);
        assertEquals(1.0, cell.zoom, 0);
        click(cell.zoomInButton);
        assertEquals(2.0, cell.zoom, 0);
        assertEquals(40, draw(cell).getWidth());
        click(cell.zoomOutButton);
        assertEquals(1.0, cell.zoom, 0);
    }

    @Test
    public void readOutGivesSkyPositionAndValueOfThePixel() throws Exception {
        CellPanel tile = load();
        ImagePanel cell = (ImagePanel) tile.viewList.items.get(0);
        // pixel (15,13), i.e. data[12][14] = 399, five columns east-west and three rows north of the reference
        int px = (int) (cell.dragOffsetX + cell.offsetX) + 14, py = (int) (cell.dragOffsetY + cell.offsetY) + 19 - 12;
        SwingUtilities.invokeAndWait(() -> cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_MOVED, 0L, 0, px, py, 0, false)));
        String text = "";
        for (Component c : tile.getComponents())
            if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().contains("Position:")) text = ((JLabel) c).getText();
        assertTrue(text, text.contains("15, 13 (pix)   05:35:17.3, -05:23:27.2 (J2000)"));
        assertTrue(text, text.endsWith("399.0 Jy/Beam"));
    }
}
