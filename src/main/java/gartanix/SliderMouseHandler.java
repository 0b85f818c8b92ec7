/*
 * Turns clicks, presses, releases and hover on a SliderView into changes to the view's fields,
 * then passes the same event up to the view's parent. mousePressed records the press x, pressed
 * value and range width that SliderMouseMotionHandler reads while dragging. mouseReleased clears
 * the dragging flag that handler sets, so a drag relies on a press made first. Enter and exit
 * track hover and show or hide the pointer and grips, and they keep the grips visible while a drag
 * goes on outside the view.
 */
package gartanix;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SliderMouseHandler extends MouseAdapter {
    
    private SliderView view;
    
    SliderMouseHandler(final SliderView view){
        this.view = view;
    }

    @Override
    public final void mouseEntered(final MouseEvent e) {
        
        // While dragging, the channel is not picked again, so re-entering mid-drag keeps the edge
        // being dragged.
        if(false == view.dragging){
            view.pickChannel(e.getX());
            view.showPointer = true;
        }
        view.hovered = true;
        view.showGrips = true;
        view.repaint();		

        forwardEvent(e);
    }
    
    @Override
    public final void mouseExited(final MouseEvent e) {
        
        view.hovered = false;
        
        // The pointer hides on exit even mid-drag; the grips stay until mouseReleased, which hides
        // them if hovered is still false.
        view.showPointer = false;
        if(!view.dragging) {
            view.showGrips = false;
            view.repaint();
        }
        
        forwardEvent(e);
    }
    
    @Override
    public final void mousePressed(final MouseEvent e) {
        
        // A negative selectedIndex means no channel edge is under the pointer, so the press is
        // ignored.
        if(view.selectedIndex < 0) return;
        
        // Shift marks the pressed edge for highlighting; highlightIndex returns to -1 only on a
        // release that ends a drag.
        if(e.isShiftDown()){
            view.highlightIndex = view.selectedIndex;
            view.showPointer = false;
        }
    
        // Press position and the starting value of the grabbed edge are the reference for drag
        // offsets; rangeWidthPx is truncated to whole channels.
        view.pressX = e.getX();
        // Any side other than "L" reads the range's end value.
        view.pressedValue = view.side.equals("L") ?
            ((ValueRange)view.valueRanges.get(view.selectedIndex)).getFirst():
            ((ValueRange)view.valueRanges.get(view.selectedIndex)).getSecond();
        
        view.rangeWidth = ((ValueRange)view.valueRanges.get(view.selectedIndex)).getSecond()
            - ((ValueRange)view.valueRanges.get(view.selectedIndex)).getFirst();
        // With maxChannel 200, a width of 0.105 gives 21, while 0.1049 gives 20.98 and becomes 20.
        view.rangeWidthPx = (int)(view.maxChannel * view.rangeWidth);
        
        view.mouseButton = e.getButton();
        
        forwardEvent(e);
    }

    @Override
    public final void mouseReleased(final MouseEvent e) {
        
        // A release with no drag before it is neither handled nor forwarded.
        if(view.dragging){
            view.dragging = false;
            view.highlightIndex = -1;

            view.showPointer = true;
            if(!view.hovered) {
                view.showPointer = false;
                view.showGrips = false;	
                view.repaint();
            }
            
            forwardEvent(e);
        }
    }

    @Override
    public final void mouseClicked(final MouseEvent e) {
        
        final Point p = e.getPoint();
        
        // Button hit tests are checked first; a double click elsewhere inserts a range (button 1)
        // or removes the range (other buttons).
        if(view.isOnTopGrip(p)){
            view.zoomIn();
            
        } else if(view.isOnBottomGrip(p)){
            view.zoomOut();
            
        } else if (view.isOnLeftArrow(p)){
            view.panLeft();
            
        } else if (view.isOnLeftMidArrow(p)){
            view.panToStart();
            
        } else if (view.isOnRightArrow(p)){
            view.panRight();
            
        } else if (view.isOnRightMidArrow(p)){
            view.panToEnd();
            
        } else if(e.getClickCount() == 2){
            if(e.getButton() == MouseEvent.BUTTON1){
                // Both calls use the selectedIndex and side picked before the click, and the
                // selection is then recomputed from the click position after the change.
                view.insertChannel(view.selectedIndex, view.side);
            } else {
                view.removeChannel(view.selectedIndex);
            }
            
            view.pickChannel(e.getX());
            
            forwardEvent(e);
        }
        
        // The grips and arrows are refreshed after every click, button or not.
        view.updateGripVisibility(p.x);
        view.updateArrowVisibility();
        view.repaint();
    }
    
    private void forwardEvent(final MouseEvent e) {
        final Component parent = view.getParent();
        // Unlike the panel forwarders, this keeps the view as the event's source.
        if (parent != null) parent.dispatchEvent(e);
    }
    
}
