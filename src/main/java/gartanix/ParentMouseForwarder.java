/*
 * Relays mouse events from a ChannelPanel to the panel's container, with the panel as their
 * source. Enter and exit are relayed as received. Press and release are relayed only when they
 * came from the slider, and clicks only when they are double clicks from the slider, which is
 * repainted first.
 */
package gartanix;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * For use by ChannelPanel.
 * Forwards events to the JPanel (parent).
 */
final class ParentMouseForwarder extends MouseAdapter {
    
    private ChannelPanel panel;
    
    ParentMouseForwarder(final ChannelPanel panel) {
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
    public final void mousePressed(final MouseEvent e) {
        if(e.getSource() == panel.slider){
            forwardEvent(e);
        }
    }
    
    @Override
    public final void mouseReleased(final MouseEvent e) {
        if(e.getSource() == panel.slider){
            forwardEvent(e);
        }
    }
    
    @Override
    public final void mouseClicked(final MouseEvent e) {
        if(e.getSource() == panel.slider 
            && e.getClickCount() == 2) {
            panel.slider.repaint();
            forwardEvent(e);
        }
    }

    private void forwardEvent(final MouseEvent e) {
        final Component parent = panel.getParent();
        if (parent != null) {
            // The event's source is overwritten in place before dispatch, and nothing is sent
            // while the panel has no parent.
            e.setSource(panel);
            parent.dispatchEvent(e);
        }
    }
    
}
