/*
 * Runs when a cell's click timer fires after a single click and acts on the event the cell stored:
 * a left click centers on its point, and a right click is passed to the parent panel.
 */
package gartanix;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class CellClickTimerAction
  implements ActionListener
{
  private ImagePanel cell;

  CellClickTimerAction( ImagePanel cell ){
    this.cell = cell;
  }

  @Override
  public final void actionPerformed( ActionEvent event ){
    // Stopping first makes each start of the timer fire only once.
    cell.clickTimer.stop();
    CellPanel parent = (CellPanel) cell.getParent();
    if( SwingUtilities.isLeftMouseButton( cell.lastMouseEvent )){
      Point point = cell.lastMouseEvent.getPoint();
      if( parent.viewList.selectMode ){
	parent.centerAllOn( point );
      }else{
	cell.centerOn( point );
      }

      parent.updatePositionLabel( cell.lastMouseEvent.getPoint(), cell );
    }else if( SwingUtilities.isRightMouseButton( cell.lastMouseEvent )){
      parent.dispatchEvent( cell.lastMouseEvent );
    }
  }

}
