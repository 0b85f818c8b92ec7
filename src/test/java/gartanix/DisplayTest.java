/*
 * Loads a generated 20x20 FITS image into a tile of a fresh frame and checks what the tile shows.
 * The tests cover the colour map and scale chosen from its context menu, the zoom buttons, the
 * pointer read-out and the RA and Dec tick labels. load writes the file and builds the frame and
 * tile on the event thread. Menu clicks, painting and events follow there through invokeAndWait,
 * and close disposes the frame after each test. Texts captures the axis labels: it is a Graphics2D
 * that records strings and draws nothing.
 */
package gartanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
    /**
     * Path of the file written last, so a test can load it again.
     */
    private String path;

    /**
     * Default sky centre and a step of 1e-4 degrees per pixel.
     */
    private CellPanel load() throws Exception { return load(83.8227, -5.3912, 1e-4); }

    private CellPanel load(double ra, double dec, double step) throws Exception {
        float[][] d = new float[20][20];
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 20; x++) d[y][x] = 1 + x + 32 * y;
        BasicHDU hdu = FitsFactory.hduFactory(d);
        Header h = hdu.getHeader();
        // The negative CDELT1 makes RA fall as the column grows.
        h.addValue("CTYPE1", "RA---SIN", ""); h.addValue("CRVAL1", ra, ""); h.addValue("CDELT1", -step, ""); h.addValue("CRPIX1", 10.0, "");
        h.addValue("CTYPE2", "DEC--SIN", ""); h.addValue("CRVAL2", dec, ""); h.addValue("CDELT2", step, ""); h.addValue("CRPIX2", 10.0, "");
        // The read-out shows this unit as Jy/Beam.
        h.addValue("BUNIT", "JY/BEAM", "");
        File f = tmp.newFile();
        path = f.getPath();
        Fits fits = new Fits();
        fits.addHDU(hdu);
        fits.write(new BufferedDataOutputStream(new FileOutputStream(f)));
        final CellPanel[] tile = new CellPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            // With an empty argument list the frame opens without a file; the tile is then added
            // and loaded explicitly and passed out through the array.
            frame = new gartanix.Test(new String[0]);
            tile[0] = gartanix.Test.grid.addTile();
            tile[0].loadFile(path);
        });
        return tile[0];
    }

    @After
    public void close() { if (frame != null) frame.dispose(); }

    /**
     * Searches submenus depth-first and returns the first item with this exact label, or null.
     */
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

    /**
     * item runs on the test thread when the method reference is made; only doClick runs on the
     * event thread.
     */
    private static void choose(CellPanel tile, String label) throws Exception { SwingUtilities.invokeAndWait(item(tile, label)::doClick); }

    /** Paints the cell and returns the image it drew (data row y is image row 19 - y at zoom 1). */
    private static BufferedImage draw(ImagePanel c) throws Exception {
        // The paint into a scratch image makes the cell render, but the method returns the cell's
        // own image field, one data pixel per image pixel at zoom 1.
        BufferedImage im = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> c.paint(im.getGraphics()));
        return c.image;
    }

    private static void click(JButton b) throws Exception {
        // A single MOUSE_CLICKED at (5, 5), with no press or release before it.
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
                // With the red map, every pixel keeps green and blue at 0.
                assertEquals(0, after.getRGB(x, y) & 0xffff);
                changed |= after.getRGB(x, y) != before.getRGB(x, y);
            }
        assertTrue(changed);
        // Image pixel (19, 0) is data (19, 19), the maximum 628, which maps to level 254, the top
        // of the red palette.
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
        // Gray puts the same level in every channel, so the low byte read below is the level.
        choose(tile, "Gray");
        for (String scale : new String[] {"Log", "Linear"}) {
            choose(tile, scale);
            BufferedImage im = draw(cell);
            for (int y = 0; y < 20; y++)
                for (int x = 0; x < 20; x++) {
                    // p is the pixel's share of the value range.
                    double p = (1 + x + 32 * y - tile.minValue) / (tile.maxValue - tile.minValue);
                    // The ends p = 0 and 1 are skipped; Log expects 255 * log10(1 + 99p) /
                    // log10(100), so p = 0.5 gives about 217, Linear expects 255p, and both may
                    // miss by 2 levels.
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
        // Doubling the zoom doubles the drawn width from 20 to 40 pixels.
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
        // The read-out is the tile label that contains "Position:"; if several do, the last one
        // found is used.
        for (Component c : tile.getComponents())
            if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().contains("Position:")) text = ((JLabel) c).getText();
        // Pixel numbers start at 1 and are followed by the sky position in sexagesimal J2000 and
        // the value with its unit.
        assertTrue(text, text.contains("15, 13 (pix)   05:35:17.3, -05:23:27.2 (J2000)"));
        assertTrue(text, text.endsWith("399.0 Jy/Beam"));
    }

    /** Labels the sky axes of the first cell draws, titles last. */
    private static List<String> labels(CellPanel tile, boolean ra) throws Exception {
        ImagePanel cell = (ImagePanel) tile.viewList.items.get(0);
        // texts keeps the strings in drawing order: the tick labels first and the axis title last.
        Texts g = new Texts();
        // Calls the label drawing directly instead of painting the whole cell.
        SwingUtilities.invokeAndWait(() -> { if (ra) cell.axes.drawRaLabels(g, cell); else cell.axes.drawDecLabels(g, cell); });
        return g.texts;
    }

    /**
     * 83.75 degrees is exactly 5h35m00s; at 2.6e-5 degrees per pixel the ticks fall 0.5 s apart,
     * so 59.5 s is followed by 00.0 of the next minute.
     */
    @Test
    public void raLabelsCarryFractionalSecondsIntoTheMinute() throws Exception {
        // 05h35m, a 0.5 s step
        assertEquals(Arrays.asList(" 5h34m59s.5", " 5h35m00s.0", " 5h35m00s.5", "R.A. (J2000)"), labels(load(83.75, 10, 2.6e-5), true));
    }

    /**
     * The centre is 8.8 arcsec past +10 degrees, at 3.5e-7 degrees (1.26 mas) per pixel; the ticks
     * 8.6, 8.8 and 9.0 each keep one decimal.
     */
    @Test
    public void decLabelsKeepTheDigitsOfTheirStep() throws Exception {
        // a 0.2 arcsec step starting at 8.6 arcsec, which is not exact in binary
        assertEquals(Arrays.asList("+10d00m08s.6", "+10d00m08s.8", "+10d00m09s.0", "Dec. (J2000)"), labels(load(83.75, 10 + 8.8 / 3600, 3.5e-7), false));
    }

    /** Keeps the text of each string drawn and draws nothing. */
    private static final class Texts extends Graphics2D {
        /**
         * Strings are kept in call order; for attributed text only the characters are kept.
         */
        final List<String> texts = new ArrayList<>();
        public void drawString(AttributedCharacterIterator t, int x, int y) {
            StringBuilder b = new StringBuilder();
            for (char c = t.first(); c != AttributedCharacterIterator.DONE; c = t.next()) b.append(c);
            texts.add(b.toString());
        }
        public void drawString(AttributedCharacterIterator t, float x, float y) { drawString(t, (int) x, (int) y); }
        public void drawString(String s, int x, int y) { texts.add(s); }
        public void drawString(String s, float x, float y) { texts.add(s); }
        /**
         * A context with a null transform stands for the identity, so text measurement through it
         * works.
         */
        public FontRenderContext getFontRenderContext() { return new FontRenderContext(null, false, false); }
        public void draw(Shape s) {}
        public boolean drawImage(Image i, AffineTransform t, ImageObserver o) { return true; }
        public void drawImage(BufferedImage i, BufferedImageOp op, int x, int y) {}
        public void drawRenderedImage(RenderedImage i, AffineTransform t) {}
        public void drawRenderableImage(RenderableImage i, AffineTransform t) {}
        public void drawGlyphVector(GlyphVector g, float x, float y) {}
        public void fill(Shape s) {}
        public boolean hit(Rectangle r, Shape s, boolean o) { return false; }
        public GraphicsConfiguration getDeviceConfiguration() { return null; }
        public void setComposite(Composite c) {}
        public void setPaint(Paint p) {}
        public void setStroke(Stroke s) {}
        public void setRenderingHint(RenderingHints.Key k, Object v) {}
        public Object getRenderingHint(RenderingHints.Key k) { return null; }
        public void setRenderingHints(Map<?, ?> m) {}
        public void addRenderingHints(Map<?, ?> m) {}
        public RenderingHints getRenderingHints() { return null; }
        public void translate(int x, int y) {}
        public void translate(double x, double y) {}
        public void rotate(double t) {}
        public void rotate(double t, double x, double y) {}
        public void scale(double x, double y) {}
        public void shear(double x, double y) {}
        public void transform(AffineTransform t) {}
        public void setTransform(AffineTransform t) {}
        /**
         * A new identity transform on each call, so code that saves and restores the transform
         * sees no change.
         */
        public AffineTransform getTransform() { return new AffineTransform(); }
        public Paint getPaint() { return null; }
        public Composite getComposite() { return null; }
        public void setBackground(Color c) {}
        public Color getBackground() { return null; }
        public Stroke getStroke() { return null; }
        public void clip(Shape s) {}
        /**
         * create returns this, so strings drawn through a derived Graphics land in the same list,
         * and dispose does nothing.
         */
        public Graphics create() { return this; }
        public Color getColor() { return null; }
        public void setColor(Color c) {}
        public void setPaintMode() {}
        public void setXORMode(Color c) {}
        public Font getFont() { return null; }
        public void setFont(Font f) {}
        public FontMetrics getFontMetrics(Font f) { return null; }
        public Rectangle getClipBounds() { return null; }
        public void clipRect(int x, int y, int w, int h) {}
        public void setClip(int x, int y, int w, int h) {}
        public Shape getClip() { return null; }
        public void setClip(Shape s) {}
        public void copyArea(int x, int y, int w, int h, int dx, int dy) {}
        public void drawLine(int a, int b, int c, int d) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void clearRect(int x, int y, int w, int h) {}
        public void drawRoundRect(int x, int y, int w, int h, int a, int b) {}
        public void fillRoundRect(int x, int y, int w, int h, int a, int b) {}
        public void drawOval(int x, int y, int w, int h) {}
        public void fillOval(int x, int y, int w, int h) {}
        public void drawArc(int x, int y, int w, int h, int a, int b) {}
        public void fillArc(int x, int y, int w, int h, int a, int b) {}
        public void drawPolyline(int[] x, int[] y, int n) {}
        public void drawPolygon(int[] x, int[] y, int n) {}
        public void fillPolygon(int[] x, int[] y, int n) {}
        /**
         * Every image draw reports that it is complete at once.
         */
        public boolean drawImage(Image i, int x, int y, ImageObserver o) { return true; }
        public boolean drawImage(Image i, int x, int y, int w, int h, ImageObserver o) { return true; }
        public boolean drawImage(Image i, int x, int y, Color c, ImageObserver o) { return true; }
        public boolean drawImage(Image i, int x, int y, int w, int h, Color c, ImageObserver o) { return true; }
        public boolean drawImage(Image i, int a, int b, int c, int d, int e, int f, int g, int h, ImageObserver o) { return true; }
        public boolean drawImage(Image i, int a, int b, int c, int d, int e, int f, int g, int h, Color k, ImageObserver o) { return true; }
        public void dispose() {}
    }
}
