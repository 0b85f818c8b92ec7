package gartanix;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * UI class to show label for polarization chooser.
 */
public final class PolarisationLabel extends JPanel
{
	/** flag that indicates whether this panel is being hovered or not */
	boolean hovered= false;

	/**
	 * The marker is drawn only when this is set and the text is non-empty.
	 */
	private boolean showMarker= false;

	/** label text */
	private String text= "";

	private Color background= Color.BLACK;

	private Color hoverBackground= new Color(50, 50, 128);

	private Color labelColor= Color.lightGray;

	private Color textColor= Color.WHITE;

	/** marker color */
	private Color markerColor= new Color(153, 153, 255);

	/** color of marker while hovered */
	private Color hoverMarkerColor= Color.ORANGE;


	PolarisationLabel()
	{
		setBackground(background);
		// Hover state is kept by the adapter, which also passes events on to this panel's parent.
		addMouseListener(new LabelMouseAdapter(PolarisationLabel.this));
	}

	/**
	 * Sets label text.
	 */
	public final void setText(final String text)
	{
		this.text= text;
	}

	/**
	 * Sets flag to show or hide marker.
	 * @param show flag that indicates whether show marker or not
	 */
	public final void setShowMarker(final boolean show) { this.showMarker= show; }

	/** overrided method */
	public final void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		final Graphics2D g2= (Graphics2D) g;

		// background
		if(hovered) g2.setBackground(hoverBackground);
		else g2.setBackground(background);
		// Clearing with the Graphics background lets the hover colour fill the panel whatever the
		// component background is.
		g2.clearRect(0, 0, getSize().width, getSize().height);

		// static label
		g2.setFont(new Font("aerial", Font.PLAIN, 10));
		g2.setPaint(labelColor);
		g2.drawString("Polarisation", 25, 10);
		if(!text.equals(""))
		{
			// label text
			g2.setFont(new Font("aerial", Font.BOLD, 11));
			g2.setPaint(textColor);
			g2.drawString(text, 30, 25);
			if(showMarker)
			{
				final FontMetrics fm= g2.getFontMetrics();
				if(hovered) g2.setPaint(hoverMarkerColor);
				else g2.setPaint(markerColor);
				// The marker sits 10 px after the text. With text 40 px wide, the square starts at
				// x = 80.
				final int markerX= 30 + fm.stringWidth(text) + 10;
				final double markerY= 17;
				final double markerSize= 10;
				g2.fill(new Rectangle2D.Double(markerX, markerY, markerSize, markerSize));
				if(hovered) g2.setPaint(hoverBackground);
				else g2.setPaint(background);
				// This cuts a downward triangle in the background colour from y 20 to 25, inside
				// the 10 px square spanning y 17 to 27.
				final int[] xpoints= new int[] {markerX+2, markerX+5, markerX+8};
				final int[] ypoints= new int[] {20, 25, 20};
				g2.fillPolygon(xpoints, ypoints, 3);
			}
		}
	}
}
