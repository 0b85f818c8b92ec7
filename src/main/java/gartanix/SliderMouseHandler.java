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
        
        // The hover target is not recomputed during a drag, so the edge being dragged stays
        // selected.
        if(false == view.dragging){
            view.updateHover(e.getX());
            view.hoverActive = true;
        }
        view.hovered = true;
        view.highlighted = true;
        view.repaint();		

        forwardEvent(e);
    }
    
    @Override
    public final void mouseExited(final MouseEvent e) {
        
        view.hovered = false;
        
        // Hover is cleared on exit, but the highlight stays until a drag in progress is released.
        view.hoverActive = false;
        if(!view.dragging) {
            view.highlighted = false;
            view.repaint();
        }
        
        forwardEvent(e);
    }
    
    @Override
    public final void mousePressed(final MouseEvent e) {
        
        // A negative hoverChannel means no channel edge is under the pointer, so the press is
        // ignored.
        if(view.hoverChannel < 0) return;
        
        if(e.isShiftDown()){
            // Shift fixes the anchor channel and freezes hover so the whole range can be moved.
            view.anchorChannel = view.hoverChannel;
            view.hoverActive = false;
        }
    
        // Press position and the starting value of the grabbed edge are the reference for drag
        // offsets; rangeWidthPx is truncated to whole pixels.
        view.pressX = e.getX();
        view.pressedValue = view.side.equals("L") ?
            view.valueRanges.get(view.hoverChannel).getStart():
            view.valueRanges.get(view.hoverChannel).getEnd();
        
        view.rangeWidth = view.valueRanges.get(view.hoverChannel).getEnd()
            - view.valueRanges.get(view.hoverChannel).getStart();
        view.rangeWidthPx = (int)(view.pixelsPerUnit * view.rangeWidth);
        
        view.mouseButton = e.getButton();
        
        forwardEvent(e);
    }

    @Override
    public final void mouseReleased(final MouseEvent e) {
        
        // Release only matters after a drag; hover comes back only if the pointer is still over
        // the view.
        if(view.dragging){
            view.dragging = false;
            view.anchorChannel = -1;

            view.hoverActive = true;
            if(!view.hovered) {
                view.hoverActive = false;
                view.highlighted = false;	
                view.repaint();
            }
            
            forwardEvent(e);
        }
    }

    @Override
    public final void mouseClicked(final MouseEvent e) {
        
        final Point p = e.getPoint();
        
        // Button hit tests are checked first; a double click elsewhere resets the edge (button 1)
        // or the whole channel (other buttons).
        if(view.isOverRaise(p)){
            view.raise();
            
        } else if(view.isOverLower(p)){
            view.lower();
            
        } else if (view.isOverBack(p)){
            view.moveBack();
            
        } else if (view.isOverSelectAll(p)){
            view.selectAll();
            
        } else if (view.isOverForward(p)){
            view.moveForward();
            
        } else if (view.isOverSelectEnd(p)){
            view.selectEnd();
            
        } else if(e.getClickCount() == 2){
            if(e.getButton() == MouseEvent.BUTTON1){
                view.resetEdge(view.hoverChannel, view.side);
            } else {
                view.resetChannel(view.hoverChannel);
            }
            
            view.updateHover(e.getX());
            
            forwardEvent(e);
        }
        
        // The cursor is refreshed after every click, button or not.
        view.setCursorX(p.x);
        view.updateCursor();
        view.repaint();
    }
    
    private void forwardEvent(final MouseEvent e) {
        final Component sup = view.getParent();
        if (sup != null) sup.dispatchEvent(e);
    }
    
}
