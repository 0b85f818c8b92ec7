/*
 * Forwards the action to the owning cell's openFiles method; nothing is read from the event.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenFilesListener implements ActionListener {
  private CellPanel owner;
  
  OpenFilesListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.openFiles();
  }
  
}
