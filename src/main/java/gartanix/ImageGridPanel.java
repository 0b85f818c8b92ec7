/*
 * Swing panel with no layout manager that shows CellPanel tiles on the cells of a PackingGrid and
 * lets the user add, move, resize and remove them. Every change to grid.items, a tile's cells or
 * the grid's size ends in layoutTiles, which turns cells and spans into pixel bounds. Moves and
 * resizes have two phases: the mouse handlers change pixel bounds live through moveDragged or
 * resizeDragged, then snapTile or placeTile convert those bounds back to cells and keep them only
 * if the area is free and inside the grid. A tile's row field holds its horizontal cell index and
 * its column field the vertical one.
 */
package gartanix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;

/**
 * The main viewing panel that holds a grid model and is used as a component by
 * Frame classes.
 **/
final class ImageGridPanel extends JPanel {
	
	/**
	 * Items appear in the order of the calls, because each one is appended to popupMenu, which
	 * must already exist.
	 */
	private JMenuItem addMenuItem(String name, ActionListener action) {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(action);
		popupMenu.add(item);
		return item;
	}
	
	/**
	 * Names are stored lower-cased, and a repeated name replaces the earlier map. colorMaps is
	 * static, and every constructor call replaces it with a new map.
	 */
	private static void addColorMap(String name, int colors) {
		name = name.toLowerCase();
		colorMaps.put(name, new ColorMap(name, colors));	
	}
	
	ImageGridPanel(Dimension size) {
		// grid is still null here, so applySize skips grid.setSize, and the grid receives the size
		// from its own constructor instead.
		applySize(size);
		grid = new PackingGrid(size);
		
		// With no layout manager, tile positions come only from layoutTiles.
		setLayout(null);
		// Initialize the color maps.
		colorMaps = new HashMap();
		
		addColorMap("default",		1024);
		addColorMap("bb",			1024);
		addColorMap("he",			1024);
		addColorMap("i8",			8);
		addColorMap("cool",			1024);
		addColorMap("a",			1024);
		addColorMap("b",			1024);
		addColorMap("rainbow",		1024);
		addColorMap("pmroy",		1024);
		addColorMap("gray", 		256);
		addColorMap("red",			256);
		addColorMap("orange",		256);
		addColorMap("yellow",		256);
		addColorMap("chartreuse",	256);
		addColorMap("green",		256);
		addColorMap("turquoise",	256);
		addColorMap("cyan", 		256);
		addColorMap("skyblue",		256);
		addColorMap("blue",			256);
		addColorMap("violet",		256);
		addColorMap("magenta",		256);
		addColorMap("crimson",		256);
		
		// Must be created before the addMenuItem calls, which append to it.
		popupMenu = new JPopupMenu();
		
		addMenuItem("Add View Panel", new AddViewPanelAction(this));
		popupMenu.addSeparator();
		addMenuItem("Add Empty Column", new AddEmptyColumnAction(this));
		addMenuItem("Add Empty Row", new AddEmptyRowAction(this));
		addMenuItem("Remove Empty Column", new RemoveEmptyColumnAction(this));
		addMenuItem("Remove Empty Row", new RemoveEmptyRowAction(this));
		
        addMouseListener(new GridMouseHandler(this));
        addMouseMotionListener(new GridMouseMotionHandler(this));
        
        // These Points are created once and later changed in place by the mouse handlers, for
        // example dragOffset.x, so they have to exist before the first press.
        dragStart  = new Point();
        dragOffset = new Point();
        dragging   = false;
        resizingX  = false;
        resizingY  = false;
        dragTile   = null;
        clickPoint = new Point();
	}
	
	/**
	 *  Call after the dimension of the panel has changed.
	 */
	final void updateLayout() {
		// Tile bounds are not recomputed here; they follow the new size only at the next
		// layoutTiles call.
		applySize(getSize());
	}
	
	private void applySize(Dimension size) {
		// Copied so the caller's Dimension is not shared with the panel's size properties or the
		// grid.
		size = new Dimension(size);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
        setBounds(0, 0, size.width, size.height);
        
        if (grid != null) grid.setSize(size);
	}
	
	/**
	 * Adds a single image tile to the grid.
	 */
	final CellPanel addTile() {
		return (CellPanel) addTiles(1).get(0);
	}
	
	/**
	 * With n of zero or less the loop is skipped, an empty list is returned, and layoutTiles still
	 * runs once.
	 */
	final ArrayList addTiles(int n) {
		ArrayList added = new ArrayList(0);
		for (int i = 0; i < n; ++i) {
			CellPanel tile = new CellPanel();
			grid.items.add(tile);
			grid.place(tile, null);
			add(tile);
			added.add(tile);
		}
		// The layout runs once after all n tiles are added, not once per tile.
		layoutTiles();
		return added;
	}
	
	final CellPanel addTileAt(Point position) {
		CellPanel added = new CellPanel();
		grid.items.add(added);
		grid.place(added, position);
		add(added);
		layoutTiles();
		return added;
	}
	
	/**
	 * Removes tile from grid panel, adjusting neighbouring tiles if applicable.
	 */
	final void removeTile(CellPanel tile) {
		CellPanel neighbour;
		// The neighbour links read below are refreshed before they are used.
		grid.findNeighbours(tile);
		// Only the left, top and right neighbours are grown; a tile below is not.
		if ((neighbour = tile.leftTile)  != null) neighbour.growRight();
		if ((neighbour = tile.topTile)   != null) neighbour.growDown();
		if ((neighbour = tile.rightTile) != null) neighbour.growLeft();
		// A removed linked view clears its link in the source, as when it shows another view.
		if (tile.isPvPanel()) tile.pvSource.clearPvPanel();
		if (tile.isPvcPanel()) tile.pvcSource.clearPvcCurve();
		if (tile.isSpecPanel()) tile.specSource.clearSpectrum();
		
		// The tile is removed both from the grid model and from the Swing panel, so layoutTiles no
		// longer positions it.
		grid.items.remove(tile);
		remove(tile);
		grid.relayoutOnGrow = false;
		layoutTiles();
		
		// Removing a child does not repaint its old area by itself.
		repaint();
	}
	
	final void moveDragged(Point mouse) {
		// Because tile.x stays equal to the cursor's screen x minus dragOffset.x, this check keeps
		// tile.x between 30 - width and panelWidth - 30, so at least 30 px stay visible. For
		// example, a 200 px tile in a 700 px panel can move from x -170 to 670.
		boolean xBounded = (mouse.x >= 30 - dragTile.width  + dragOffset.x) && (mouse.x <= getSize().width  - 30 + dragOffset.x);
		if (xBounded) {
			// Outside the bounds dragStart is not updated, so the tile is under the same grab
			// point again when the cursor returns.
			int dx = mouse.x - dragStart.x;
			dragTile.x += dx;
			dragStart.x = mouse.x;
		}
		
		boolean yBounded = (mouse.y >= 30 - dragTile.height + dragOffset.y) && (mouse.y <= getSize().height - 30 + dragOffset.y);
		if (yBounded) {
			int dy = mouse.y - dragStart.y;
			dragTile.y += dy;
			dragStart.y = mouse.y;
		}
		
		dragTile.updateBounds();
	}
	
	final void snapTile(CellPanel tile) {
		// The move is kept only if the cell is free and the whole span fits. For example, with 4
		// columns a tile spanning 2 cannot start at x 3, because 3 + 2 > 4. A rejected move keeps
		// the old cells, so layoutTiles puts the tile back.
		Point coords = grid.toCell(tile.topLeft(), false);			
		if (grid.fitsFree(coords, tile)) {
		    if ((coords.x >= 0) && (coords.y >= 0)
		    		&& (coords.x + tile.rowSpan <= grid.columns)
		    		&& (coords.y + tile.colSpan <= grid.rows)) {
		    	tile.row = coords.x;	// Rows and Columns are swapped.
		    	tile.column = coords.y;
		    }
		}
		layoutTiles();		
	}
	
	final void resizeDragged(Point mouse, boolean resizingX, boolean gripLeft, boolean resizingY, boolean gripTop) {
		if (resizingX) {
			int dx = mouse.x - dragStart.x;
			// With a left grip, x and width change by the same dx, so the right edge stays put: dx
			// -10 gives x - 10 and width + 10.
			if (gripLeft) {			
				dragTile.x += dx;
				dragTile.width -= dx;
			} else {
				dragTile.width += dx;
			}
			// Only the direction of the last step is kept, and placeTile uses it to round the
			// span.
			movedLeft = (dx < 0);
			dragStart.x = mouse.x;
		}
		
		if (resizingY) {
			int dy = mouse.y - dragStart.y;
			if (gripTop) {
				dragTile.y += dy;
				dragTile.height -= dy;
			} else {
				dragTile.height += dy;
			}
			movedUp = (dy < 0);
			dragStart.y = mouse.y;
		}
		
		dragTile.updateBounds();
	}
	
	final void placeTile(CellPanel tile) {		
		Point coords = grid.toCell(tile.topLeft(), true);		
		if (resizingX && gripLeft && !movedLeft) coords.translate(1,0);
		if (resizingY && gripTop  && !movedUp  ) coords.translate(0,1);
		
		// The span is rounded up per cell plus gap. For example, with 150 px cells and 10 px gaps,
		// a 310 px tile gives ceil(310 / 160) = 2 cells.
		Dimension size = new Dimension(
			(int) Math.ceil((double) tile.width  / (grid.getCellWidth()  + grid.gapX)),
			(int) Math.ceil((double) tile.height / (grid.getCellHeight() + grid.gapY))
		);

		if (resizingX) {
			// When the grip and the last step point opposite ways, meaning the tile was just
			// shrinking, one cell is dropped from the rounded span. Otherwise a tile at the left
			// edge grabbed by its left grip keeps its old span.
			if ((gripLeft ^ movedLeft)) {
				size.setSize(size.width-1, size.height);
			} else {
				if ((tile.row == 0) && gripLeft) size.setSize(tile.rowSpan, size.height);
			}
		}

		if (resizingY) {
			if ((gripTop ^ movedUp)) {	
				size.setSize(size.width, size.height-1);
			} else {
				if ((tile.column == 0) && gripTop) size.setSize(size.width, tile.colSpan);
			}
		}

		// Rows and Columns are swapped.
		if (grid.isAreaFree(coords, size, tile)) {	
			// This rejects a zero span, which the minus-one step can produce, and any area past
			// the grid edge. On rejection the old cells stay, and layoutTiles restores the old
			// bounds.
			boolean inBounds = (size.width > 0) && (size.height > 0)
				&& (coords.x >= 0) && (coords.y >= 0)
				&& (coords.x + size.width  <= grid.columns)
				&& (coords.y + size.height <= grid.rows);
			if (inBounds) {
				tile.row = coords.x;
				tile.column = coords.y;
				tile.rowSpan = size.width;
				tile.colSpan = size.height;
			}
		}
		layoutTiles();
	}
	
	final void addColumn() {
		// No check is made; every column narrows because layoutTiles divides the same width by one
		// more column.
		grid.columns += 1;
		layoutTiles();
	}
	
	final void addRow() {
		grid.rows += 1;
		layoutTiles();
	}
	
	final void removeColumn() {
		// Do not allow removing columns when tile spans would be lost.
		if (grid.columns > 1) {
			if (!grid.isColumnFree(grid.columns - 1)) {
				if (!grid.isColumnFree(0)) return;
				for (CellPanel tile : (ArrayList<CellPanel>) grid.items) {
					tile.row--;
				}
			}
			grid.columns -= 1;
			layoutTiles();
		}
	}
	
	final void removeRow() {
		// This works like removeColumn on the vertical axis: tiles shift up through their column
		// field when only the first row is free.
		if (grid.rows > 1) {
			if (!grid.isRowFree(grid.rows - 1)) {
				if (!grid.isRowFree(0)) return;
				for (CellPanel tile : (ArrayList<CellPanel>) grid.items) {
					tile.column--;
				}
			}
			grid.rows -= 1;
			layoutTiles();
		}
	}
	
	final void layoutTiles() {
		final int left   = grid.marginLeft;
		final int right  = grid.marginRight;
		final int top    = grid.marginTop;
		final int bottom = grid.marginBottom;
		final int gapX   = grid.gapX;
		final int gapY   = grid.gapY;
		final int cols   = grid.columns;
		final int rows   = grid.rows;
		
		// Adding one gap lets the last cell's trailing gap fall outside the margin. For example,
		// with width 700, 10 px margins, a 10 px gap and 4 columns, colWidth is (700 - 20 + 10) /
		// 4 = 172, so a tile at row 1 spanning 2 gets x 182 and width 334. Both counts must be at
		// least 1.
		final int colWidth  = (getSize().width  - left - right + gapX) / cols;
		final int rowHeight = (getSize().height - top - bottom + gapY) / rows;
		
		for (CellPanel tile: (ArrayList<CellPanel>) grid.items) {
			tile.x = colWidth * tile.row + left;
			tile.y = rowHeight * tile.column + top;
			tile.width = tile.rowSpan * colWidth - gapX;
			tile.height = tile.colSpan * rowHeight - gapY;
	        tile.updateBounds();
		}
	}
	
	@Override
	public final void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		g.setColor(Color.BLACK);
		// The black fill shows through the margins and gaps between tiles.
		g.fillRect(0, 0, getSize().width, getSize().height);
		
	}
	
	/**
	 * Adjusts the highlighting of the image tile under the mouse cursor.
	 * @see gartanix.ImageGridPanel#highlightTile(boolean)
	 */
	public final void refreshSelection() {
		highlightTile(false);
	}
	
	/**
	 * Selects the image tile under the mouse cursor.
	 * @param clear true if the selection should be cleared
	 */
	public final void highlightTile(boolean clear) {
		Component underMouse = getComponentAt(getMousePosition(true));
		
		// Exactly the tile under the cursor becomes selected with a 2 px border; all others lose
		// both.
		if (underMouse instanceof CellPanel && !clear) {
			int lineWidth = 0;

			for (CellPanel tile: (ArrayList<CellPanel>) grid.items) {
				if (tile.equals(underMouse)) {
					lineWidth = 2;
					tile.selected = true;
				} else {
					lineWidth = 0;
					tile.selected = false;
				}				
				tile.setBorder(new LineBorder(new Color(100, 100, 255), lineWidth));
			}
		} else {
			// In clearing mode no tile stays selected, and only the tile under the cursor keeps a
			// 1 px darker outline.
			for (CellPanel tile : (ArrayList<CellPanel>) grid.items) {
				tile.selected = false;
				int lineWidth = tile.equals(underMouse) ? 1 : 0;
				tile.setBorder(new LineBorder(new Color(50, 50, 128), lineWidth));
			}
		}
	}
	
	PackingGrid   grid;
	JPopupMenu    popupMenu;
	boolean       dragging;
	/**
	 * dragStart holds screen coordinates, and clickPoint panel coordinates.
	 */
	Point         dragStart, dragOffset, clickPoint;
	CellPanel dragTile;
	boolean       resizingX, resizingY;
	boolean       gripLeft, gripTop;
	/**
	 * These hold the direction of the last resize step only, not the total change.
	 */
	private boolean       movedLeft, movedUp;
	
	static HashMap colorMaps;
}
