/*
 * Flips the cell's orthogonal flag, then reloads the current file so the redrawn view uses the new
 * value.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleSecondaryListener implements ActionListener {
  private CellPanel owner;

  ToggleSecondaryListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.orthogonal = ! owner.orthogonal;
    owner.loadFile(owner.filePath);
  }

}
