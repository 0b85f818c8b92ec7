/*
 * Stores points as two parallel lists, x and y; add appends to both, so they stay the same length.
 */
package gartanix;

import java.util.ArrayList;

final class PointSeries
{
	/** x-values */
	ArrayList<Double> xValues= new ArrayList<>(0);
	/** y-values */
	ArrayList<Double> yValues= new ArrayList<>(0);

	
	PointSeries(final Palette palette)
	{
	}

	final void add(final double x, final double y)
	{
		xValues.add(x);
		yValues.add(y);
	}
}
