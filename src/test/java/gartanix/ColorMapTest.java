package gartanix;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

public class ColorMapTest {

    // The grid builds its grey map with 256 levels; level L comes out as grey L (255 reads 254,
    // since the top level sits at 255/256 of the palette).
    private final ColorMap gray = new ColorMap("gray", 256);

    private Color color(float v, String scale) {
        // Range 0..100; with 10.0 the log curve is log10(1 + 9p), as in logScaleLiftsTheMiddle.
        return new Color(gray.colorFor(v, 0f, 100f, 0.0, 0.0, scale, 10.0));
    }

    @Test
    public void linearScaleSpansThePaletteFromMinToMax() {
        assertEquals(new Color(0, 0, 0), color(0f, "linear"));
        // Values below min clamp to the bottom level.
        assertEquals(new Color(0, 0, 0), color(-5f, "linear"));
        assertEquals(new Color(127, 127, 127), color(50f, "linear"));
        // 255 * 0.25 = 63.75, truncated to 63.
        assertEquals(new Color(63, 63, 63), color(25f, "linear"));
        assertEquals(new Color(254, 254, 254), color(100f, "linear"));
        // Values above max clamp to the top level.
        assertEquals(new Color(254, 254, 254), color(500f, "linear"));
    }

    @Test
    public void logScaleLiftsTheMiddle() {
        assertEquals(new Color(0, 0, 0), color(0f, "log"));
        // halfway: 255 * log10(1 + 0.5 * 9) = 188.8, level 188
        assertEquals(new Color(187, 187, 187), color(50f, "log"));
        assertEquals(new Color(254, 254, 254), color(100f, "log"));
    }

    @Test
    public void coloursComeFromTheNamedPalette() {
        // the "red" palette runs from black to red, so green and blue stay 0
        final ColorMap red = new ColorMap("red", 256);
        assertEquals(new Color(0, 0, 0), new Color(red.colorFor(0f, 0f, 100f, 0.0, 0.0, "linear", 10.0)));
        assertEquals(new Color(127, 0, 0), new Color(red.colorFor(50f, 0f, 100f, 0.0, 0.0, "linear", 10.0)));
        assertEquals(new Color(254, 0, 0), new Color(red.colorFor(100f, 0f, 100f, 0.0, 0.0, "linear", 10.0)));
    }
}
