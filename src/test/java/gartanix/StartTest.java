/*
 * Starts the program through gartanix.Test.main and inspects what it builds: a titled frame that
 * exits on close, a grid holding one unloaded tile, the tile's background paint, and the labels of
 * the tile's and the grid's popup menus. The empty invokeAndWait lets work that main queued finish
 * before the fields are read. The frame is disposed in finally even when an assertion fails.
 */
package gartanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The program started as main starts it: one empty tile; a right-click opens its menu or the grid's. */
public class StartTest {

    /**
     * Dispatches a right-button click at (3, 3) on the event thread and records item labels only
     * if the menu became visible, so a click that opens nothing yields an empty list. It then
     * hides the menu so the next call starts closed.
     */
    private static ArrayList<String> rightClick(Component on, JPopupMenu menu) throws Exception {
        ArrayList<String> labels = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> {
            on.dispatchEvent(new MouseEvent(on, MouseEvent.MOUSE_CLICKED, 0L, 0, 3, 3, 1, false, MouseEvent.BUTTON3));
            for (Component c : menu.getComponents())
                if (menu.isVisible() && c instanceof JMenuItem) labels.add(((JMenuItem) c).getText());
            menu.setVisible(false);
        });
        return labels;
    }

    @Test
    public void startShowsOneEmptyTileWithItsMenu() throws Exception {
        gartanix.Test.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {});
        ImageGridPanel grid = gartanix.Test.grid;
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(grid);
        try {
            assertEquals("Gartanix", frame.getTitle());
            assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
            assertEquals(1, grid.grid.items.size());
            CellPanel tile = (CellPanel) grid.grid.items.get(0);
            assertFalse(tile.loaded);

            // the empty tile paints its cell with only the background
            ImagePanel cell = (ImagePanel) tile.viewList.items.get(0);
            BufferedImage im = new BufferedImage(tile.getWidth(), tile.getHeight(), BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> tile.paint(im.getGraphics()));
            // Alpha is masked off so only the RGB of the cell's centre pixel is compared with the
            // background colour.
            assertEquals(0x1e1e3c, im.getRGB(cell.getX() + cell.getWidth() / 2, cell.getY() + cell.getHeight() / 2) & 0xffffff);

            ArrayList<String> items = rightClick(tile, tile.contextMenu);
            for (String label : new String[] {"Open FITS File", "Add View Panel", "Remove View Panel",
                    "Add Empty Column", "Add Empty Row", "Remove Empty Column", "Remove Empty Row"})
                assertTrue(label, items.contains(label));
            assertTrue(rightClick(grid, grid.popupMenu).contains("Add Empty Row"));
        } finally {
            frame.dispose();
        }
    }
}
