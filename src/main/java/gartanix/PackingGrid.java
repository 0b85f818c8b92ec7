package gartanix;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;

/**
 * This class is used for packing arrangement of image tiles.
 */
final class PackingGrid extends PageLayout
{
	/**
	 * Holds CellPanel objects. A tile's cell is (row, column), and it covers rowSpan
	 * columns and colSpan rows.
	 */
	ArrayList items;
	/** whether a grid that grows re-lays every tile in list order; cleared once a tile is removed */
	boolean relayoutOnGrow;

	PackingGrid(final Dimension size)
	{
		super(size);
		marginLeft= 10;
		marginRight= 10;
		marginTop= 10;
		marginBottom= 10;
		extraLeft= 0;
		extraTop= 0;
		extraRight= 0;
		extraBottom= 0;
		// These are added to the cell width and height in toCell, so they widen each cell's
		// pixel step.
		gapX= 5;
		gapY= 5;
		// The grid starts as a single cell, and place grows it.
		columns= 1;
		rows= 1;
		items= new ArrayList(0);
		relayoutOnGrow= true;
	}

	/** 
	 * Is the specified range of this grid free from image tiles 
	 */
	final boolean isAreaFree(final Point masterCell, final Dimension span, final CellPanel except)
	{
		boolean ret= true;
		// Stops at the first occupied cell. A span of zero width or height counts as free.
		loop:
		for(int yy= masterCell.y; yy < masterCell.y + span.height; yy++)
			for(int xx= masterCell.x; xx < masterCell.x + span.width; xx++)
				if(!isCellFreeExcept(xx, yy, except)) {ret= false; break loop;}
		return ret;
	}

	/** 
	 * Does the specified image tile fit into free space of this grid 
	 */
	final boolean fitsFree(final Point cell, final CellPanel tile)
	{
		boolean ret= true;
		loop:
		for(int yy= cell.y; yy < cell.y + tile.colSpan; yy++)
			for(int xx= cell.x; xx < cell.x + tile.rowSpan; xx++)
				if(!isCellFreeExcept(xx, yy, tile)) {ret= false; break loop;}
		return ret;
	}

	/** 
	 * Is the specified cell free from image tiles 
	 */
	private boolean isCellFree(final int x, final int y)
	{
		return isCellFreeExcept(x, y, null);
	}

	/** 
	 * Is the specified cell free from image tiles
	 * (without specified one) 
	 */
	private boolean isCellFreeExcept(final int x, final int y, final CellPanel except)
	{
		boolean ret= true;
		for(Object object : items)
		{
			final CellPanel tile= (CellPanel) object;
			// The except tile is skipped so a tile being moved is not blocked by its own cells.
			// With null, every tile counts.
			if(!tile.equals(except))
				if(x >= tile.row && x < tile.row + tile.rowSpan &&
						y >= tile.column && y < tile.column + tile.colSpan)
				{
					ret= false;
					break;
				}
		}
		return ret; 
	}

	/** 
	 * Is the specified column free from image tiles 
	 */
	final boolean isColumnFree(final int x)
	{
		boolean ret= true;
		// Scans only rows 0 to rows-1 of the current grid.
		for(int y= 0; y < rows; y++) ret&= isCellFree(x, y);
		return ret;
	}

	/** 
	 * Is the specified row free from image tiles
	 */
	final boolean isRowFree(final int y)
	{
		boolean ret= true;
		for(int x= 0; x < columns; x++) ret&= isCellFree(x, y);
		return ret; 
	}

	/** 
	 * Find free cell in this grid.
	 * @return location of free cell
	 */
	private Point findFreeCell()
	{
		// (-1, -1) is returned when every cell is taken, and place assigns it unchanged.
		final Point ret= new Point(-1, -1);
		loop:
		for(int y= 0; y < rows; y++)
			for(int x= 0; x < columns; x++)
			{
				if(isCellFree(x, y))
				{
					ret.x= x;
					ret.y= y;
					break loop;
				}
			}
		return ret;
	}

	/**
	 * Links the first tile that meets tile along its whole left, top or right side, for the grow
	 * calls that hand it tile's cells.
	 */
	final void findNeighbours(CellPanel tile)
	{
		tile.leftTile= tile.topTile= tile.rightTile= null;
		for(Object object : items)
		{
			final CellPanel other= (CellPanel) object;
			other.freedTile= tile;
			if(other.column == tile.column && other.colSpan == tile.colSpan && other.row + other.rowSpan == tile.row) tile.leftTile= other;
			else if(other.row == tile.row && other.rowSpan == tile.rowSpan && other.column + other.colSpan == tile.column) tile.topTile= other;
			else if(other.column == tile.column && other.colSpan == tile.colSpan && other.row == tile.row + tile.rowSpan) tile.rightTile= other;
			else continue;
			return;
		}
	}

	/** 
	 * Find the upper-left tile that holds no file
	 * @return upper-left empty tile
	 */
	final CellPanel findEmptyTile()
	{
		CellPanel ret= null;
		// Starting at columns and rows, only tiles inside the grid can win. Ties on the row go to
		// the smaller column, loaded tiles are skipped, and the result is null if none qualify.
		int bestX= columns, bestY= rows;

		for(Object object : items)
		{
			final CellPanel tile= (CellPanel) object;
			if(tile.loaded) continue;

			if(tile.column < bestY)
			{
				bestX= tile.row;
				bestY= tile.column;
				ret= tile;
			}
			else if(tile.column == bestY)
			{
				if(tile.row < bestX)
				{
					bestX= tile.row;
					ret= tile;
				}
			}
		}

		return ret;
	}

	/** 
	 * Place the specified tile to the specified location in this grid.
	 * NOTE: Location is defined as the coordinate represented in pixel.
	 */
	final void place(final CellPanel tile, final Point location)
	{
		// The area of all other tiles is compared with the grid area. If it exceeds the grid, the
		// tile is not moved.
		final int gridArea= columns * rows;

		int totalArea= 0;
		for(Object object : items) {CellPanel other= (CellPanel) object;
			if(!other.equals(tile)) totalArea+= other.rowSpan * other.colSpan;}

		if(totalArea <= gridArea)
		{
			if(totalArea == gridArea)
			{
				// Example: a 2x2 grid holding four 1x1 tiles plus the one being placed gives
				// totalArea 4 == 5-1. The grid then gains a column and becomes 3x2.
				boolean allSingleCells= totalArea == items.size()-1;

				boolean relayout= false;
				// With positive sizes, this holds only when the grid is square.
				if(gridArea == columns * columns && allSingleCells)
				{
					columns++;
					relayout= relayoutOnGrow;
				}
				else if(gridArea > 1)
				{
					rows++;
				}

				if(relayout)
				{	
					for(Object object : items)
					{
						final CellPanel other= (CellPanel) object;
						final int index= items.indexOf(other);
						// Re-lays every tile in list order. Index 4 with columns 3 gives column 1,
						// row 1.
						other.row= index % columns;
						other.column= (int) Math.floor((double) index / columns);
					}
					// After a re-layout the per-tile placement below is skipped.
					return;
				}
			}

			Point cell;
			if(location != null)
			{
				// The pixel location is floored to a cell. If the tile does not fit there, the
				// first free cell is used.
				cell= toCell(location, true);
				if(!fitsFree(cell, tile)) cell= findFreeCell();
			}
			else cell= findFreeCell();

			// place tile into specified location
			tile.row= cell.x;
			tile.column= cell.y;
		}
	}

	/**
	 * Convert this given location into cell location.
	 * NOTE: Location is defined as the coordinate represented in pixel.
	 */
	final Point toCell(final Point location, final boolean floor)
	{
		// Example: marginLeft 10, cell width 100 and gapX 5 give x = 220 -> 210 / 105 =
		// 2.0, which is column 2. Results are clamped to the grid, so points outside it map to
		// edge cells.
		final double exactX= (double) (location.x - marginLeft) /
		(double) (getCellWidth() + gapX);
		int cellX= floor ? (int) Math.floor(exactX) : (int) Math.round(exactX);
		if(cellX < 0) cellX= 0;
		else if(cellX >= columns) cellX= columns - 1;
		final double exactY= (double) (location.y - marginTop) /
		(double) (getCellHeight() + gapY);
		int cellY= floor ? (int) Math.floor(exactY) : (int) Math.round(exactY);
		if(cellY < 0) cellY= 0;
		else if(cellY >= rows) cellY= rows - 1;
		return new Point(cellX, cellY);
	}
}
