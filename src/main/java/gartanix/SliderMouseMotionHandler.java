/*
 * Applies pointer motion to a SliderView. Plain moves refresh the grips, hover colors and picked
 * channel. Drags move one edge of the selected channel or, with Shift, the whole range. Each drag
 * step starts from the press x and pressed value stored by SliderMouseHandler.mousePressed and
 * writes into both the ValueRange and the ChannelBounds at selectedIndex, which keeps the two
 * lists matched. Drags with a selection are also dispatched to the parent.
 */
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
        
        // dragging is set before the selection check, so even a drag with no selected edge makes
        // mouseReleased treat the release as the end of a drag.
        view.dragging = true;
        if(view.selectedIndex < 0) return;

        final int cursorX = e.getX();
        view.updateGripVisibility(cursorX);
        
        // Each event starts again from the pressed edge's pixel instead of the current value, so
        // offsets never build up from one event to the next.
        double pixel = view.scaleToTrack(view.pressedValue, view.trackX, view.trackW);
        
        final double step = view.stepSize();
        // Cursor travel since the press is scaled by stepSize and added to the pressed edge's
        // pixel.
        pixel += (cursorX - view.pressX) * step;
        
        // With pressX 40, the cursor at 52 and a step of 0.5, the pixel grows by 6 before
        // pixelToValue turns it back into a value.
        view.dragValue  = view.pixelToValue(pixel, view.trackX, view.trackW);
        view.channelValue  = view.scaleToPixelRounded(view.dragValue);
        double viewPos = view.scaleToView(view.dragValue);

        // The selected pair is fetched again on every event, and the setters below write through
        // these references.
        view.selectedRange = (ValueRange)view.valueRanges.get(view.selectedIndex);
        view.selectedChannel = (ChannelBounds)view.channels.get(view.selectedIndex);
    
        if(view.side.equals("L")){ // left edge of a channel
            
            // ensure that the values only changed within 0..1
            if (viewPos >= 0 && viewPos <= 1)  {

                // shift held: move the whole range, preserving its width
                if(e.isShiftDown()){
                    // The width is read again on each event. The start is clamped and set first,
                    // then the value is shifted by the width to clamp and set the end, then
                    // shifted back. If clampUpper lowers the shifted value, that limit carries
                    // back to the start, so the start ends at dragValue and the end at start plus
                    // width.
                    view.rangeWidth = ((ValueRange)view.valueRanges.get(view.selectedIndex)).getSecond() - ((ValueRange)view.valueRanges.get(view.selectedIndex)).getFirst();
                    view.rangeWidthPx = (int)(view.maxChannel * view.rangeWidth);

                    view.clampLower();
                    view.setStartFromCursor();
                    view.dragValue  += view.rangeWidth;
                    view.channelValue  += view.rangeWidthPx;
                    view.clampUpper();
                    view.setEndFromCursor();
                    view.dragValue  -= view.rangeWidth;
                    view.channelValue  -= view.rangeWidthPx;
                    
                    view.selectedRange.setFirst(view.dragValue);
                    view.selectedChannel.setFirst(view.channelValue);
                    view.selectedRange.setSecond(view.dragValue+view.rangeWidth);
                    view.selectedChannel.setSecond(view.channelValue+view.rangeWidthPx);
                    
                // modify the left edge of the selected channel    
                } else {
                    // cursor still before the right edge
                    if (view.dragValue < view.selectedRange.getSecond()) {
                        view.clampLower();

                    // cursor past the right edge: push it along if enabled
                    } else {
                        // Whether or not the end is pushed, the value is snapped before
                        // setStartFromCursor writes the start.
                        if(view.pushOppositeEdge) {
                            view.clampUpper();
                            view.setEndFromCursor();
                        }            
                        view.snapValueToChannel();
                    }
                    view.setStartFromCursor();
                }
            }
            
        // right edge of a channel
        } else if (view.side.equals("R")){
            
            // ensure that the values only changed within 0..1
            if (viewPos >= 0 && viewPos <= 1)  {
                    // This mirrors the left case: the end is clamped and set first, then the value
                    // is moved down by the width to clamp and set the start, then moved back, so
                    // the end is dragValue and the start is end minus width.
                    if(e.isShiftDown()){
                        view.rangeWidth = ((ValueRange)view.valueRanges.get(view.selectedIndex)).getSecond() - ((ValueRange)view.valueRanges.get(view.selectedIndex)).getFirst();
                        view.rangeWidthPx = (int)(view.maxChannel * view.rangeWidth);

                        view.clampUpper();
                        view.setEndFromCursor();
                        view.dragValue  -= view.rangeWidth;
                        view.channelValue  -= view.rangeWidthPx;
                        view.clampLower();
                        view.setStartFromCursor();
                        view.dragValue  += view.rangeWidth;
                        view.channelValue  += view.rangeWidthPx;
                        
                        view.selectedRange.setFirst(view.dragValue-view.rangeWidth);
                        view.selectedChannel.setFirst(view.channelValue-view.rangeWidthPx);
                        view.selectedRange.setSecond(view.dragValue);
                        view.selectedChannel.setSecond(view.channelValue);
                        
                    } else {
                        // cursor still after the left edge
                        if (view.dragValue > view.selectedRange.getFirst()) { 
                            view.clampUpper();

                        // cursor before the left edge: push it along if enabled
                        } else {
                            if(view.pushOppositeEdge) { 
                                view.clampLower();
                                view.setStartFromCursor();
                            }
                            view.snapValueToChannel();
                        }
                        view.setEndFromCursor();
                    }
            }
        }
        // Repaint and forwarding also run when viewPos is outside 0..1 or side is neither "L" nor
        // "R", so those drags change no range but still reach the parent.
        view.repaint();
        
        final Component parent = view.getParent();
        if (parent != null) parent.dispatchEvent(e);
    }
}
