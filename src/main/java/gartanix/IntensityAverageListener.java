/*
 * Switches the cell to intensity-weighted averaging, then reloads its current file; the field is
 * set first so the reload uses it.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class IntensityAverageListener implements ActionListener {
  private CellPanel owner;
  
  IntensityAverageListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    owner.averageMode = AverageMode.IntensityWeightedAverage;
    owner.loadFile(owner.filePath);
  }
  
}
