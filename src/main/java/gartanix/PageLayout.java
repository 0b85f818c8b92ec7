package gartanix;

import java.awt.Dimension;

/**
 * Abstract base class for page layouts
 */
abstract class PageLayout {
	/*
	 * package
	 */
	int marginLeft, marginRight;
	int marginTop, marginBottom;

	int extraLeft, extraTop;
	int extraRight, extraBottom;

	int originX, originY;
	int scaleX, scaleY;
	/*
	 * private
	 */
	private int pageWidth, pageHeight;

	/*
	 * protected
	 */
	protected PageLayout(Dimension s) {
		setSize(s);
	}

	/*
	 * package
	 */
	final void setSize(Dimension s) {
		pageWidth = s.width;
		pageHeight = s.height;
	}

	final int getAvailableWidth() {
		// Width left after margins, in units before scaling about the origin; page 600, margins 50
		// each, origin 0, scale 2 gives 250.
		return (int) ((pageWidth - marginLeft - marginRight + originX) / (double) scaleX)
				- originX;
	}

	final int getAvailableHeight() {
		return (int) ((pageHeight - marginTop - marginBottom + originY) / (double) scaleY)
				- originY;
	}
}
