package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the menu action to the cell panel's exportImage().
 */
final class ExportImageListener implements ActionListener {
  private CellPanel owner;
  
  /**
   * Keeps the cell panel that the action is forwarded to.
   */
  ExportImageListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.exportImage();
  }
  
}
