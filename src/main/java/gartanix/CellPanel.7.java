package gartanix;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextMeasurer;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class CellPanel extends JPanel {

	private int handleSize = 5;
	// resize handles along the corners and edges of the panel
	private Handle handleNW;
	private Handle handleN;
	private Handle handleNE;
	private Handle handleLeft;
	private Handle handleE;
	private Handle handleBottomLeft;
	private Handle handleBottom;
	private Handle handleBottomRight;
	CellPanel cubeView = null;
	boolean pivotMode = false;
	private ArrayList guidePoints;
	PageModel orb;
	String filePath;
	float scale2, scale3;
	float fluxValues[][];
	float dispersionMap[][];
	int naxis;
	int pixelCounts[][];
	float[][] errorData;
	float[][][] cube;
	int gridSize;
	int cellsY;
	int cellHeight, cellWidth, channelIndex;
	int binSize;
	double pixelIncrement1, channelStart, freqScale;
	private String frequencyUnit = "frequency.ghz";
	double freqReference, freqOffset;
	private double restFrequency;
	private ArrayList bookmarks;
	CellPanel fixedView = null;
	boolean cornerMode = false;
	private ArrayList controlPoints;
	boolean controlPointMode = false;
	private JLabel titleLabel, subtitleLabel;
	boolean dirty;

	@Override
	public final void paintComponent(Graphics g) {

		super.paintComponent(g);

		layoutCells();
		layoutControls();
		
		// 210 px of the width are kept free beside the labels, e.g. 390 px of label width on a 600
		// px panel.
		this.titleLabel.setBounds(5, 5, this.getSize().width - 5 - 55 - 100 - 45 - 5, 30);
		this.subtitleLabel.setBounds(5, 35, this.getSize().width - 5 - 55 - 100 - 45 - 5, 30);

		int size = this.handleSize;
		this.handleNW.setBounds(0, 0, size, size);
		this.handleLeft.setBounds(0, size, size, this.cellHeight - 2 * size);
		this.handleBottomLeft.setBounds(0, this.cellHeight - size, size, size);
		this.handleN.setBounds(size, 0, this.cellWidth - 2 * size, size);
		this.handleBottom.setBounds(size, this.cellHeight - size, this.cellWidth - 2 * size, size);
		this.handleNE.setBounds(this.cellWidth - size, 0, size, size);
		this.handleE.setBounds(this.cellWidth - size, size, size, this.cellHeight - 2 * size);
		this.handleBottomRight.setBounds(this.cellWidth - size, this.cellHeight - size, size, size);

		Graphics2D g2d = (Graphics2D) g;
		g2d.setBackground(Color.BLACK);
		// Clearing to black replaces the background painted by super.paintComponent.
		g2d.clearRect(0, 0, this.getSize().width, this.getSize().height);

		FontMetrics fontMetrics = g2d.getFontMetrics();

		if (this.orb.viewType.startsWith("pv-")) {

			if (isPvPanel()) {
				// set the title on top
				this.titleLabel.setText(this.cubeView.titleLabel.getText());
				// Plot geometry is taken from the first item's parent, so items must not be empty
				// here.
				GridCell aCell = (GridCell) this.orb.items.get(0);
				CellPanel parent = (CellPanel) aCell.getParent();
				g2d.setPaint(Color.WHITE);
				AttributedString label = new AttributedString(String.format("%s", "Velocity (km/s)"));
				AttributedCharacterIterator iterator = label.getIterator();
				TextMeasurer measurer = new TextMeasurer(iterator, g2d.getFontRenderContext());
				float advance = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
				// place the x-axis title below the plot area, centered on its text width
				int plotRight = parent.cellWidth - parent.orb.rightMargin;
				int plotWidth = parent.cellWidth - parent.orb.originX - parent.orb.insetWidth - parent.orb.rightMargin;
				// Centres the title on the shrunk plot width. For cellWidth 600, originX 60, right
				// margin 20, no inset and no shrink, plotWidth is 520 and the text centre is at
				// 320.
				int labelX = plotRight - plotWidth * (100 - parent.orb.shrinkPercent) / 100 / 2 - (int) advance / 2;
				int plotBottom = parent.cellHeight - parent.orb.bottomMargin;
				Axis.drawText(labelX, plotBottom + 40, 0.0, label, g2d);
			}

		} else if (this.orb.viewType.equals("channelmap")) {

			g2d.setPaint(Color.WHITE);
			g2d.setFont(new Font("aerial", Font.PLAIN, 11));
			double[] rows = computeSpectrumRanges();
			for (GridCell cp : (ArrayList<GridCell>) this.orb.items) {
				int index = this.orb.items.indexOf(cp);
				// rows holds one begin/end pair per item, so items past the last pair get no range
				// label.
				if (rows.length > index * 2) {

					double chanBegin = rows[2 * index];
					double chanEnd = rows[2 * index + 1];
					double frequencyBegin, frequencyEnd;
					double velocityBegin, velocityEnd;
					double velocityEndPlus, velocityBeginPlus;
					// Linear axis: offset + scale·(channel − reference), e.g. offset 100e9, scale
					// 1e6, reference 1, channel 11 gives 100.01e9.
					frequencyBegin = this.freqOffset + this.freqScale * (chanBegin - this.freqReference);
					frequencyEnd = this.freqOffset + this.freqScale * (chanEnd - this.freqReference);
					String text = "";

					if (this.frequencyUnit.equals("frequency.ghz")) {

						// Hz to GHz, floored to three decimals, e.g. 115271204000 becomes 115.271.
						double frequencyBegin1 = Math.floor(frequencyBegin / 1e9 * 1000) / 1000;
						double frequencyEnd1 = Math.floor(frequencyEnd / 1e9 * 1000) / 1000;
						text = frequencyBegin1 + " - " + frequencyEnd1 + " GHz";

					} else if (this.frequencyUnit.equals("velocity.km/s")) {

						if (this.restFrequency > 0) {
							velocityBegin = relativisticVelocity(frequencyBegin, this.restFrequency);
							// The int cast truncates toward zero, so −12.37 becomes −12.3, while
							// Math.floor in the other branch gives −12.4.
							velocityBeginPlus = ((int) (10 * velocityBegin)) / 10.0;
							velocityEnd = relativisticVelocity(frequencyEnd, this.restFrequency);
							velocityEndPlus = ((int) (10 * velocityEnd)) / 10.0;
						} else {
							// Without a rest frequency the axis value is divided by 1000 and
							// floored to one decimal, e.g. 12345 becomes 12.3.
							velocityBeginPlus = Math.floor(frequencyBegin / 1000 * 10) / 10;
							velocityEndPlus = Math.floor(frequencyEnd / 1000 * 10) / 10;
						}
						
						// Only strictly positive values get a "+"; negatives already carry "−" and
						// zero prints bare.
						String tt1 = (velocityBeginPlus > 0) ? "+" : "";
						String tt2 = (velocityEndPlus > 0) ? "+" : "";
						text = tt1 + velocityBeginPlus + " - " + tt2 + velocityEndPlus + " km/s";
					}

					g2d.drawString(text, cp.x + cp.width - fontMetrics.stringWidth(text), cp.y - 1);

					if (cp.hasAxes()) {
						if (cp.hasRa())
							cp.axis.drawRaLabels(g2d, cp);
						if (cp.hasDec())
							cp.axis.drawDecLabels(g2d, cp);
					}
				}
			}
		} else {
			
			for (GridCell cp : (ArrayList<GridCell>) this.orb.items) {
				
				if (isSpecPanel() || this.naxis == 1) {
					if (isSpecPanel())
						this.titleLabel.setText(this.fixedView.titleLabel.getText());
					cp.axis.drawSpectrumLabels(g2d, cp);
				} else {
					if (cp.hasAxes()) {
						if (cp.hasRa())
							cp.axis.drawRaLabels(g2d, cp);
						if (cp.hasDec())
							cp.axis.drawDecLabels(g2d, cp);
					}
				}
			}
		}

		// set Info to display as a label on this grid cell
		if (hasPvSource() && pivotMode) {
			// Every three clicks complete one pivot, direction and width set, so the count modulo
			// 3 selects the next prompt.
			int s = this.guidePoints.size() % 3;
			g2d.setPaint(Color.RED);
			g2d.setFont(new Font("aerial", Font.BOLD, 11));
			String t = "";
			if (s == 0)
				t = "Shift+Click to set pivot";
			else if (s == 1)
				t = "Shift+Click to set direction";
			else if (s == 2)
				t = "Shift+Click to set width";
			g2d.drawString(t, this.orb.originX, this.orb.originY - 2);
		}

		if (hasPvcSource() && this.controlPointMode) {
			int s = this.controlPoints.size() % 3;
			g2d.setPaint(Color.YELLOW);
			g2d.setFont(new Font("aerial", Font.BOLD, 11));
			String t = "";
			if (s == 0)
				t = "Shift+Click to set control point";
			else
				t = "Shift+Click to set control point. Press ALT also for final point";
			g2d.drawString(t, this.orb.originX, this.orb.originY - 2);
		}

		if (hasSpecSource() && this.cornerMode) {
			// Corners come in pairs, so an odd count means one corner is already set.
			int s = this.bookmarks.size() % 2;
			g2d.setPaint(Color.CYAN);
			g2d.setFont(new Font("aerial", Font.BOLD, 11));
			String t = "";
			if (s == 0)
				t = "Shift+Click to set a corner";
			else if (s == 1)
				t = "Shift+Click to fix area";
			g2d.drawString(t, this.orb.originX, this.orb.originY - 2);
		}

	}

	private static double relativisticVelocity(double frequencyBegin, double restFrequency) {
		// Relativistic velocity in km/s from observed and rest frequency, v = c(f0² − f²)/(f0² +
		// f²). It is 0 when f equals f0 and positive below it, e.g. f = 0.9·f0 gives about
		// +31,470.
		return 299792.458 * (restFrequency * restFrequency - frequencyBegin * frequencyBegin) / (restFrequency * restFrequency + frequencyBegin * frequencyBegin);
	}

}
