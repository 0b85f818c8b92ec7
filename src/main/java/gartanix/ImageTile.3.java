package gartanix;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

/**
 * Panel with absolute positioning that holds a grid of ImagePanel cells, right-aligned overlay
 * controls and eight resize handles.
 */
final class ImageTile extends JPanel
{

private static final int PANEL_TOP = 5;
private static final int PANEL_LEFT = 5;
private static final int SUBPANEL_TOP = 50 + 5;
private static final int SUBPANEL_LEFT = 5;
private static final int SUBPANEL_WIDTH = 310;
private static final int SUBPANEL_HEIGHT = 50;
private static final int TRANS_SLIDER_WIDTH = 100;
private static final int TRANS_LABEL_WIDTH = 40;
private static final int TRANS_VALUE_WIDTH = 55;
private static final int TRANS_SLIDER_HEIGHT = 15;
private static int instanceCount = 0;

int bandWidth;
int centerY;
int selectedX;
int frameIndex;
int gridSize;
int rows;
boolean dirty;
private JLabel titleLabel;
private JLabel subtitleLabel;
JLabel infoLabel;
ResultTile viewList;
boolean dirty2;
private boolean isCube;
String filePath;
private boolean pendingRedraw2;
private boolean mapValid;
private boolean locked;
private boolean dragging;
private int dragMode;
private double dragStartX;
private double dragStartY;
private float[] minValues;
private float[] maxValues;
private float lowerBound;
private float maxPeak;
float[][] fluxData;
float[][] errorData;
int[][] pixelCounts;
int cellCount;
int naxis;
float[][] currentPlane;
private int imageWidth;
private int imageHeight;
private double offsetX;
private double offsetY;
int channelCount = 1;
float scale2;
double refLongitude;
double pixelIncrement1;
double channelStart;
double freqOffset;
private double cd11;
private double cd12;
private double cd21;
private double cd22;
private String projection;

JPopupMenu contextMenu;
private ResizeHandle handleNW;
private ResizeHandle handleN;
private ResizeHandle handleNE;
private ResizeHandle handleLeft;
private ResizeHandle handleE;
private ResizeHandle handleBottomLeft;
private ResizeHandle handleBottom;
private ResizeHandle handleBottomRight;
ChannelPanel momentSource;
SimpleChannelPanel channelSource;
JSlider levelSlider;
JSlider flipbookSlider;
private JLabel thresholdLabel;
private JLabel channelLabel;
JLabel thresholdValueLabel;
JLabel flipbookValueLabel;
PolarisationLabel legendPanel;
JPopupMenu contextMenu2;

MarkerSizeMode scaleMode;

AverageMode averageMode;

PolarisationProduct aggregateMode;

private ArrayList guidePoints;
private ArrayList guideBandPoints;
private ArrayList cellCache;
String roiShape = "none";
boolean thinDrawn = false;
boolean pendingRefresh = false;
boolean pendingRedraw = false;
boolean pendingUpdate = false;
double beamMajor;
double beamMinor;
double beamPA;

private ArrayList controlPoints;
private ArrayList curvePoints;
String fixedMode = "none";
boolean fixedDrawn = false;
boolean fixedVisible = false;
boolean fixedSolid = false;
boolean fixedDashed = false;

private ArrayList bookmarks;
String sparseMode = "none";
boolean sparseDrawn = false;
boolean sparseVisible = false;
boolean sparseSolid = false;
boolean sparseDashed = false;

ArrayList halfMarkers;
String fullMode = "none";
boolean fullDrawn = false;
boolean fullVisible = false;
boolean fullSolid = false;
boolean fullDashed = false;

private ArrayList stokesList;
ArrayList availableStokes;

boolean overlayFlag = false;


ImageTile()
{
	super();

	final int instanceId = ImageTile.instanceCount++;

	// A null layout means every child is placed only through setBounds in layoutControls and
	// layoutCells.
	this.setLayout(null);

	this.selectedX = -1;
	this.frameIndex = -1;
	this.gridSize = 1;
	this.rows = 1;

	this.titleLabel = new JLabel();
	this.titleLabel.setForeground(Color.WHITE);
	this.titleLabel.setBounds(ImageTile.SUBPANEL_LEFT, ImageTile.PANEL_TOP,
		ImageTile.SUBPANEL_WIDTH, ImageTile.SUBPANEL_HEIGHT);
	this.add(this.titleLabel);

	this.subtitleLabel = new JLabel();
	this.subtitleLabel.setForeground(Color.WHITE);
	this.subtitleLabel.setBounds(ImageTile.SUBPANEL_LEFT, ImageTile.SUBPANEL_TOP,
		ImageTile.SUBPANEL_WIDTH, ImageTile.SUBPANEL_HEIGHT);
	this.add(this.subtitleLabel);

	this.infoLabel = new JLabel();
	this.infoLabel.setForeground(Color.WHITE);

	// viewList must exist before setChannelCount or updateControlVisibility read its layout. The
	// panel has no size yet, so this first layout is computed against 0x0.
	this.buildGrid("normal", 1);

	this.thresholdLabel = new JLabel("thres.", SwingConstants.RIGHT);
	this.thresholdLabel.setOpaque(false);
	this.thresholdLabel.setVisible(false);
	this.thresholdLabel.setForeground(Color.WHITE);
	this.add(this.thresholdLabel);

	this.channelLabel = new JLabel("channel", SwingConstants.RIGHT);
	this.channelLabel.setOpaque(false);
	this.channelLabel.setVisible(false);
	this.channelLabel.setForeground(Color.WHITE);
	this.add(this.channelLabel);

	this.momentSource = new ChannelPanel();
	this.momentSource.setVisible(false);
	this.add(this.momentSource);

	this.channelSource = new SimpleChannelPanel();
	this.channelSource.setVisible(false);
	this.channelSource.slider.setLabels(new String[] {"Panels","panels","panels"});
	this.add(this.channelSource);

	this.levelSlider = new JSlider(SwingConstants.HORIZONTAL);

	this.levelSlider.setOpaque(false);
	this.levelSlider.setVisible(false);
	this.levelSlider.addChangeListener(new ImageTile.SliderListener());
	this.add(this.levelSlider);

	this.flipbookSlider = new JSlider(SwingConstants.HORIZONTAL);

	this.flipbookSlider.setOpaque(false);
	this.flipbookSlider.setVisible(false);
	this.flipbookSlider.addChangeListener(new ImageTile.SliderListener());
	this.add(this.flipbookSlider);

	this.thresholdValueLabel = new JLabel("", SwingConstants.RIGHT);
	this.thresholdValueLabel.setOpaque(false);
	this.thresholdValueLabel.setVisible(false);
	this.thresholdValueLabel.setForeground(Color.WHITE);
	this.add(this.thresholdValueLabel);

	this.flipbookValueLabel = new JLabel("", SwingConstants.RIGHT);
	this.flipbookValueLabel.setOpaque(false);
	this.flipbookValueLabel.setVisible(false);
	this.flipbookValueLabel.setForeground(Color.WHITE);
	this.add(this.flipbookValueLabel);

	this.legendPanel = new PolarisationLabel();
	this.legendPanel.setVisible(false);
	this.add(this.legendPanel);

	this.handleNW = new ResizeHandle("NW");
	this.add(this.handleNW);

	this.handleN = new ResizeHandle("N");
	this.add(this.handleN);

	this.handleNE = new ResizeHandle("NE");
	this.add(this.handleNE);

	this.handleLeft = new ResizeHandle("W");
	this.add(this.handleLeft);

	this.handleE = new ResizeHandle("E");
	this.add(this.handleE);

	this.handleBottomLeft = new ResizeHandle("SW");
	this.add(this.handleBottomLeft);

	this.handleBottom = new ResizeHandle("S");
	this.add(this.handleBottom);

	this.handleBottomRight = new ResizeHandle("SE");
	this.add(this.handleBottomRight);

	this.contextMenu = new JPopupMenu();
	this.addMenuItems(this.contextMenu);

	this.contextMenu2 = new JPopupMenu();

	this.addMouseListener(new ImageTile.PlotMouseAdapter());
	this.addMouseMotionListener(new ImageTile.PlotMouseMotionAdapter());

	this.dirty2 = false;
	this.offsetX = 0.0;
	this.offsetY = 0.0;
	this.pendingRedraw2 = false;
	this.mapValid = false;
	this.dragMode = 0;
	this.dragStartX = 0.0;
	this.dragStartY = 0.0;
	this.locked = false;
	this.minValues = new float[3];
	this.maxValues = new float[3];

	// NaN marks values not yet set. Any comparison with NaN is false, so they must be tested with
	// isNaN.
	for(int i = 0; i < 3; i++)
	{
		this.minValues[i] = Float.NaN;
		this.maxValues[i] = Float.NaN;
	}

	this.dragging = false;
	this.lowerBound = Float.NaN;
	this.maxPeak = Float.NaN;
	this.guidePoints = new ArrayList(0);
	this.roiShape = "none";
	this.thinDrawn = false;
	this.pendingRefresh = false;
	this.pendingRedraw = false;
	this.pendingUpdate = false;
	this.guideBandPoints = new ArrayList(0);
	this.cellCache = new ArrayList(0);

	this.controlPoints = new ArrayList(0);
	this.curvePoints = new ArrayList(0);
	this.fixedMode = "none";
	this.fixedDrawn = false;
	this.fixedVisible = false;
	this.fixedSolid = false;
	this.fixedDashed = false;

	this.bookmarks = new ArrayList(0);
	this.sparseMode = "none";
	this.sparseDrawn = false;
	this.sparseVisible = false;
	this.sparseSolid = false;
	this.sparseDashed = false;

	this.halfMarkers = new ArrayList(0);
	this.fullMode = "none";
	this.fullDrawn = false;
	this.fullVisible = false;
	this.fullSolid = false;
	this.fullDashed = false;
	this.cd11 = Double.NaN;
	this.cd12 = Double.NaN;
	this.cd21 = Double.NaN;
	this.cd22 = Double.NaN;
	this.projection = "tan";
	this.beamMajor = Double.NaN;
	this.beamMinor = Double.NaN;
	this.beamPA = Double.NaN;

	this.stokesList = new ArrayList();
	this.availableStokes = new ArrayList();

	// define default states...

	this.aggregateMode = PolarisationProduct.UNDEFINED;
	this.scaleMode = MarkerSizeMode.Constant;
	this.averageMode = AverageMode.Average;
}

/**
 * Channels are numbered from 1, so both the flipbook and the moment range run from 1 to
 * channelCount.
 */
private void setChannelCount(final int channelCount)
{
	this.channelCount = channelCount;

	this.flipbookSlider.setMinimum(1);
	this.flipbookSlider.setMaximum(this.channelCount);
	this.flipbookSlider.setValue(1);
	this.momentSource.slider.setChannelCount(this.channelCount);
	this.momentSource.setChannels(new int[] {1, this.channelCount});
	this.channelSource.slider.setChannelCount(this.channelCount);

	// Both range lists are cleared and refilled together so they stay one entry each and in step.
	this.channelSource.slider.channelRanges.clear();
	this.channelSource.slider.valueRanges.clear();
	final int defaultChannel = 9;
	this.channelSource.slider.channelRanges.add(new ChannelBounds(defaultChannel, defaultChannel));
	final double defaultChannelMin = this.channelSource.slider.channelToPosition(defaultChannel,
		"left");
	final double defaultChannelMax = this.channelSource.slider.channelToPosition(defaultChannel,
		"right");
	this.channelSource.slider.valueRanges.add(new ValueRange(defaultChannelMin, defaultChannelMax));

	// Only momentmap layouts reset the level slider. momentmap-t uses type -1 and gets the 0 to
	// 500 range.
	if(this.viewList.layout.equals("momentmap-0"))
	{
		this.setMomentMap(0);
	}
	else if(this.viewList.layout.equals("momentmap-1"))
	{
		this.setMomentMap(1);
	}
	else if(this.viewList.layout.equals("momentmap-2"))
	{
		this.setMomentMap(2);
	}
	else if(this.viewList.layout.equals("momentmap-t"))
	{
		this.setMomentMap(-1);
	}
}

private void setMomentMap(final int momentType)
{
	if(momentType == 0)
	{
		this.configureSlider(0, -500);
	}
	else
	{
		this.configureSlider(momentType, 150);
	}
}

/**
 * Type 0 always gets -500 to 500 starting at -500 and ignores initialValue. Every other type gets
 * 0 to 500 starting at initialValue, which JSlider clamps into range.
 */
private void configureSlider(final int momentType, final int initialValue)
{
	if(momentType == 0)
	{
		this.levelSlider.setMinimum(-500);
		this.levelSlider.setMaximum(500);
		this.levelSlider.setValue(-500);
	}
	else
	{
		this.levelSlider.setMinimum(0);
		this.levelSlider.setMaximum(500);
		this.levelSlider.setValue(initialValue);
	}
}

/**
 * All controls are right-aligned, so this must run again whenever the width changes. For width
 * 600: the flipbook value label is at x = 540, the slider at 440 and its label at 395. The
 * flipbook row sits at y = 5 and the threshold row at y = 52.
 */
private void layoutControls()
{
	// set-up the layout of sub-panels used to control visualisation etc...
	this.momentSource.setBounds(this.getSize().width - 2 - ImageTile.TRANS_VALUE_WIDTH
		- ImageTile.TRANS_SLIDER_WIDTH,
		2, 155, 50);
	this.channelSource.setBounds(this.getSize().width - 2 - ImageTile.TRANS_VALUE_WIDTH
		- ImageTile.TRANS_SLIDER_WIDTH,
		52, 155, 28);
	this.flipbookValueLabel.setBounds(this.getSize().width - ImageTile.PANEL_LEFT
		- ImageTile.TRANS_VALUE_WIDTH, 5, ImageTile.TRANS_VALUE_WIDTH,
		ImageTile.TRANS_SLIDER_HEIGHT);
	this.flipbookSlider.setBounds(this.getSize().width - ImageTile.PANEL_LEFT
		- ImageTile.TRANS_VALUE_WIDTH - ImageTile.TRANS_SLIDER_WIDTH, 5, ImageTile.TRANS_SLIDER_WIDTH,
		ImageTile.TRANS_SLIDER_HEIGHT);
	this.channelLabel.setBounds(this.getSize().width - ImageTile.PANEL_LEFT - ImageTile.TRANS_VALUE_WIDTH
		- ImageTile.TRANS_SLIDER_WIDTH - 45,
		5, ImageTile.TRANS_LABEL_WIDTH, ImageTile.TRANS_SLIDER_HEIGHT);
	this.thresholdValueLabel.setBounds(this.getSize().width - ImageTile.PANEL_LEFT
		- ImageTile.TRANS_VALUE_WIDTH, 52, ImageTile.TRANS_VALUE_WIDTH, ImageTile.TRANS_SLIDER_HEIGHT);
	this.levelSlider.setBounds(this.getSize().width - ImageTile.PANEL_LEFT
		- ImageTile.TRANS_VALUE_WIDTH - ImageTile.TRANS_SLIDER_WIDTH, 52, ImageTile.TRANS_SLIDER_WIDTH,
		ImageTile.TRANS_SLIDER_HEIGHT);
	this.thresholdLabel.setBounds(this.getSize().width - ImageTile.PANEL_LEFT - ImageTile.TRANS_VALUE_WIDTH
		- ImageTile.TRANS_SLIDER_WIDTH - 45,
		52, ImageTile.TRANS_LABEL_WIDTH, ImageTile.TRANS_SLIDER_HEIGHT);
	this.legendPanel.setBounds(this.getSize().width - 2 - ImageTile.TRANS_VALUE_WIDTH
		- ImageTile.TRANS_SLIDER_WIDTH,
		50 + 3, 155, 30);
}

private void updateControlVisibility()
{
	final boolean computedMoment = this.viewList.layout.startsWith("momentmap-");
	final boolean simpleMoment = this.viewList.layout.equals("momentmap-0");
	// momentmap-0 shows the channel selector without the threshold slider. channelmap shows both
	// channel panels.
	final boolean sliderControlled = computedMoment && !simpleMoment;
	final boolean channels = this.viewList.layout.equals("channelmap");
	final boolean momentSourceControlled = computedMoment || channels;
	final boolean flipbook = this.viewList.layout.equals("flipbook");
	this.momentSource.setVisible(momentSourceControlled);
	this.channelSource.setVisible(channels);
	this.thresholdLabel.setVisible(sliderControlled);
	this.levelSlider.setVisible(sliderControlled);
	this.thresholdValueLabel.setVisible(sliderControlled);
	this.channelLabel.setVisible(flipbook);
	this.flipbookSlider.setVisible(flipbook);
	this.flipbookValueLabel.setVisible(flipbook);
	// The legend appears only when stokesList has at least one entry.
	this.legendPanel.setVisible(this.stokesList.size() > 0);
	this.layoutControls();
}

/**
 * Replaces viewList with a new grid of itemCount fresh cells, growing the grid whenever the cells
 * already placed fill it, then lays out every cell against the current size.
 */
private void buildGrid(final String layout, final int itemCount)
{
	this.viewList = new ResultTile(this.getSize(), layout.toLowerCase());

	for(int i = 0; i < itemCount; i++)
	{
		final ImagePanel cell = new ImagePanel();
		this.viewList.items.add(cell);
		final int maxAvailSpace = this.viewList.columns * this.viewList.rows;
		int usedArea = 0;

		for(ImagePanel elem : (ArrayList<ImagePanel>) this.viewList.items)
		{
			if(!elem.equals(cell))
			{
				usedArea += elem.rowSpan * elem.colSpan;
			}
		}

		// usedArea leaves out the cell just appended. If the earlier cells already exceed the
		// grid, the new cell is added without a position.
		if(usedArea <= maxAvailSpace)
		{
			boolean expand = false;

			// A full grid grows by one column for pv-horizontal and by one row for pv-vertical.
			if(usedArea == maxAvailSpace)
			{
				if(this.viewList.type.equals("pv-horizontal"))
				{
					this.viewList.columns++;
				}
				else if(this.viewList.type.equals("pv-vertical"))
				{
					this.viewList.rows++;
				}
				else	// normal layout
				{
					// last holds when every existing cell spans exactly one slot. A square grid of
					// such cells gains a column, and any other full grid larger than one slot
					// gains a row, giving 1x1, 2x1, 2x2, 3x2, 3x3.
					final boolean last = (usedArea == this.viewList.items.size() - 1);
					final boolean square = maxAvailSpace == this.viewList.columns * this.viewList.columns;

					if(square && last)
					{
						this.viewList.columns++;
						expand = this.viewList.momentMap;
					}
					else if(maxAvailSpace > 1)
					{
						this.viewList.rows++;
					}
				}
			}

			// Only a moment-map grid that has just gained a column re-flows every cell. Otherwise
			// the new cell is put in the first free slot.
			if(!expand)
			{
				// place the new cell in the first free grid position
				final Point p = new Point(-1, -1);
				// The scan runs row by row, left to right. If no slot is free, p keeps (-1, -1).
				boolean found = false;

				for(int y = 0; y < this.viewList.rows; y++)
				{
					for(int x = 0; x < this.viewList.columns; x++)
					{
						if(this.viewList.isAreaFree(x, y))
						{
							p.x = x;
							p.y = y;
							found = true;
							break;
						}
					}

					if(found)
					{
						break;
					}
				}

				// Here row holds the horizontal index and column the vertical one, which is how
				// layoutCells multiplies them by width and height.
				cell.row = p.x;
				cell.column = p.y;
			}
			else
			{
				// re-flow all cells over the widened grid
				int index = 0;

				for(ImagePanel elem : (ArrayList<ImagePanel>) this.viewList.items)
				{
					index = this.viewList.items.indexOf(elem);
					// Re-flow fills left to right, then top to bottom. With 3 columns, index 4
					// goes to row 1, column 1.
					elem.row = index % this.viewList.columns;
					elem.column = (int)(Math.floor((double) index / this.viewList.columns));
				}
			}
		}

		this.add(cell);
	}

	// The anchor cell exists only for pv- layouts and is added after the grid cells.
	if(this.viewList.type.startsWith("pv-"))
	{
		this.add(this.viewList.anchorCell);
	}

	this.layoutCells();

	this.imageWidth = 1;
	this.imageHeight = 1;
}

private void layoutCells()
{
	final int spaceL = this.viewList.marginLeft;
	final int spaceR = this.viewList.marginRight;
	final int spaceT = this.viewList.marginTop;
	final int spaceB = this.viewList.marginBottom;
	final int xGap = this.viewList.gapX;
	final int yGap = this.viewList.gapY;
	final int nColumns = this.viewList.columns;
	final int nRows = this.viewList.rows;
	int topSpace = 0;
	int leftSpace = 0;
	int gap1X = 0;
	int gap1Y = 0;

	if(this.viewList.type.equals("pv-horizontal"))
	{
		gap1X = this.viewList.marginY;
		topSpace =
			(this.getSize().width - spaceL - spaceR - gap1X) * this.viewList.percent / 100;
	}
	else if(this.viewList.type.equals("pv-vertical"))
	{
		gap1Y = this.viewList.marginY;
		leftSpace =
			(this.getSize().height - spaceT - spaceB - gap1Y) * this.viewList.percent / 100;
	}

	// xGap is added once because every cell later subtracts it from its width, so no gap trails
	// the last column. For width 400, left and right margins of 10, xGap 4 and 3 columns: (400 -
	// 20 + 4) / 3 = 128, cells are 124 wide at x = 10, 138, 266, and the last ends at 390. Columns
	// and rows must be positive.
	final int defaultWidth = (this.getSize().width - spaceL - spaceR - topSpace - gap1X + xGap)
		/ nColumns;
	final int defaultHeight = (this.getSize().height - spaceT - spaceB - leftSpace - gap1Y + yGap)
		/ nRows;

	int index1;
	boolean lastRow1;

	if(this.viewList.type.equals("pv-horizontal"))
	{
		// For pv-horizontal the anchor takes percent of the usable width on the left and is one
		// row tall, and the cells are shifted right past it and gap1X.
		this.viewList.anchorCell.x = spaceL;
		this.viewList.anchorCell.y = spaceT;
		this.viewList.anchorCell.width = topSpace + 0;
		this.viewList.anchorCell.height = defaultHeight - yGap;
		this.viewList.anchorCell.applyBounds();

		for(ImagePanel cell : (ArrayList<ImagePanel>) this.viewList.items)
		{
			lastRow1 = (nColumns == cell.row + cell.rowSpan);
			index1 = defaultWidth * cell.row;
			cell.x = index1 + spaceL + topSpace + gap1X;
			index1 = defaultHeight * cell.column;
			cell.y = index1 + spaceT + leftSpace + gap1Y;
			cell.width = defaultWidth * cell.rowSpan - xGap;
			cell.height = defaultHeight * cell.colSpan - yGap;
			cell.applyBounds();
		}

		return;
	}

	if(this.viewList.type.equals("pv-vertical"))
	{
		// For pv-vertical the anchor takes percent of the usable height on top and is one column
		// wide.
		this.viewList.anchorCell.x = spaceL;
		this.viewList.anchorCell.y = spaceT;
		this.viewList.anchorCell.width = defaultWidth - xGap;
		this.viewList.anchorCell.height = leftSpace + 0;
		this.viewList.anchorCell.applyBounds();

		for(ImagePanel cell : (ArrayList<ImagePanel>) this.viewList.items)
		{
			lastRow1 = (nRows == cell.column + cell.colSpan);
			index1 = defaultWidth * cell.row;
			cell.x = index1 + spaceL + topSpace + gap1X;
			index1 = defaultHeight * cell.column;
			cell.y = index1 + spaceT + leftSpace + gap1Y;
			cell.width = defaultWidth * cell.rowSpan - xGap;
			cell.height = defaultHeight * cell.colSpan - yGap;
			cell.applyBounds();
		}

		return;
	}

	for(ImagePanel cell : (ArrayList<ImagePanel>) this.viewList.items)
	{
		final boolean firstRow = cell.row == 0;
		lastRow1 = (nColumns == cell.row + cell.rowSpan);
		final boolean firstColumn = cell.column == 0;
		final boolean lastColumn = (nRows == cell.column + cell.colSpan);
		index1 = defaultWidth * cell.row;
		cell.x = index1 + spaceL + topSpace + gap1X;
		index1 = defaultHeight * cell.column;
		cell.y = index1 + spaceT + leftSpace + gap1Y;
		cell.width = defaultWidth * cell.rowSpan - xGap;
		cell.height = defaultHeight * cell.colSpan - yGap;
		cell.applyBounds();
	}
}

/**
 * Splits the selected channel bands into panel-count slices of equal channel count and returns 2 *
 * panelCount edges, one start and end per panel. Expects an even number of selected channels
 * (start/end pairs) and at least one panel.
 */
private double[] computeSpectrumRanges()
{
	final int[] bandChannels = this.momentSource.slider.getSelectedChannels();
	final double[] edges = new double[bandChannels.length];
	final int[] widths = new int[bandChannels.length / 2];
	final int[] offsets = new int[widths.length + 1];
	offsets[0] = 0;

	// Channel numbers are widened by half a channel so each band covers whole channels, and
	// offsets gets the running channel total. For bands [3,5] and [10,11]: edges are [2.5, 5.5,
	// 9.5, 11.5], widths [3, 2], offsets [0, 3, 5].
	for(int i = 0; i < bandChannels.length; i += 2)
	{
		edges[i] = bandChannels[i] - 0.5;
		edges[i + 1] = bandChannels[i + 1] + 0.5;
		widths[i / 2] = bandChannels[i + 1] - bandChannels[i] + 1;
		offsets[i / 2 + 1] = offsets[i / 2] + widths[i / 2];
	}

	final int channels = this.channelSource.slider.getPanelCount();
	// Channels per panel, which may be fractional. Five channels over two panels gives 2.5.
	final double factor = (double) offsets[offsets.length - 1] / channels;
	final double[] limits = new double[2 * channels];
	limits[0] = edges[0];

	// Each odd i is the boundary after panel k = (i + 1) / 2, which is exact because i is odd. The
	// boundary lies k * factor channels into the concatenated bands, and it becomes the end of
	// panel k - 1 and the start of panel k.
	for(int i = 1; i < limits.length - 1; i += 2)
	{
		for(int j = 1; j < offsets.length; j++)
		{
			// The boundary falls inside band j - 1, so it is placed that many channels past the
			// band's start edge. For the bands above with two panels, 2.5 < 3 gives 2.5 + 2.5 - 0
			// = 5.0.
			if((i + 1) / 2 * factor < offsets[j])
			{
				limits[i] = edges[2 * (j - 1)] + (i + 1) / 2 * factor - offsets[j - 1];
				limits[i + 1] = limits[i];
				break;
			}
			else if((i + 1) / 2 * factor == offsets[j])
			{
				// The boundary lands exactly on the end of a band, so one panel ends at that
				// band's edge and the next starts at the following band's edge, skipping the gap.
				// For bands [1,2] and [5,6] with two panels, the result is [0.5, 2.5, 4.5, 6.5].
				limits[i] = edges[2 * j - 1];
				limits[i + 1] = edges[2 * j];
				break;
			}
		}
	}

	// The first and last edges are the outer edges of the first and last band.
	limits[limits.length - 1] = edges[edges.length - 1];

	return limits;
}

}
