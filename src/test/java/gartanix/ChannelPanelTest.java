/*
 * Tests the slider of a ChannelPanel by sending mouse events straight to it, after one paint has
 * laid out its track. The channel array reads as pairs of first and last channel and starts as
 * 10..30 and 60..80. The tests check edge drags, inserting and removing a range, and that each
 * event reaches the enclosing panel once.
 */
package gartanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

/**
 * The moment range selector: 100 channels on a 200 px track starting at x 25, so channel c covers
 * x 25 + 2(c-1) to 25 + 2c.
 */
public class ChannelPanelTest {

    private ChannelPanel panel;
    private SliderView slider;

    @Before
    public void setUp() {
        panel = new ChannelPanel();
        slider = panel.slider;
        slider.setMaxChannel(100);
        panel.setChannels(new int[] {10, 30, 60, 80});
        panel.setBounds(0, 0, 250, 30);
        // the track is laid out when the slider paints
        slider.paint(new BufferedImage(250, 30, BufferedImage.TYPE_INT_RGB).getGraphics());
    }

    private void send(int id, int x, int button, int clicks) {
        // Drag events carry BUTTON1_DOWN_MASK, as a real left-button drag would; y 15 is the
        // middle of the 30 px panel.
        final int mods = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        slider.dispatchEvent(new MouseEvent(slider, id, 0L, mods, x, 15, clicks, false, button));
    }

    @Test
    public void dragMovesAnEdgeAndStopsAtTheNeighbour() {
        // Each press follows a move to the same x, as a real pointer would.
        send(MouseEvent.MOUSE_MOVED, 85, MouseEvent.NOBUTTON, 0); // right edge of 10..30
        send(MouseEvent.MOUSE_PRESSED, 85, MouseEvent.BUTTON1, 1);
        // x 104 falls in channel 40 (103..105), so the edge moves from 30 to 40.
        send(MouseEvent.MOUSE_DRAGGED, 104, MouseEvent.NOBUTTON, 0);
        assertArrayEquals(new int[] {10, 40, 60, 80}, panel.getChannels());
        // x 200 would be channel 88, but the edge stops one channel before 60, where the next
        // range starts.
        send(MouseEvent.MOUSE_DRAGGED, 200, MouseEvent.NOBUTTON, 0);
        assertArrayEquals(new int[] {10, 59, 60, 80}, panel.getChannels());
        send(MouseEvent.MOUSE_RELEASED, 200, MouseEvent.BUTTON1, 1);

        send(MouseEvent.MOUSE_MOVED, 43, MouseEvent.NOBUTTON, 0); // left edge of 10..59
        send(MouseEvent.MOUSE_PRESSED, 43, MouseEvent.BUTTON1, 1);
        // x 25 is the start of the track, so the left edge reaches channel 1.
        send(MouseEvent.MOUSE_DRAGGED, 25, MouseEvent.NOBUTTON, 0);
        assertArrayEquals(new int[] {1, 59, 60, 80}, panel.getChannels());
    }

    @Test
    public void doubleClickInsertsAndRemovesARange() {
        send(MouseEvent.MOUSE_MOVED, 85, MouseEvent.NOBUTTON, 0);
        send(MouseEvent.MOUSE_CLICKED, 85, MouseEvent.BUTTON1, 2);
        // the middle third of the gap 31..59
        assertArrayEquals(new int[] {10, 30, 40, 50, 60, 80}, panel.getChannels());

        send(MouseEvent.MOUSE_MOVED, 115, MouseEvent.NOBUTTON, 0); // right edge of 40..50
        // A right-button double click at channel 45, inside 40..50, removes that range.
        send(MouseEvent.MOUSE_CLICKED, 115, MouseEvent.BUTTON3, 2);
        assertArrayEquals(new int[] {10, 30, 60, 80}, panel.getChannels());
    }

    @Test
    public void theTileGetsEachSliderEventOnce() {
        final int[] events = new int[1];
        final MouseAdapter counter = new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { events[0]++; }
            @Override public void mouseDragged(MouseEvent e) { events[0]++; }
        };
        final JPanel tile = new JPanel();
        tile.add(panel);
        tile.addMouseListener(counter);
        tile.addMouseMotionListener(counter);
        send(MouseEvent.MOUSE_ENTERED, 85, MouseEvent.NOBUTTON, 0);
        send(MouseEvent.MOUSE_PRESSED, 85, MouseEvent.BUTTON1, 1);
        send(MouseEvent.MOUSE_DRAGGED, 104, MouseEvent.NOBUTTON, 0);
        // One entered event and one drag reach the tile; the press is not counted because the
        // counter overrides neither pressed nor released.
        assertEquals(2, events[0]);
    }
}
