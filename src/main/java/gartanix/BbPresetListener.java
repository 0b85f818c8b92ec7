/*
 * Asks the owning cell to apply the colour map named bb when the action fires; the event is not
 * read.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BbPresetListener implements ActionListener {
  private CellPanel owner;

  BbPresetListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.applyColorMap("bb");
  }

}
