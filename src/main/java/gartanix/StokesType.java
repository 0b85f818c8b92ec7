package gartanix;

/**
 * Types of polarization.
 */
public enum StokesType
{
	/**
	 * Stokes I.
	 */
	I(1),

	/**
	 * Stokes Q.
	 */
	Q(2),

	/**
	 * Stokes U.
	 */
	U(3),

	/**
	 * Stokes V.<br>
	 */
	V(4),

	/**
	 * Linear polarization angle.
	 */
	POLA(7),

	/**
	 * Linear polarization intensity.
	 */
	POLI(129),

	/**
	 * Right-right.
	 */
	RR(-1),

	/**
	 * Left-left.
	 */
	LL(-2),

	/**
	 * Right-left.
	 */
	RL(-3),

	/**
	 * Left-right.
	 */
	LR(-4),

	/**
	 * X-X<br>
	 */
	XX(-5),

	/**
	 * Y-Y.<br>
	 */
	YY(-6),

	/**
	 * X-Y.
	 */
	XY(-7),

	/**
	 * Y-X.
	 */
	YX(-8),

	/**
	 * Values are not contiguous, so the ordinal differs from getValue. For example, POLA has
	 * ordinal 4 and value 7.
	 */
	UNDEFINED(-999999);


	/**
	 * Available values.<br>
	 */
	public static StokesType[] copyValues()
	{
		// Returns a new array on each call; changing it does not affect the enum.
		return values().clone();
	}

	/**
	 * Value of this enumeration.
	 */
	private final int value;


	StokesType(final int value)
	{
		this.value= value;
	}

	/**
	 * Returns value of this enumeration.<br>
	 */
	public final int getValue()
	{
		return value;
	}
}
