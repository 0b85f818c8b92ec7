package gartanix;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Sets the resize cursor for the handle and passes mouse events on to its parent, so the panel
 * below still receives hover, click and release.
 */
final class HandleMouseListener extends MouseAdapter
{
    private ResizeHandle handle;
    
    HandleMouseListener(final ResizeHandle handle) {
        super();
        this.handle = handle;
    }
    
    @Override
    public final void mouseEntered(final MouseEvent mouseEvent) {
        // Each named direction gets its own resize cursor. A direction outside these eight keeps
        // the current cursor.
        if (this.handle.direction.equals("N")) {
            this.handle.setCursor(new Cursor(8));
        }
        else if (this.handle.direction.equals("W")) {
            this.handle.setCursor(new Cursor(10));
        }
        else if (this.handle.direction.equals("E")) {
            this.handle.setCursor(new Cursor(11));
        }
        else if (this.handle.direction.equals("S")) {
            this.handle.setCursor(new Cursor(9));
        }
        else if (this.handle.direction.equals("NW")) {
            this.handle.setCursor(new Cursor(6));
        }
        else if (this.handle.direction.equals("NE")) {
            this.handle.setCursor(new Cursor(7));
        }
        else if (this.handle.direction.equals("SW")) {
            this.handle.setCursor(new Cursor(4));
        }
        else if (this.handle.direction.equals("SE")) {
            this.handle.setCursor(new Cursor(5));
        }
        final Component parent;
        if ((parent = this.handle.getParent()) != null) {
            parent.dispatchEvent(mouseEvent);
        }
    }
    
    @Override
    public final void mouseExited(final MouseEvent mouseEvent) {
        this.handle.setCursor(new Cursor(0));
        final Component parent;
        if ((parent = this.handle.getParent()) != null) {
            parent.dispatchEvent(mouseEvent);
        }
    }
    
    @Override
    public final void mousePressed(final MouseEvent mouseEvent) {
        final ImageGridPanel imageGridPanel;
        // The panel two levels up is the grid. getParent() is not checked for null, so a handle
        // that is not attached will throw here.
        if ((imageGridPanel = (ImageGridPanel)this.handle.getParent().getParent()) != null) {
            imageGridPanel.refreshSelection();
            imageGridPanel.resizingX = this.handle.resizesX;
            imageGridPanel.resizingY = this.handle.resizesY;
            // The grip flags tell the grid which edge moves. The west and north edges move the
            // origin, not just the size.
            imageGridPanel.gripLeft = (this.handle.direction.indexOf("W") >= 0);
            imageGridPanel.gripTop = (this.handle.direction.indexOf("N") >= 0);
            // The press is forwarded only after the resize flags are set, so the grid's press
            // handler already sees them.
            imageGridPanel.dispatchEvent(mouseEvent);
        }
    }
    
    @Override
    public final void mouseReleased(final MouseEvent mouseEvent) {
        final Component parent;
        if ((parent = this.handle.getParent()) != null) {
            parent.dispatchEvent(mouseEvent);
        }
    }
    
    @Override
    public final void mouseClicked(final MouseEvent mouseEvent) {
        final Component parent;
        if ((parent = this.handle.getParent()) != null) {
            parent.dispatchEvent(mouseEvent);
        }
    }
}
