/*
 * Sends every mouse move it hears back to the cell as a dispatched event.
 */
package gartanix;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class CellMotionForwarder
  extends MouseMotionAdapter
{
  private ImagePanel cell;

  CellMotionForwarder( ImagePanel cell ){
    this.cell = cell;
  }

  @Override
  public final void mouseMoved( MouseEvent event ){
    cell.dispatchEvent( event );
  }

}
