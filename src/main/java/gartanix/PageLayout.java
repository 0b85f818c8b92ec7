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

	int gapX, gapY;
	int columns, rows;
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

	final int getCellWidth() {
		// Width of one cell: the width left after the margins, shared among the columns, less one
		// gap; page 600, margins 50 each, gap 0 and 2 columns give 250.
		return (int) ((pageWidth - marginLeft - marginRight + gapX) / (double) columns)
				- gapX;
	}

	final int getCellHeight() {
		return (int) ((pageHeight - marginTop - marginBottom + gapY) / (double) rows)
				- gapY;
	}
}
