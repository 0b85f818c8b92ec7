package gartanix;

/**
 * Modes of averaging image.
 */
public enum AverageMode
{
	/**
	 * Calculate average of flux in a range of channels without weight.
	 */
	Average,

	/**
	 * Calculate average of flux in a range of channels with weight.<br>
	 */
	IntensityWeightedAverage,

	/**
	 * Stands for no averaging; it is neither of the two calculations above.
	 */
	UNDEFINED;
}
