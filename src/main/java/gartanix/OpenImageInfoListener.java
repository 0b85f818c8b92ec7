package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenImageInfoListener implements ActionListener {
  private CellPanel owner;

  OpenImageInfoListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    // Opens a search frame using the cell's term, radius, dataset and parent, and keeps no
    // reference to it.
    ResultSearchFrame resultSearchFrame = new ResultSearchFrame(owner.searchTerm, owner.searchRadius, owner.searchDataset, owner.getParent());
  }
  
}
