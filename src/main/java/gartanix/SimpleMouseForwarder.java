/*
 * Relays mouse events from a SimpleChannelPanel to its container and replaces their source with
 * the panel. Enter and exit pass as received, release only when it came from the range panel, and
 * click only on a double click from it, after repainting it; presses are never relayed.
 */
package gartanix;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * For use by SimpleChannelPanel.
 * Forwards events to the JPanel (parent).
 */
final class SimpleMouseForwarder extends MouseAdapter {
    
    private SimpleChannelPanel panel;
    
    SimpleMouseForwarder(final SimpleChannelPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public final void mouseEntered(final MouseEvent e) {
        forwardEvent(e);
    }
    
    @Override
    public final void mouseExited(final MouseEvent e) {
        forwardEvent(e);
    }
    
    @Override
    public final void mouseClicked(final MouseEvent e) {
        if(e.getSource() == panel.slider 
            && e.getClickCount() == 2) {
            panel.slider.repaint();
            forwardEvent(e);
        }
    }
    
    @Override
    public final void mouseReleased(final MouseEvent e) {
        if(e.getSource() == panel.slider){
            forwardEvent(e);
        }
    }

    private void forwardEvent(final MouseEvent e) {
        final Component parent = panel.getParent();
        if (parent != null) {
            // Nothing is dispatched while the panel has no parent.
            e.setSource(panel);
            parent.dispatchEvent(e);
        }
    }
    
}
