/*
 * Sets the cell's marker size mode to Degree, then reloads the current file so the change takes
 * effect.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DegreeUnitListener implements ActionListener {
  private CellPanel owner;
  
  DegreeUnitListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.scaleMode = MarkerSizeMode.Degree;
    owner.loadFile(owner.filePath);
  }
  
}
