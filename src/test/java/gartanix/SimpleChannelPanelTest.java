/*
 * Drives the channel-range slider of a SimpleChannelPanel with synthetic mouse events and checks
 * firstChannelStart after each step. The slider is sized and painted off-screen before any event.
 * A press and two drags then move the range, and a repaint after shrinking the channel count shows
 * that the start is kept.
 */
package gartanix;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The panel-count selector: 100 channels on a 200 px bar starting at x 25.
 */
public class SimpleChannelPanelTest {

    @Test
    public void dragMovesTheRange() {
        final SimpleChannelPanel panel = new SimpleChannelPanel();
        final ChannelRangePanel slider = panel.slider;
        slider.setChannelCount(100);
        panel.setBounds(0, 0, 250, 30);
        slider.paint(new BufferedImage(250, 30, BufferedImage.TYPE_INT_RGB).getGraphics());
        assertEquals(1, slider.firstChannelStart());

        slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_ENTERED, 0L, 0, 25, 15, 0, false, MouseEvent.NOBUTTON));
        slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0L, 0, 25, 15, 1, false, MouseEvent.BUTTON1));
        // x 64 is 39 px right of the press, which at 2 px per channel is 19 whole channels, taking
        // the start from 1 to 20.
        slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0L, InputEvent.BUTTON1_DOWN_MASK, 64, 15, 0, false, MouseEvent.NOBUTTON));
        assertEquals(20, slider.firstChannelStart());
        // 2 px per channel
        slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0L, InputEvent.BUTTON1_DOWN_MASK, 44, 15, 0, false, MouseEvent.NOBUTTON));
        // x 44 is 19 px right of the press, 9 whole channels, so the start falls back to 10.
        assertEquals(10, slider.firstChannelStart());
        slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0L, 0, 44, 15, 1, false, MouseEvent.BUTTON1));
        assertEquals(10, slider.firstChannelStart());

        // a file with fewer channels leaves the range partly past the end: it is painted unlabelled
        slider.setChannelCount(9);
        slider.paint(new BufferedImage(250, 30, BufferedImage.TYPE_INT_RGB).getGraphics());
        assertEquals(10, slider.firstChannelStart());
    }
}
