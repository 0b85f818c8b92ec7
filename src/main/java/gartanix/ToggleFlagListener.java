/*
 * Flips the cell's overlayEv flag, then reloads the current file so the redrawn view reflects the
 * new setting.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleFlagListener implements ActionListener {
  private CellPanel owner;

  ToggleFlagListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.overlayEv = ! owner.overlayEv;
    owner.loadFile(owner.filePath);
  }

}
