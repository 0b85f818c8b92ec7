package gartanix;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class SliderMouseMotionHandler extends MouseMotionAdapter {
    
    private SliderView view;

    SliderMouseMotionHandler(final SliderView view){
        this.view = view;
    }
    
    @Override
    public final void mouseMoved(final MouseEvent e) {

        final int cursorX = e.getX();
        view.updateGripVisibility(cursorX);
        view.updateHoverColors(e.getPoint());
        view.pickChannel(cursorX);            
        view.repaint();
    }
    
    // moves the edge (or the whole range) of the hovered channel while dragging
    @Override
    public final void mouseDragged(final MouseEvent e) {
        
        // Dragging is set before the channel check so release and exit still see a drag in
        // progress.
        view.dimmed = true;
        if(view.selectedIndex < 0) return;

        final int cursorX = e.getX();
        view.updateGripVisibility(cursorX);
        
        double pixel = view.scaleToTrack(view.extentA, view.trackX, view.trackW);
        
        final double VpP = view.stepSize();
        // Cursor travel since the press is scaled by stepSize and added to the pressed edge's
        // pixel.
        pixel += (cursorX - view.pad) * VpP;
        
        view.value  = view.pixelToValue(pixel, view.trackX, view.trackW);
        view.channelValue  = view.scaleToPixelRounded(view.value);
        double normalPixel = view.scaleToView(view.value);

        view.selectedRange = (ValueRange)view.valueRanges.get(view.selectedIndex);
        view.selectedChannel = (ChannelBounds)view.channels.get(view.selectedIndex);
    
        // Changes are applied only while the normalized position stays within 0..1; outside it
        // only the repaint and forwarding happen.
        if(view.side.equals("L")){ // left edge of a channel
            
            // ensure that the values only changed within 0..1
            if (normalPixel >= 0 && normalPixel <= 1)  {

                // shift held: move the whole range, preserving its width
                if(e.isShiftDown()){
                    // Width is taken again at every step so a shifted range keeps its size; e.g.
                    // start 0.2 and end 0.5 give width 0.3.
                    view.extentB = ((ValueRange)view.valueRanges.get(view.selectedIndex)).getSecond() - ((ValueRange)view.valueRanges.get(view.selectedIndex)).getFirst();
                    view.gap = (int)(view.maxChannel * view.extentB);

                    view.clampLower();
                    view.pushValues();
                    // The drag value is moved to the right edge to align neighbours there, then
                    // moved back so start is set from the left edge.
                    view.value  += view.extentB;
                    view.channelValue  += view.gap;
                    view.clampUpper();
                    view.pullValues();
                    view.value  -= view.extentB;
                    view.channelValue  -= view.gap;
                    
                    view.selectedRange.setFirst(view.value);
                    view.selectedChannel.setFirst(view.channelValue);
                    view.selectedRange.setSecond(view.value+view.extentB);
                    view.selectedChannel.setSecond(view.channelValue+view.gap);
                    
                // modify the left edge of the selected channel    
                } else {
                    // cursor still before the right edge
                    if (view.value < view.selectedRange.getSecond()) {
                        view.clampLower();

                    // cursor past the right edge: push the others if enabled
                    } else {
                        if(view.active) {
                            view.clampUpper();
                            view.pullValues();
                        }            
                        view.refreshChannelValue();
                    }
                    view.pushValues();
                }
            }
            
        // right edge of a channel
        } else if (view.side.equals("R")){
            
            // ensure that the values only changed within 0..1
            if (normalPixel >= 0 && normalPixel <= 1)  {
                    if(e.isShiftDown()){
                        view.extentB = ((ValueRange)view.valueRanges.get(view.selectedIndex)).getSecond() - ((ValueRange)view.valueRanges.get(view.selectedIndex)).getFirst();
                        view.gap = (int)(view.maxChannel * view.extentB);

                        view.clampUpper();
                        view.pullValues();
                        // Same as the left-edge case with the roles swapped: align the right end
                        // first, then the left end one width back.
                        view.value  -= view.extentB;
                        view.channelValue  -= view.gap;
                        view.clampLower();
                        view.pushValues();
                        view.value  += view.extentB;
                        view.channelValue  += view.gap;
                        
                        view.selectedRange.setFirst(view.value-view.extentB);
                        view.selectedChannel.setFirst(view.channelValue-view.gap);
                        view.selectedRange.setSecond(view.value);
                        view.selectedChannel.setSecond(view.channelValue);
                        
                    } else {
                        // cursor still after the left edge
                        if (view.value > view.selectedRange.getFirst()) { 
                            view.clampUpper();

                        // cursor before the left edge: push the others if enabled
                        } else {
                            if(view.active) { 
                                view.clampLower();
                                view.pushValues();
                            }
                            view.refreshChannelValue();
                        }
                        // Channel bounds are updated for both branches of the plain right-edge
                        // drag.
                        view.pullValues();
                    }
            }
        }
        view.repaint();
        
        // Drag is forwarded with its source unchanged.
        final Component sup = view.getParent();
        if (sup != null) sup.dispatchEvent(e);
    }
}
