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
      parent.selectAt( event.getPoint(), cell );
    }
    boolean changed = false;
    // The modes are tested by string; a null mode string throws here.
    if( parent.leftMode.equals( "thin" )){
      parent.leftMarker = parent.snapToGrid( event.getPoint(), cell );
      parent.leftPoint = event.getPoint();
      changed = true;
    }
    if( parent.rightMode.equals( "thin" )){
      parent.rightMarker = parent.snapToGrid( event.getPoint(), cell );
      parent.rightPoint = event.getPoint();
      changed = true;
    }
    if( parent.sparseMode.equals( "sparse" )){
      parent.sparseMarker = parent.snapToGrid( event.getPoint(), cell );
      parent.sparsePoint = event.getPoint();
      changed = true;
    }
    if( parent.halfMode.equals( "half" )){
      parent.halfMarker = parent.snapToCell( event.getPoint(), cell );
      parent.halfPoint = event.getPoint();
      changed = true;

      // collect the x positions of all points and the current marker for the chart
      ArrayList list = new ArrayList();
      // The chart gets the x position of every stored half point plus the live marker, each plus
      // one and sorted; points at 3.7 and 1.2 with the marker at 5.0 give 2, 4, 6.
      for( int i = 0; i < parent.halfPoints.size(); i++ ) {
        list.add( Integer.valueOf( (int) ((Point2D.Double)parent.halfPoints.get( i )).x + 1 ) );
      }
      list.add( Integer.valueOf( (int) parent.halfMarker.x + 1 ) );

      Collections.sort( list );
      parent.detailPanel.chart.setValues( list );

      parent.detailPanel.chart.repaint();
      parent.detailPanel.refresh();
    }
    if( changed ){
      cell.repaint();
    }
  }

  @Override
  public final void mouseDragged( MouseEvent event ){
    CellPanel parent = (CellPanel) cell.getParent();
    if( parent.leftMode.equals( "thin" )){
      // Ctrl+Shift dragging in thin mode moves only the left marker and returns before any drag or
      // pan.
      if( event.isControlDown() && event.isShiftDown() ){
        parent.leftMarker = parent.snapToGrid( event.getPoint(), cell );
        parent.leftPoint = event.getPoint();
        cell.repaint();
        return;
      }
    }
    if( cell.image != null ){
      if( cell.dragging ){
	if( parent.tile.selectMode ){
	  parent.dragLeft( event.getPoint());
	}else{
	  cell.dragTo( event.getPoint());
        }
      }else if( cell.panning ){
	// Same anchor rule as CellMouseHandler, so a drag continues whatever the press started.
	if( parent.tile.allowMove && cell != parent.tile.anchorCell ){
	  parent.dragRight( event.getPoint());
	}else{
	  cell.panTo( event.getPoint());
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
