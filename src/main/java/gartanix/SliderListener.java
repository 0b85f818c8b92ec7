/*
 * Updates a cell's value labels as its level and flipbook sliders move, and in flipbook layout
 * also shows the chosen frame.
 */
package gartanix;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** slider listeners */
final class SliderListener implements ChangeListener {
  private CellPanel owner;
  
  private SliderListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void stateChanged(ChangeEvent event) {
    
    if (event.getSource() == owner.levelSlider) {
      // Truncates toward zero to one decimal place: a slider value of 257 gives 2.5 and -137 gives
      // -1.3; zero gets no plus sign.
      double sigma = (int)(owner.levelSlider.getValue()/100.0*10)/10.0;
      owner.thresholdValueLabel.setText((sigma > 0 ? "+" : "") + sigma + " \u03C3");
      
    } else if (event.getSource() == owner.flipbookSlider) {
      int frameNo = owner.flipbookSlider.getValue();
      owner.flipbookValueLabel.setText(Integer.toString(frameNo));
      
      if (owner.viewList.layout.equals("flipbook")) {
        // Slider frames count from 1 but channels count from 0.
        owner.selectChannel(frameNo - 1);
      }
    }
    
  } // end stateChanged

  /**
   * The byte argument is not read.
   */
  SliderListener(CellPanel owner, byte unused) {
    this(owner);
  }
  
}
