/*
 * Maps key presses on a SliderView to edge selection, insertion and removal, panning and zooming,
 * then refreshes the grips, arrows and painting at the pointer's current x. The branches are
 * tested in order, so a modified key wins over its plain form: Alt+Left selects the previous edge,
 * while plain Left or Ctrl+Left pans left.
 */
package gartanix;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Keyboard shortcuts act only while the pointer is inside the view; Alt, AltGr or Meta select the
 * edge-stepping and insert/remove variants.
 */
final class SliderKeyHandler extends KeyAdapter {
    
    private SliderView view;
        
    SliderKeyHandler(final SliderView view){
        this.view = view;
    }

    @Override
    public final void keyPressed(final KeyEvent e) {
        
        // AltGr and Meta count as Alt, so Cmd with an arrow on macOS also selects edges.
        final boolean altDown = e.isAltDown() || e.isAltGraphDown() || e.isMetaDown();
        final int keyCode = e.getKeyCode();

        // getMousePosition returns null when the pointer is not over the view, which ends handling
        // before any position field is read.
        if(null == view.getMousePosition())
            return;
        final boolean pointerInside = 
            (view.getMousePosition().x >= 0 && view.getMousePosition().x < view.getSize().width &&
             view.getMousePosition().y >= 0 && view.getMousePosition().y < view.getSize().height);
        if(!pointerInside) 
            return;

        if(keyCode == KeyEvent.VK_LEFT && altDown){         
            view.selectPreviousEdge();
            
        } else if(keyCode == KeyEvent.VK_B && altDown){        
            view.selectPreviousEdge();
            
        } else if(keyCode == KeyEvent.VK_RIGHT && altDown){  
            view.selectNextEdge();
            
        } else if(keyCode == KeyEvent.VK_F && altDown){     
            view.selectNextEdge();
            
        } else if(keyCode == KeyEvent.VK_UP && altDown){    
            view.insertAtSelection();
            
        } else if(keyCode == KeyEvent.VK_DOWN && altDown){ 
            view.removeAtSelection();  
            
        } else if(keyCode == KeyEvent.VK_A && e.isControlDown()){     
            view.panToStart();
            
        } else if(keyCode == KeyEvent.VK_E && e.isControlDown()){    
            view.panToEnd();
            
        } else if(keyCode == KeyEvent.VK_B && e.isControlDown()){   
            view.panLeft();
            
        } else if(keyCode == KeyEvent.VK_LEFT){   
            view.panLeft();
            
        } else if(keyCode == KeyEvent.VK_F && e.isControlDown()){ 
            view.panRight(); 
            
        } else if(keyCode == KeyEvent.VK_RIGHT){ 
            view.panRight(); 
            
        } else if(keyCode == KeyEvent.VK_UP){  
            view.zoomIn(); 
            
        } else if(keyCode == KeyEvent.VK_DOWN){ 
            view.zoomOut(); 
        }
        
        // This refresh runs for every key that passes the pointer check, whether or not a branch
        // matched.
        view.updateGripVisibility(view.getMousePosition().x);
        view.updateArrowVisibility();
        view.repaint();
    }
}
