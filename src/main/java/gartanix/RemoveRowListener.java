/*
 * Relays an action from a grid cell to the ImageGridPanel that holds the cell, which then removes
 * a row.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveRowListener implements ActionListener {
  private CellPanel owner;
  
  RemoveRowListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    ((ImageGridPanel)owner.getParent()).removeRow();
  }
  
}
