package gartanix;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Handles moves and drags over one cell; updates the markers of each active mode and repaints only
 * when one changed.
 */
final class CellMotionHandler
  extends MouseMotionAdapter
{
  private ImagePanel cell;

  CellMotionHandler( ImagePanel cell ){
    this.cell = cell;
  }

  @Override
  public final void mouseMoved( MouseEvent event ){
    CellPanel parent = (CellPanel) cell.getParent();
    if( cell.image != null ){
      parent.updatePositionLabel( event.getPoint(), cell );
    }
    boolean changed = false;
    // The modes are tested by string; a null mode string throws here.
    if( parent.roiShape.equals( "thin" )){
      parent.pvCursorWorld = parent.pixelToCell( event.getPoint(), cell );
      parent.pvCursorPoint = event.getPoint();
      changed = true;
    }
    if( parent.fixedMode.equals( "thin" )){
      parent.curveCursorWorld = parent.pixelToCell( event.getPoint(), cell );
      parent.curveCursorPoint = event.getPoint();
      changed = true;
    }
    if( parent.sparseMode.equals( "sparse" )){
      parent.specCursorWorld = parent.pixelToCell( event.getPoint(), cell );
      parent.specCursorPoint = event.getPoint();
      changed = true;
    }
    if( parent.fullMode.equals( "half" )){
      parent.halfMarkerWorld = parent.pixelToSpectrum( event.getPoint(), cell );
      parent.halfMarkerPoint = event.getPoint();
      changed = true;

      // collect the x positions of all points and the current marker for the selector
      ArrayList channels = new ArrayList();
      // The selector gets the x position of every stored half point plus the live marker, each plus
      // one and sorted; points at 3.7 and 1.2 with the marker at 5.0 give 2, 4, 6.
      for( int i = 0; i < parent.halfMarkers.size(); i++ ) {
        channels.add( Integer.valueOf( (int) ((Point2D.Double)parent.halfMarkers.get( i )).x + 1 ) );
      }
      channels.add( Integer.valueOf( (int) parent.halfMarkerWorld.x + 1 ) );

      Collections.sort( channels );
      parent.specSource.momentSource.setChannels( channels );

      parent.specSource.momentSource.repaint();
      parent.specSource.updateXYMap();
    }
    if( changed ){
      cell.repaint();
    }
  }

  @Override
  public final void mouseDragged( MouseEvent event ){
    CellPanel parent = (CellPanel) cell.getParent();
    if( parent.roiShape.equals( "thin" )){
      // Ctrl+Shift dragging in thin mode moves only the pv cursor and returns before any drag or
      // stretch.
      if( event.isControlDown() && event.isShiftDown() ){
        parent.pvCursorWorld = parent.pixelToCell( event.getPoint(), cell );
        parent.pvCursorPoint = event.getPoint();
        cell.repaint();
        return;
      }
    }
    if( cell.image != null ){
      if( cell.dragging ){
	if( parent.viewList.selectMode ){
	  parent.dragAll( event.getPoint());
	}else{
	  cell.dragTo( event.getPoint());
        }
      }else if( cell.stretching ){
	// Same anchor rule as CellMouseHandler, so a drag continues whatever the press started.
	if( parent.viewList.allowMove && cell != parent.viewList.anchorCell ){
	  parent.stretchAll( event.getPoint());
	}else{
	  cell.stretchTo( event.getPoint());
        }
      }
    }else{
      Component component;
      if(( component = cell.getParent()) != null ){
	component.dispatchEvent( event );
      }
    }
  }

}
