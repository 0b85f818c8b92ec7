/*
 * Wraps a SliderView in a fixed-size orange panel and exchanges channel boundaries with callers as
 * a flat array of start and end pairs. setChannels turns each pair into a ChannelBounds and a
 * ValueRange on the slider, and getChannels reads pairs back from it. Resizes are passed on to the
 * slider with the stored inset, and mouse activity is relayed to the parent by two forwarder
 * objects.
 */
package gartanix;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JPanel;

public final class ChannelPanel extends JPanel {

    SliderView slider;
    private int originX;
    private int originY;

    public final void setChannels(final int[] pairs) {
        // The check runs before either list is cleared, so an odd array such as {10, 20, 30}
        // throws and leaves the current channels in place.
        if(pairs.length % 2 != 0){
            throw new IllegalArgumentException("channels must be an even value.");
        }
        // Both lists are rebuilt together so index i in channels always matches index i in
        // valueRanges.
        slider.channels.clear();
        slider.valueRanges.clear();
        for (int i = 0; i < pairs.length; i+=2) {
            // Even indices are starts and the next index is the end: {10, 20, 40, 60} gives the
            // pairs (10, 20) and (40, 60).
            slider.channels.add(new ChannelBounds(pairs[i + 0], pairs[i + 1]));
            double vl = slider.channelToValue(pairs[i + 0], "left");
            double vr = slider.channelToValue(pairs[i + 1], "right");
            slider.valueRanges.add(new ValueRange(vl, vr));
        }
    }
    
    public final void setChannels(final ArrayList pairList) {
        // A non-Integer element throws ClassCastException and a null one NullPointerException
        // before the int[] overload runs, so the slider is left unchanged.
        int[] pairs = new int[pairList.size()];
        for (int i = 0; i < pairs.length; i++)
            pairs[i] = (Integer) pairList.get(i);
        setChannels(pairs);
    }
    
    public ChannelPanel() {
        this(200, 0, 0, 100, 30, 0, 0);
    }
    
    private ChannelPanel(final int channelCount, final int x, final int y, 
                                        final int width, final int height, 
                                        final int insetX, final int insetY) {
      
        setLayout(null);
        setBackground(Color.ORANGE);
        
        final Dimension size = new Dimension(width,height);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        // The "insetX" and "insetY" values are kept here and reused as the slider's inset on every
        // resize.
        originX = insetX;
        originY = insetY;

        final String[] labels = new String[] {"Channel", "Chan", "ch"};
        slider = new SliderView(channelCount, labels, size, insetX, insetY);
        add(slider); 
        
        addMouseListener(new ParentMouseForwarder(this));
        addMouseMotionListener(new ParentMouseDragForwarder(this));
    }
    
    @Override
    public final void setBounds(final int x, final int y, 
                                final int width, final int height) {
        super.setBounds(x, y, width, height);
        slider.setSliderBounds(originX, originY, new Dimension(width, height));
    }
    
    public final int[] getChannels(){
        return slider.channelPairs();
    }
}
