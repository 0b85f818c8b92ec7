/*
 * Holds a changeable pair of double bounds. Neither setter orders or checks the values.
 */
package gartanix;

final class ValueRange
{
	private double first;
	private double second;

	
	ValueRange(final double first, final double second)
	{
		this.first= first;
		this.second= second;
	}

	final double getFirst()
	{
		return first;
	}

	final void setFirst(final double first)
	{
		this.first= first;
	}

	final double getSecond()
	{
		return second;
	}

	final void setSecond(final double second)
	{
		this.second= second;
	}

	final double average()
	{
		// The bounds 1.0 and 4.0 give a midpoint of 2.5, whichever order they are in.
		return (first + second) / 2.0;
	}
}
