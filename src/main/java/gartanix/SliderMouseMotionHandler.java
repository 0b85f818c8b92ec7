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
        view.setCursorX(cursorX);
        view.updateHoverSide(e.getPoint());
        view.updateHover(cursorX);            
        view.repaint();
    }
    
    // moves the edge (or the whole range) of the hovered channel while dragging
    @Override
    public final void mouseDragged(final MouseEvent e) {
        
        // Dragging is set before the channel check so release and exit still see a drag in
        // progress.
        view.dragging = true;
        if(view.hoverChannel < 0) return;

        final int cursorX = e.getX();
        view.setCursorX(cursorX);
        
        double pixel = view.valueToPixel(view.pressedValue, view.leftPx, view.rightPx);
        
        final double VpP = view.valuePerPixel();
        // Cursor travel since the press is scaled by valuePerPixel and added to the pressed edge's
        // pixel.
        pixel += (cursorX - view.pressX) * VpP;
        
        view.dragValue  = view.pixelToValue(pixel, view.leftPx, view.rightPx);
        view.cursorPixel  = view.toCursorPixel(view.dragValue);
        double normalPixel = view.toNormalized(view.dragValue);

        view.hoverValueRange = view.valueRanges.get(view.hoverChannel);
        view.hoverChannelRange = view.channelRanges.get(view.hoverChannel);
    
        // Changes are applied only while the normalized position stays within 0..1; outside it
        // only the repaint and forwarding happen.
        if(view.side.equals("L")){ // left edge of a channel
            
            // ensure that the values only changed within 0..1
            if (normalPixel >= 0 && normalPixel <= 1)  {

                // shift held: move the whole range, preserving its width
                if(e.isShiftDown()){
                    // Width is taken again at every step so a shifted range keeps its size; e.g.
                    // start 0.2 and end 0.5 give width 0.3.
                    view.rangeWidth = view.valueRanges.get(view.hoverChannel).getEnd() - view.valueRanges.get(view.hoverChannel).getStart();
                    view.rangeWidthPx = (int)(view.pixelsPerUnit * view.rangeWidth);

                    view.alignLeft();
                    view.setRightFromCursor();
                    // The drag value is moved to the right edge to align neighbours there, then
                    // moved back so start is set from the left edge.
                    view.dragValue  += view.rangeWidth;
                    view.cursorPixel  += view.rangeWidthPx;
                    view.alignRight();
                    view.updateChannelBounds();
                    view.dragValue  -= view.rangeWidth;
                    view.cursorPixel  -= view.rangeWidthPx;
                    
                    view.hoverValueRange.setStart(view.dragValue);
                    view.hoverChannelRange.setStart(view.cursorPixel);
                    view.hoverValueRange.setEnd(view.dragValue+view.rangeWidth);
                    view.hoverChannelRange.setEnd(view.cursorPixel+view.rangeWidthPx);
                    
                // modify the left edge of the selected channel    
                } else {
                    // cursor still before the right edge
                    if (view.dragValue < view.hoverValueRange.getEnd()) {
                        view.alignLeft();

                    // cursor past the right edge: push the others if enabled
                    } else {
                        if(view.pushOthers) {
                            view.alignRight();
                            view.updateChannelBounds();
                        }            
                        view.setLeftFromCursor();
                    }
                    view.setRightFromCursor();
                }
            }
            
        // right edge of a channel
        } else if (view.side.equals("R")){
            
            // ensure that the values only changed within 0..1
            if (normalPixel >= 0 && normalPixel <= 1)  {
                    if(e.isShiftDown()){
                        view.rangeWidth = view.valueRanges.get(view.hoverChannel).getEnd() - view.valueRanges.get(view.hoverChannel).getStart();
                        view.rangeWidthPx = (int)(view.pixelsPerUnit * view.rangeWidth);

                        view.alignRight();
                        view.updateChannelBounds();
                        // Same as the left-edge case with the roles swapped: align the right end
                        // first, then the left end one width back.
                        view.dragValue  -= view.rangeWidth;
                        view.cursorPixel  -= view.rangeWidthPx;
                        view.alignLeft();
                        view.setRightFromCursor();
                        view.dragValue  += view.rangeWidth;
                        view.cursorPixel  += view.rangeWidthPx;
                        
                        view.hoverValueRange.setStart(view.dragValue-view.rangeWidth);
                        view.hoverChannelRange.setStart(view.cursorPixel-view.rangeWidthPx);
                        view.hoverValueRange.setEnd(view.dragValue);
                        view.hoverChannelRange.setEnd(view.cursorPixel);
                        
                    } else {
                        // cursor still after the left edge
                        if (view.dragValue > view.hoverValueRange.getStart()) { 
                            view.alignRight();

                        // cursor before the left edge: push the others if enabled
                        } else {
                            if(view.pushOthers) { 
                                view.alignLeft();
                                view.setRightFromCursor();
                            }
                            view.setLeftFromCursor();
                        }
                        // Channel bounds are updated for both branches of the plain right-edge
                        // drag.
                        view.updateChannelBounds();
                    }
            }
        }
        view.repaint();
        
        // Drag is forwarded with its source unchanged.
        final Component sup = view.getParent();
        if (sup != null) sup.dispatchEvent(e);
    }
}
