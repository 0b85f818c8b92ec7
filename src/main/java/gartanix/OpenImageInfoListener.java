package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenImageInfoListener implements ActionListener {
  private CellPanel owner;

  OpenImageInfoListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    // Opens a search frame using the cell's centre RA and Dec, radius and parent, and keeps no
    // reference to it.
    new ResultSearchFrame(owner.dregionSX, owner.dregionSY, owner.dregion_half_size, owner.getParent());
  }
  
}
