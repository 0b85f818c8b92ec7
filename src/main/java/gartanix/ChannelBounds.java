/*
 * Holds a changeable pair of int channel bounds. Neither setter orders or checks the values.
 */
package gartanix;

final class ChannelBounds
{
	private int first;
	private int second;
	
	
	ChannelBounds(final int first, final int second)
	{
		this.first= first;
		this.second= second;
	}

	final int getFirst()
	{
		return first;
	}

	final void setFirst(final int first)
	{
		this.first= first;
	}

	final int getSecond()
	{
		return second;
	}

	final void setSecond(final int second)
	{
		this.second= second;
	}

	final double average()
	{
		// The sum is halved by 2.0, so the half is kept: bounds 3 and 4 give 3.5, not 3.
		return (first + second) / 2.0;
	}
}
