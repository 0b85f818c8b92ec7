/*
 * Switches the cell to plain averaging, then reloads its current file so the reloaded view uses
 * the new mode.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AverageModeListener implements ActionListener {
  private CellPanel owner;
  
  AverageModeListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.averageMode = AverageMode.Average;
    owner.loadFile(owner.filePath);
  }
  
}
