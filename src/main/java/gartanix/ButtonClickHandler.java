/*
 * Handles clicks on a cell's zoom-in and zoom-out buttons. After refreshing the grid selection, it
 * zooms by a factor of 2, across the whole parent panel when its view list allows zoom, or else on
 * this cell alone.
 */
package gartanix;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ButtonClickHandler
  extends MouseAdapter
{
  private ImagePanel cell;

  ButtonClickHandler( ImagePanel cell ){
    this.cell = cell;
  }

  @Override
  public final void mouseEntered( MouseEvent event ){
  }

  @Override
  public final void mouseExited( MouseEvent event ){
  }

  @Override
  public final void mouseClicked( MouseEvent event ){
    // The cell must sit in a CellPanel inside an ImageGridPanel, or these casts throw.
    CellPanel parent = (CellPanel) cell.getParent();
    ImageGridPanel grid = (ImageGridPanel) parent.getParent();
    grid.refreshSelection();
    if( event.getSource() == cell.zoomInButton ){
      if( parent.viewList.allowZoom ){
	parent.applyZoom( 2.0, true );
      }else{
	cell.zoom( 2.0, true );
      }
    }else if( event.getSource() == cell.zoomOutButton ){
      if( parent.viewList.allowZoom ){
	parent.applyZoom( 2.0, false );
      }else{
	cell.zoom( 2.0, false );
      }
    }
  }

}
