package gartanix;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Page layout that holds result cells; the margins, gaps and policies are fixed at construction.
 */
final class ResultTile
  extends PageLayout
{
	// Item lists.
	ArrayList<ImagePanel> items;
  
	// Anchor tile.
	ImagePanel anchorCell;
  
	// Share of the anchor cell in percent, and the gap between it and the other cells.
	int anchorPercent, anchorGap;
  
	// Type of data.
	String type;
  
	// Whether tile contains moment maps.
	boolean momentMap;
  
	// Treatment policies.
	boolean allowZoom, selectMode, allowMove;
  
	// Layout (by calling structure).
	String layout;
  
	/**
	 * Constructs the tile.
	 */
	ResultTile( Dimension tileSize, String type ) {
		super( tileSize );
		
		marginLeft   =  90;
		marginRight  =  10;
		marginTop    = 140;
		marginBottom =  50;
		
		extraLeft    =  0;
		extraTop     =  0;
		extraRight   =  0;
		extraBottom  =  0;
		
		gapX = 0;
		gapY = 12;
		
		columns = 1;
		rows = 1;
		
		anchorPercent = 30;
		anchorGap =  10;
		
		this.type = type.toLowerCase();
		// Types starting with "pv-" are not moment maps; this choice sets the layout and whether
		// an anchor cell exists.
		momentMap = !this.type.startsWith("pv-");
		
		if (this.type.startsWith("pv-")) layout = "pv-horizontal";
		else                           layout = "momentmap-0";
		
		items = new ArrayList(0);
		
		// These panels are never stored.
		new ImagePanel();
		new ImagePanel();
		
		if (this.type.startsWith("pv-")) {
			// Only "pv-" tiles have an anchor cell; for others it stays null, so the anchor tests
			// in the handlers never match a real cell.
			anchorCell = new ImagePanel();
		}
		
		allowZoom = true;
		selectMode = true;
		allowMove = true;
	}
	
	/**
	 * Returns whether specified position is free in the tile.
	 */
	final boolean isAreaFree( int row, int column ) {
		ImagePanel cell = null;
    
		Iterator i = items.iterator();
		while (i.hasNext()) {
			if (!(cell = (ImagePanel) i.next()).equals( null )) {
				// A cell spans rows row to row+rowSpan-1; a cell at row 2 with span 2 covers rows
				// 2 and 3 but not 4.
				if (row >= cell.row && row < cell.row + cell.rowSpan && column >= cell.column && column < cell.column + cell.colSpan) {
					return false;
				}
			}
		}
		
		return true;
	}
}
