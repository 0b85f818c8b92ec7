/*
 * Draws one grid cell of a CellPanel. The cell shows either a line plot of spectral values or a
 * colour-mapped plane. The plane is rendered through the parent, scaled by zoom and shifted by the
 * committed offset plus any live drag offset, then topped with a beam ellipse, polarisation
 * vectors, a colour bar, borders, overlays and axis ticks. Mouse listeners on the panel and its
 * two zoom buttons show or hide the buttons, stretch colours with the middle button and forward
 * button drags to the parent. Drag and stretch each keep a live delta that paint adds to a stored
 * base, and the matching end call folds the delta into that base, so start, moves, then end is the
 * expected order. Most data comes from the parent CellPanel, so the panel must sit inside one
 * before it is painted or clicked.
 */
package gartanix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.TextMeasurer;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * One grid cell showing an image or a plot, with zoom buttons, stretch and drag offsets, and overlays
 * drawn by its parent CellPanel.
 */
final class ImagePanel extends JPanel {
	/*
	 * package
	 */
	int x, y; 					// position (pixels)
	int width, height; 			// size (pixels)
	int row, column; 			// grid coordinates
	int rowSpan, colSpan; 		// number of cells
	BufferedImage image; 		// image
	/**
	 * Unzoomed rendering; paint rescales it into image each time, so repeated paints never
	 * compound the zoom.
	 */
	private BufferedImage cachedImage;
	/**
	 * When true, the plain image branch of paint skips re-rendering and reuses cachedImage.
	 */
	private boolean updated;	// image set by the tile, kept by paint
	ColorMap colorMap; 			// mapper

	double zoom; 				// zoom factor (pixels)
	JButton zoomInButton; 		// zoom in
	JButton zoomOutButton; 		// zoom out

	boolean selected;
	boolean dragging; 			// drag in progress
	boolean stretching; 			// stretch in progress
	/**
	 * Panel centre captured by startStretch; stretchTo measures the pointer from here.
	 */
	private Point stretchOrigin;
	/**
	 * Live horizontal stretch distance, added to colorOffset wherever colours are rendered.
	 */
	private int colorOffsetDelta; 
	private int colorContrastDelta;
	/**
	 * Committed stretch values; they are cast to int and added to the live deltas before reaching
	 * the renderers and the colour map.
	 */
	double colorOffset, colorContrast;
	private Point dragStart;
	/**
	 * Live drag distance from dragStart, added to the offsets only while drawing until endDrag
	 * commits it.
	 */
	int dragOffsetX, dragOffsetY;
	double offsetX, offsetY; 	// applied to rendering in paint()
	/**
	 * Both start at 0, so the first paint of a 200-pixel-wide panel moves offsetX by 100 through
	 * checkResize.
	 */
	int lastWidth, lastHeight; 	// last panel size (pixels)

	String scaleType; 		// intensity scale
	double logBase; 				// passed to the color map
	AxisRenderer axes;
	/*
	 * private
	 */
	private boolean timerPending; // click timer
	/**
	 * Milliseconds; the timer does not repeat, so each start gives a single click action.
	 */
	private int clickDelay = 400;
	Timer clickTimer;
	MouseEvent lastMouseEvent;

	/*
	 * event
	 */
	private class PanelMouseListener extends MouseAdapter {
		/**
		 * Hides the buttons on every cell in the parent's list, this one included, then starts a
		 * stretch only for the middle button and only when moving is allowed.
		 */
		public void mousePressed(MouseEvent me) {
			CellPanel p;
			Iterator i = (p = (CellPanel) getParent()).viewList.items.iterator();
			while (i.hasNext())
				((ImagePanel) i.next()).hideButtons();

			if ((me.getButton() == MouseEvent.BUTTON2) && (p.viewList.allowMove)) {
				startStretch();
			} 
		}

		public void mouseReleased(MouseEvent me) {
			CellPanel p;
			Iterator i = (p = (CellPanel) getParent()).viewList.items.iterator();
			while (i.hasNext())
				((ImagePanel) i.next()).hideButtons();

			// The stretch is committed on a middle release even when allowMove is off.
			if (me.getButton() == MouseEvent.BUTTON2) {
				endStretch();
			} 
		}

		/**
		 * Buttons appear only on cells that hold an image.
		 */
		public void mouseEntered(MouseEvent me) {
			if (hasImage()) {
				showButtons();
			}
		}

		/**
		 * Moving onto a child button also fires an exit, with coordinates still inside the panel,
		 * so the buttons stay; leaving across the edge hides them.
		 */
		public void mouseExited(MouseEvent me) {
			if ((me.getX() <= 0) || (me.getX() >= getSize().width) 
					|| (me.getY() <= 0)	|| (me.getY() >= getSize().height)) {
				hideButtons();
			}
		}
	}

	/*
	 * zoom buttons
	 */

	private class ZoomButtonMouseListener extends MouseAdapter {
		/**
		 * Only the zoom-out button reacts; an even click count (2, 4, …) recentres all views, and
		 * only when the parent's naxis is non-zero.
		 */
		public void mousePressed(MouseEvent me) {
			CellPanel p;
			if (me.getSource() == zoomOutButton) {
				// double click resets the view
				if ((me.getClickCount() % 2) == 0) {
					if ((p = (CellPanel) getParent()).naxis != 0) {
						p.centerAll();
					}
				}
			}
		}
	}

	private class ZoomButtonMotionListener extends MouseMotionAdapter {
		/**
		 * Drags that start on a button are re-sourced to the parent CellPanel and dispatched
		 * there, so the button does not swallow them.
		 */
		public void mouseDragged(MouseEvent me) {
			me.setSource(getParent());
			getParent().dispatchEvent(me);
		}
	}

	/*
	 * methods
	 */
	final boolean isFreeLeft() {
		if (row > 0)
			return ((CellPanel) getParent()).viewList.isAreaFree(row - 1, column);
		else
			return true;
	}

	final boolean isFreeBelow() {
		// With column 1, colSpan 2 and 4 rows, 2 < 3 holds, so the grid is asked about column 3; a
		// span already reaching the last row counts as free.
		int lastRow = ((CellPanel) getParent()).viewList.rows;
		// column is the vertical index, so it is bounded by the row count.
		if ((column + colSpan - 1) < lastRow - 1) {
			return ((CellPanel) getParent()).viewList.isAreaFree(row,
					column + colSpan);
		} else
			return true;
	}

	final boolean hasImage() {
		if (image != null)
			return true;
		return false;
	}

	final void showButtons() {
		zoomInButton.setVisible(true);
		zoomOutButton.setVisible(true);
	}

	final void hideButtons() {
		zoomInButton.setVisible(false);
		zoomOutButton.setVisible(false);
	}

	/**
	 * The rectangles match the button bounds set in the constructor; getMousePosition gives null
	 * when the pointer is outside, and the resulting exception is caught as false.
	 */
	final boolean isMouseOverButtons() {
		try {
			Point m = getMousePosition(true);
			if ((m.x >= 2) && (m.x < 21) && (((m.y >= 2) && (m.y < 21)) || ((m.y >= 23) && (m.y < 42)))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception exc) {
			return false;
		}
	}

	/*
	 * constructor
	 */
	ImagePanel() {
		// The null layout is what lets the setBounds calls below place the buttons.
		setLayout(null); // absolute layout
		row = -1;
		column = -1;
		rowSpan = 1;
		colSpan = 1;

		zoomInButton = new JButton("+");
		zoomOutButton = new JButton("-");
		add(zoomInButton);
		add(zoomOutButton);
		zoomInButton.setBounds(2, 2, 19, 19);
		zoomOutButton.setBounds(2, 23, 19, 19);
		zoomInButton.setMargin(new Insets(1, 1, 1, 1));
		zoomOutButton.setMargin(new Insets(1, 1, 1, 1));
		// The zoom-out button gets an extra listener for double clicks, and each button forwards
		// motion twice: once to the parent and once to CellMotionForwarder.
		zoomInButton.addMouseListener(new ButtonClickHandler(this));
		zoomInButton.addMouseMotionListener(new ZoomButtonMotionListener());
		zoomInButton.addMouseMotionListener(new CellMotionForwarder(this));
		zoomOutButton.addMouseListener(new ButtonClickHandler(this));
		zoomOutButton.addMouseListener(new ZoomButtonMouseListener());
		zoomOutButton.addMouseMotionListener(new ZoomButtonMotionListener());
		zoomOutButton.addMouseMotionListener(new CellMotionForwarder(this));
		// Buttons start hidden and appear on mouseEntered.
		hideButtons();

		// mouse listeners
		addMouseListener(new CellMouseHandler(this));
		addMouseListener(new PanelMouseListener());
		addMouseMotionListener(new CellMotionHandler(this));

		// variables
		image = null;
		cachedImage = null;
		colorMap = (ColorMap) ImageGridPanel.colorMaps.get("default");

		stretchOrigin = new Point();
		colorOffsetDelta = 0;
		colorContrastDelta = 0;
		colorOffset = 0;
		colorContrast = 0;
		dragStart = new Point(); 	
		dragOffsetX = 0;
		dragOffsetY = 0;
		offsetX = 0; 	
		offsetY = 0;
		lastWidth = 0;
		lastHeight = 0;
		dragging = false;
		stretching = false;
		selected = false;
		// A zoom of 1.0 draws the rendered image at its own size.
		zoom = 1.0;
		scaleType = "linear";
		logBase = 1.0;
		timerPending = false;		
		axes = new AxisRenderer();
		// Single-click timer: the click acts only when no second click stops it within the delay.
		clickTimer = new Timer(clickDelay, new CellClickTimerAction(this));
		clickTimer.setRepeats(false);
	}

	final void applyBounds() {
		// The position and size fields affect the component only when this copies them into its
		// bounds.
		setBounds(x, y, width, height);
	}

	/**
	 * Always draws the left and bottom edges, the right edge when the next cell is free, and the
	 * top edge only for cells at column 0 or below, or when extraTop is set; lines sit at size
	 * minus one so they stay inside the panel.
	 */
	final void paintBorders(Graphics2D g2d) {
		g2d.setPaint(Color.white);
		float w = width - 1.0f, h = height - 1.0f;
		Line2D.Float line;

		line = new Line2D.Float(0, 0, 0, h);
		g2d.draw(line);

		ResultTile grid = ((CellPanel) getParent()).viewList;
		// is the cell after the last spanned row free?
		boolean nextFree = true;
		// Row 2 with rowSpan 2 gives 3; cell 4 is checked only when columns exceeds 4.
		int lastRow = row + rowSpan - 1;
		// row is the horizontal index, so it is bounded by the column count.
		if (lastRow < grid.columns - 1) {
			nextFree = grid.isAreaFree(lastRow + 1, column);
		}

		// A cell still at row -1 from the constructor always gets a right edge.
		if (nextFree || (row < 0) || (grid.extraLeft > 0)) {
			line = new Line2D.Float(w, 0, w, h);
			g2d.draw(line);
		}

		line = new Line2D.Float(0, h, w, h);
		g2d.draw(line);

		if ((column <= 0) || (grid.extraTop > 0)) {
			line = new Line2D.Float(0, 0, w, 0);
			g2d.draw(line);
		}
	}

	/**
	 * check if panel has been resized and, if necessary, re-centers contents
	 */
	final void checkResize(boolean fill) {
		// With fill false, half the size change goes into the offset so content stays centred: 200
		// to 300 wide adds 50. Sizes are recorded either way, so a fill call just resynchronises
		// them.
		int newWidth = getWidth();
		if (newWidth != lastWidth) {
			if (!fill) {
				offsetX += (newWidth - lastWidth) / 2;
			}
			lastWidth = newWidth;
		}
		int newHeight = getHeight();
		if (newHeight != lastHeight) {
			if (!fill) {
				offsetY += (newHeight - lastHeight) / 2;
			}
			lastHeight = newHeight;
		}
	}

	/**
	 * zoom, preserving position of contents relative to center of data array
	 */
	final void zoom(double factor, boolean zoomIn) {
		// Scales the offset about the panel centre: width 200, offsetX 50 and factor 2 give 100 +
		// (50 − 100) × 2 = 0. The centre uses the width and height fields with integer division.
		if (zoomIn) {
			zoom *= factor;
			offsetX = width / 2 + (offsetX - width / 2) * factor; // (N/2-o)*factor =
																// N/2-o'
			offsetY = height / 2 + (offsetY - height / 2) * factor;
		} 
		else {
			zoom /= factor;
			offsetX = width / 2 + (offsetX - width / 2) / factor;
			offsetY = height / 2 + (offsetY - height / 2) / factor;
		}
		getParent().repaint();
	}

	/**
	 * Keeps the press point; updateDrag measures every move from it.
	 */
	final void startDrag(Point p) {
		dragStart = p;
		dragging = true;
	}

	final void dragTo(Point p) {
		updateDrag(p, true, true);
	}

	/**
	 * Offsets are measured from the start, not accumulated; a disabled axis is held at 0. From
	 * (10,10) to (30,5) gives (20,−5).
	 */
	final void updateDrag(Point p, boolean axisX, boolean axisY) {
		dragOffsetX = axisX ? (p.x - dragStart.x) : 0;
		dragOffsetY = axisY ? (p.y - dragStart.y) : 0;
		getParent().repaint();
	}

	/**
	 * Folds the live offsets into the stored ones; updateDrag overwrites them, so without this a
	 * drag would be lost.
	 */
	final void endDrag() {
		offsetX += dragOffsetX;
		offsetY += dragOffsetY;
		dragOffsetX = 0;
		dragOffsetY = 0;
		dragging = false;
	}

	final void centerOn(Point p) {
		centerOnAxes(p, true, true);
	}

	/**
	 * Shifts so point p lands at the panel centre: p.x 150 in a 200-wide panel takes 50 from
	 * offsetX.
	 */
	final void centerOnAxes(Point p, boolean axisX, boolean axisY) {
		if (axisX)
			offsetX -= p.x - getSize().width / 2;
		if (axisY)
			offsetY -= p.y - getSize().height / 2;
		getParent().repaint();
	}

	final void centerImage() {
		centerImageAxes(true, true);
		getParent().repaint();
	}

	/**
	 * Needs a non-null image; a 100-pixel image in a 200-pixel panel gets offset 50. After a
	 * paint, image is the zoomed copy, so its zoomed size is used.
	 */
	final void centerImageAxes(boolean axisX, boolean axisY) {
		if (axisX)
			offsetX = (getSize().width - image.getWidth()) / 2;
		if (axisY)
			offsetY = (getSize().height - image.getHeight()) / 2;
	}

	/**
	 * set first point for colour stretch
	 */
	final void startStretch() {
		// Stretch distances are measured from the panel centre, not from where the mouse was pressed.
		stretchOrigin = new Point(getSize().width / 2, getSize().height / 2);
		stretching = true;
	}

	/**
	 * hot-wire from colour stretch listener
	 */
	final void stretchTo(Point p) {
		// Clears the stored stretch, so the colours follow the latest drag delta alone.
		colorOffset = 0.0;
		colorContrast = 0.0;
		// Horizontal distance drives offset and vertical drives contrast: centre (100,80) and
		// pointer (130,60) give 30 and −20.
		colorOffsetDelta = p.x - stretchOrigin.x;
		colorContrastDelta = p.y - stretchOrigin.y;
		repaint();
	}

	/**
	 * final offset from colour stretch listener
	 */
	final void endStretch() {
		// Commits the delta as the new stretch base.
		colorOffset += colorOffsetDelta;
		colorContrast += colorContrastDelta;
		colorOffsetDelta = 0;
		colorContrastDelta = 0;
		stretching = false;
	}

	/**
	 * Clears both the committed values and the live deltas, returning to the unstretched colours.
	 */
	final void resetStretch() {
		colorOffset = 0.0;
		colorContrast = 0.0;
		colorOffsetDelta = 0;
		colorContrastDelta = 0;
		repaint();
	}

	/**
	 * Both fields point at the same image until paint replaces image with a scaled copy.
	 */
	final void setImage(BufferedImage img) {
		image = img;
		cachedImage = img;
	}

	final void setUpdated(boolean b) {
		updated = b;
	}

	/**
	 * panel repaint
	 */
	@Override
	public final void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setBackground(new Color(30, 30, 60));
		// Clears the whole panel to dark blue, so a cell without image or plot shows only this.
		g2d.clearRect(0, 0, getSize().width, getSize().height);

		CellPanel p = (CellPanel) getParent();
		// Neither plot nor image is drawn, and infoLabel is left as it is, when the cell has no
		// image and the parent is no spectral panel.
		if (hasImage() || p.isSpecPanel()) {

			/* spectral view */
			if (p.naxis == 1) {
				// NaN marks “not yet set”: NaN samples are skipped and the first finite one seeds
				// both bounds; if every sample is NaN, both bounds stay NaN.
				float lineMin = Float.NaN, lineMax = Float.NaN;
				for (int i = 0; i < p.linedata.length; i++) {
					if (!Float.isNaN(p.linedata[i])) {
						if (Float.isNaN(lineMin) || (p.linedata[i] < lineMin))
							lineMin = p.linedata[i];
						if (Float.isNaN(lineMax) || (p.linedata[i] > lineMax))
							lineMax = p.linedata[i];
					}
				}

				double x1, x2, y1, y2;
				x1 = 0.0;
				// Maps values so min sits a quarter range from the bottom and max a quarter from
				// the top: 1 - (v - lineMin + r/4) / (1.5 r).
				y1 = getSize().height * (1.0 - (((double) p.linedata[0] - lineMin + (lineMax - lineMin) * 0.25) / ((lineMax - lineMin) * 1.5)));

				g2d.setPaint(new Color(127, 255, 0));
				{
					Line2D.Double line;
					// Sample i sits at width × i / n, so the last point lands one step short of
					// the right edge; with min 0, max 4 and height 150, value 0 maps to y 125 and
					// 4 to y 25.
					for (int i = 1; i < p.linedata.length; i++) {
						x2 = (getSize().width * i) / (double) p.linedata.length;
						y2 = getSize().height * (1.0 - (((double) p.linedata[i] - lineMin + (lineMax - lineMin) * 0.25) / ((lineMax - lineMin) * 1.5)));
						line = new Line2D.Double(x1, y1, x2, y2);
						g2d.draw(line);
						x1 = x2;
						y1 = y2;
					}
				}
				// Returns early, so plots skip the overlays and the zoom label.
				AxisRenderer.drawSpectralTicks(g2d, this);
				paintBorders(g2d);
				return;
			} 
			else {
				// Spectral panels plot the parent's axisSamples against the source cube's range
				// with the same quarter-margin mapping, but only when sparseMode is not "none".
				if ((!(p.isPvPanel() || p.isPvcPanel()))
						&& (p.isSpecPanel())) {
					
					// plotted value range
					double valueRange = (double) p.specSource.cubeMax - p.specSource.cubeMin;
					if (!p.specSource.sparseMode.equals("none")) {
						double x1, x2, y1, y2;
						x1 = 0.0;
						y1 = getSize().height * (1.0 - ((p.axisSamples[0] - p.specSource.cubeMin + valueRange * 0.25)
								/ (valueRange * 1.5)));
						g2d.setPaint(new Color(127, 255, 0));
						{
							Line2D.Double line;
							for (int i = 1; i < p.axisSamples.length; i++) {
								x2 = (getSize().width * i) / (double) p.axisSamples.length;
								y2 = getSize().height * (1.0 - ((p.axisSamples[i] - p.specSource.cubeMin + valueRange * 0.25)
										/ (valueRange * 1.5)));
								line = new Line2D.Double(x1, y1, x2, y2);
								g2d.draw(line);
								x1 = x2;
								y1 = y2;
							}
						}
					}
				} 
				else if (!(p.isPvPanel() || p.isPvcPanel())) {

					// With several cells, each uses its own channel cube by its position in the
					// parent; a lone cell uses the current plane.
					int index = p.indexOf(this);
					float[][] srcImg = (p.viewList.items.size() > 1) ? p.channelCubes[index] : p.currentPlane; // source image

					// Renders through the parent with the combined stretch and the source's width
					// (inner length) and height (outer length).
					if (!updated)
						setImage(p.renderRegion(colorOffsetDelta + (int) colorOffset, colorContrastDelta + (int) colorContrast, 
								srcImg[0].length, srcImg.length, this, srcImg));

					// Null hints make AffineTransformOp use nearest-neighbour sampling.
					image = new AffineTransformOp(
							AffineTransform.getScaleInstance(zoom, zoom),
							null).filter(cachedImage, null);
				}
				else {	

					// Defaults to the current plane and its range; a cell listed in the parent
					// uses the first cube plane with the cube range instead. Unlike the branch
					// above, this one re-renders on every paint.
					float[][] srcImg = p.currentPlane; // source image
					float vMin = p.minValue, vMax = p.maxValue; // v range
					
					if (p.indexOf(this) < 0) {
						if (p.viewList.anchorCell == this) {
							srcImg = p.currentPlane;
							vMin = p.minValue;
							vMax = p.maxValue;
						}
					} else {
						srcImg = p.cube[0];
						vMin = p.cubeMin;
						vMax = p.cubeMax;
					}
					setImage(p.renderScaled(colorOffsetDelta + (int) colorOffset, colorContrastDelta + (int) colorContrast, 
							srcImg[0].length, srcImg.length, this, srcImg, vMin, vMax));

					image = new AffineTransformOp(
							AffineTransform.getScaleInstance(zoom, zoom),
							null).filter(cachedImage, null);
				}

				//=========
				// render image panels
				//=========
				if (!p.isSpecPanel()) {
					// Resize is checked before the offsets are read, so a resized panel draws
					// recentred at once.
					checkResize(false);
					double x = dragOffsetX + offsetX;
					double y = dragOffsetY + offsetY;

					g2d.drawImage(image, (int) x, (int) y, null);

					// restoring beam
					if (!Double.isNaN(p.beamMajor) && !Double.isNaN(p.beamMinor)) {
						double w = 0.5 * Math.abs(p.beamMajor / 3600.0 / p.cdelt2);
						double h = 0.5 * Math.abs(p.beamMinor / 3600.0 / p.cdelt2);

						double t = (p.beamPA * Math.PI) / 180.0;
						double st = Math.sin(t);
						double ct = Math.cos(t);
					
						g2d.setPaint(Color.gray);
						{							
							double xc = w * 1.8;
							double yc = xc;
							for (int i = 0; i < 500; i++) {
								double t1 = (i / 500.0) * 2 * Math.PI;
								double xx = zoom * (xc + ct * h * Math.cos(t1) - st * w * Math.sin(t1));
								double yy = getSize().height - zoom * (yc + st * h * Math.cos(t1) + ct * w * Math.sin(t1));
								double xx2, yy2;
								// The last segment ends at the angle-0 point so the 500-segment
								// outline closes.
								if (i != 500 - 1) {
									double t2 = ((i + 1) / 500.0) * 2 * Math.PI;
									xx2 = zoom * (xc + ct * h * Math.cos(t2) - st * w * Math.sin(t2));
									yy2 = getSize().height - zoom * (yc + st * h * Math.cos(t2) + ct * w * Math.sin(t2));
								
								} else {
									xx2 = zoom * (xc + ct * h);
									yy2 = getSize().height - zoom * (yc + st * h);
								}

								Line2D.Double line = new Line2D.Double(xx, yy, xx2, yy2);
								g2d.draw(line);
							}
						}
					}
					
					// draw polarization vectors
					boolean hasIntensity = false;
					if ( p.availableStokes.contains(PolarisationProduct.LPolInt) 
						 || p.availableStokes.contains(PolarisationProduct.LPolInt2) ) {
							hasIntensity = true;
					}

					if ( p.overlayEv ) {
						double xx;
						double yy;
						double xx2;
						double yy2;
						
						g2d.setPaint(Color.yellow);
						double angleOffset = 0.0;
						if (p.orthogonal) {
							angleOffset = 90;
						}

						for (int r = 0; r < p.binys; r++) {
							for (int c = 0; c < p.binxs; c++) {
								if ( (hasIntensity && p.polint_smap[r][c] > p.thresh) 
									 || (!hasIntensity && p.polangle_cmap[r][c] > 0) ) {
										// Bin centres are in image pixels, with rows counted up
										// from the bottom of the plane, then zoomed and shifted by
										// the draw position so vectors follow the image. Binsize
										// 10 and weight 1 give a 9-pixel line before zoom; angle 0
										// is vertical.
										float vx = p.binsize * (c + 0.5f);
										float vy = p.currentPlane.length - p.binsize * (r + 0.5f);
										float weight = 1.0f;
										if ( p.scaleMode == MarkerSizeMode.Intensity ) {
											weight = p.polint_smap[r][c];
										}
										else if ( p.scaleMode == MarkerSizeMode.Degree ) {
											weight = p.poldeg_smap[r][c];
										}
										float halfLength = p.binsize * 0.9f * 0.5f * weight;
										float angle = p.polangle_smap[r][c];
										if ( p.averageMode == AverageMode.IntensityWeightedAverage ) {
											angle = p.polangle_wmap[r][c];
										}
										// Adding 90 turns the vectors a quarter turn when
										// orthogonal is set.
										double t = ((angle + angleOffset) * Math.PI) / 180.0;
										xx = zoom * (vx + halfLength * Math.sin(t)) + x;
										yy = zoom * (vy + halfLength * Math.cos(t)) + y;
										xx2 = zoom * (vx - halfLength * Math.sin(t)) + x;
										yy2 = zoom * (vy - halfLength * Math.cos(t)) + y;
										Line2D.Double line;
										line = new Line2D.Double(xx, yy, xx2, yy2);
										g2d.draw(line);
									}
							}
						}
						g2d.setPaint(Color.white);
					}

					// color bar spans 30% to 70% of the panel width
					double barLeft = 0.3f;
					double barSpan = 0.7f - 0.3f;
					float barWidth = getSize().width * (0.7f - 0.3f);
					float vMax = p.maxValue;
					float vMin = p.minValue;
					int i;

					int w = (int) Math.round(barWidth) + 1;
					for (i = 0; i < w; i++) {
						double xx = getSize().width * (barLeft + barSpan * i / (w - 1));
						int rgb = colorMap.colorFor(vMin + (vMax - vMin) * i / (w - 1), vMin, vMax, 
								colorOffsetDelta + (int) colorOffset, colorContrastDelta + (int) colorContrast, scaleType, logBase);
						g2d.setPaint(new Color(rgb));
						g2d.draw(new Line2D.Double(xx, 25, xx, 30));
					}

					g2d.setPaint(Color.gray);
					g2d.draw(new Line2D.Double(getSize().width * 0.3f, 25, getSize().width * 0.7f, 25));
					g2d.draw(new Line2D.Double(getSize().width * 0.3f, 30, getSize().width * 0.7f, 30));
					g2d.draw(new Line2D.Double(getSize().width * 0.3f, 25, getSize().width * 0.3f, 30));
					g2d.draw(new Line2D.Double(getSize().width * 0.7f, 25, getSize().width * 0.7f, 30));

					// Degree products use a percent pattern, which scales by 100, so 0.25 prints
					// as 25%; others use two-decimal scientific notation.
					String fmt = "0.00E0";
					if ( p.polarisationProduct == PolarisationProduct.LPolDeg 
						 || p.polarisationProduct == PolarisationProduct.LPolDeg2 
						 || p.polarisationProduct == PolarisationProduct.CPolDeg 
						 || p.polarisationProduct == PolarisationProduct.TPolDeg 
						 || p.polarisationProduct == PolarisationProduct.TPolDeg2 ) {
						fmt = "##0%";
					}
					DecimalFormat labelFormat = new DecimalFormat(fmt);
					// Eleven ticks at tenths of the bar; only 0, 5 and 10 get labels, centred on
					// the tick by their measured width, and longer tick lines.
					for (i = 0; i < 10 + 1; i++) {
						AttributedString str;
						AttributedCharacterIterator itr;
						TextMeasurer measurer;

						double xx = getSize().width * (barLeft + barSpan * i / 10.0);
						float v = vMin + (vMax - vMin) * i / 10.0f;

						if ((i % 5) == 0) {
							str = new AttributedString(
									String.valueOf( labelFormat.format(v)) );
							itr = str.getIterator();
							measurer = new TextMeasurer(itr, g2d.getFontRenderContext());
							g2d.drawString(itr, (int) xx
									- ((int) measurer.getAdvanceBetween(itr.getBeginIndex(), itr.getEndIndex())) / 2, 17);
							g2d.draw(new Line2D.Double(xx, 24, xx, 20));
						} 
						else {
							g2d.draw(new Line2D.Double(xx, 24, xx, 22));
						}
					}
					g2d.setPaint(Color.white);
				}
				paintBorders(g2d);
				
				/* paste overlays */
				if (p.hasPvPanel()) {
					if ((p.thinDrawn) || (p.pendingRedraw)) {
						p.drawGuides(g2d, this);
						p.renderSlice(this);
					}
					if ((p.pendingRefresh) || (p.pendingUpdate)) {
						p.renderProfile(this);
					}
				} else if (p.isPvPanel()) {
					if ((p.pvSource.thinDrawn) || (p.pvSource.pendingRedraw)) {
						p.drawGuideBand(g2d, this);
					}
				}
				if (p.hasPvcPanel()) {
					if (p.fixedDrawn || p.fixedSolid) {
						p.drawSpline(g2d, this);
					}
					if (p.fixedVisible || p.fixedDashed) {
						System.out.println("updatePVC---");
						p.updateCurveImage(this);
					}
				}
				if (p.hasSpecPanel()) {
					if (p.sparseDrawn || p.sparseSolid) {
						p.drawSelectionBox(g2d, this);
					}
					if (p.sparseVisible || p.sparseDashed) {
						p.renderSpectrum(this);
					}
				}
				if (p.isSpecPanel()) {
					if ((p.fullDrawn) || p.fullSolid) {
						p.drawSpanBands(g2d, this);
					}
					if ((p.fullVisible) || (p.fullDashed)) {
						CellPanel.printBanner();
					}
				}

				// Spectral panels get spectral ticks, images with naxis of 2 or more get sky
				// ticks, and pv panels get none.
				if (!(p.isPvPanel() || p.isPvcPanel())) {
					if (p.isSpecPanel()) {
						AxisRenderer.drawSpectralTicks(g2d, this);
					} 
					else if (p.naxis >= 2) {
						AxisRenderer.drawSkyTicks(g2d, this);
					}
				}
			}

			// Zoom below 1 prints as a decimal such as 0.5X; at 1 or above it is truncated, so 2.5
			// shows as 2X.
			p.infoLabel.setText(((zoom < 1.0) ? Double
					.toString(zoom) : Integer.toString((int) zoom)) + "X");
		}
	}
}
