/*
 * Relays an action from a grid cell to the ImageGridPanel that holds the cell, which then adds a
 * column.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddColumnListener implements ActionListener {
  private CellPanel owner;
  
  AddColumnListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    ((ImageGridPanel)owner.getParent()).addColumn();
  }
  
}
