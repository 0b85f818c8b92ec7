/*
 * Asks the owning cell to apply the colour map named i8 when the action fires; the event is not
 * read.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class I8PresetListener implements ActionListener {
  private CellPanel owner;

  I8PresetListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.applyColorMap("i8");
  }

}
