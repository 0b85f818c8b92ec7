package gartanix;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * For use by ChannelPanel.
 * Forwards mouse drag events to the JPanel (parent).
 */
final class ParentMouseDragForwarder extends MouseMotionAdapter {
    
    private ChannelPanel panel;
    
    ParentMouseDragForwarder(final ChannelPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public final void mouseDragged(final MouseEvent e) {
        // Nothing is dispatched until the panel is placed in a container.
        final Component parent = panel.getParent();
        if (parent != null) {
            e.setSource(panel);
            parent.dispatchEvent(e);
        }
    }
}
