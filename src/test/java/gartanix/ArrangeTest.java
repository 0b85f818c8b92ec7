/*
 * Builds ImageGridPanel instances without a frame and drives them through the grid's popup menu,
 * the tiles' context menus and mouse events sent to them directly. The tests then check each
 * tile's row, column and spans and its pixel bounds. All calls run on the test thread.
 */
package gartanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

/**
 * Arranging tiles on a 700x700 grid through its menus and mouse handlers. With margins 10 and gap 5
 * a 2-cell axis has a 342 px pitch: cell 1 starts at 352.
 */
public class ArrangeTest {

    /**
     * A fresh 700x700 grid for each test, since JUnit creates a new instance for each test method.
     */
    private final ImageGridPanel grid = new ImageGridPanel(new Dimension(700, 700));

    /**
     * Clicks the first item whose text matches exactly and fails the test when the menu has none.
     */
    private static void click(JPopupMenu menu, String text) {
        for (Component c : menu.getComponents())
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) {
                ((JMenuItem) c).doClick();
                return;
            }
        fail("no menu item " + text);
    }

    private static void assertCell(CellPanel tile, int row, int column, int rowSpan, int colSpan) {
        assertEquals(row, tile.row);
        assertEquals(column, tile.column);
        assertEquals(rowSpan, tile.rowSpan);
        assertEquals(colSpan, tile.colSpan);
    }

    private void send(Component to, int id, int x, int y, int button) {
        // Screen and component coordinates are the same, and BUTTON1 is marked down on every
        // event, press and release included.
        to.dispatchEvent(new MouseEvent(to, id, 0L, InputEvent.BUTTON1_DOWN_MASK, x, y, x, y, 1, false, button));
    }

    /** Drags tile by a point of its body, as PlotMouseAdapter does after it has set dragging. */
    private void drag(CellPanel tile, int dx, int dy) {
        final ImageGridPanel grid = (ImageGridPanel) tile.getParent();
        // The point lies 50 px inside the tile. The press goes to the grid, and the drag and
        // release go to the tile at the same coordinates moved by dx and dy.
        final int x = tile.x + 50, y = tile.y + 50;
        grid.dragging = true;
        send(grid, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1);
        send(tile, MouseEvent.MOUSE_DRAGGED, x + dx, y + dy, MouseEvent.NOBUTTON);
        send(tile, MouseEvent.MOUSE_RELEASED, x + dx, y + dy, MouseEvent.BUTTON1);
    }

    @Test
    public void addingTilesGrowsTheGridAndTheGridMenuAddsAtTheClickedCell() {
        final CellPanel first = grid.addTile();
        // Columns and rows after the 2nd, 3rd, 4th and 5th tile: 2x1, 2x2, 2x2, 3x2.
        final int[][] scales = {{2, 1}, {2, 2}, {2, 2}, {3, 2}};
        for (int[] s : scales) {
            click(first.contextMenu, "Add View Panel");
            assertEquals(s[0], grid.grid.columns);
            assertEquals(s[1], grid.grid.rows);
        }
        // the fifth tile overflows the square grid and every tile is re-laid in list order
        for (int i = 0; i < 5; i++) assertCell((CellPanel) grid.grid.items.get(i), i % 3, i / 3, 1, 1);

        final ImageGridPanel two = new ImageGridPanel(new Dimension(700, 700));
        two.addTile();
        two.addTile();
        click(two.popupMenu, "Add Empty Row");
        // (500, 500) lies past 352 on both axes, so the click falls in cell (1, 1).
        two.clickPoint = new Point(500, 500);
        click(two.popupMenu, "Add View Panel");
        final CellPanel added = (CellPanel) two.grid.items.get(2);
        assertCell(added, 1, 1, 1, 1);
        // 352 = 10 + 342, and the width 337 is the 342 pitch less the 5 px gap.
        assertEquals(352, added.getX());
        assertEquals(337, added.getWidth());
    }

    @Test
    public void removingATileHandsItsCellsToTheLeftTopOrRightNeighbour() {
        final CellPanel a = grid.addTile(), b = grid.addTile(), c = grid.addTile();
        // c's cell goes to a, which takes a colSpan of 2, while b keeps its single cell.
        click(c.contextMenu, "Remove View Panel");
        assertCell(a, 0, 0, 1, 2);
        assertCell(b, 1, 0, 1, 1);
        assertNull(c.getParent());
        assertEquals(2, grid.grid.items.size());

        // Whichever of the two tiles is removed, the one left takes both cells from (0, 0).
        for (int gone = 0; gone < 2; gone++) {
            final ImageGridPanel two = new ImageGridPanel(new Dimension(700, 700));
            final CellPanel[] t = {two.addTile(), two.addTile()};
            click(t[gone].contextMenu, "Remove View Panel");
            assertCell(t[1 - gone], 0, 0, 2, 1);
        }
    }

    @Test
    public void onlyAnEmptyColumnOrRowIsRemoved() {
        final CellPanel a = grid.addTile();
        // Each added empty line is removed again, through either the tile's menu or the grid's,
        // which leaves a 1x1 grid.
        click(a.contextMenu, "Add Empty Column");
        click(grid.popupMenu, "Add Empty Row");
        click(a.contextMenu, "Remove Empty Row");
        click(grid.popupMenu, "Remove Empty Column");
        assertEquals(1, grid.grid.columns);
        assertEquals(1, grid.grid.rows);

        grid.addTile();
        // Both columns hold a tile, so there is no empty column and nothing is removed.
        click(a.contextMenu, "Remove Empty Column");
        assertEquals(2, grid.grid.columns);

        // a filled last column goes when the first is empty, every tile shifting left
        final ImageGridPanel two = new ImageGridPanel(new Dimension(700, 700));
        final CellPanel t = two.addTile();
        two.addColumn();
        // 342 px is one pitch, which moves t from its cell into the added one and sets its row to
        // 1.
        drag(t, 342, 0);
        assertEquals(1, t.row);
        click(two.popupMenu, "Remove Empty Column");
        assertEquals(1, two.grid.columns);
        assertEquals(0, t.row);
    }

    @Test
    public void aDragSnapsOntoFreeCellsAndNotOntoAnotherTile() {
        grid.addTile();
        final CellPanel b = grid.addTile();
        click(grid.popupMenu, "Add Empty Row");
        // One pitch down lands b in the empty cell of the added row.
        drag(b, 0, 342);
        assertCell(b, 1, 1, 1, 1);
        assertEquals(352, b.getY());

        // One pitch back on both axes would land on the first tile, so b stays where it was.
        drag(b, -342, -342);
        assertCell(b, 1, 1, 1, 1);
        assertEquals(352, b.getX());
        assertEquals(352, b.getY());
    }
}
