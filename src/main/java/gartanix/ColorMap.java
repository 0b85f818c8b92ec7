package gartanix;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Precomputes one RGB per level from the named palette, so colorFor is a list lookup.
 */
final class ColorMap 
{	Palette palette;
    private ArrayList colors;
    private int nanColor;

    ColorMap(String paletteName, int levels)
    {   palette = new Palette(paletteName.toLowerCase());
        palette.lowerBound = 0;
        palette.upperBound = levels;

        colors = new ArrayList(0);

		// Compile the level-to-color mapping into the collection:
		for (int intensityLevel = 0; intensityLevel < levels; intensityLevel++)
            colors.add(palette.colorAt(intensityLevel).getRGB());

        nanColor = new Color(30, 30, 60).getRGB();
    }

    /**
     * Level 0 up to value windowLow, the top level from windowHigh, and a curve between; contrast 200
     * narrows the window to a tenth around the centre, offset 50 moves it by 1.
     */
    final int colorFor(float value, float min, float max, double offset, double contrast, String scaleType, double logBase)
    {   // Choose a color by intensity value from data.
        if (Float.isNaN(value)) return nanColor;
    
        double shift = offset / 50;

        double contrastFactor = Math.pow(10, contrast / 200);
        double windowLow = 0.5 * ((max + min) - (max - min) / contrastFactor);
              windowLow += shift;
        double windowHigh = 0.5 * ((max + min) + (max - min) / contrastFactor);
              windowHigh += shift;

        int level = 0;
        if (value <= windowLow)
            level = 0;
        else if (value >= windowHigh)
            level = colors.size() - 1; 
        else
        {   double proportion = (value - windowLow) / (windowHigh - windowLow);
            scaleType = scaleType.toLowerCase();
            if (scaleType.equals("log"))
            {   // Logarithmic mapping with logBase as the base, e.g., 10.
                // With base 10, halfway maps to log10(5.5) ≈ 0.74 of the top level.
                level = (int)((colors.size() - 1) * Math.log(1 + proportion * (logBase - 1)) / Math.log(logBase));
            }else
            {   double exponent = logBase;    // default for unrecognised scale types
                if (scaleType.equals("linear"))
                    exponent = 1;
                else if (scaleType.equals("squared"))
                    exponent = 2;
                else if (scaleType.equals("sqrt"))
                    exponent = 0.5;
                level = (int)((colors.size() - 1) * Math.pow(proportion, exponent));
            }
        }
        // Throws when levels is 0 because the list is empty.
        return (int)colors.get(level);
    }
}
