/*
 * Forwards drags on a resize handle to the handle's parent, passing the same event object on
 * unchanged; with no parent, the drag is dropped.
 */
package gartanix;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class HandleMotionListener extends MouseMotionAdapter
{
    private ResizeHandle handle;
    
    HandleMotionListener(final ResizeHandle handle) {
        super();
        this.handle = handle;
    }
    
    @Override
    public final void mouseDragged(final MouseEvent mouseEvent) {
        final Component parent = this.handle.getParent();
        if (parent != null) {
            parent.dispatchEvent(mouseEvent);
        }
    }
}
