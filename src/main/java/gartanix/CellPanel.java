package gartanix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;

// ============================================================
// CellPanel
//	One view cell of the grid. A cube cell can open linked
//	P-V, P-V-along-curve and spectrum panels.
// ============================================================

final class CellPanel extends JPanel
{
    private static int panelCount = 0;
    int left;
    int bandWidth;
    int channelIndex;
    int centerY;
    int prevLeft;
    int prevTop;
    int prevWidth;
    int prevHeight;
    boolean selected;
    private JLabel titleLabel;
    private JLabel subtitleLabel;
    JLabel infoLabel;
    ViewList viewList;
    boolean loaded;
    private boolean isCube;
    String fileName;
    private boolean dirty;
    private boolean layoutDirty;
    private boolean imageDirty;
    private boolean statsDirty;
    private int validPixelCount;
    private double dataMin;
    private double dataMax;
    private float contrast;
    private float[] histogram;
    private float[] cumulativeHistogram;
    private float lowerCut;
    private float upperCut;
    private float[][] momentMap0;
    private float[][] momentMap1;
    private float[][] momentMap2;
    private float[][] peakTemperatureMap;
    private float[][] channelSum;
    private float[][] channelWeight;
    float[][] imageData;
    float[][] maskData;
    float[][] contourData;
    float[][] smoothData;
    int[][] pixelColors;
    private int[][] overlayColors;
    private int[][] maskColors;
    int currentChannel;
    int startChannel;
    int endChannel;
    float noiseLevel;
    private float threshold;
    private float[][][][] hyperCube;
    private float[][][] cubeData;
    private float[][] channelPlane;
    float[] spectrumValues;
    int spectrumLength;
    private int cursorX;
    private int cursorY;
    float[][] pvData;
    float[][][] pvCube;
    private float[][][] pvcCube;
    float[][][] flipbookFrames;
    private int imageWidth;
    private int imageHeight;
    private double offsetX;
    private double offsetY;
    int stride = 1;
    private int binning;
    float valueMin;
    float valueMax;
    float scaleMin;
    float scaleMax;
    float bias;
    float gain;
    private int axis1Length;
    private int axis2Length;
    private int axis3Length;
    private String ctype1;
    private String ctype3;
    double crval1;
    double cdelt1;
    double crpix1;
    private double crval2;
    private double cdelt2;
    private double crpix2;
    double crval3;
    double cdelt3;
    double crpix3;
    private double crval4;
    private double cdelt4;
    private double crpix4;
    private double cd11;
    private double cd12;
    private double cd21;
    private double cd22;
    private double lonPole;
    double spanStart;
    double spanEnd;
    double spanStep;
    private double restFrequency;
    private String projection = "";
    private String objectName;
    String searchText = "";
    JPopupMenu contextMenu;
    private int handleSize = 5;
    private ResizeHandle handleNW;
    private ResizeHandle handleN;
    private ResizeHandle handleNE;
    private ResizeHandle handleLeft;
    private ResizeHandle handleE;
    private ResizeHandle handleBottomLeft;
    private ResizeHandle handleBottom;
    private ResizeHandle handleBottomRight;
    ScaleBar scaleBar;
    ColorBar colorBar;
    JSlider channelSlider;
    JSlider zoomSlider;
    private JLabel channelLabel;
    private JLabel zoomLabel;
    JLabel statusLabel;
    JLabel coordinateLabel;
    ViewOption viewOption;
    JPopupMenu layerMenu;
    VectorLengthMode vectorLengthMode;
    AveragingMode averagingMode;
    DataLayer activeLayer;
    private CellPanel linkedPanel = null;
    CellPanel cubeView = null;
    private boolean firstRender = true;
    private boolean firstRenderT = true;
    /**
     * At most one of pivotMode, controlPointMode and cornerMode is true after any open or clear
     * call below.
     */
    boolean pivotMode = false;
    private ArrayList guidePoints;
    Point2D.Double pvCursorWorld;
    Point pvCursorPoint;
    private ArrayList guideBandPoints;
    private ArrayList cellCache;
    private int thinMarkerIndex;
    private double guideWidth;
    String roiShape = "none";
    boolean thinDrawn = false;
    boolean pendingRefresh = false;
    boolean pendingRedraw = false;
    boolean pendingUpdate = false;
    private String spectralUnit = "frequency.ghz";
    double spectralMin;
    double spectralMax;
    double spectralStep;
    private CellPanel pvcSourcePanel = null;
    CellPanel pvcPanel = null;
    private boolean firstRender2 = true;
    boolean controlPointMode = false;
    private ArrayList controlPoints;
    private ArrayList controlSegments;
    Point2D.Double cursorWorld;
    Point cursorPoint;
    private int fixedMarkerIndex;
    String fixedMode = "none";
    boolean fixedDrawn = false;
    boolean fixedVisible = false;
    boolean fixedSolid = false;
    boolean fixedDashed = false;
    CellPanel specSourcePanel = null;
    CellPanel fixedView = null;
    boolean cornerMode = false;
    private ArrayList bookmarks;
    Point2D.Double specCursorWorld;
    Point specCursorPoint;
    private int sparseMarkerIndex;
    String sparseMode = "none";
    boolean sparseDrawn = false;
    boolean sparseVisible = false;
    boolean sparseSolid = false;
    boolean sparseDashed = false;
    float[] axisSamples;
    boolean spectrumReady = false;
    ArrayList halfMarkers;
    Point2D.Double halfMarkerWorld;
    Point halfMarkerPoint;
    String spanMode = "none";
    boolean spanDrawn = false;
    boolean spanVisible = false;
    boolean spanSolid = false;
    boolean spanDashed = false;
    private ArrayList overlayItems;
    ArrayList layers;
    private boolean showGrid = false;
    private boolean showAxes = false;
    private boolean showContours = false;
    private boolean showBeam = false;
    private boolean showScaleBar = false;
    private boolean showColorBar = false;
    boolean overlayEv = false;
    private boolean showLabels = false;
    boolean orthogonal = false;

    // ============================================================
    //  Popup menu construction
    // ============================================================

    // Adds an enabled item to the context menu
    private void addPopupItem(String label, ActionListener listener)
    {
        // Items always go to contextMenu, whatever menu the caller is filling.
        addItem(label, contextMenu, listener, true);
        return;
    }

    private void addPopupItem(String label, ActionListener listener, boolean enabled)
    {
        addItem(label, contextMenu, listener, enabled);
        return;
    }

    private static void addItem(String label, JComponent parent, ActionListener listener, boolean enabled)
    {
        JMenuItem item = new JMenuItem(label);
        // Style 1 is Font.BOLD, at 24 points.
        item.setFont(new Font("aerial", 1, 24));
        item.addActionListener(listener);
        item.setEnabled(enabled);
        parent.add(item);
        return;
    }

    private void addRadioItem(String label, JComponent parent, ButtonGroup group, boolean checked, ActionListener listener)
    {
        addRadioItem(label, parent, group, checked, listener, true);
        return;
    }

    private static void addRadioItem(String label, JComponent parent, ButtonGroup group, boolean checked, ActionListener listener,
            boolean enabled)
    {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(label, checked);
        item.setFont(new Font("aerial", 1, 24));
        item.addActionListener(listener);
        item.setEnabled(enabled);
        parent.add(item);
        // Adding a button to a ButtonGroup that already has a selection deselects the new button
        // if it was created checked.
        group.add(item);
        return;
    }

    private static void addCheckItem(String label, JComponent parent, boolean checked, ActionListener listener, boolean enabled)
    {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, checked);
        item.setFont(new Font("aerial", 1, 24));
        // The fixed size is a hint only; once the item sits in a menu, the menu layout decides its
        // final bounds.
        item.setSize(48, 48);
        item.addActionListener(listener);
        item.setEnabled(enabled);
        parent.add(item);
        return;
    }

    // Layer selection and polarization vector overlay options
    private void addLayerItems(ArrayList list, JPopupMenu menu)
    {
        // Individual layer entries are listed only when there is more than one layer to choose
        // from.
        if (list.size() > 1) {
            for (int i = 0; i < list.size(); i++) {
                DataLayer layer = (DataLayer) list.get(i);
                addItem(layer.getLabel(), menu, new LayerMenuListener(this, layer), true);
            }
        }
        if (list.contains(DataLayer.LPolAng) || list.contains(DataLayer.LPolAng2)) {
            // The separator appears only when layer entries were added above it.
            if (list.size() > 1) {
                menu.addSeparator();
            }
            addCheckItem("Overlay EV", menu, overlayEv, new OverlayEvListener(this), true);
            ButtonGroup lengthGroup = new ButtonGroup();
            // Every vector option is disabled unless overlayEv is set. Intensity and weighted
            // averaging also need a polarized-intensity layer, and Fraction needs a
            // polarization-degree layer. These enabled states are fixed when the menu is built, so
            // the menu must be rebuilt after overlayEv or the layers change.
            addRadioItem("Constant", menu, lengthGroup, vectorLengthMode == VectorLengthMode.Constant, new ConstantLengthListener(this), overlayEv);
            addRadioItem("Intensity", menu, lengthGroup, vectorLengthMode == VectorLengthMode.Intensity, new IntensityLengthListener(this),
                    overlayEv && (list.contains(DataLayer.LPolInt) || list.contains(DataLayer.LPolInt2)));
            addRadioItem("Fraction", menu, lengthGroup, vectorLengthMode == VectorLengthMode.Degree, new FractionLengthListener(this),
                    overlayEv && (list.contains(DataLayer.LPolDeg) || list.contains(DataLayer.LPolDeg2)));
            addCheckItem("Orthogonal", menu, orthogonal, new OrthogonalListener(this), overlayEv);
            ButtonGroup averageGroup = new ButtonGroup();
            addRadioItem("Simple Average", menu, averageGroup, averagingMode == AveragingMode.Average, new SimpleAverageListener(this), overlayEv);
            addRadioItem("PIntensity-weighted Average", menu, averageGroup, averagingMode == AveragingMode.IntensityWeightedAverage,
                    new WeightedAverageListener(this),
                    overlayEv && (list.contains(DataLayer.LPolInt) || list.contains(DataLayer.LPolInt2)));
        }
        return;
    }

    private void populateMenu(JPopupMenu menu)
    {
        if (loaded) {
            ButtonGroup viewGroup = new ButtonGroup();
            JMenu momentMenu = new JMenu("Moment Map");
            momentMenu.setFont(new Font("aerial", 1, 24));
            String viewType = viewList.viewType;
            // Cube views need more than one channel
            if (isCube && axis3Length > 1) {
                // viewGroup spans both the submenu and the top-level items, so only one view type
                // can be selected across them. ButtonGroup deselects a second pre-checked button,
                // so when names match twice the first match stays checked.
                addRadioItem("Integrated Intensity (0th)", momentMenu, viewGroup, viewType.equals("momentmap-0"), new Moment0Listener(this));
                addRadioItem("Weighted Mean Velocity (1st)", momentMenu, viewGroup, viewType.equals("momentmap-1"), new Moment1Listener(this));
                addRadioItem("Weighted Velocity Dispersion (sqrt 2nd)", momentMenu, viewGroup, viewType.equals("momentmap-2"), new Moment2Listener(this));
                addRadioItem("Temperature at Spectrum Peak", momentMenu, viewGroup, viewType.equals("momentmap-t"), new PeakTemperatureListener(this));
                menu.add(momentMenu);
                addRadioItem("Flipbook", menu, viewGroup, viewType.equals("flipbook"), new FlipbookListener(this));
                addRadioItem("Channel Map", menu, viewGroup, viewType.equals("channelmap"), new ChannelMapListener(this));
                // A linked view type is disabled on a panel that already is that kind of view.
                addRadioItem("P-V Diagram", menu, viewGroup, viewType.startsWith("pv-"), new PvDiagramListener(this), !isPvPanel());
                addRadioItem("P-V Diagram along Curve", menu, viewGroup, viewType.startsWith("pvc-"), new PvCurveListener(this), !isPvcPanel());
                addRadioItem("Spectrum", menu, viewGroup, viewType.startsWith("spectrum"), new SpectrumListener(this), !isSpecPanel());
                menu.addSeparator();
            }
            ButtonGroup colourGroup = new ButtonGroup();
            JMenu colourMenu = new JMenu("Colour");
            colourMenu.setFont(new Font("aerial", 1, 24));
            // Colour and scale are read from the first view in viewList, so a loaded panel must
            // have at least one view.
            String colourName = ((ImagePanel) viewList.items.get(0)).colorScale.colorMap.name;
            // colourGroup is shared by all three colour submenus, so exactly one colour map can be
            // checked.
            addRadioItem("(Default)", colourMenu, colourGroup, colourName.equals("default"), new DefaultColourListener(this));
            JMenu ds9Menu = new JMenu("SAOImage/DS9 Emulated");
            ds9Menu.setFont(new Font("aerial", 1, 24));
            addRadioItem("Black Body", ds9Menu, colourGroup, colourName.equals("bb"), new BlackBodyColourListener(this));
            addRadioItem("HEA", ds9Menu, colourGroup, colourName.equals("he"), new HeaColourListener(this));
            addRadioItem("IMP 8", ds9Menu, colourGroup, colourName.equals("i8"), new Imp8ColourListener(this));
            addRadioItem("Cool", ds9Menu, colourGroup, colourName.equals("cool"), new CoolColourListener(this));
            addRadioItem("A", ds9Menu, colourGroup, colourName.equals("a"), new AColourListener(this));
            addRadioItem("B", ds9Menu, colourGroup, colourName.equals("b"), new BColourListener(this));
            colourMenu.add(ds9Menu);
            JMenu pgplotMenu = new JMenu("PGPLOT Emulated");
            pgplotMenu.setFont(new Font("aerial", 1, 24));
            addRadioItem("Rainbow", pgplotMenu, colourGroup, colourName.equals("rainbow"), new RainbowColourListener(this));
            addRadioItem("Pmroy", pgplotMenu, colourGroup, colourName.equals("pmroy"), new PmroyColourListener(this));
            colourMenu.add(pgplotMenu);
            JMenu monoMenu = new JMenu("Monochromatic");
            monoMenu.setFont(new Font("aerial", 1, 24));
            addRadioItem("Gray", monoMenu, colourGroup, colourName.equals("gray"), new GrayColourListener(this));
            addRadioItem("Red", monoMenu, colourGroup, colourName.equals("red"), new RedColourListener(this));
            addRadioItem("Orange", monoMenu, colourGroup, colourName.equals("orange"), new OrangeColourListener(this));
            addRadioItem("Yellow", monoMenu, colourGroup, colourName.equals("yellow"), new YellowColourListener(this));
            addRadioItem("Chartreuse", monoMenu, colourGroup, colourName.equals("chartreuse"), new ChartreuseColourListener(this));
            addRadioItem("Green", monoMenu, colourGroup, colourName.equals("green"), new GreenColourListener(this));
            addRadioItem("Turquoise", monoMenu, colourGroup, colourName.equals("turquoise"), new TurquoiseColourListener(this));
            addRadioItem("Cyan", monoMenu, colourGroup, colourName.equals("cyan"), new CyanColourListener(this));
            addRadioItem("Sky Blue", monoMenu, colourGroup, colourName.equals("skyblue"), new SkyBlueColourListener(this));
            addRadioItem("Blue", monoMenu, colourGroup, colourName.equals("blue"), new BlueColourListener(this));
            addRadioItem("Violet", monoMenu, colourGroup, colourName.equals("violet"), new VioletColourListener(this));
            addRadioItem("Magenta", monoMenu, colourGroup, colourName.equals("magenta"), new MagentaColourListener(this));
            addRadioItem("Crimson", monoMenu, colourGroup, colourName.equals("crimson"), new CrimsonColourListener(this));
            colourMenu.add(monoMenu);
            menu.add(colourMenu);
            ButtonGroup scaleGroup = new ButtonGroup();
            JMenu scaleMenu = new JMenu("Scale");
            scaleMenu.setFont(new Font("aerial", 1, 24));
            String scaleType = ((ImagePanel) viewList.items.get(0)).scaleType;
            addRadioItem("Linear", scaleMenu, scaleGroup, scaleType.equals("linear"), new LinearScaleListener(this));
            addRadioItem("Squared", scaleMenu, scaleGroup, scaleType.equals("squared"), new SquaredScaleListener(this));
            addRadioItem("Square Root", scaleMenu, scaleGroup, scaleType.equals("sqrt"), new SqrtScaleListener(this));
            addRadioItem("Log", scaleMenu, scaleGroup, scaleType.equals("log"), new LogScaleListener(this));
            menu.add(scaleMenu);
            menu.addSeparator();
            // The JVO search and WebQL entries are disabled when searchText is empty. searchText
            // must not be null.
            addPopupItem("Search for Variations of This Data in JVO", new JvoSearchListener(this), hasSearchText());
            addPopupItem("Launch JVO ALMAWebQL", new WebQlListener(this), hasSearchText());
            addPopupItem("Launch JVO ALMAWebQL(v1)", new WebQlV1Listener(this), hasSearchText());
            addPopupItem("Image Cutout Service by JVO", new CutoutServiceListener(this));
            menu.addSeparator();
        }
        // Opening a file and managing the grid are always offered, whether or not a file is
        // loaded.
        addPopupItem("Open FITS File", new OpenFitsListener(this));
        menu.addSeparator();
        if (loaded) {
            addPopupItem("Export", new ExportListener(this));
            menu.addSeparator();
        }
        addPopupItem("Add View Panel", new AddViewPanelListener(this));
        addPopupItem("Remove View Panel", new RemoveViewPanelListener(this));
        menu.addSeparator();
        addPopupItem("Add Empty Column", new AddColumnListener(this));
        addPopupItem("Add Empty Row", new AddRowListener(this));
        addPopupItem("Remove Empty Column", new RemoveColumnListener(this));
        addPopupItem("Remove Empty Row", new RemoveRowListener(this));
        return;
    }

    // Helper methods
    private boolean hasSearchText()
    {
        if (searchText.length() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    final Point topLeft()
    {
        // This is the same origin that updateBounds passes to setBounds.
        return new Point(left, bandWidth);
    }

    @Override
    public final boolean contains(Point p)
    {
        CellPanel self = this;
        int x = p.x;
        int y = p.y;
        // The bounds are half-open: the right and bottom edges are outside. They use the same
        // fields as updateBounds.
        boolean b = (x >= self.left &&
                     x  < self.left + self.channelIndex &&
                     y >= self.bandWidth &&
                     y  < self.bandWidth + self.centerY);
        return b;
    }

    public final void updateBounds()
    {
        // The width is channelIndex and the height is centerY, matching contains().
        setBounds(left, bandWidth, channelIndex, centerY);
        return;
    }

    public final int indexOf(ImagePanel q)
    {
        // Returns -1 when q is not in this panel's views.
        int i = viewList.items.indexOf(q);
        return i;
    }

    // ------------------------------------------------------------
    //  Linked panels
    // ------------------------------------------------------------

    public final void openPvcCurve()
    {
        CellPanel self = this;
        // ── Build the P-V-along-curve panel once ───────────
        if (!hasPvcSource() && !self.isPvcPanel()) {
            // The parent must be an ImageGridPanel; the cast throws ClassCastException otherwise.
            ImageGridPanel t = (ImageGridPanel)self.getParent();
            self.pvcSourcePanel = t.addTile();
            // The back-link is set on the new tile before copyFrom and the view rebuild run on it.
            self.pvcSourcePanel.pvcPanel = self;
            self.pvcSourcePanel.copyFrom(self);
            self.pvcSourcePanel.rebuildViews("pvc-horizontal", 1);
            self.pvcSourcePanel.setViewType("pvc-horizontal");
            self.pvcSourcePanel.buildMenu();
            self.firstRender2 = true;
            // This panel's menu is rebuilt so that its enabled entries reflect the newly linked
            // panel.
            self.buildMenu();
        }
        // ── Only one linked mode is active at a time ──
        self.controlPointMode = true;
        if (self.pivotMode) {
            self.pivotMode = false;
        }
        if (self.cornerMode) {
            self.cornerMode = false;
        }
        self.repaint();
        return;
    }

    public final void clearPvcCurve()
    {
        CellPanel self;
        self = this;
        self.pvcSourcePanel	= null;
        self.controlPointMode	= false;
        self.controlPoints.clear();
        ((ArrayList) null).clear();
        ((ArrayList) null).clear();
        self.fixedMarkerIndex = 0;
        self.fixedMode	= "none";
        self.fixedDrawn	= false;
        self.fixedVisible = false;
        self.fixedSolid	= false;
        self.fixedDashed	= false;

        // ── Fall back to another open linked mode ──────────
        if (linkedPanel != null) {
            pivotMode = true;
            return;
        }
        if (specSourcePanel != null) {
            cornerMode = true;
            return;
        }
        return;
    }	// End of clearPvcCurve

    public final void openPvPanel()
    {
        CellPanel self = this;
        // ── Build the P-V panel once ───────────────────────
        if (!hasPvSource() && !self.isPvPanel()) {
            ImageGridPanel t = (ImageGridPanel)self.getParent();
            self.linkedPanel = t.addTile();
            self.linkedPanel.cubeView = self;
            self.linkedPanel.copyFrom(self);
            self.linkedPanel.rebuildViews("pv-horizontal", 1);
            self.linkedPanel.setViewType("pv-horizontal");
            self.linkedPanel.buildMenu();
            // Both first-render flags are reset so that the new P-V tile starts from a fresh first
            // draw.
            self.firstRender = true;
            self.firstRenderT = true;
            self.buildMenu();
        }
        // ── Only one linked mode is active at a time ──
        self.pivotMode = true;
        if (self.controlPointMode) {
            self.controlPointMode = false;
        }
        if (self.cornerMode) {
            self.cornerMode = false;
        }
        self.repaint();
        return;
    }

    /**
     * Drops the P-V link and resets all P-V guide and marker state. The guide lists must already
     * exist, because clear() is called on them directly.
     */
    public final void clearPvPanel()
    {
        linkedPanel	= null;
        pivotMode	= false;
        guidePoints.clear();
        guideBandPoints.clear();
        cellCache.clear();
        thinMarkerIndex	= 0;
        roiShape		= "none";
        thinDrawn		= false;
        pendingRefresh	= false;
        pendingRedraw	= false;
        pendingUpdate	= false;

        // ── Fall back to another open linked mode ──────────
        if (pvcSourcePanel != null) {
            controlPointMode = true;
            return;
        }
        if (specSourcePanel != null) {
            cornerMode = true;
            return;
        }
        return;
    }	// End of clearPvPanel

    public final void clearSpectrum()
    {
        CellPanel self = this;
        // Drops the spectrum link and resets all of its marker state. bookmarks must already
        // exist.
        self.specSourcePanel	= null;
        self.cornerMode		= false;
        self.bookmarks.clear();
        self.sparseMarkerIndex = 0;
        self.sparseMode		= "none";
        self.sparseSolid		= false;
        self.sparseDrawn		= false;
        self.sparseDashed		= false;
        self.sparseVisible	= false;

        // ── Fall back to another open linked mode ──────────
        if (linkedPanel != null) {
            pivotMode = true;
            return;
        }
        if (pvcSourcePanel != null) {
            controlPointMode = true;
            return;
        }
        return;
    }	// End of clearSpectrum

    public final void openSpectrum()
    {
        CellPanel self = this;
        // ── Build the spectrum panel once ──────────────────
        if (!hasSpecSource() && !self.isSpecPanel()) {
            ImageGridPanel t = (ImageGridPanel)self.getParent();
            self.specSourcePanel = t.addTile();
            self.specSourcePanel.fixedView = self;
            self.specSourcePanel.copyFrom(self);
            self.specSourcePanel.rebuildViews("spectrum", 1);
            self.specSourcePanel.setViewType("spectrum");
            self.specSourcePanel.buildMenu();
            // The new spectrum tile is marked ready only after its views, view type and menu are
            // set.
            self.specSourcePanel.spectrumReady = true;
            self.buildMenu();
        }
        // ── Only one linked mode is active at a time ──
        self.cornerMode = true;
        if (self.pivotMode) {
            self.pivotMode = false;
        }
        if (self.controlPointMode) {
            self.controlPointMode = false;
        }
        self.repaint();
        return;
    }

    // ============================================================
    //  Pixel / data coordinate conversion
    // ============================================================

    // Panel x → spectral sample index
    final Point2D.Double pixelToSpectrum(Point p, ImagePanel v)
    {
        CellPanel self = this;
        // Scales panel x linearly onto the spectral sample range. Example: 200 samples, panel
        // width 400, p.x 100 gives sample 50. axisSamples must be set and the panel must have a
        // non-zero width; a zero width yields Infinity or NaN, not an exception.
        double sample = (double)p.x * self.axisSamples.length / v.getSize().width;
        return new Point2D.Double(sample, 0.0);
    }

    // Spectral sample index → panel x
    private Point spectrumXToPixel(Point2D.Double ps, ImagePanel v)
    {
        CellPanel self = this;
        Dimension size = v.getSize();
        // This is the inverse of pixelToSpectrum. axisSamples must be non-empty, or the double
        // result is not a usable pixel before the int cast.
        int x = (int)Math.round(ps.x * size.width / self.axisSamples.length);
        return new Point(x, 0);
    }	// End of Point spectrumXToPixel

    // Panel pixel → zero-based image cell (y axis flipped)
    final Point2D.Double pixelToCell(Point p, ImagePanel v)
    {
        CellPanel self = this;
        double originX = v.dragOffsetX + v.offsetX;
        double originY = v.dragOffsetY + v.offsetY;
        // Maps a panel pixel to a zero-based image cell. The +0.5 terms sample the pixel centre,
        // and the flip against imageHeight+1 puts image row 1 at the bottom of the panel. Example:
        // imageHeight 100, zoom 1, all offsets 0, p (0,0) gives cell (0, 99), the top image row.
        // With zoom 2 and p.x 3, sx is 3.5/2 + 0.5 = 2.25, so cell x is 1.25.
        double sx = ((double)p.x + 0.5) / v.zoom + 0.5 - originX / v.zoom + self.offsetX;
        double sy = (self.imageHeight + 1) - (((double)p.y + 0.5) / v.zoom + 0.5 - originY / v.zoom) + self.offsetY;
        return new Point2D.Double(sx - 1.0, sy - 1.0);
    }

    private Point pointToPixel(Point p, ImagePanel v)
    {
        CellPanel self = this;
        return self.cellToPixel(new Point2D.Double(p.getX(), p.getY()), v);
    }

    // Zero-based image cell → panel pixel
    final Point cellToPixel(Point2D.Double cell, ImagePanel v)
    {
        CellPanel self = this;
        double px = cell.x + 1.0;
        double py = cell.y + 1.0;
        double originX = v.dragOffsetX + v.offsetX;
        double originY = v.dragOffsetY + v.offsetY;
        // Rounding the origin-shifted, zoomed cell centre gives an integer pixel. Example: zoom 2,
        // originX 10, cell.x 0: px is 1 and round(9.5 + 2 * 0.5) gives x 11. Math.round rounds
        // halves up, so .5 results land on the higher pixel.
        int xRounded = (int)Math.round(originX - 0.5 +
                                            v.zoom *
                                                (px - 0.5));
        // The y value is flipped against imageHeight+1, in the same way pixelToCell flips it, so
        // larger cell y values map to smaller panel y.
        int yRounded = (int)Math.round(originY - 0.5 +
                                            v.zoom *
                                                ((self.imageHeight + 1) -
                                                    py +
                                                    0.5));
        return new Point(xRounded, yRounded);
    }	// End of Point cellToPixel

    // ┌──────────┬────────────────────────────┬──────────────╦─────────────────────────────────┐
    // │   Input  │           Output           │ Precondition ║         Postcondition           │
    // ├──────────┼────────────────────────────┼──────────────╫─────────────────────────────────┤
    // │ x, p1,p2 │ - y on the line p1 → p2    │ p1.x ≠ p2.x  ║ - Pure geometric computation    │
    // └──────────┴────────────────────────────┴──────────────╩─────────────────────────────────┘
    private static double interpolateY(double x, Point2D.Double p1, Point2D.Double p2)
    {
        return p1.y + (p2.y - p1.y) / (p2.x - p1.x) * (x - p1.x);
    }	// End of double interpolateY

    // ┌──────────┬────────────────────────────┬──────────────╦─────────────────────────────────┐
    // │   Input  │           Output           │ Precondition ║         Postcondition           │
    // ├──────────┼────────────────────────────┼──────────────╫─────────────────────────────────┤
    // │ y, p1,p2 │ - x on the line p1 → p2    │ p1.y ≠ p2.y  ║ - Pure geometric computation    │
    // └──────────┴────────────────────────────┴──────────────╩─────────────────────────────────┘
    private static double interpolateX(double y, Point2D.Double p1, Point2D.Double p2)
    {
        return p1.x + (p2.x - p1.x) / (p2.y - p1.y) * (y - p1.y);
    }	// End of double interpolateX

    // ┌──────────┬────────────────────────────┬──────────────╦─────────────────────────────────┐
    // │   Input  │           Output           │ Precondition ║         Postcondition           │
    // ├──────────┼────────────────────────────┼──────────────╫─────────────────────────────────┤
    // │ p1,p2,dim│ - Two points where the     │ - Valid dims ║ - Always returns two points     │
    // │          │   line meets the panel edge│              ║                                 │
    // └──────────┴────────────────────────────┴──────────────╩─────────────────────────────────┘
    private ArrayList edgePointsForLine(Point2D.Double p1, Point2D.Double p2, Dimension dim)
    {
        ArrayList edgePoint = new ArrayList(0);
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        // Exactly vertical and horizontal lines are handled first, because
        // interpolateY/interpolateX would divide by zero for them. If p1 equals p2, dx is 0 and
        // the result is a vertical line at p1.x.
        if (dx == 0.0)
        {
            edgePoint.add(new Point((int)Math.round(p1.x), 0));
            edgePoint.add(new Point((int)Math.round(p1.x), dim.height));
        }
        else if (dy == 0.0) {
            edgePoint.add(new Point(0, (int)Math.round(p1.y)));
            edgePoint.add(new Point(dim.width, (int)Math.round(p1.y)));
        } else {
            // A shallow line (|dy| < |dx|) is clipped at the left and right edges, and a steep one
            // at the top and bottom. Solving along the dominant axis keeps the slope used by
            // interpolateY/interpolateX at magnitude 1 or less. Example: p1 (0,0), p2 (10,5), dim
            // 100x50 gives (0,0) and (100,50). The points can lie outside the panel when the line
            // leaves through the other pair of edges.
            if (dy * dy < dx * dx)
            {
                edgePoint.add(new Point(0, (int)Math.round(interpolateY(0.0, p1, p2))));
                edgePoint.add(new Point(dim.width, (int)Math.round(interpolateY(dim.width, p1, p2))));
            } else {
                edgePoint.add(new Point((int)Math.round(interpolateX(0.0, p1, p2)), 0));
                edgePoint.add(new Point((int)Math.round(interpolateX(dim.height, p1, p2)), dim.height));
            }
        }
        return edgePoint;
    }	// End of ArrayList edgePointsForLine

    // ┌──────────────────┬────────────────────────────┬──────────────╦──────────────────────────────────────┐
    // │   Input          │   Output                   │ Precondition ║   Postcondition                      │
    // ├──────────────────┼────────────────────────────┼──────────────╫──────────────────────────────────────┤
    // │ x, p1,p2, corner │ - y on the line through    │ p1.x ≠ p2.x  ║ - Pure geometric computation         │
    // │                  │   corner parallel to p1→p2 │              ║                                      │
    // └──────────────────┴────────────────────────────┴──────────────╩──────────────────────────────────────┘
    private static double extrapolateY(double x, Point2D.Double p1, Point2D.Double p2, Point2D.Double corner)
    {
        return corner.y + (p2.y - p1.y) / (p2.x - p1.x) * (x - corner.x);
    }

    // ┌──────────────────┬────────────────────────────┬──────────────╦──────────────────────────────────────┐
    // │   Input          │   Output                   │ Precondition ║   Postcondition                      │
    // ├──────────────────┼────────────────────────────┼──────────────╫──────────────────────────────────────┤
    // │ y, p1,p2, corner │ - x on the line through    │ p1.y ≠ p2.y  ║ - Pure geometric computation         │
    // │                  │   corner parallel to p1→p2 │              ║                                      │
    // └──────────────────┴────────────────────────────┴──────────────╩──────────────────────────────────────┘
    private static double extrapolateX(double y, Point2D.Double p1, Point2D.Double p2, Point2D.Double corner)
    {
        return corner.x + (p2.x - p1.x) / (p2.y - p1.y) * (y - corner.y);
    }

    // ┌──────────────────┬────────────────────────┬──────────────╦──────────────────────────────────────┐
    // │  Input           │  Output                │ Precondition ║  Postcondition                       │
    // ├──────────────────┼────────────────────────┼──────────────╫──────────────────────────────────────┤
    // │- p1,p2,corner,dim│- Polygon corners for   │ - Valid      ║- Forms quadrilateral band slice      │
    // │                  │  mirrored band slice   │  geometry    ║  clipped to panel                    │
    // └──────────────────┴────────────────────────┴──────────────╩──────────────────────────────────────┘
    private ArrayList mirrorEdgePoints(Point2D.Double p1, Point2D.Double p2, Point2D.Double corner, Dimension dim)
    {
        // Builds a band centred on the line p1→p2 whose half-width is the distance from corner to
        // that line. One side is the parallel through corner, and the other is its mirror (2 *
        // line − parallel). Example: horizontal line y 20, corner.y 26 gives a band from y 14 to y
        // 26. The four points are listed in order around the outline, so they form a
        // non-self-intersecting quadrilateral.
        ArrayList mirrorPoint = new ArrayList(0);
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        if (dx == 0.0)
        {
            mirrorPoint.add(new Point((int)Math.round(2.0 * p1.x - corner.x), 0));
            mirrorPoint.add(new Point((int)Math.round(corner.x), 0));
            mirrorPoint.add(new Point((int)Math.round(corner.x), dim.height));
            mirrorPoint.add(new Point((int)Math.round(2.0 * p1.x - corner.x), dim.height));
        } else if (dy == 0.0) {
            mirrorPoint.add(new Point(0, (int)Math.round(2.0 * p1.y - corner.y)));
            mirrorPoint.add(new Point(dim.width, (int)Math.round(2.0 * p1.y - corner.y)));
            mirrorPoint.add(new Point(dim.width, (int)Math.round(corner.y)));
            mirrorPoint.add(new Point(0, (int)Math.round(corner.y)));
        } else if (dy * dy < dx * dx) {
            mirrorPoint.add(new Point(0, (int)Math.round(2.0 * interpolateY(0.0, p1, p2) - extrapolateY(0.0, p1, p2, corner))));
            mirrorPoint.add(new Point(dim.width, (int)Math.round(2.0 * interpolateY(dim.width, p1, p2) - extrapolateY(dim.width, p1, p2, corner))));
            mirrorPoint.add(new Point(dim.width, (int)Math.round(extrapolateY(dim.width, p1, p2, corner))));
            mirrorPoint.add(new Point(0, (int)Math.round(extrapolateY(0.0, p1, p2, corner))));
        } else {
            mirrorPoint.add(new Point((int)Math.round(2.0 * interpolateX(0.0, p1, p2) - extrapolateX(0.0, p1, p2, corner)), 0));
            mirrorPoint.add(new Point((int)Math.round(extrapolateX(0.0, p1, p2, corner)), 0));
            mirrorPoint.add(new Point((int)Math.round(extrapolateX(dim.height, p1, p2, corner)), dim.height));
            mirrorPoint.add(new Point((int)Math.round(2.0 * interpolateX(dim.height, p1, p2) - extrapolateX(dim.height, p1, p2, corner)), dim.height));
        }
        return mirrorPoint;
    }	// End of ArrayList mirrorEdgePoints

    // ┌──────────────────┬────────────────────────┬──────────────╦──────────────────────────────────────────────┐
    // │  Input           │  Output                │ Precondition ║  Postcondition                               │
    // ├──────────────────┼────────────────────────┼──────────────╫──────────────────────────────────────────────┤
    // │- Graphics2D g    │- Renders CYAN spans    │ - halfMarkers║- Alpha-filled highlights                     │
    // │- ImagePanel v    │  as filled rectangles  │  exist       │  between span edges                          │
    // └──────────────────┴────────────────────────┴──────────────╩──────────────────────────────────────────────┘
    final void drawSpanBands(Graphics2D g, ImagePanel v)
    {
        CellPanel self = this;
        // An unpaired trailing marker still counts as a band: 3 markers give 2 bands, 4 markers
        // give 2.
        int halfSize = (self.halfMarkers.size() + 1) / 2;
        for (int i = 0; i < halfSize; ++i) {
            Point p2 = self.spectrumXToPixel((Point2D.Double)self.halfMarkers.get(2 * i), v);
            Point2D.Double np1 = new Point2D.Double();
            // An unpaired marker spans to the current mouse position
            if (self.halfMarkers.size() % 2 == 1)
                np1 = self.pixelToSpectrum(self.halfMarkerPoint, v);
            else if (self.halfMarkers.size() % 2 == 0)
                np1 = (Point2D.Double)self.halfMarkers.get(2 * i + 1);
            Point p1 = self.spectrumXToPixel(np1, v);
            int left = (int)Math.min(p2.getX(), p1.getX());
            int right = (int)Math.max(p2.getX(), p1.getX());
            // The fill covers y from 1 to height − 1, leaving a pixel clear at the top and bottom
            // of the panel.
            int bottom = v.getSize().height - 2;
            g.setPaint(new Color(0.0f, 1.0f, 1.0f, 0.4f));
            g.fillRect(left, 1, right - left, bottom);
            // The edges are drawn after the translucent fill, so they stay fully opaque on top of
            // it.
            g.setPaint(Color.CYAN);
            g.draw(new Line2D.Double(left, 1.0, left, bottom));
            g.draw(new Line2D.Double(right, 1.0, right, bottom));
        }
        return;
    }	// End of drawSpanBands

}	// End of class CellPanel
