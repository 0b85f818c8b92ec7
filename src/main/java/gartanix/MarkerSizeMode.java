package gartanix;

/**
 * Modes of scaling size of markers.
 */
public enum MarkerSizeMode
{
	/**
	 * Marker size is determined without taking into account value of marker.
	 */
	Constant,

	/**
	 * Marker size is determined by value of marker.<br>
	 * Higher value corresponds to larger marker.<br>
	 */
	Intensity,

	/**
	 * Marker size is determined by value of marker.<br>
	 */
	Degree,

	/**
	 * Stands for no sizing mode; it selects none of the three scalings above.
	 */
	UNDEFINED;
}
