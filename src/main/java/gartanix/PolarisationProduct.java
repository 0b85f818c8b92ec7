package gartanix;

import java.util.Arrays;

/**
 * Type of polarization product.
 */
public enum PolarisationProduct
{
	/**
	 * Stokes I.
	 */
	I("Stokes I", StokesType.I),

	/**
	 * Stokes Q.
	 */
	Q("Stokes Q", StokesType.Q),

	/**
	 * Stokes U.
	 */
	U("Stokes U", StokesType.U),

	/**
	 * Stokes V.
	 */
	V("Stokes V", StokesType.V),

	/**
	 * Linear polarization angle.
	 */
	LPolAng("EVPA", StokesType.Q, StokesType.U),

	/**
	 * Linear polarization angle.
	 */
	LPolAng2("EVPA", StokesType.POLA),

	/**
	 * Linear polarization intensity.
	 */
	LPolInt("PIntensity", StokesType.Q, StokesType.U),

	/**
	 * Linear polarization intensity.
	 */
	LPolInt2("PIntensity", StokesType.POLI),

	/**
	 * Linear polarization degree.
	 */
	LPolDeg("PFraction", StokesType.I, StokesType.Q, StokesType.U),

	/**
	 * Linear polarization degree.
	 */
	LPolDeg2("PFraction", StokesType.I, StokesType.POLI),

	/**
	 * Circular polarization degree.
	 */
	CPolDeg("Circ.PFraction", StokesType.I, StokesType.V),

	/**
	 * Total polarization intensity.
	 */
	TPolInt("Tot.PIntensity", StokesType.Q, StokesType.U, StokesType.V),

	/**
	 * Total polarization intensity.
	 */
	TPolInt2("Tot.PIntensity", StokesType.POLI, StokesType.V),

	/**
	 * Total polarization degree.
	 */
	TPolDeg("Tot.PFraction", StokesType.I, StokesType.Q, StokesType.U, StokesType.V),

	/**
	 * Total polarization degree.
	 */
	TPolDeg2("Tot.PFraction", StokesType.I, StokesType.POLI, StokesType.V),


	/**
	 * Labels repeat across products (LPolAng and LPolAng2 are both "EVPA"), so a label does not
	 * identify a product.
	 */
	UNDEFINED("UNDEFINED", StokesType.UNDEFINED);


	/**
	 * Available values.<br>
	 */
	public static PolarisationProduct[] copyValues()
	{
		return values().clone();
	}

	/**
	 * Label name.
	 */
	private final String label;

	/**
	 * Stokes types.
	 */
	final StokesType[] parts;

	PolarisationProduct(final String label, final StokesType... parts)
	{
		this.label= label;
		// Copied so that later changes to an array passed in do not reach parts.
		this.parts= Arrays.copyOf(parts, parts.length);
	}

	/**
	 * Returns label name.
	 */
	public final String getLabel()
	{
		return label;
	}
}
