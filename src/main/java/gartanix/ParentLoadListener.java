/*
 * Asks the ImageGridPanel that contains the cell to remove that cell's tile when the action fires.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ParentLoadListener implements ActionListener {
  private CellPanel owner;
  
  ParentLoadListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    ((ImageGridPanel)owner.getParent()).removeTile(owner);
  }
  
}
