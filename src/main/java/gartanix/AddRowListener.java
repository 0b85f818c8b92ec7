/*
 * Relays an action from a grid cell to the ImageGridPanel that holds the cell, which then adds a
 * row.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddRowListener implements ActionListener {
  private CellPanel owner;
  
  AddRowListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    ((ImageGridPanel)owner.getParent()).addRow();
  }
  
}
