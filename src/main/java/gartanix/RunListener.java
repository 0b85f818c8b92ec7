package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button action to its cell panel's openSpectrum().
 */
final class RunListener implements ActionListener {
  private CellPanel owner;
  
  /**
   * Keeps the cell panel that the action is forwarded to.
   */
  RunListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.openSpectrum();
  }
  
}
