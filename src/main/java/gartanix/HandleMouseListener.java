/*
 * Gives a resize handle its matching resize cursor on entry and the default cursor on exit, and
 * passes entry, exit, release and click events up to its parent. A press instead goes to the
 * grandparent ImageGridPanel, after the listener has set that panel's resizing flags from the
 * handle's direction, so the panel knows which axes and edges the drag moves.
 */
package gartanix;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class HandleMouseListener extends MouseAdapter
{
    private ResizeHandle handle;
    
    HandleMouseListener(final ResizeHandle handle) {
        super();
        this.handle = handle;
    }
    
    @Override
    public final void mouseEntered(final MouseEvent mouseEvent) {
        // direction is upper-cased by ResizeHandle; any string other than the eight listed leaves
        // the cursor unchanged.
        if (this.handle.direction.equals("N")) {
            this.handle.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
        }
        else if (this.handle.direction.equals("W")) {
            this.handle.setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
        }
        else if (this.handle.direction.equals("E")) {
            this.handle.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
        }
        else if (this.handle.direction.equals("S")) {
            this.handle.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
        }
        else if (this.handle.direction.equals("NW")) {
            this.handle.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
        }
        else if (this.handle.direction.equals("NE")) {
            this.handle.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
        }
        else if (this.handle.direction.equals("SW")) {
            this.handle.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
        }
        else if (this.handle.direction.equals("SE")) {
            this.handle.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
        }
        final Component parent = this.handle.getParent();
        if (parent != null) {
            parent.dispatchEvent(mouseEvent);
        }
    }
    
    @Override
    public final void mouseExited(final MouseEvent mouseEvent) {
        this.handle.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        final Component parent = this.handle.getParent();
        if (parent != null) {
            parent.dispatchEvent(mouseEvent);
        }
    }
    
    @Override
    public final void mousePressed(final MouseEvent mouseEvent) {
        // Unlike the other events, a press goes to the handle's grandparent, cast to
        // ImageGridPanel.
        final ImageGridPanel imageGridPanel = (ImageGridPanel)this.handle.getParent().getParent();
        if (imageGridPanel != null) {
            imageGridPanel.refreshSelection();
            imageGridPanel.resizingX = this.handle.resizesX;
            imageGridPanel.resizingY = this.handle.resizesY;
            // "NW" sets both grips, "SE" sets neither, and "E" sets resizingX with neither grip,
            // so the right edge moves.
            imageGridPanel.gripLeft = (this.handle.direction.indexOf("W") >= 0);
            imageGridPanel.gripTop = (this.handle.direction.indexOf("N") >= 0);
            imageGridPanel.dispatchEvent(mouseEvent);
        }
    }
    
    @Override
    public final void mouseReleased(final MouseEvent mouseEvent) {
        final Component parent = this.handle.getParent();
        if (parent != null) {
            parent.dispatchEvent(mouseEvent);
        }
    }
    
    @Override
    public final void mouseClicked(final MouseEvent mouseEvent) {
        final Component parent = this.handle.getParent();
        if (parent != null) {
            parent.dispatchEvent(mouseEvent);
        }
    }
}
