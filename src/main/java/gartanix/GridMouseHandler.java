/*
 * Mouse listener that finishes tile moves and resizes on an ImageGridPanel by reading and writing
 * that panel's shared fields. It never turns dragging or the resizing flags on. When one of them
 * is already on, a press records the tile under the cursor and its grab offset,
 * GridMouseMotionHandler changes the tile's pixel bounds, and the release hands the tile to
 * snapTile or placeTile and then clears the state. Left clicks update the tile highlighting, and
 * right clicks open the popup menu.
 */
package gartanix;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

final class GridMouseHandler extends MouseAdapter {
	/**
	 * Finishes a pending drag or resize of an image tile.
	 */
	@Override
	public final void mouseReleased(MouseEvent e) {
		// Dragging is tested before resizing, so if both are on only the move is finished.
		if (panel.dragging) {
			panel.snapTile(panel.dragTile);
			panel.dragging = false;
			panel.dragTile = null;
		} else if (panel.resizingX || panel.resizingY) {
			// placeTile reads resizingX and resizingY itself, so these flags may only be cleared
			// after it returns.
			panel.placeTile(panel.dragTile);
			panel.resizingX = false;
			panel.resizingY = false;
			panel.dragTile  = null;
		}
	}

	/**
	 * Check for double-clicks and bring up the popup menu.
	 */
	@Override
	public final void mouseClicked(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			boolean doubleClick = (e.getClickCount() >= 2); 
			// A double click passes true, which deselects every tile and only thinly outlines the
			// one under the cursor.
			panel.highlightTile(doubleClick);
		} else if (SwingUtilities.isRightMouseButton(e)) {
			// Stored before the menu opens so that AddViewPanelAction can place its new tile at
			// this point.
			panel.clickPoint = e.getPoint();
			panel.popupMenu.show(e.getComponent(), 
				                 e.getX(), e.getY());
		} else return;
	}

	/**
	 * Check if dragging image tile and activate position adjustment.
	 */
	@Override
	public final void mousePressed(MouseEvent e) {
		if (panel.dragging) {
			Point mousePos = panel.getMousePosition(true);
			// getMousePosition returns null when the cursor is not over the panel or its children,
			// so the event point is converted from its source component into panel coordinates
			// instead.
			if (mousePos == null) mousePos = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), panel);
			Component tile = panel.getComponentAt(mousePos);		
			// getComponentAt can return the panel itself over empty space; only a press on a tile
			// starts the operation.
			if (tile instanceof CellPanel) {
		        panel.dragTile = (CellPanel) tile;
		        panel.dragStart = e.getLocationOnScreen();
		        // The offset mixes the screen press point with the tile's panel-relative x, for
		        // example 500 - 120 = 380; moveDragged keeps tile.x equal to the screen x minus
		        // this value.
		        panel.dragOffset.x = panel.dragStart.x - panel.dragTile.x;
		        panel.dragOffset.y = panel.dragStart.y - panel.dragTile.y;
		    }
		} else if (panel.resizingX || panel.resizingY) {
			Point mousePos = panel.getMousePosition(true);
			if (mousePos == null) mousePos = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), panel);
			Component tile = panel.getComponentAt(mousePos);		
			if (tile instanceof CellPanel) {
		        panel.dragTile = (CellPanel) tile;
		        panel.dragStart = e.getLocationOnScreen();
		        panel.dragOffset.x = panel.dragStart.x - panel.dragTile.x;
		        panel.dragOffset.y = panel.dragStart.y - panel.dragTile.y;
		    }
		} else {
			return;
		}
	}
	
	GridMouseHandler(ImageGridPanel panel) {
		super();
		this.panel = panel;
	}
	
	private ImageGridPanel panel;
}
