package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action to the cell panel's showMoment0().
 */
final class RedrawListener implements ActionListener {
  private CellPanel owner;
  
  /**
   * Keeps the cell panel that the action is forwarded to.
   */
  RedrawListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.showMoment0();
  }
  
}
