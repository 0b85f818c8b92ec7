/*
 * Holds a ChannelRangePanel in a fixed-size orange panel with null layout and relays some of its
 * mouse events to the container. The inset given to the constructor is stored, so every setBounds
 * call resizes the range panel to the new size, offset by that inset, after the panel's own bounds
 * change.
 */
package gartanix;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

public final class SimpleChannelPanel extends JPanel {

    ChannelRangePanel slider;
    private int originX;
    private int originY;
    
    public SimpleChannelPanel() {
        // Defaults to a count of 200, a 100 by 30 size and zero inset.
        this(200, 0, 0, 100, 30, 0, 0);
    }
    
    private SimpleChannelPanel(final int channelCount, final int x, final int y, 
        final int width, final int height, 
        final int insetX, final int insetY) {

        setLayout(null);
        setBackground(Color.ORANGE);
        
        final Dimension size = new Dimension(width,height);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        originX = insetX;
        originY = insetY;

        final String[] labels = new String[] {"Channel", "Chan", "ch"};
        slider = new ChannelRangePanel(channelCount, labels, size, insetX, insetY);
        add(slider); 
        
        addMouseListener(new SimpleMouseForwarder(this));
    }
    
    @Override
    public final void setBounds(final int x, final int y, 
                                final int width, final int height) {
        super.setBounds(x, y, width, height);
        slider.setInsetBounds(originX, originY, new Dimension(width, height));
    }
    
}
