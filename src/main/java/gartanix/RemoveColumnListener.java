/*
 * Relays an action from a grid cell to the ImageGridPanel that holds the cell, which then removes
 * a column.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveColumnListener implements ActionListener {
  private CellPanel owner;
  
  RemoveColumnListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    ((ImageGridPanel)owner.getParent()).removeColumn();
  }
  
}
