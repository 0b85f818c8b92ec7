/*
 * Turns presses, releases and clicks on an image cell into panel actions. A Shift press adds
 * markers in each marker mode that is both available and switched on. Without Shift, the left
 * button drags and the right button stretches, either on every cell through the parent panel or on
 * this cell alone, as the parent's view list decides. Single clicks start the cell's click timer
 * so CellClickTimerAction can act once no second click follows, while double clicks act at once.
 * Press and release events on a cell with no image go on to its parent.
 */
package gartanix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

final class CellMouseHandler
  extends MouseAdapter
{
  private ImagePanel cell;

  CellMouseHandler( ImagePanel cell ){
    this.cell = cell;
  }

  @Override
  public final void mouseEntered( MouseEvent event ){
    // Nothing happens while the pointer is over the buttons; otherwise the buttons show only when
    // there is an image, but the enter is forwarded to the parent either way.
    if( !cell.isMouseOverButtons()){
      if( cell.image != null ){
        cell.showButtons();
      }
      Component component;
      if(( component = cell.getParent()) != null ){
        component.dispatchEvent( event );
      }
    }
  }

  @Override
  public final void mouseExited( MouseEvent event ){
    // If the check throws, the catch still hides the buttons and clears the border, so they never
    // stay shown.
    try{
      if( !cell.isMouseOverButtons()){
        cell.hideButtons();
          cell.setBorder( new LineBorder( Color.BLACK, 0 ));
      }
    }catch( Exception exception ){
      cell.hideButtons();
      cell.setBorder( new LineBorder( Color.BLACK, 0 ));
    }
  }

  @Override
  public final void mousePressed( MouseEvent event ){
    // Every press first refreshes the grid selection, whatever the modes or button.
    CellPanel parent = (CellPanel) cell.getParent();
    ImageGridPanel grid = (ImageGridPanel) parent.getParent();
    grid.refreshSelection();
    // With Shift held, a press only starts the marker modes and never a drag or stretch; each mode
    // runs only when it is both active and enabled.
    if( event.isShiftDown()){
      if( parent.hasPvPanel() && parent.pivotMode ){
	parent.addThinMarker( event.getPoint(), parent.indexOf( cell ));
	parent.pvCursorWorld = parent.pixelToCell( event.getPoint(), cell );
        parent.pvCursorPoint = event.getPoint();
	parent.updateThinState();
      }
      if( parent.hasPvcPanel() && parent.controlPointMode ){
	parent.addFixedMarker( event.getPoint(), parent.indexOf( cell ));
	parent.curveCursorWorld = parent.pixelToCell( event.getPoint(), cell );
        parent.curveCursorPoint = event.getPoint();
	parent.updateFixedState( SwingUtilities.isRightMouseButton( event ));
      }
      if( parent.hasSpecPanel() && parent.cornerMode ){
	parent.addSparseMarker( event.getPoint(), parent.indexOf( cell ));
	parent.specCursorWorld = parent.pixelToCell( event.getPoint(), cell );
        parent.specCursorPoint = event.getPoint();
	parent.updateSparseState();
      }
      if( parent.isSpecPanel() && parent.spectrumReady ){
	parent.addHalfMarker( event.getPoint());
	parent.halfMarkerWorld = parent.pixelToSpectrum( event.getPoint(), cell );
        parent.halfMarkerPoint = event.getPoint();
	parent.updateHalfState();
      }
    }else{
      if( parent.isPvPanel()){
	// Only a pv panel marks the cell selected, and mouseReleased clears it again.
	cell.selected = true;
      }
      if( SwingUtilities.isLeftMouseButton( event )){
	if( cell.image != null ){
	  // Select mode drags every cell of the panel together; the matching end call is in
	  // mouseReleased.
	  if( parent.viewList.selectMode ){
	    parent.startDragAll( event.getPoint());
	  }else{
	    cell.startDrag( event.getPoint());
          }
	}else{
	  Component component;
	  if(( component = cell.getParent()) != null ){
	    component.dispatchEvent( event );
	  }
	}
      }else if( SwingUtilities.isRightMouseButton( event )){
	if( cell.image != null ){
	  // The anchor cell never stretches with the tile; it stretches on its own instead.
	  if( parent.viewList.allowMove && cell != parent.viewList.anchorCell ){
	    parent.startStretchAll();
	  }else{
	    cell.startStretch();
	  }
	}else{
	  Component component;
	  if(( component = cell.getParent()) != null ){
	    component.dispatchEvent( event );
	  }
	}
      }
    }
  }

  @Override
  public final void mouseReleased( MouseEvent event ){
    CellPanel parent = (CellPanel) cell.getParent();
    // Shift releases are ignored, matching mousePressed, where Shift never starts a drag or stretch.
    if( !event.isShiftDown()){
      if( parent.isPvPanel()){
	cell.selected = false;
      }
      if( SwingUtilities.isLeftMouseButton( event )){
	if( cell.image != null ){
	  if( parent.viewList.selectMode ){
	    parent.endDragAll();
	  }else{
	    cell.endDrag();
	  }
	}else{
	  Component component;
	  if(( component = cell.getParent()) != null ){
	    component.dispatchEvent( event );
	  }
	}
      }else if( SwingUtilities.isRightMouseButton( event )){
	if( cell.image != null ){
	  // This must pick the same branch as mousePressed so each startStretchAll or startStretch is
	  // closed by its own end call.
	  if( parent.viewList.allowMove && cell != parent.viewList.anchorCell ){
	    parent.endStretchAll();
	  }else{
	    cell.endStretch();
	  }
	}else{
	  Component component;
	  if(( component = cell.getParent()) != null ){
	    component.dispatchEvent( event );
	  }
	}
      }
    }
  }

  @Override
  public final void mouseClicked( MouseEvent event ){
    CellPanel parent = (CellPanel) cell.getParent();
    if( !event.isShiftDown()){
      if( SwingUtilities.isLeftMouseButton( event )){
	if( cell.image != null ){
	  if( event.getClickCount() == 1 ){
	    // The first click starts the timer and keeps the event; if no second click stops the timer
	    // first, CellClickTimerAction acts on this stored event.
	    cell.clickTimer.start();
	    cell.lastMouseEvent = event;
	  }else if( event.getClickCount() == 2 ){
	    // A double click stops the pending timer so the single-click action does not run as well.
	    cell.clickTimer.stop();
	    if( parent.viewList.selectMode ){
	      parent.centerAll();
	    }else{
	      cell.centerImage();
	    }

            // The label shows the position of the double-click point after centering.
            parent.updatePositionLabel( event.getPoint(), cell );
	  }
        }else{
	  Component component;
	  if(( component = cell.getParent()) != null ){
	    component.dispatchEvent( event );
	  }
	}
      }else if( SwingUtilities.isRightMouseButton( event )){
	Container container;
	// Right clicks need only a parent, not an image, so single and double right clicks still act
	// on an empty cell.
	if(( container = cell.getParent()) != null ){
	  if( event.getClickCount() == 1 ){
	    cell.clickTimer.start();
	    cell.lastMouseEvent = event;
	  }else if( event.getClickCount() == 2 ){
	    cell.clickTimer.stop();
	    // Uses the same test as the stretch start and end, so the reset goes to the stretch that
	    // was applied: all cells, or this cell alone.
	    if( parent.viewList.allowMove && cell != parent.viewList.anchorCell ){
	      parent.resetStretchAll();
	    }else{
	      cell.resetStretch();
	    }
	  }
	}
      }
    }
  }

}
