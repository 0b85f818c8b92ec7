/*
 * Loads a FITS image, cube or spectrum from disk and turns it into float planes that the
 * ImagePanel cells in viewList display, along with pointer readouts in pixel, sky or spectral
 * coordinates, moment maps, flipbook frames, channel maps and polarisation products. loadFile
 * fills the shared state that the rest of the class reads: the cube arrays, currentPlane,
 * imageWidth and imageHeight, offsetX and offsetY, and the display range minValue and maxValue.
 * The show and build methods reopen filePath, rebuild viewList through rebuildViews and set the
 * layout string, and that string drives the controls, the menus and painting. A cube panel can add
 * linked tiles to its ImageGridPanel parent for P-V, P-V-along-curve and spectrum views. The
 * source keeps pvPanel, pvcPanel or specPanel, the linked tile keeps the matching source field,
 * and renderSlice, renderProfile, updateCurveImage and renderSpectrum push the arrays they compute
 * into the linked tile.
 */
package gartanix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.ActionListener;
import java.awt.font.TextMeasurer;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.SimpleDoc;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;
import nom.tam.util.ArrayFuncs;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealVector;


// ============================================================
// CellPanel
//	One view cell of the grid. A cube cell can open linked
//	P-V, P-V-along-curve and spectrum panels.
// ============================================================

final class CellPanel extends JPanel
{
    /**
     * Counts constructions across all instances; each constructor reads the current value and then
     * increments it.
     */
    private static int panelCount = 0;
    /**
     * Bounds in the parent's coordinates, kept apart from the Swing bounds: contains() tests them
     * and updateBounds() copies them into setBounds.
     */
    int x;
    int y;
    int width;
    int height;
    /**
     * Grid slot in the parent layout. The constructor starts row and column at -1 with both spans
     * 1, and growRight, growDown and growLeft widen the spans from freedTile.
     */
    int row;
    int column;
    int rowSpan;
    int colSpan;
    boolean selected;
    private JLabel titleLabel;
    private JLabel subtitleLabel;
    JLabel infoLabel;
    /**
     * Holds this panel's ImagePanel cells, the layout string and the grid geometry. buildGrid and
     * rebuildViews replace the whole object, so a reference taken before a rebuild points at
     * discarded cells.
     */
    ResultTile viewList;
    /**
     * Set by loadFile once data is read, and by copyFrom on linked tiles. populateMenu shows the
     * data entries only when it is true, and openFiles then adds new tiles instead of loading into
     * this one.
     */
    boolean loaded;
    /**
     * True when the file has three or more axes; populateMenu offers the cube views only when this
     * holds and nz exceeds 1.
     */
    private boolean isCube;
    /**
     * Absolute path of the loaded file; every moment, flipbook and channel-map build reopens it
     * with new Fits rather than reusing loaded arrays.
     */
    String filePath;
    /**
     * Caches for computeMoments. fluxStatsReady guards the first full-image pass, thresholdReady
     * the clip level and momentRangesReady the second pass; once keepMomentStats is set,
     * showMoment1, showMoment2 and showPeakMap stop clearing the last two.
     */
    private boolean fluxStatsReady;
    private boolean thresholdReady;
    private boolean momentRangesReady;
    private boolean keepMomentStats;
    /**
     * Filled by the first computeMoments pass: the two doubles hold sums while the pass runs and
     * are then divided by validPixelCount into the mean and the mean square of integrated flux.
     */
    private int validPixelCount;
    private double fluxMean;
    private double fluxMeanSquare;
    /**
     * Integrated-flux level a pixel must reach for moments 1 and 2 and the peak map; it is set
     * once per cache cycle in computeMoments.
     */
    private float momentThreshold;
    /**
     * Display ranges indexed by moment: 0 integrated flux, 1 velocity, 2 velocity width. All start
     * as NaN and are filled by computeMoments.
     */
    private float[] minValues;
    private float[] maxValues;
    /**
     * Range of the per-pixel peak sample over pixels above momentThreshold, from the second
     * computeMoments pass.
     */
    private float minPeak;
    private float maxPeak;
    /**
     * Sums over all channels of the four-axis cube, one [y][x] map per product; loadFile fills
     * each for the axis-4 code that Palette.findByCode maps to I, Q, U, V, POLA or POLI.
     */
    private float[][] stokes1_map;
    private float[][] stokes2_map;
    private float[][] stokes3_map;
    private float[][] stokes4_map;
    private float[][] polangle2_map;
    private float[][] polint2_map;
    /**
     * Binned polarisation maps of binys by binxs: the mean angle, the intensity-weighted angle,
     * and the intensity and degree normalised by their central peaks above the clip.
     */
    float[][] polangle_smap;
    float[][] polangle_wmap;
    float[][] polint_smap;
    float[][] poldeg_smap;
    /**
     * Number of pixels with a finite angle that fell into each bin; it turns the summed angle into
     * a mean.
     */
    int[][] polangle_cmap;
    /**
     * Per-bin pixel counts for intensity and for degree, used to scale partly filled bins up to
     * binsize squared.
     */
    private int[][] polint_cmap1;
    private int[][] polint_cmap2;
    /**
     * Number of whole bins across and down, and the bin edge in pixels; pixels past binxs*binsize
     * or binys*binsize fall in no bin.
     */
    int binxs;
    int binys;
    int binsize;
    /**
     * Intensity clip (central mean plus two sigma) divided by the peak bin above it, so it is on
     * the same 0..1 scale as the normalised polint_smap.
     */
    float thresh;
    private float poldeg_thresh;
    /**
     * Whole data arrays in the library's order, outermost axis first:
     * cube4d[product][channel][y][x], cube3d[channel][y][x] and image2d[y][x]. copyFrom hands
     * cube4d and cube3d to linked tiles.
     */
    private float[][][][] cube4d;
    private float[][][] cube3d;
    private float[][] image2d;
    /**
     * One-axis data with IGNRVAL matches replaced by NaN.
     */
    float[] linedata;
    int naxis;
    /**
     * NAXIS1 and NAXIS2 of the whole file, which updatePositionLabel uses as the bounds a pointer
     * must fall inside; a P-V tile overwrites them with its own plane size.
     */
    private int fullWidth;
    private int fullHeight;
    /**
     * Plane shown in the cells, [y][x] with y growing upward in the rendered image; together with
     * minValue and maxValue it decides every rendered colour.
     */
    float[][] currentPlane;
    /**
     * Single-plane holder that a linked P-V or P-V-curve tile renders; cube[0] is
     * [position][channel].
     */
    float[][][] cube;
    /**
     * Flipbook frames [channel][y][x]; fillFlipbookBuffer fills it and showPlane displays one of
     * them. Each build method sets it to null first.
     */
    private float[][][] cubeBuffer;
    /**
     * Channel-map output, one [y][x] plane per panel; panel i shows channelCubes[i] and
     * updatePositionLabel reads it by cell index.
     */
    float[][][] channelCubes;
    /**
     * Size of the region held in currentPlane; it is smaller than NAXIS1 by NAXIS2 when only a
     * centred crop is read.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * File pixel of currentPlane[0][0]; pixelToCell adds it so readouts and markers stay in
     * whole-file pixels.
     */
    private double offsetX;
    private double offsetY;
    /**
     * Number of channels; setChannelCount also pushes it into both sliders and both channel
     * panels.
     */
    int channelCount = 1;
    /**
     * Number of finite pixels in the central 70 percent used for the default range; it sets the
     * sampling rate of the statistical range fit.
     */
    private int centralPixelCount;
    /**
     * Display range used by renderRegion; cubeMin and cubeMax span every finite value seen while
     * the cube is summed.
     */
    float minValue;
    float maxValue;
    float cubeMin;
    float cubeMax;
    float scale3;
    float gain;
    /**
     * NAXIS1, NAXIS2 and NAXIS3 of a cube. nx and ny size the Dimension passed to the guide-line
     * geometry, and nz sets the channel width of P-V images.
     */
    private int nx;
    private int ny;
    int nz;
    private String ctype1;
    private String ctype3;
    /**
     * Linear WCS of axes 1 to 4: value at the reference pixel, step per pixel, and the one-based
     * reference pixel.
     */
    double crval1;
    double cdelt1;
    double crpix1;
    private double crval2;
    double cdelt2;
    private double crpix2;
    double crval3;
    double cdelt3;
    double crpix3;
    private double crval4;
    private double cdelt4;
    private double crpix4;
    /**
     * Pixel-to-world matrix; it stays NaN until loadFile takes it from CDi_j, PC, CROTA2 or the
     * plain CDELT values.
     */
    private double cd11;
    private double cd12;
    private double cd21;
    private double cd22;
    /**
     * Native longitude of the pole in degrees, 180 when the header has no LONPOLE.
     */
    private double lonpole;
    /**
     * Half the diagonal of the whole image in world units, and the sky position of the image
     * centre.
     */
    double dregion_half_size;
    double dregionSX;
    double dregionSY;
    /**
     * RESTFRQ, or 0 when the spectral axis has none; relativisticVelocity with a 0 rest frequency
     * returns -c for any nonzero frequency.
     */
    private double restFrequency;
    private String brightnessUnit = "";
    /**
     * Projection code, the last '-'-separated token of CTYPE1 in lower case; projectPixel handles
     * sin, stg and tan and maps any other code linearly.
     */
    private String projection;
    /**
     * First '_'-separated token of FRAMEID, else empty. The external search entries are enabled
     * only when it is non-empty, and it must never be null since hasDatasetId calls length() on
     * it.
     */
    String datasetId = "";
    JPopupMenu contextMenu;
    /**
     * Edge width in pixels of the eight resize handles that paintComponent places around the
     * border.
     */
    private int handleSize = 5;
    private ResizeHandle handleNW;
    private ResizeHandle handleN;
    private ResizeHandle handleNE;
    private ResizeHandle handleW;
    private ResizeHandle handleE;
    private ResizeHandle handleSW;
    private ResizeHandle handleS;
    private ResizeHandle handleSE;
    /**
     * Channel-range control for moment and channel maps, and the panel-count control for channel
     * maps.
     */
    ChannelPanel momentSource;
    SimpleChannelPanel channelSource;
    /**
     * Clip control for moments 1 and 2 and the peak map; its value divided by 100 is the clip
     * level, so 150 means 1.5.
     */
    JSlider levelSlider;
    /**
     * Channel index for the flipbook, from 1 to channelCount.
     */
    JSlider flipbookSlider;
    private JLabel thresholdLabel;
    private JLabel channelLabel;
    JLabel thresholdValueLabel;
    JLabel flipbookValueLabel;
    PolarisationLabel legendPanel;
    JPopupMenu layerMenu;
    MarkerSizeMode scaleMode;
    AverageMode averageMode;
    PolarisationProduct polarisationProduct;
    /**
     * Link to the P-V tile this panel opened; the tile points back through pvSource. hasPvPanel
     * tests the first side and isPvPanel the second.
     */
    private CellPanel pvPanel = null;
    CellPanel pvSource = null;
    /**
     * When set, the next render copies the source cell's zoom onto the linked cell and then clears
     * the flag.
     */
    private boolean firstSliceRender = true;
    private boolean firstProfileRender = true;
    /**
     * Which linked mode receives Shift+Clicks; the open and clear methods keep at most one of
     * pivotMode, controlPointMode and cornerMode set.
     */
    boolean pivotMode = false;
    /**
     * Up to three clicked points in zero-based image cells: the pivot, the direction, and a point
     * that fixes the band width.
     */
    private ArrayList<Point2D.Double> guidePoints;
    Point2D.Double pvCursorWorld;
    Point pvCursorPoint;
    /**
     * Four image-cell corners of the band polygon around the guide line, in drawing order.
     */
    private ArrayList<Point> guideBandPoints;
    /**
     * The two points where the guide line meets the image edge, recomputed by drawGuides and
     * renderSlice and read by renderProfile.
     */
    private ArrayList<Point> guideEnds;
    /**
     * Index of the cell in which the current marker set was placed; a click in another cell
     * restarts the set.
     */
    private int thinMarkerIndex;
    /**
     * Guide-line direction in radians, within [0, π) after the negative-slope shift;
     * toRotatedFrame and toImageFrame both read it, so it must be set before they run.
     */
    private double sliceAngle;
    /**
     * "none", "thin" (one or two guide points) or "regular" (three points, forming a band).
     */
    String roiShape = "none";
    boolean thinDrawn = false;
    boolean pendingRefresh = false;
    boolean pendingRedraw = false;
    boolean pendingUpdate = false;
    /**
     * Label mode for channel ranges: "frequency.ghz", "velocity.km/s" or "wavelength.A".
     */
    private String vunit = "frequency.ghz";
    /**
     * Beam axes in arcseconds (header degrees times 3600) and the position angle as the header
     * gives it; NaN when absent.
     */
    double beamMajor;
    double beamMinor;
    double beamPA;
    /**
     * Same link pair as pvPanel and pvSource, for the P-V-along-curve tile.
     */
    private CellPanel pvcPanel = null;
    CellPanel pvcSource = null;
    private boolean firstCurveRender = true;
    boolean controlPointMode = false;
    /**
     * Clicked curve points in zero-based image cells, and the sampled spline that updateCurveImage
     * reads.
     */
    private ArrayList<Point2D.Double> controlPoints;
    private ArrayList<Point2D.Double> curvePoints;
    Point2D.Double curveCursorWorld;
    Point curveCursorPoint;
    private int fixedMarkerIndex;
    /**
     * "none", "thin" while the curve is still open, "fixed" after the final point.
     */
    String fixedMode = "none";
    boolean fixedDrawn = false;
    boolean fixedVisible = false;
    boolean fixedSolid = false;
    boolean fixedDashed = false;
    /**
     * Same link pair, for the spectrum tile.
     */
    CellPanel specPanel = null;
    CellPanel specSource = null;
    boolean cornerMode = false;
    /**
     * One or two rectangle corners, in image cells, for the spectrum region.
     */
    private ArrayList<Point2D.Double> specCorners;
    Point2D.Double specCursorWorld;
    Point specCursorPoint;
    private int sparseMarkerIndex;
    /**
     * "single", "sparse" (one corner, box to the cursor) or "full" (two corners), set from the
     * corner count by updateSparseState.
     */
    String sparseMode = "none";
    boolean sparseDrawn = false;
    boolean sparseVisible = false;
    boolean sparseSolid = false;
    boolean sparseDashed = false;
    /**
     * Spectrum values shown on a spectrum tile, one per channel; pixelToSpectrum and
     * spectrumXToPixel scale x by its length.
     */
    float[] axisSamples;
    boolean spectrumReady = false;
    /**
     * Raw list of Point2D.Double sample positions for spans drawn on a spectrum tile; it holds at
     * most two entries, since the third click clears it.
     */
    ArrayList halfMarkers;
    Point2D.Double halfMarkerWorld;
    Point halfMarkerPoint;
    String fullMode = "none";
    boolean fullDrawn = false;
    boolean fullVisible = false;
    boolean fullSolid = false;
    boolean fullDashed = false;
    /**
     * Distinct axis-4 product types read from the header, in first-seen order.
     */
    private ArrayList stokesList;
    /**
     * Display products that Palette.filterApplicable allows for stokesList; the first becomes the
     * default polarisationProduct.
     */
    ArrayList availableStokes;
    /**
     * Set once the matching per-product map has been allocated; nothing in this class clears them.
     */
    private boolean initStokes1 = false;
    private boolean initStokes2 = false;
    private boolean initStokes3 = false;
    private boolean initStokes4 = false;
    private boolean initPolAngle = false;
    private boolean initPolIntInten = false;
    /**
     * States of the "Overlay EV" and "Orthogonal" check items.
     */
    boolean overlayEv = false;
    private boolean showLabels = false;
    boolean orthogonal = false;

/**
 * Pixel layout of the labels and right-hand controls; layoutControls and paintComponent place
 * components from the panel's right edge with these values.
 */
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

    // ============================================================
    //  Popup menu construction
    // ============================================================

    // Adds an enabled item to the context menu
    private void addPopupItem(String label, ActionListener listener)
    {
        // Always targets the contextMenu field rather than a menu argument, so populateMenu must
        // be called with contextMenu as its menu.
        addItem(label, contextMenu, listener, true);
        return;
    }

    /**
     * Same target as the two-argument form; a false flag shows the item greyed out, which
     * populateMenu uses when datasetId is empty.
     */
    private void addPopupItem(String label, ActionListener listener, boolean enabled)
    {
        addItem(label, contextMenu, listener, enabled);
        return;
    }

    /**
     * Every item built here and in the radio and check helpers uses the same 24-point bold font;
     * the family name is passed as written.
     */
    private static void addItem(String label, JComponent parent, ActionListener listener, boolean enabled)
    {
        JMenuItem item = new JMenuItem(label);
        item.setFont(new Font("aerial", Font.BOLD, 24));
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

    /**
     * Joining the ButtonGroup makes the items of one group mutually exclusive, so checking one
     * item unchecks the one checked before.
     */
    private static void addRadioItem(String label, JComponent parent, ButtonGroup group, boolean checked, ActionListener listener,
            boolean enabled)
    {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(label, checked);
        item.setFont(new Font("aerial", Font.BOLD, 24));
        item.addActionListener(listener);
        item.setEnabled(enabled);
        parent.add(item);
        group.add(item);
        return;
    }

    /**
     * Check items join no group, so each toggles on its own.
     */
    private static void addCheckItem(String label, JComponent parent, boolean checked, ActionListener listener, boolean enabled)
    {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, checked);
        item.setFont(new Font("aerial", Font.BOLD, 24));
        item.setSize(48, 48);
        item.addActionListener(listener);
        item.setEnabled(enabled);
        parent.add(item);
        return;
    }

    // Layer selection and polarization vector overlay options
    private void addLayerItems(ArrayList list, JPopupMenu menu)
    {
        // Product entries appear only when there is a choice, that is, more than one product.
        if (list.size() > 1) {
            for (int i = 0; i < list.size(); i++) {
                PolarisationProduct layer = (PolarisationProduct) list.get(i);
                addItem(layer.getLabel(), menu, new SetColorSchemeAction(this, layer), true);
            }
        }
        // The vector-overlay options exist only when an angle product, computed or read from the
        // file, is available; each sub-option stays disabled until "Overlay EV" is on.
        if (list.contains(PolarisationProduct.LPolAng) || list.contains(PolarisationProduct.LPolAng2)) {
            if (list.size() > 1) {
                menu.addSeparator();
            }
            addCheckItem("Overlay EV", menu, overlayEv, new ToggleFlagListener(this), true);
            ButtonGroup lengthGroup = new ButtonGroup();
            addRadioItem("Constant", menu, lengthGroup, scaleMode == MarkerSizeMode.Constant, new ConstantMarkerSizeAction(this), overlayEv);
            // Length by intensity also needs an intensity product, and length by fraction a degree
            // product.
            addRadioItem("Intensity", menu, lengthGroup, scaleMode == MarkerSizeMode.Intensity, new IntensityMarkerSizeAction(this),
                    overlayEv && (list.contains(PolarisationProduct.LPolInt) || list.contains(PolarisationProduct.LPolInt2)));
            addRadioItem("Fraction", menu, lengthGroup, scaleMode == MarkerSizeMode.Degree, new DegreeUnitListener(this),
                    overlayEv && (list.contains(PolarisationProduct.LPolDeg) || list.contains(PolarisationProduct.LPolDeg2)));
            addCheckItem("Orthogonal", menu, orthogonal, new ToggleSecondaryListener(this), overlayEv);
            ButtonGroup averageGroup = new ButtonGroup();
            // The two averaging modes share one group; the weighted one also needs an intensity
            // product.
            addRadioItem("Simple Average", menu, averageGroup, averageMode == AverageMode.Average, new AverageModeListener(this), overlayEv);
            addRadioItem("PIntensity-weighted Average", menu, averageGroup, averageMode == AverageMode.IntensityWeightedAverage,
                    new IntensityAverageListener(this),
                    overlayEv && (list.contains(PolarisationProduct.LPolInt) || list.contains(PolarisationProduct.LPolInt2)));
        }
        return;
    }

    /**
     * buildMenu rebuilds this menu from scratch after every view change, so the checked items
     * always mirror viewList.layout and the first cell's palette and scale.
     */
    private void populateMenu(JPopupMenu menu)
    {
        if (loaded) {
            ButtonGroup viewGroup = new ButtonGroup();
            JMenu momentMenu = new JMenu("Moment Map");
            momentMenu.setFont(new Font("aerial", Font.BOLD, 24));
            // Each view entry is checked by comparing its layout string with this value; P-V
            // layouts match on the "pv-" and "pvc-" prefixes, and the spectrum on "spectrum".
            String layout = viewList.layout;
            // Cube views need more than one channel
            if (isCube && nz > 1) {
                addRadioItem("Integrated Intensity (0th)", momentMenu, viewGroup, layout.equals("momentmap-0"), new RedrawListener(this));
                addRadioItem("Weighted Mean Velocity (1st)", momentMenu, viewGroup, layout.equals("momentmap-1"), new ResetTileAction(this));
                addRadioItem("Weighted Velocity Dispersion (sqrt 2nd)", momentMenu, viewGroup, layout.equals("momentmap-2"), new GrowTileAction(this));
                addRadioItem("Temperature at Spectrum Peak", momentMenu, viewGroup, layout.equals("momentmap-t"), new ShrinkTileAction(this));
                menu.add(momentMenu);
                addRadioItem("Flipbook", menu, viewGroup, layout.equals("flipbook"), new FlipTileAction(this));
                addRadioItem("Channel Map", menu, viewGroup, layout.equals("channelmap"), new ScaleTileAction(this));
                // A linked tile disables the entry of its own kind, so a P-V tile cannot open a
                // P-V tile of itself.
                addRadioItem("P-V Diagram", menu, viewGroup, layout.startsWith("pv-"), new RotateTileAction(this), !isPvPanel());
                addRadioItem("P-V Diagram along Curve", menu, viewGroup, layout.startsWith("pvc-"), new ClearTileAction(this), !isPvcPanel());
                addRadioItem("Spectrum", menu, viewGroup, layout.startsWith("spectrum"), new RunListener(this), !isSpecPanel());
                menu.addSeparator();
            }
            ButtonGroup colourGroup = new ButtonGroup();
            JMenu colourMenu = new JMenu("Colour");
            colourMenu.setFont(new Font("aerial", Font.BOLD, 24));
            // applyColorMap and setKind set every cell, so the first cell's palette and scale
            // stand for all of them.
            String colourName = viewList.items.get(0).colorMap.palette.name;
            addRadioItem("(Default)", colourMenu, colourGroup, colourName.equals("default"), new DefaultPresetListener(this));
            JMenu ds9Menu = new JMenu("SAOImage/DS9 Emulated");
            ds9Menu.setFont(new Font("aerial", Font.BOLD, 24));
            addRadioItem("Black Body", ds9Menu, colourGroup, colourName.equals("bb"), new BbPresetListener(this));
            addRadioItem("HEA", ds9Menu, colourGroup, colourName.equals("he"), new HePresetListener(this));
            addRadioItem("IMP 8", ds9Menu, colourGroup, colourName.equals("i8"), new I8PresetListener(this));
            addRadioItem("Cool", ds9Menu, colourGroup, colourName.equals("cool"), new CoolPaletteAction(this));
            addRadioItem("A", ds9Menu, colourGroup, colourName.equals("a"), new PaletteAAction(this));
            addRadioItem("B", ds9Menu, colourGroup, colourName.equals("b"), new PaletteBAction(this));
            colourMenu.add(ds9Menu);
            JMenu pgplotMenu = new JMenu("PGPLOT Emulated");
            pgplotMenu.setFont(new Font("aerial", Font.BOLD, 24));
            addRadioItem("Rainbow", pgplotMenu, colourGroup, colourName.equals("rainbow"), new RainbowPaletteAction(this));
            addRadioItem("Pmroy", pgplotMenu, colourGroup, colourName.equals("pmroy"), new PmroyPaletteAction(this));
            colourMenu.add(pgplotMenu);
            JMenu monoMenu = new JMenu("Monochromatic");
            monoMenu.setFont(new Font("aerial", Font.BOLD, 24));
            addRadioItem("Gray", monoMenu, colourGroup, colourName.equals("gray"), new GrayPaletteAction(this));
            addRadioItem("Red", monoMenu, colourGroup, colourName.equals("red"), new RedPaletteAction(this));
            addRadioItem("Orange", monoMenu, colourGroup, colourName.equals("orange"), new OrangePaletteAction(this));
            addRadioItem("Yellow", monoMenu, colourGroup, colourName.equals("yellow"), new YellowPaletteAction(this));
            addRadioItem("Chartreuse", monoMenu, colourGroup, colourName.equals("chartreuse"), new ChartreusePaletteAction(this));
            addRadioItem("Green", monoMenu, colourGroup, colourName.equals("green"), new GreenPaletteAction(this));
            addRadioItem("Turquoise", monoMenu, colourGroup, colourName.equals("turquoise"), new TurquoisePaletteAction(this));
            addRadioItem("Cyan", monoMenu, colourGroup, colourName.equals("cyan"), new CyanPaletteAction(this));
            addRadioItem("Sky Blue", monoMenu, colourGroup, colourName.equals("skyblue"), new SkybluePaletteAction(this));
            addRadioItem("Blue", monoMenu, colourGroup, colourName.equals("blue"), new BluePaletteAction(this));
            addRadioItem("Violet", monoMenu, colourGroup, colourName.equals("violet"), new VioletPaletteAction(this));
            addRadioItem("Magenta", monoMenu, colourGroup, colourName.equals("magenta"), new MagentaPaletteAction(this));
            addRadioItem("Crimson", monoMenu, colourGroup, colourName.equals("crimson"), new CrimsonPaletteAction(this));
            colourMenu.add(monoMenu);
            menu.add(colourMenu);
            ButtonGroup scaleGroup = new ButtonGroup();
            JMenu scaleMenu = new JMenu("Scale");
            scaleMenu.setFont(new Font("aerial", Font.BOLD, 24));
            String scaleType = viewList.items.get(0).scaleType;
            addRadioItem("Linear", scaleMenu, scaleGroup, scaleType.equals("linear"), new LinearScaleAction(this));
            addRadioItem("Squared", scaleMenu, scaleGroup, scaleType.equals("squared"), new SquaredScaleAction(this));
            addRadioItem("Square Root", scaleMenu, scaleGroup, scaleType.equals("sqrt"), new SqrtScaleAction(this));
            addRadioItem("Log", scaleMenu, scaleGroup, scaleType.equals("log"), new LogScaleAction(this));
            menu.add(scaleMenu);
            menu.addSeparator();
            // The JVO search and WebQL entries are disabled when datasetId is empty. datasetId
            // must not be null.
            addPopupItem("Search for Variations of This Data in JVO", new OpenSubWindowAction(this), hasDatasetId());
            addPopupItem("Launch JVO ALMAWebQL", new OpenArchiveQueryAction(this), hasDatasetId());
            addPopupItem("Launch JVO ALMAWebQL(v1)", new OpenAlmaWebQlListener(this), hasDatasetId());
            addPopupItem("Image Cutout Service by JVO", new OpenImageInfoListener(this));
            menu.addSeparator();
        }
        // Opening a file and the grid edits are offered whether or not data is loaded; export is
        // offered only once it is.
        addPopupItem("Open FITS File", new OpenFilesListener(this));
        menu.addSeparator();
        if (loaded) {
            addPopupItem("Export", new ExportImageListener(this));
            menu.addSeparator();
        }
        addPopupItem("Add View Panel", new AddTileListener(this));
        addPopupItem("Remove View Panel", new ParentLoadListener(this));
        menu.addSeparator();
        addPopupItem("Add Empty Column", new AddColumnListener(this));
        addPopupItem("Add Empty Row", new AddRowListener(this));
        addPopupItem("Remove Empty Column", new RemoveColumnListener(this));
        addPopupItem("Remove Empty Row", new RemoveRowListener(this));
        return;
    }

    // Helper methods
    private boolean hasDatasetId()
    {
        // Returns true for any non-empty datasetId.
        if (datasetId.length() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Position from the x and y fields, not from getLocation.
     */
    final Point topLeft()
    {
        return new Point(x, y);
    }

    // The tiles whose cells are handed over when the freed tile is removed (ImageGridPanel.removeTile).
    CellPanel leftTile, topTile, rightTile, freedTile;

    /**
     * freedTile must be set before calling; the row span grows by the freed tile's row span.
     */
    final void growRight() { rowSpan += freedTile.rowSpan; }

    final void growDown() { colSpan += freedTile.colSpan; }

    /**
     * Moves the start row to freedTile's and adds its row span, so the panel reaches back over the
     * freed tile.
     */
    final void growLeft() { row = freedTile.row; rowSpan += freedTile.rowSpan; }

    /**
     * Half-open test on the x, y, width and height fields: with x 10 and width 100, points 10
     * through 109 are inside and 110 is not.
     */
    @Override
    public final boolean contains(Point p)
    {
        int x = p.x;
        int y = p.y;
        boolean b = (x >= this.x &&
                     x  < this.x + this.width &&
                     y >= this.y &&
                     y  < this.y + this.height);
        return b;
    }

    public final void updateBounds()
    {
        // The same x, y, width and height that contains() tests.
        setBounds(x, y, width, height);
        return;
    }

    /**
     * Returns -1 for a cell that is not in items, which includes the anchorCell of P-V layouts.
     */
    public final int indexOf(ImagePanel q)
    {
        int i = viewList.items.indexOf(q);
        return i;
    }

    // ------------------------------------------------------------
    //  Linked panels
    // ------------------------------------------------------------

    public final void openPvcCurve()
    {
        // ── Build the P-V-along-curve panel once ───────────
        if (!hasPvcPanel() && !isPvcPanel()) {
            // The parent must be an ImageGridPanel, or the cast throws; the new tile comes from
            // its addTile.
            ImageGridPanel t = (ImageGridPanel)getParent();
            pvcPanel = t.addTile();
            pvcPanel.pvcSource = this;
            // copyFrom gives the tile this panel's cube arrays and datasetId; rebuildViews then
            // installs the pvc grid, and setViewType writes the layout string that isPvcPanel and
            // hasPvcPanel test.
            pvcPanel.copyFrom(this);
            pvcPanel.rebuildViews("pvc-horizontal", 1);
            pvcPanel.setViewType("pvc-horizontal");
            // Both menus are rebuilt because each one's view entries depend on the new link.
            pvcPanel.buildMenu();
            // Forces the next updateCurveImage to copy this cell's zoom onto the new tile.
            firstCurveRender = true;
            buildMenu();
        }
        // ── Only one linked mode is active at a time ──
        controlPointMode = true;
        if (pivotMode) {
            pivotMode = false;
        }
        if (cornerMode) {
            cornerMode = false;
        }
        repaint();
        return;
    }

    /**
     * Called on the source by the linked tile's rebuildViews; drops the link and every curve
     * marker. controlPoints and curvePoints are created in the constructor, so the clears never
     * meet null.
     */
    public final void clearPvcCurve()
    {
        pvcPanel	= null;
        controlPointMode	= false;
        controlPoints.clear();
        curvePoints.clear();
        fixedMarkerIndex = 0;
        fixedMode	= "none";
        fixedDrawn	= false;
        fixedVisible = false;
        fixedSolid	= false;
        fixedDashed	= false;

        // ── Fall back to another open linked mode ──────────
        if (pvPanel != null) {
            pivotMode = true;
            return;
        }
        if (specPanel != null) {
            cornerMode = true;
            return;
        }
        return;
    }	// End of clearPvcCurve

    public final void openPvPanel()
    {
        // ── Build the P-V panel once ───────────────────────
        if (!hasPvPanel() && !isPvPanel()) {
            ImageGridPanel t = (ImageGridPanel)getParent();
            pvPanel = t.addTile();
            pvPanel.pvSource = this;
            pvPanel.copyFrom(this);
            pvPanel.rebuildViews("pv-horizontal", 1);
            pvPanel.setViewType("pv-horizontal");
            pvPanel.buildMenu();
            // Both first-render flags are set so the slice and profile cells each take this cell's
            // zoom once.
            firstSliceRender = true;
            firstProfileRender = true;
            buildMenu();
        }
        // ── Only one linked mode is active at a time ──
        pivotMode = true;
        if (controlPointMode) {
            controlPointMode = false;
        }
        if (cornerMode) {
            cornerMode = false;
        }
        repaint();
        return;
    }

    /**
     * Drops the P-V link and resets the guide points and flags to the same state updateThinState
     * gives an empty list.
     */
    public final void clearPvPanel()
    {
        pvPanel	= null;
        pivotMode	= false;
        guidePoints.clear();
        guideBandPoints.clear();
        guideEnds.clear();
        thinMarkerIndex	= 0;
        roiShape		= "none";
        thinDrawn		= false;
        pendingRefresh	= false;
        pendingRedraw	= false;
        pendingUpdate	= false;

        // ── Fall back to another open linked mode ──────────
        if (pvcPanel != null) {
            controlPointMode = true;
            return;
        }
        if (specPanel != null) {
            cornerMode = true;
            return;
        }
        return;
    }	// End of clearPvPanel

    public final void clearSpectrum()
    {
        // Drops the spectrum link and resets all of its marker state. specCorners must already
        // exist.
        specPanel	= null;
        cornerMode		= false;
        specCorners.clear();
        // A marker index of 0 lets the next corner start in any cell without an extra clear.
        sparseMarkerIndex = 0;
        sparseMode		= "none";
        sparseSolid		= false;
        sparseDrawn		= false;
        sparseDashed		= false;
        sparseVisible	= false;

        // ── Fall back to another open linked mode ──────────
        if (pvPanel != null) {
            pivotMode = true;
            return;
        }
        if (pvcPanel != null) {
            controlPointMode = true;
            return;
        }
        return;
    }	// End of clearSpectrum

    public final void openSpectrum()
    {
        // ── Build the spectrum panel once ──────────────────
        if (!hasSpecPanel() && !isSpecPanel()) {
            ImageGridPanel t = (ImageGridPanel)getParent();
            specPanel = t.addTile();
            specPanel.specSource = this;
            specPanel.copyFrom(this);
            specPanel.rebuildViews("spectrum", 1);
            specPanel.setViewType("spectrum");
            specPanel.buildMenu();
            // spectrumReady is set only on the new tile.
            specPanel.spectrumReady = true;
            buildMenu();
        }
        // ── Only one linked mode is active at a time ──
        cornerMode = true;
        if (pivotMode) {
            pivotMode = false;
        }
        if (controlPointMode) {
            controlPointMode = false;
        }
        repaint();
        return;
    }

    // ============================================================
    //  Pixel / data coordinate conversion
    // ============================================================

    // Panel x → spectral sample index
    final Point2D.Double pixelToSpectrum(Point p, ImagePanel v)
    {
        // Linear scale from panel width to sample count: a 400-pixel panel over 200 samples maps x
        // 100 to 50.0. axisSamples must be set on this panel.
        double sample = (double)p.x * axisSamples.length / v.getSize().width;
        return new Point2D.Double(sample, 0.0);
    }

    // Spectral sample index → panel x
    private Point spectrumXToPixel(Point2D.Double ps, ImagePanel v)
    {
        Dimension size = v.getSize();
        // Inverse of pixelToSpectrum with rounding: sample 50.0 in the same panel gives x 100.
        int x = (int)Math.round(ps.x * size.width / axisSamples.length);
        return new Point(x, 0);
    }	// End of Point spectrumXToPixel

    // Panel pixel → zero-based image cell (y axis flipped)
    final Point2D.Double pixelToCell(Point p, ImagePanel v)
    {
        // The origin is the sum of the drag offset and the view offset, in panel pixels.
        double originX = v.dragOffsetX + v.offsetX;
        double originY = v.dragOffsetY + v.offsetY;
        // With zoom 2, zero origin and zero offsets, panel point (3, 3) in an image 10 rows high
        // gives cell (1.25, 7.75): x is 3.5/2 + 0.5 - 1, and y counts from the bottom as 11 - 2.25
        // - 1. offsetX and offsetY then move the result into whole-file pixels.
        double sx = ((double)p.x + 0.5) / v.zoom + 0.5 - originX / v.zoom + offsetX;
        double sy = (imageHeight + 1) - (((double)p.y + 0.5) / v.zoom + 0.5 - originY / v.zoom) + offsetY;
        return new Point2D.Double(sx - 1.0, sy - 1.0);
    }

    private Point pointToPixel(Point p, ImagePanel v)
    {
        return cellToPixel(new Point2D.Double(p.getX(), p.getY()), v);
    }

    // Zero-based image cell → panel pixel
    final Point cellToPixel(Point2D.Double cell, ImagePanel v)
    {
        // Back to one-based before scaling. Cell (1.25, 7.75) with zoom 2, zero origin and 10 rows
        // gives panel (3, 3), matching pixelToCell; unlike pixelToCell, no offsetX or offsetY is
        // applied here.
        double px = cell.x + 1.0;
        double py = cell.y + 1.0;
        double originX = v.dragOffsetX + v.offsetX;
        double originY = v.dragOffsetY + v.offsetY;
        int xRounded = (int)Math.round(originX - 0.5 +
                                            v.zoom *
                                                (px - 0.5));
        int yRounded = (int)Math.round(originY - 0.5 +
                                            v.zoom *
                                                ((imageHeight + 1) -
                                                    py -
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
        // E.g. p1 (0, 0), p2 (4, 2) and x 2 give 1.
        return p1.y + (p2.y - p1.y) / (p2.x - p1.x) * (x - p1.x);
    }	// End of double interpolateY

    // ┌──────────┬────────────────────────────┬──────────────╦─────────────────────────────────┐
    // │   Input  │           Output           │ Precondition ║         Postcondition           │
    // ├──────────┼────────────────────────────┼──────────────╫─────────────────────────────────┤
    // │ y, p1,p2 │ - x on the line p1 → p2    │ p1.y ≠ p2.y  ║ - Pure geometric computation    │
    // └──────────┴────────────────────────────┴──────────────╩─────────────────────────────────┘
    private static double interpolateX(double y, Point2D.Double p1, Point2D.Double p2)
    {
        // E.g. p1 (0, 0), p2 (4, 2) and y 1 give 2.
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
        // The list holds java.awt.Point values. Vertical and horizontal lines need no division;
        // otherwise a line closer to horizontal (dy² < dx²) is cut at x 0 and dim.width, and a
        // steeper one at y 0 and dim.height, which also keeps the divisor away from zero. The
        // other coordinate may fall outside the dimension.
        ArrayList edgePoint = new ArrayList(0);
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        if (dx == 0.0)
        {
            edgePoint.add(new Point((int)Math.round(p1.x), 0));
            edgePoint.add(new Point((int)Math.round(p1.x), dim.height));
        }
        else if (dy == 0.0) {
            edgePoint.add(new Point(0, (int)Math.round(p1.y)));
            edgePoint.add(new Point(dim.width, (int)Math.round(p1.y)));
        } else {
            if (dy * dy < dx * dx)
            {
                // E.g. p1 (0, 0), p2 (10, 5) and dim 100 by 50 give (0, 0) and (100, 50).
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
        // Uses the same axis choice as edgePointsForLine. The band is bounded by the line through
        // corner parallel to p1→p2 and by its mirror across p1→p2, and the four points go round
        // the band in order so they form a polygon. For a horizontal line at y 10 with corner y
        // 14, the band spans y 6 to 14 across the full width.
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
        // Markers pair up as span edges; (n + 1) / 2 also counts a lone last marker, which spans
        // to the cursor, and addHalfMarker keeps n at most 2, so at most one span is drawn.
        int halfSize = (halfMarkers.size() + 1) / 2;
        for (int i = 0; i < halfSize; ++i) {
            Point p2 = spectrumXToPixel((Point2D.Double)halfMarkers.get(2 * i), v);
            Point2D.Double np1 = new Point2D.Double();
            // An unpaired marker spans to the current mouse position
            if (2 * i + 1 == halfMarkers.size())
                np1 = pixelToSpectrum(halfMarkerPoint, v);
            else if (2 * i + 1 < halfMarkers.size())
                np1 = (Point2D.Double)halfMarkers.get(2 * i + 1);
            Point p1 = spectrumXToPixel(np1, v);
            int x = (int)Math.min(p2.getX(), p1.getX());
            int right = (int)Math.max(p2.getX(), p1.getX());
            // The fill starts at y 1 with height bottom, and both x limits get a solid cyan edge
            // line over the translucent fill.
            int bottom = v.getSize().height - 2;
            g.setPaint(new Color(0.0f, 1.0f, 1.0f, 0.4f));
            g.fillRect(x, 1, right - x, bottom);
            g.setPaint(Color.CYAN);
            g.draw(new Line2D.Double(x, 1.0, x, bottom));
            g.draw(new Line2D.Double(right, 1.0, right, bottom));
        }
        return;
    }



/**
 * Builds the fixed children once, all placed by hand under a null layout. buildGrid runs before
 * the sliders and menu so viewList always holds at least one cell, which rebuildViews,
 * setChannelCount and computeMoments read as item 0.
 */
CellPanel()
{
	super();

	final int instanceId = CellPanel.panelCount++;

	// With no layout manager, layoutControls, layoutCells and paintComponent must set every
	// child's bounds.
	this.setLayout(null);

	this.row = -1;
	this.column = -1;
	this.rowSpan = 1;
	this.colSpan = 1;

	// Title and subtitle share the left column; paintComponent later resizes both to the width
	// left of the controls.
	this.titleLabel = new JLabel();
	this.titleLabel.setForeground(Color.WHITE);
	this.titleLabel.setBounds(CellPanel.SUBPANEL_LEFT, CellPanel.PANEL_TOP,
		CellPanel.SUBPANEL_WIDTH, CellPanel.SUBPANEL_HEIGHT);
	this.add(this.titleLabel);

	this.subtitleLabel = new JLabel();
	this.subtitleLabel.setForeground(Color.WHITE);
	this.subtitleLabel.setBounds(CellPanel.SUBPANEL_LEFT, CellPanel.SUBPANEL_TOP,
		CellPanel.SUBPANEL_WIDTH, CellPanel.SUBPANEL_HEIGHT);
	this.add(this.subtitleLabel);

	this.infoLabel = new JLabel();
	this.infoLabel.setForeground(Color.WHITE);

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

	// The control panels and sliders start hidden; updateControlVisibility shows those the current
	// layout needs.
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
	this.levelSlider.addChangeListener(new SliderListener(this, (byte) 0));
	this.add(this.levelSlider);

	this.flipbookSlider = new JSlider(SwingConstants.HORIZONTAL);

	this.flipbookSlider.setOpaque(false);
	this.flipbookSlider.setVisible(false);
	this.flipbookSlider.addChangeListener(new SliderListener(this, (byte) 0));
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

	// The handles get their bounds in paintComponent from handleSize.
	this.handleNW = new ResizeHandle("NW");
	this.add(this.handleNW);

	this.handleN = new ResizeHandle("N");
	this.add(this.handleN);

	this.handleNE = new ResizeHandle("NE");
	this.add(this.handleNE);

	this.handleW = new ResizeHandle("W");
	this.add(this.handleW);

	this.handleE = new ResizeHandle("E");
	this.add(this.handleE);

	this.handleSW = new ResizeHandle("SW");
	this.add(this.handleSW);

	this.handleS = new ResizeHandle("S");
	this.add(this.handleS);

	this.handleSE = new ResizeHandle("SE");
	this.add(this.handleSE);

	// Built while loaded is false, so only the open-file and grid entries appear until buildMenu
	// runs after a load.
	this.contextMenu = new JPopupMenu();
	this.populateMenu(this.contextMenu);

	this.layerMenu = new JPopupMenu();

	this.addMouseListener(new PlotMouseAdapter(this));
	this.addMouseMotionListener(new PlotMouseMotionAdapter(this));

	this.loaded = false;
	this.offsetX = 0.0;
	this.offsetY = 0.0;
	this.fluxStatsReady = false;
	this.thresholdReady = false;
	this.validPixelCount = 0;
	this.fluxMean = 0.0;
	this.fluxMeanSquare = 0.0;
	this.momentRangesReady = false;
	// Range slots for moments 0 to 2 start as NaN; computeMoments fills them.
	this.minValues = new float[3];
	this.maxValues = new float[3];

	for(int i = 0; i < 3; i++)
	{
		this.minValues[i] = Float.NaN;
		this.maxValues[i] = Float.NaN;
	}

	this.keepMomentStats = false;
	this.minPeak = Float.NaN;
	this.maxPeak = Float.NaN;
	// All marker lists start empty and non-null; the clear methods call clear() on them without a
	// check.
	this.guidePoints = new ArrayList(0);
	this.roiShape = "none";
	this.thinDrawn = false;
	this.pendingRefresh = false;
	this.pendingRedraw = false;
	this.pendingUpdate = false;
	this.guideBandPoints = new ArrayList(0);
	this.guideEnds = new ArrayList(0);

	this.controlPoints = new ArrayList(0);
	this.curvePoints = new ArrayList(0);
	this.fixedMode = "none";
	this.fixedDrawn = false;
	this.fixedVisible = false;
	this.fixedSolid = false;
	this.fixedDashed = false;

	this.specCorners = new ArrayList(0);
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
	// A NaN matrix marks that no WCS has been read; the projection defaults to tan.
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

	this.polarisationProduct = PolarisationProduct.UNDEFINED;
	this.scaleMode = MarkerSizeMode.Constant;
	this.averageMode = AverageMode.Average;
}

/**
 * Resets both sliders and both channel panels for a new channel count, seeds the channel-map
 * range, then puts levelSlider back to the default of the current moment layout. viewList must
 * already exist.
 */
private void setChannelCount(final int channelCount)
{
	this.channelCount = channelCount;

	this.flipbookSlider.setMinimum(1);
	this.flipbookSlider.setMaximum(this.channelCount);
	this.flipbookSlider.setValue(1);
	this.momentSource.slider.setMaxChannel(this.channelCount);
	this.momentSource.setChannels(new int[] {1, this.channelCount});
	this.channelSource.slider.setChannelCount(this.channelCount);

	this.channelSource.slider.channelRanges.clear();
	this.channelSource.slider.valueRanges.clear();
	// The seeded channel-map range is the single channel 9, stored both as channel bounds and as
	// the slider positions of its left and right edges.
	final int defaultChannel = 9;
	this.channelSource.slider.channelRanges.add(new ChannelBounds(defaultChannel, defaultChannel));
	final double defaultChannelMin = this.channelSource.slider.channelToPosition(defaultChannel,
		"left");
	final double defaultChannelMax = this.channelSource.slider.channelToPosition(defaultChannel,
		"right");
	this.channelSource.slider.valueRanges.add(new ValueRange(defaultChannelMin, defaultChannelMax));

	// Layouts other than the four moment maps leave levelSlider as it was.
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

/**
 * Moment 0 takes the -500..500 range starting at -500; moments 1, 2 and -1 get 0..500 starting at
 * 150, which is a clip of 1.5 once updateXYMap divides by 100.
 */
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
 * initialValue is read only outside moment 0, which always starts at the bottom of its range.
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
 * Right-aligned against the current width: with width 600, flipbookSlider starts at 600 - 5 - 55 -
 * 100 = 440, its value label at 540, and the moment panel at 443.
 */
private void layoutControls()
{
	// set-up the layout of sub-panels used to control visualisation etc...
	this.momentSource.setBounds(this.getSize().width - 2 - CellPanel.TRANS_VALUE_WIDTH
		- CellPanel.TRANS_SLIDER_WIDTH,
		2, 155, 50);
	this.channelSource.setBounds(this.getSize().width - 2 - CellPanel.TRANS_VALUE_WIDTH
		- CellPanel.TRANS_SLIDER_WIDTH,
		52, 155, 28);
	this.flipbookValueLabel.setBounds(this.getSize().width - CellPanel.PANEL_LEFT
		- CellPanel.TRANS_VALUE_WIDTH, 5, CellPanel.TRANS_VALUE_WIDTH,
		CellPanel.TRANS_SLIDER_HEIGHT);
	this.flipbookSlider.setBounds(this.getSize().width - CellPanel.PANEL_LEFT
		- CellPanel.TRANS_VALUE_WIDTH - CellPanel.TRANS_SLIDER_WIDTH, 5, CellPanel.TRANS_SLIDER_WIDTH,
		CellPanel.TRANS_SLIDER_HEIGHT);
	this.channelLabel.setBounds(this.getSize().width - CellPanel.PANEL_LEFT - CellPanel.TRANS_VALUE_WIDTH
		- CellPanel.TRANS_SLIDER_WIDTH - 45,
		5, CellPanel.TRANS_LABEL_WIDTH, CellPanel.TRANS_SLIDER_HEIGHT);
	this.thresholdValueLabel.setBounds(this.getSize().width - CellPanel.PANEL_LEFT
		- CellPanel.TRANS_VALUE_WIDTH, 52, CellPanel.TRANS_VALUE_WIDTH, CellPanel.TRANS_SLIDER_HEIGHT);
	this.levelSlider.setBounds(this.getSize().width - CellPanel.PANEL_LEFT
		- CellPanel.TRANS_VALUE_WIDTH - CellPanel.TRANS_SLIDER_WIDTH, 52, CellPanel.TRANS_SLIDER_WIDTH,
		CellPanel.TRANS_SLIDER_HEIGHT);
	this.thresholdLabel.setBounds(this.getSize().width - CellPanel.PANEL_LEFT - CellPanel.TRANS_VALUE_WIDTH
		- CellPanel.TRANS_SLIDER_WIDTH - 45,
		52, CellPanel.TRANS_LABEL_WIDTH, CellPanel.TRANS_SLIDER_HEIGHT);
	this.legendPanel.setBounds(this.getSize().width - 2 - CellPanel.TRANS_VALUE_WIDTH
		- CellPanel.TRANS_SLIDER_WIDTH,
		50 + 3, 155, 30);
}

/**
 * momentmap-0 shows only the channel-range panel; momentmap-1, -2 and -t add the clip slider and
 * its labels; channelmap shows both channel panels; flipbook shows the channel slider. The legend
 * shows whenever any axis-4 product was found, and the layout is applied afterwards.
 */
private void updateControlVisibility()
{
	final boolean computedMoment = this.viewList.layout.startsWith("momentmap-");
	final boolean simpleMoment = this.viewList.layout.equals("momentmap-0");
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
	this.legendPanel.setVisible(this.stokesList.size() > 0);
	this.layoutControls();
}

/**
 * Creates a fresh ResultTile at the current size and adds itemCount cells, growing the grid
 * whenever it is full. Each cell's row field receives the x (column) index and its column field
 * the y index, and layoutCells reads them the same way. The image size is reset to 1 by 1 at the
 * end.
 */
private void buildGrid(final String layout, final int itemCount)
{
	this.viewList = new ResultTile(this.getSize(), layout.toLowerCase());

	for(int i = 0; i < itemCount; i++)
	{
		final ImagePanel cell = new ImagePanel();
		this.viewList.items.add(cell);
		// Capacity before this cell; the areas of all other cells are summed to compare against
		// it.
		final int maxAvailSpace = this.viewList.columns * this.viewList.rows;
		int usedArea = 0;

		for(ImagePanel elem : this.viewList.items)
		{
			if(!elem.equals(cell))
			{
				usedArea += elem.rowSpan * elem.colSpan;
			}
		}

		if(usedArea <= maxAvailSpace)
		{
			boolean expand = false;

			// A full grid grows. P-V horizontal adds a column and P-V vertical a row; a normal
			// grid adds a column only when it is square and every earlier cell is single, else a
			// row when it holds more than one slot. Example: a full 2×2 of four single cells
			// becomes 3×2 for the fifth, and a full 3×2 becomes 3×3.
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
					final boolean last = (usedArea == this.viewList.items.size() - 1);
					final boolean square = maxAvailSpace == this.viewList.columns * this.viewList.columns;

					if(square && last)
					{
						this.viewList.columns++;
						// expand follows the tile's momentMap flag; when true the whole grid is
						// re-flowed instead of one cell being placed.
						expand = this.viewList.momentMap;
					}
					else if(maxAvailSpace > 1)
					{
						this.viewList.rows++;
					}
				}
			}

			if(!expand)
			{
				// place the new cell in the first free grid position
				final Point p = new Point(-1, -1);
				boolean found = false;

				// Row-major scan: the first free slot at the lowest y, then the lowest x, wins. If
				// none is free, both indices stay -1.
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

				cell.row = p.x;
				cell.column = p.y;
			}
			else
			{
				// re-flow all cells over the widened grid
				int index = 0;

				// Re-flow by list order: with 3 columns, item 4 gets row field 1 and column field
				// 1.
				for(ImagePanel elem : this.viewList.items)
				{
					index = this.viewList.items.indexOf(elem);
					elem.row = index % this.viewList.columns;
					elem.column = (int)(Math.floor((double) index / this.viewList.columns));
				}
			}
		}

		this.add(cell);
	}

	// Only P-V layouts own an anchor cell, which stays outside items.
	if(this.viewList.type.startsWith("pv-"))
	{
		this.add(this.viewList.anchorCell);
	}

	this.layoutCells();

	// The image size is reset so no stale size is used before data is built again.
	this.imageWidth = 1;
	this.imageHeight = 1;
}

/**
 * Splits the usable area into equal slots. Adding one gap before dividing lets n cells and n - 1
 * gaps fill the width exactly: width 600, margins 20 each, gap 10 and 2 columns give slots of 285,
 * cells 275 wide at x 20 and 305, ending at 580.
 */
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
	int anchorWidth = 0;
	int anchorHeight = 0;
	int anchorGapX = 0;
	int anchorGapY = 0;

	if(this.viewList.type.equals("pv-horizontal"))
	{
		anchorGapX = this.viewList.anchorGap;
		// The anchor takes anchorPercent of the usable width (horizontal) or height (vertical)
		// after its own gap, and the cells start past it.
		anchorWidth =
			(this.getSize().width - spaceL - spaceR - anchorGapX) * this.viewList.anchorPercent / 100;
	}
	else if(this.viewList.type.equals("pv-vertical"))
	{
		anchorGapY = this.viewList.anchorGap;
		anchorHeight =
			(this.getSize().height - spaceT - spaceB - anchorGapY) * this.viewList.anchorPercent / 100;
	}

	final int defaultWidth = (this.getSize().width - spaceL - spaceR - anchorWidth - anchorGapX + xGap)
		/ nColumns;
	final int defaultHeight = (this.getSize().height - spaceT - spaceB - anchorHeight - anchorGapY + yGap)
		/ nRows;

	int cellOffset;
	boolean lastRow1;

	if(this.viewList.type.equals("pv-horizontal"))
	{
		// For pv-horizontal the anchor takes percent of the usable width on the left and is one
		// row tall, and the cells are shifted right past it and anchorGapX.
		this.viewList.anchorCell.x = spaceL;
		this.viewList.anchorCell.y = spaceT;
		this.viewList.anchorCell.width = anchorWidth + 0;
		this.viewList.anchorCell.height = defaultHeight - yGap;
		this.viewList.anchorCell.applyBounds();

		for(ImagePanel cell : this.viewList.items)
		{
			lastRow1 = (nColumns == cell.row + cell.rowSpan);
			cellOffset = defaultWidth * cell.row;
			cell.x = cellOffset + spaceL + anchorWidth + anchorGapX;
			cellOffset = defaultHeight * cell.column;
			cell.y = cellOffset + spaceT + anchorHeight + anchorGapY;
			cell.width = defaultWidth * cell.rowSpan - xGap;
			cell.height = defaultHeight * cell.colSpan - yGap;
			cell.applyBounds();
		}

		return;
	}

	if(this.viewList.type.equals("pv-vertical"))
	{
		this.viewList.anchorCell.x = spaceL;
		this.viewList.anchorCell.y = spaceT;
		// In a vertical P-V layout the anchor sits above the cells, one slot wide.
		this.viewList.anchorCell.width = defaultWidth - xGap;
		this.viewList.anchorCell.height = anchorHeight + 0;
		this.viewList.anchorCell.applyBounds();

		for(ImagePanel cell : this.viewList.items)
		{
			lastRow1 = (nRows == cell.column + cell.colSpan);
			cellOffset = defaultWidth * cell.row;
			cell.x = cellOffset + spaceL + anchorWidth + anchorGapX;
			cellOffset = defaultHeight * cell.column;
			cell.y = cellOffset + spaceT + anchorHeight + anchorGapY;
			cell.width = defaultWidth * cell.rowSpan - xGap;
			cell.height = defaultHeight * cell.colSpan - yGap;
			cell.applyBounds();
		}

		return;
	}

	// Normal layouts have no anchor, so anchorWidth, anchorHeight and both anchor gaps add nothing
	// here.
	for(ImagePanel cell : this.viewList.items)
	{
		final boolean firstRow = cell.row == 0;
		lastRow1 = (nColumns == cell.row + cell.rowSpan);
		final boolean firstColumn = cell.column == 0;
		final boolean lastColumn = (nRows == cell.column + cell.colSpan);
		cellOffset = defaultWidth * cell.row;
		cell.x = cellOffset + spaceL + anchorWidth + anchorGapX;
		cellOffset = defaultHeight * cell.column;
		cell.y = cellOffset + spaceT + anchorHeight + anchorGapY;
		cell.width = defaultWidth * cell.rowSpan - xGap;
		cell.height = defaultHeight * cell.colSpan - yGap;
		cell.applyBounds();
	}
}

/**
 * Divides the selected channel bands evenly among the channel-map panels. Each band [a, b] gets
 * edges a - 0.5 and b + 0.5, offsets accumulate band widths, and panel boundaries fall every
 * factor channels of selected width, skipping the gaps between bands. The result holds a begin/end
 * pair per panel; with one band 1..10 and 2 panels, factor is 5 and the pairs are (0.5, 5.5) and
 * (5.5, 10.5).
 */
private double[] computeSpectrumRanges()
{
	final int[] bandChannels = this.momentSource.slider.channelPairs();
	final double[] edges = new double[bandChannels.length];
	final int[] widths = new int[bandChannels.length / 2];
	final int[] offsets = new int[widths.length + 1];
	offsets[0] = 0;

	for(int i = 0; i < bandChannels.length; i += 2)
	{
		edges[i] = bandChannels[i] - 0.5;
		edges[i + 1] = bandChannels[i + 1] + 0.5;
		widths[i / 2] = bandChannels[i + 1] - bandChannels[i] + 1;
		offsets[i / 2 + 1] = offsets[i / 2] + widths[i / 2];
	}

	final int channels = this.channelSource.slider.firstChannelStart();
	final double factor = (double) offsets[offsets.length - 1] / channels;
	final double[] limits = new double[2 * channels];
	limits[0] = edges[0];

	for(int i = 1; i < limits.length - 1; i += 2)
	{
		for(int j = 1; j < offsets.length; j++)
		{
			// (i + 1) / 2 is integer division, so i 1 and i 3 give boundary numbers 1 and 2.
			if((i + 1) / 2 * factor < offsets[j])
			{
				limits[i] = edges[2 * (j - 1)] + (i + 1) / 2 * factor - offsets[j - 1];
				limits[i + 1] = limits[i];
				break;
			}
			else if((i + 1) / 2 * factor == offsets[j])
			{
				// A boundary landing exactly on a band end closes the pair at that band's upper
				// edge and opens the next pair at the following band's lower edge, so the gap
				// between bands is skipped.
				limits[i] = edges[2 * j - 1];
				limits[i + 1] = edges[2 * j];
				break;
			}
		}
	}

	// The last pair always ends at the upper edge of the last band.
	limits[limits.length - 1] = edges[edges.length - 1];

	return limits;
}


    /**
     * Reads the file into this panel, replacing its grid with one cell; the number of axes chooses
     * how the data is read and what currentPlane becomes. Exceptions, including a failed cast of
     * the window chain, are printed and OutOfMemoryError is reported, so a failure leaves whatever
     * fields were already set.
     */
    public final void loadFile(String fitsfile)
    {
      try {
        // Starts from a single normal cell, which also unlinks this panel if it was a linked tile.
        setViewMode("normal");

        // title bar.
        ((Test)getParent().getParent().getParent().getParent().getParent().getParent()).setTitle(fitsfile + " - Gartanix");

        int width = 0;
        int afn = 0, atype = 0, nbyte = 0;
        Fits f = new Fits(fitsfile);
        this.filePath = fitsfile;
        // Primary HDU header; when isHST is set, the dimensions are read from HDU 1 instead.
        Header header = f.getHDU(0).getHeader();
        int isHST = 0, isChandra = 0, spill = 0;

        header.getIntValue("J_BINF1");
        header.getIntValue("J_BINF2");
        header.getIntValue("J_BINF3");
        header.getIntValue("J_BINF4");

      // telescop keeps its original case; the comparisons below use lower case.
      String telescop = "";
        if(header.containsKey("TELESCOP")) {
          if((telescop=header.getStringValue("TELESCOP").trim()).toLowerCase().equals("hst")) {
            isHST = 1;
          }
        }

        int naxis1, naxis2;
        if(isHST != 0) {
          naxis = f.getHDU(1).getHeader().getIntValue("NAXIS");
          naxis1 = f.getHDU(1).getHeader().getIntValue("NAXIS1");
          naxis2 = f.getHDU(1).getHeader().getIntValue("NAXIS2");
        }
        else {
          naxis = header.getIntValue("NAXIS");
          naxis1     = header.getIntValue("NAXIS1");
          naxis2     = header.getIntValue("NAXIS2");
        }
        fullWidth = naxis1;
        fullHeight = naxis2;

        // More than four axes ends the load with loaded still false.
        if(naxis >= 5) {
          System.out.println("The dimension of data must be less than or equal to 4.");
          return;
        }

        if(naxis >= 3) {
          isCube  = true;
          setViewType("momentmap-0");
        }
        else if(naxis == 2) {
          isCube  = false;
          setViewType("2ddata");
        }
        else {
          isCube  = false;
          setViewType("1ddata");
        }

        // Estimated heap need in bytes: the float pixels of one plane times 3.5, plus one plane
        // per slice of the extra axes. E.g. 1000 by 1000 gives 14,000,000 bytes; with 100 channels
        // it gives 414,000,000.
        long datasize = 0L; // (B)
        if(naxis == 2) {
          // float size = 4byte * width*height
          datasize = (long)(naxis1*naxis2*4.0*3.5); // factor 3.5 is muliplied to be in con-
                                                     // servative side.
        }
        else if(naxis >= 3) {
          long planeCount = 1L;
          for(int axi=3; axi<=naxis; axi++) {
            String keystr = "NAXIS"+Integer.toString(axi);
            planeCount *= (long)(header.getIntValue(keystr));
          }
          datasize = (long)(naxis1*naxis2*4.0*(3.5 + planeCount));
        }

        // Heap the JVM can still use: the room left to grow to maxMemory plus what is free now.
        long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
            + Runtime.getRuntime().freeMemory();
        // Loading needs three times the estimate. Otherwise spill mode reads only a centred region
        // the size of the first cell, and if even that would not fit the load ends here.
        if(availableMemory < datasize*3L) {
          System.out.println("Too large data.");
          // read only the central region, as large as the first cell.
          System.out.println("...but try to read its central region...");
					if(availableMemory < (long)(viewList.items.get(0).width*viewList.items.get(0).height*4.0*3.5)*3L) {
						System.out.println("...even a central portion of the image cannot be loaded.");
            return;
          }
          spill = 1;
        }

        String instrume = "";
        if(header.containsKey("INSTRUME")) // most applicable case
      	  instrume = header.getStringValue("INSTRUME").trim();
        else if(header.containsKey("FRAMEID")) { // Subaru archive data
          String frameid = header.getStringValue("FRAMEID").trim();
          if(frameid.startsWith("SUP")) {
            telescop = "Subaru";
            instrume = "Suprime-Cam";
          }
          else if(frameid.startsWith("MCS")) {
            telescop = "Subaru";
            instrume = "MOIRCS";
          }
        }

        // BMAJ and BMIN are converted from degrees to arcseconds and are read only as a pair,
        // while BPA is read on its own.
        if(header.containsKey("BMAJ") && header.containsKey("BMIN")) {
          beamMajor = header.getDoubleValue("BMAJ") * 3600.0;
          beamMinor = header.getDoubleValue("BMIN") * 3600.0;
        }
        if(header.containsKey("BPA"))
          beamPA  = header.getDoubleValue("BPA");

        // OBJECT, ANTENNA, FILTER
        String filter = "", object = "";

        if (telescop.toLowerCase().equals("chandra"))
        	isChandra = 1;
        // The two filter names are joined with '+' when the second is set, and the header variable
        // switches to HDU 1 so the WCS below comes from the image extension.
        if (telescop.toLowerCase().equals("hst")) {
          isHST = 1;
          String filt1 = header.getStringValue("FILTNAM1").trim();
          String filt2 = header.getStringValue("FILTNAM2").trim();
          filter = filt1;
          if(filt2.length() > 0)
            filter += "+" + filt2;
          object = header.getStringValue("TARGNAME").trim();
          header = f.getHDU(1).getHeader();
        }
        else if(header.containsKey("OBJECT"))
          object = header.getStringValue("OBJECT").trim();

        // For this TELESCOP value, CRVAL3 in GHz picks a band label: 230e9 gives 230 and "Band 6".
        // Values in the gaps between the listed ranges leave filter unchanged.
        if (telescop.toLowerCase().equals("alma")) {
        	double val = header.getDoubleValue("CRVAL3")/1.0E9;
        	if (31.3 <= val && val < 45.0) filter = "Band 1";
        	else if (84 <= val && val < 116) filter = "Band 3";
        	else if (125 <= val && val < 163) filter = "Band 4";
        	else if (163 <= val && val < 211) filter = "Band 5";
        	else if (211 <= val && val < 275) filter = "Band 6";
        	else if (275 <= val && val < 373) filter = "Band 7";
        	else if (385 <= val && val < 500) filter = "Band 8";
        	else if (602 <= val && val < 720) filter = "Band 9";
        	else if (787 <= val && val < 950) filter = "Band 10";
        }

        if(telescop.toLowerCase().equals("subaru"))
          if(header.containsKey("FILTER01"))
            filter = header.getStringValue("FILTER01");

        String title_text =
            "<html><font face='serif' color='#888888'>File:</font> ";
        title_text += new File(fitsfile).getName();
        title_text += "<br><font face='serif' color='#888888'>Object:</font> "
            + object + " <font face='serif' color='#888888'>[</font> "
            + telescop + (instrume.equals("") ? "" : "/"+instrume) + " "
            + filter + " <font face='serif' color='#888888'>]</font><br>";
        titleLabel.setText(title_text);

         // E.g. FRAMEID "ABC_01" gives datasetId "ABC".
         if(header.containsKey("FRAMEID"))
           datasetId = header.getStringValue("FRAMEID").split("_")[0];
         else
           datasetId = "";

        // The default reference pixel is the centre rounded up: NAXIS1 100 gives ceil(50.5) = 51.
        crpix1 = Math.ceil((1.0 + naxis1)/2);
        if(header.containsKey("CRPIX1"))
          crpix1 = header.getDoubleValue("CRPIX1"); // center ref pixel (in pixel-value)

        crpix2 = Math.ceil((1.0 + naxis2)/2);
        if(header.containsKey("CRPIX2"))
          crpix2 = header.getDoubleValue("CRPIX2"); // center ref pixel (in pixel-value)

        crval1 = 0.0;
        if(header.containsKey("CRVAL1"))
          crval1 = header.getDoubleValue("CRVAL1"); // center ref pixel (in sky-coord)

        crval2 = 0.0;
        if(header.containsKey("CRVAL2"))
          crval2 = header.getDoubleValue("CRVAL2"); // center ref pixel (in sky-coord)

        cdelt1 = 1.0;
        if(header.containsKey("CDELT1"))
          cdelt1 = header.getDoubleValue("CDELT1");

        cdelt2 = 1.0;
        if(header.containsKey("CDELT2"))
          cdelt2 = header.getDoubleValue("CDELT2");

        // E.g. 100 by 100 pixels of 0.001 each give hypot(0.1, 0.1) / 2 ≈ 0.0707.
        dregion_half_size = Math.hypot(naxis1 * cdelt1, naxis2 * cdelt2) / 2.0;

        // The pixel-to-sky matrix is taken from CDi_j, else from PC00i00j,
        // else from CROTA2, else no rotation is assumed.
        if(header.containsKey("CD1_1")) {
          cd11 = header.getDoubleValue("CD1_1");
          cd12 = header.getDoubleValue("CD1_2");
          cd21 = header.getDoubleValue("CD2_1");
          cd22 = header.getDoubleValue("CD2_2");
        }
        else if(header.containsKey("PC001001")) { // If PCi_js are found...
          cd11 = header.getDoubleValue("PC001001") * cdelt1;
          cd12 = header.getDoubleValue("PC001002") * cdelt1;
          cd21 = header.getDoubleValue("PC002001") * cdelt2;
          cd22 = header.getDoubleValue("PC002002") * cdelt2;
        }
        else if(header.containsKey("CROTA2")) { // use CROTA (= CROTA2)
          // CROTA2 is converted from degrees to radians and applied as a rotation of CDELT1 and
          // CDELT2.
          double crota2 = header.getDoubleValue("CROTA2") * Math.PI/180.0;
          double sin = Math.sin(crota2), cos = Math.cos(crota2);
          cd11 = cos  * cdelt1;
          cd12 = sin  * -1.0 * cdelt2; // -1 multipled is legitimate?
          cd21 = sin  * cdelt1;
          cd22 = cos  * cdelt2;
        }
        else { // ordinary case without any rotation...
          cd11 = cdelt1;
          cd12 = 0.0;
          cd21 = 0.0;
          cd22 = cdelt2;
        }

        if(header.containsKey("LONPOLE"))
        	lonpole = header.getDoubleValue("LONPOLE");
        else
        	lonpole = 180.0;

        // sky position of the center of the entire data.
        Point2D.Double centre = transformPoint(new Point2D.Double((1.0+naxis1)/2.0, (1.0+naxis2)/2.0), true);
        dregionSX = centre.x;
        dregionSY = centre.y;

        ctype1 = "";
        if(header.containsKey("CTYPE1"))
          ctype1 = header.getStringValue("CTYPE1").trim();

        if(header.containsKey("CTYPE2"))
          header.getStringValue("CTYPE2").trim();

        // E.g. "RA---TAN" splits into "ra", "", "", "tan", so the code is "tan". A missing CTYPE1
        // leaves "", and projectPixel then falls back to the linear mapping.
        String[] ctypeParts = ctype1.toLowerCase().split("-");
        projection = ctypeParts[ctypeParts.length - 1];

        if(isCube == true) { // for 3- or 4-D cube

          nx = naxis1;
          ny = naxis2;

        	// The spectral axis defaults to one channel, reference pixel 1, value 0 and step 1.
        	nz = 1;
        	if(header.containsKey("NAXIS3"))
        		nz = header.getIntValue("NAXIS3");

        	// the reference (z-)pixel (initialized to one)
        	crpix3 = 1.0;
        	if(header.containsKey("CRPIX3"))
        		crpix3 = header.getDoubleValue("CRPIX3");

        	crval3 = 0.0;
        	if(header.containsKey("CRVAL3"))
        		crval3 = header.getDoubleValue("CRVAL3");

        	cdelt3 = 1.0;
        	if(header.containsKey("CDELT3"))
        		cdelt3 = header.getDoubleValue("CDELT3");

          ctype3 = "";
          if(header.containsKey("CTYPE3"))
          	ctype3 = header.getStringValue("CTYPE3").trim();
          else if(header.containsKey("CALIFAID"))
            ctype3 = "WAVELENGTH";

          // FREQ with RESTFRQ labels channels in velocity, FREQ without it in GHz, VELO* in
          // velocity with no rest frequency, and a CALIFAID key in wavelength. Any other axis
          // keeps the previous vunit.
          if(ctype3.equals("FREQ")) {
            if(header.containsKey("RESTFRQ")) {
              restFrequency = header.getDoubleValue("RESTFRQ");
              vunit = "velocity.km/s";
            }
            else {
            	restFrequency = 0.0;
            	vunit = "frequency.ghz";
            }
          }
          else if(ctype3.startsWith("VELO")) {
          	restFrequency = 0.0;
          	vunit = "velocity.km/s";
          }
          else if(header.containsKey("CALIFAID")) {
            restFrequency = 0.0;
            vunit = "wavelength.A";
          }

          // Fourth-axis WCS defaults; crval4 and cdelt4 start at 1.
          if(naxis == 4) {
            if(header.containsKey("NAXIS4"))
              header.getIntValue("NAXIS4");
            crpix4 = 1.0;
            if(header.containsKey("CRPIX4"))
              crpix4 = header.getDoubleValue("CRPIX4");
            crval4 = 1.0;
            if(header.containsKey("CRVAL4"))
              crval4 = header.getDoubleValue("CRVAL4");
            cdelt4 = 1.0;
            if(header.containsKey("CDELT4"))
              cdelt4 = header.getDoubleValue("CDELT4");
            if(header.containsKey("CTYPE4"))
              header.getStringValue("CTYPE4").trim();
          }
        }

        if(header.containsKey("BUNIT"))
        	brightnessUnit = header.getStringValue("BUNIT").trim();

        if(naxis == 4) {
          int naxis4 = header.getIntValue("NAXIS4");

          // Each axis-4 index maps to the truncated product code crval4 + cdelt4*(i - crpix4);
          // crval4 1, cdelt4 1 and crpix4 1 give codes 1, 2, ... in index order.
          for(int i=1; i<=naxis4; i++) {
            int p = (int)(crval4 + cdelt4*(i-crpix4));
            Palette.addIfAbsent(stokesList, Palette.findByCode(p));
          }
          System.out.println("stokesList = " + stokesList);

          availableStokes = Palette.filterApplicable(stokesList);
          for(int i=0; i<availableStokes.size(); i++) {
              System.out.println("pol =-= " + ((PolarisationProduct)availableStokes.get(i)).getLabel());
          }

          // A product already chosen, by an earlier load or the layer menu, is kept; otherwise the
          // first available one is used, so availableStokes must not be empty.
          if(polarisationProduct == PolarisationProduct.UNDEFINED) {
          	polarisationProduct = (PolarisationProduct)availableStokes.get(0);
          System.out.println("$%% " + polarisationProduct.getLabel() + " select changed. @@@###");
          }
          else
            System.out.println("$$$ " + polarisationProduct.getLabel() + " selected. @@@###");

            legendPanel.setText(polarisationProduct.getLabel());
        	// The marker toggle shows when there is more than one product or when the file carries
        	// angle values.
        	legendPanel.setShowMarker(availableStokes.size() > 1 || availableStokes.contains(PolarisationProduct.LPolAng2));

          // On spill only the central region is read; the WCS values stay those of the header,
          // and offsetX, offsetY place the region in the file's pixels.
          if(spill == 1) {
            // E.g. NAXIS1 4000 and a 500-wide cell give xstart 1750; when the crop would reach the
            // far edge, the whole axis is read.
            int CELLWIDTH = viewList.items.get(0).width;
            int CELLHEIGHT = viewList.items.get(0).height;
            int xstart, ystart, view_width, view_height;

            // note: xstart and ystart are 0-index
            xstart = 0;
            if(CELLWIDTH < naxis1) {
              xstart = (naxis1-CELLWIDTH) / 2;
            }

            ystart = 0;
            if(CELLHEIGHT < naxis2) {
              ystart = (naxis2-CELLHEIGHT) / 2;
            }
            offsetX = xstart;
            offsetY = ystart;

            view_width  = CELLWIDTH;
            if(xstart + view_width >= naxis1)
              view_width = naxis1;

            view_height = CELLHEIGHT;
            if(ystart + view_height >= naxis2)
              view_height = naxis2;

            imageWidth = view_width;
            imageHeight = view_height;

            // Only printed; each plane is read at its own size below.
            final long maxDataLengthForPerPixel = availableMemory/imageWidth/imageHeight/4L/10L; // 4: bytes per float
            int view_z_width = header.getIntValue("NAXIS3");
            int nstokes = header.getIntValue("NAXIS4");
            int nplanes = view_z_width;
            // planes are read one at a time
            int read_z_width = 1;

              System.out.println("[availableMemory = " + availableMemory + "]");
              System.out.println("[imageXSize = " + imageWidth + "]");
              System.out.println("[imageYSize = " + imageHeight + "]");
              System.out.println("[maxDataLengthForPerPixel = " + maxDataLengthForPerPixel + "]");
              System.out.println("[readZWidth = " + 1 + "]");

              // The sliders are set up for the full channel count even though the result is one
              // summed plane.
              setChannelCount(view_z_width);
                  currentPlane = new float[imageHeight][imageWidth];
                  for(int y=0; y<imageHeight; y++) {
                    for(int x=0; x<imageWidth; x++) {
                      currentPlane[y][x] = 0.0f;
                    }
                  }

                  // all planes of all stokes parameters are summed up.
                  for(int stokes=0; stokes < nstokes; stokes++) {
                    int z1 = 0;
                    for(int plane=0; plane<nplanes; plane++) {
                      // read_z_width stays 1, so z1 steps one plane at a time, and Math.min keeps
                      // it from passing the last plane.
                      read_z_width = Math.min(read_z_width, view_z_width - z1);
                      int[] readDimArray = new int[4];
                      readDimArray[0] = stokes;
                      readDimArray[1] = z1;
                      readDimArray[2] = ystart;
                      readDimArray[3] = xstart;

                      // Tile corner and size list the FITS axes outermost first: product, channel,
                      // y, x.
                      float[] planeData = (float[])((ImageHDU)f.getHDU(0)).getTiler().getTile(
                          readDimArray, new int[] {1, read_z_width, imageHeight, imageWidth});

                      int doffset = 0;
                        // Unlike the in-memory branch, samples are added without a NaN check, so
                        // any NaN plane value leaves that pixel NaN.
                        for(int i=0; i<read_z_width; i++) {
                          for(int j=0; j<imageHeight; j++) {
                            for(int k=0; k<imageWidth; k++) {
                              currentPlane[j][k] += planeData[doffset];
                              doffset ++;
                            }
                          }
                        }
                      z1 += read_z_width;
                      }
                    }
                  }
                else {
          // Without spill the whole four-axis array is read, and its lengths replace the header
          // sizes in the loops below.
          cube4d = (float[][][][])f.getHDU(0).getKernel();
          width = cube4d[0][0][0].length;
          int height = cube4d[0][0].length;
          int nchan = cube4d[0].length;
          int npol = cube4d.length;

          setChannelCount(nchan);
          imageWidth = width;
          imageHeight = height;

          // One map per product type present; a map is allocated only while its init flag is still
          // false.
          for(int i=1; i<=npol; i++) {
            int p = (int)(crval4 + cdelt4*(i-crpix4));

            StokesType pol = Palette.findByCode(p);
            if(initStokes1 == false && pol == StokesType.I) {
                stokes1_map = new float[imageHeight][imageWidth];
                initStokes1 = true;
            }
            else if(initStokes2 == false && pol == StokesType.Q) {
                stokes2_map = new float[imageHeight][imageWidth];
                initStokes2 = true;
            }
            else if(initStokes3 == false && pol == StokesType.U) {
                stokes3_map = new float[imageHeight][imageWidth];
                initStokes3 = true;
            }
            else if(initStokes4 == false && pol == StokesType.V) {
                stokes4_map = new float[imageHeight][imageWidth];
                initStokes4 = true;
            }
            else if (initPolAngle == false && pol == StokesType.POLA) {
              polangle2_map = new float[imageHeight][imageWidth];
              initPolAngle = true;
            }
            else if (initPolIntInten == false && pol == StokesType.POLI) {
              polint2_map = new float[imageHeight][imageWidth];
              initPolIntInten = true;
            }
          }

          System.out.println("@@@ " + polarisationProduct.getLabel() + " selected. @@@###");
          currentPlane = new float[imageHeight][imageWidth];
          int rangeSet = 0;
          for(int y=0; y<height; y++) {
            for(int x=0; x<width; x++) {
              for(int i=0; i<npol; i++) {
                // Channel values are summed, not averaged. A pixel whose channels are all NaN
                // becomes NaN. cubeMin and cubeMax span every finite value of every product.
                float sum = 0.0f;
                boolean ok = false;
                for(int k=0; k<nchan; k++) {
                  if(!Float.isNaN(cube4d[i][k][y][x])) {
                    if(rangeSet == 0) {
                      cubeMax = cube4d[i][k][y][x];
                      cubeMin = cube4d[i][k][y][x];
                      rangeSet = 1;
                    }
                    else {
                      if(cubeMax < cube4d[i][k][y][x])
                        cubeMax = cube4d[i][k][y][x];
                      if(cube4d[i][k][y][x] < cubeMin)
                        cubeMin = cube4d[i][k][y][x];
                    }
                    ok = true;
                    sum += cube4d[i][k][y][x];
                  }
                }
                // Same code formula as above, with the one-based index i + 1.
                int p = (int)(crval4 + cdelt4*(i+1-crpix4));
                StokesType pol = Palette.findByCode(p);
                if(pol == StokesType.I) {
                    stokes1_map[y][x] = ok ? sum : Float.NaN;
                }
                else if(pol == StokesType.Q) {
                    stokes2_map[y][x] = ok ? sum : Float.NaN;
                }
                else if(pol == StokesType.U) {
                    stokes3_map[y][x] = ok ? sum : Float.NaN;
                }
                else if(pol == StokesType.V) {
                    stokes4_map[y][x] = ok ? sum : Float.NaN;
                }
                else if(pol == StokesType.POLA) {
                    polangle2_map[y][x] = ok ? sum : Float.NaN;
                }
                else if(pol == StokesType.POLI) {
                    polint2_map[y][x] = ok ? sum : Float.NaN;
                }
              }
              // Builds the displayed plane from the summed maps. With Q 3, U 4 and I 10, LPolInt
              // is 5 and LPolDeg 0.5, and LPolAng comes from polarisationAngle. The degree
              // products are NaN where I ≤ 0.
              if(polarisationProduct == PolarisationProduct.I) {
          		currentPlane[y][x] = stokes1_map[y][x];
              }
              else if(polarisationProduct == PolarisationProduct.Q) {
          		currentPlane[y][x] = stokes2_map[y][x];
              }
              else if(polarisationProduct == PolarisationProduct.U) {
          		currentPlane[y][x] = stokes3_map[y][x];
              }
              else if(polarisationProduct == PolarisationProduct.V) {
          		currentPlane[y][x] = stokes4_map[y][x];
              }
              else if(polarisationProduct == PolarisationProduct.LPolAng) {
                currentPlane[y][x] = polarisationAngle(x, y);
              }
              else if(polarisationProduct == PolarisationProduct.LPolAng2) {
                currentPlane[y][x] = polangle2_map[y][x];
              }
              else if(polarisationProduct == PolarisationProduct.LPolInt) {
                currentPlane[y][x] = (float)(Math.hypot(stokes2_map[y][x], stokes3_map[y][x]));
              }
              else if(polarisationProduct == PolarisationProduct.LPolInt2) {
                currentPlane[y][x] = polint2_map[y][x];
              }
              else if(polarisationProduct == PolarisationProduct.LPolDeg) {
                if(stokes1_map[y][x] <= 0)
                    currentPlane[y][x] = Float.NaN;
                else
                    currentPlane[y][x] = (float)(Math.hypot(stokes2_map[y][x], stokes3_map[y][x])) / stokes1_map[y][x];
              }
              else if(polarisationProduct == PolarisationProduct.LPolDeg2) {
                if(stokes1_map[y][x] <= 0)
                    currentPlane[y][x] = Float.NaN;
                else
                    currentPlane[y][x] = polint2_map[y][x] / stokes1_map[y][x];
              }
              else if(polarisationProduct == PolarisationProduct.CPolDeg) {
                if(stokes1_map[y][x] <= 0)
                    currentPlane[y][x] = Float.NaN;
                else
                    currentPlane[y][x] = stokes4_map[y][x] / stokes1_map[y][x];
              }
              else if(polarisationProduct == PolarisationProduct.TPolInt) {
                // Total polarised intensity adds V in quadrature: Q 3, U 4 and V 12 give 13.
                currentPlane[y][x] = (float)(Math.hypot(Math.hypot(stokes2_map[y][x], stokes3_map[y][x]), stokes4_map[y][x]));
              }
              else if(polarisationProduct == PolarisationProduct.TPolInt2) {
                currentPlane[y][x] = (float)(Math.hypot(polint2_map[y][x], stokes4_map[y][x]));
              }
              else if(polarisationProduct == PolarisationProduct.TPolDeg) {
                if(stokes1_map[y][x] <= 0)
                    currentPlane[y][x] = Float.NaN;
                else
                    currentPlane[y][x] = (float)(Math.hypot(Math.hypot(stokes2_map[y][x], stokes3_map[y][x]), stokes4_map[y][x])) / stokes1_map[y][x];
              }
              else if(polarisationProduct == PolarisationProduct.TPolDeg2) {
                if(stokes1_map[y][x] <= 0)
                    currentPlane[y][x] = Float.NaN;
                else
                    currentPlane[y][x] = (float)(Math.hypot(polint2_map[y][x], stokes4_map[y][x])) / stokes1_map[y][x];
              }
            }
          }

          // --------------------------------------
          //  Binning of a vector field is enabled
          // --------------------------------------

					// the bin size is derived from the beam size (BMAJ, BMIN); without a beam, or with one
					// under a pixel, each pixel is its own bin.
					binsize = Math.max(1, (int)(Math.abs(Math.sqrt(Math.PI/2.0 * beamMajor * 0.5*beamMinor) / 3600.0 / cdelt1)));
          // Bins are whole: width 100 with binsize 3 gives 33 bins, and column 99 lies outside
          // every bin. For the size, a 4″ by 4″ beam on 1″ pixels gives sqrt(π/2·4·2) ≈ 3.54, so
          // binsize is 3.
          binxs = width / binsize;
          binys = height / binsize;

					// Angles from the file (LPolAng2) are preferred over angles computed from Q
					// and U.
					if ((availableStokes.contains(PolarisationProduct.LPolAng)) || (availableStokes.contains(PolarisationProduct.LPolAng2))) {
						polangle_smap = new float[binys][binxs];
						polangle_cmap = new int[binys][binxs];
	            for(int y=0; y<binys; y++)
	              for(int x=0; x<binxs; x++) {
	                polangle_smap[y][x] = 0.0f;
	                polangle_cmap[y][x] = 0;
	              }

	            // binning of the angle
	            for(int y=0; y<height; y++) {
	              for(int x=0; x<width; x++) {
	                float angle = 0.0f;
	                if(availableStokes.contains(PolarisationProduct.LPolAng2))
	                	angle = polangle2_map[y][x];
	                else if(availableStokes.contains(PolarisationProduct.LPolAng))
	                	angle = polarisationAngle(x, y);

									if(!Float.isNaN(angle)) {
										int ys = y / binsize;
										int xs = x / binsize;
										if(xs < binxs && ys < binys) {
                    polangle_smap[ys][xs] += angle;
                  polangle_cmap[ys][xs] ++;
                }
              }
            }
          }
          // Empty bins keep a mean of 0.
          for(int y=0; y<binys; y++)
            for(int x=0; x<binxs; x++)
              if(polangle_cmap[y][x] != 0)
                	polangle_smap[y][x] /= (float)(polangle_cmap[y][x]);

					// Intensity-weighted binning: each pixel with a defined intensity and angle
					// adds intensity×angle, its intensity and, where defined, its degree.
					if ((availableStokes.contains(PolarisationProduct.LPolInt)) || (availableStokes.contains(PolarisationProduct.LPolInt2))) {
						polangle_wmap = new float[binys][binxs];
						polint_smap = new float[binys][binxs];
						poldeg_smap = new float[binys][binxs];
						polint_cmap1 = new int[binys][binxs];
						polint_cmap2 = new int[binys][binxs];
          for(int y=0; y<binys; y++) {
            for(int x=0; x<binxs; x++) {
              polangle_wmap[y][x] = 0.0f;
              polint_smap[y][x] = 0.0f;
              poldeg_smap[y][x] = 0.0f;
              polint_cmap1[y][x] = 0;
              polint_cmap2[y][x] = 0;
            }
          }
          for(int y=0; y<height; y++) {
            for(int x=0; x<width; x++) {
              float polint = Float.NaN;
              float poldeg = Float.NaN;

              if (availableStokes.contains(PolarisationProduct.LPolInt2)) {
              		polint = polint2_map[y][x];
              		if (availableStokes.contains(PolarisationProduct.LPolDeg2) && stokes1_map[y][x] > 0) {
          				poldeg = polint2_map[y][x] / stokes1_map[y][x];
              		}
              	}
              else if (availableStokes.contains(PolarisationProduct.LPolInt)) {
              	if ((availableStokes.contains(PolarisationProduct.Q)) && (availableStokes.contains(PolarisationProduct.U))) {
              		polint = (float)(Math.hypot(stokes2_map[y][x], stokes3_map[y][x]));
              		if (availableStokes.contains(PolarisationProduct.LPolDeg) && stokes1_map[y][x] > 0) {
              			poldeg = (float)(Math.hypot(stokes2_map[y][x], stokes3_map[y][x])) / stokes1_map[y][x];
              		}
              	}
              	else {
              		// Without both Q and U every pixel is weighted 1 with degree 1, so the
              		// weighted angle equals the plain mean.
              		polint = 1.0f;
              		poldeg = 1.0f;
              	}
              }
            	if (!Float.isNaN(polint)) {
	              float angle = 0.0f;
	              if(availableStokes.contains(PolarisationProduct.LPolAng2))
	              	angle = polangle2_map[y][x];
	              else if(availableStokes.contains(PolarisationProduct.LPolAng))
	              	angle = polarisationAngle(x, y);

	              if(!Float.isNaN(angle)) {
	                int ys = y / binsize;
	                int xs = x / binsize;
	                if(xs < binxs && ys < binys) {
	                	polangle_wmap[ys][xs] += polint * angle;
	                	polint_smap[ys][xs] += polint;
	                	polint_cmap1[ys][xs]++;
	                	if (!Float.isNaN(poldeg)) {
	                		poldeg_smap[ys][xs] += poldeg;
		                	polint_cmap2[ys][xs]++;
	                	}
	                }
	              }
	            }
            }
          }
          for(int y=0; y<binys; y++)
            for(int x=0; x<binxs; x++) {
              if(polint_cmap1[y][x] != 0) {
                // The weighted angle is divided by the raw intensity sum before that sum is
                // scaled, so the scaling cannot change it. For the scaling, binsize 3 with 6 of 9
                // pixels counted multiplies the sum by 1.5.
                polangle_wmap[y][x] /= polint_smap[y][x];

                // scale partially filled bins up to a full bin.
              	if ((polint_cmap1[y][x] > 0) && (polint_cmap1[y][x] != binsize*binsize))
              		polint_smap[y][x] *= (float)(binsize*binsize) / polint_cmap1[y][x];
              	if ((polint_cmap2[y][x] > 0) && (polint_cmap2[y][x] != binsize*binsize))
              		poldeg_smap[y][x] *= (float)(binsize*binsize) / polint_cmap2[y][x];
              }
            }

            // Statistics in the central region.
            float peak_int, sum_int, sumsq_int;
            float peak_deg, sum_deg, sumsq_deg;
						// The statistics cover the central half of the bins in each direction:
						// binys 40 gives rows 10 to 29. Both peaks start at -10.
						peak_int = -10.0f;
            sum_int = sumsq_int = 0.0f;
            peak_deg = -10.0f;
            sum_deg = sumsq_deg = 0.0f;
            int nbins = 0;
            for(int y=(int)(binys*0.25); y<(int)(binys*0.75); y++) {
              for(int x=(int)(binxs*0.25); x<(int)(binxs*0.75); x++) {
                nbins++;
                if(polint_smap[y][x] > peak_int)
                  peak_int = polint_smap[y][x];
                sum_int += polint_smap[y][x];
                sumsq_int += polint_smap[y][x]*polint_smap[y][x];
                if(poldeg_smap[y][x] > peak_deg)
                  peak_deg = poldeg_smap[y][x];
                sum_deg += poldeg_smap[y][x];
                sumsq_deg += poldeg_smap[y][x]*poldeg_smap[y][x];
              }
            }

            // clip level (mean + 2 sigma) is determined here
            float mean_int = sum_int / nbins;
            // Standard deviation as the root of the mean square minus the squared mean.
            thresh = mean_int + 2.0f*(float)(Math.sqrt(sumsq_int/nbins - mean_int*mean_int));
            float mean_deg = sum_deg / nbins;
            poldeg_thresh = mean_deg + 2.0f*(float)(Math.sqrt(sumsq_deg/nbins - mean_deg*mean_deg));

            // find the peak among the bins above the intensity clip level
            float max_int = -10.0f;
            float max_deg = -10.0f;
            for(int y=(int)(binys*0.25); y<(int)(binys*0.75); y++) {
              for(int x=(int)(binxs*0.25); x<(int)(binxs*0.75); x++) {
                if(polint_smap[y][x] > thresh) {
                  if(polint_smap[y][x] > max_int) {
                    max_int = polint_smap[y][x];
                  }
                  if(poldeg_smap[y][x] > max_deg) {
                    max_deg = poldeg_smap[y][x];
                  }
                }
              }
            }
            // Both clips and both maps are divided by their peak above the intensity clip, so that
            // peak becomes 1: a clip of 2 with a peak of 8 becomes 0.25. Non-positive bins are set
            // to 0.
            thresh /= max_int;
            poldeg_thresh /= max_deg;
            for(int y=0; y<binys; y++) {
              for(int x=0; x<binxs; x++) {
                if(polint_smap[y][x] > 0.0)
                  polint_smap[y][x] /= max_int;
                else
                  polint_smap[y][x] = 0.0f;
                if(poldeg_smap[y][x] > 0.0)
                  poldeg_smap[y][x] /= max_deg;
                else
                  poldeg_smap[y][x] = 0.0f;
              }
            }
          }
          }
        }
        }
        else if(naxis == 3) {
          // Three-axis data: each pixel sums its finite channels and is NaN when it has none;
          // cubeMin and cubeMax cover every finite sample.
          cube3d = (float[][][])f.getHDU(0).getKernel();
          width = cube3d[0][0].length;
          int height = cube3d[0].length;
          int nchan = cube3d.length;

          setChannelCount(nchan);
          imageWidth = width;
          imageHeight = height;
          currentPlane = new float[imageHeight][imageWidth];

          boolean rangeSet = false;
          for(int y=0; y<height; y++) {
            for(int x=0; x<width; x++) {
              boolean ok = false;
              float sum = 0.0f;
              for(int z=0; z<nchan; z++) {
                if(!Float.isNaN(cube3d[z][y][x])) {
                  if(rangeSet) {
                    if(cubeMax < cube3d[z][y][x])
                      cubeMax = cube3d[z][y][x];
                    if(cube3d[z][y][x] < cubeMin)
                      cubeMin = cube3d[z][y][x];
                  } else {
                    cubeMax = cube3d[z][y][x];
                    cubeMin = cube3d[z][y][x];
                    rangeSet = true;
                  }
                  ok = true;
                  sum += cube3d[z][y][x];
                }
              }
              currentPlane[y][x] = ok ? sum : Float.NaN;
            }
          }
        }
        else if(naxis == 2) {
          // Spill mode for images reads only the centred region; getTile takes y before x.
          if(spill == 1) {
						int CELLWIDTH = viewList.items.get(0).width;
            int CELLHEIGHT = viewList.items.get(0).height;
            int xstart, ystart, view_width, view_height;

            xstart = 0;
            if(CELLWIDTH < naxis1) {
              xstart = (naxis1-CELLWIDTH) / 2;
            }

            ystart = 0;
            if(CELLHEIGHT < naxis2) {
              ystart = (naxis2-CELLHEIGHT) / 2;
            }
            offsetX = xstart;
            offsetY = ystart;

            view_width  = CELLWIDTH;
            if(xstart + view_width >= naxis1)
              view_width = naxis1;

            view_height = CELLHEIGHT;
            if(ystart + view_height >= naxis2)
              view_height = naxis2;

            image2d = new float[view_height][view_width];
            // getTile("dimskip" array, "dim" array)
						float[] tmpData2 = (float[])ArrayFuncs.convertArray(((ImageHDU)f.getHDU(0)).getTiler().getTile(
								new int[] {ystart, xstart},
								new int[] {view_height, view_width}), float.class, true);
						int doffset = 0;
						for(int j=0; j<view_height; j++) {
								for(int i=0; i<view_width; i++) {
											image2d[j][i] = tmpData2[doffset];
											doffset ++;
								}
						}
          }
          else {
            // Integer images flagged by isChandra are converted to float; when isHST is set the
            // image comes from HDU 1.
            if(isChandra != 0) {
              int[][] tmpData = (int[][])f.getHDU(0).getKernel();
              int dataWidth = tmpData[0].length;
              int dataHeight = tmpData.length;

              image2d = new float[dataHeight][dataWidth];
              for(int y=0; y<dataHeight; y++) {
                for(int x=0; x<dataWidth; x++) {
                  image2d[y][x] = (float)(tmpData[y][x]);
                }
              }
            }
            else if(isHST != 0)
              image2d = (float[][])ArrayFuncs.convertArray(f.getHDU(1).getKernel(), float.class, true);
            else
              image2d = (float[][])ArrayFuncs.convertArray(f.getHDU(0).getKernel(), float.class, true);
          }

          width = image2d[0].length;
          int height = image2d.length;
          // pixels equal to IGNRVAL are masked; without IGNRVAL none are.
          float ignoreValue = header.containsKey("IGNRVAL") ? header.getIntValue("IGNRVAL") : Float.NaN;

          imageWidth = width;
          imageHeight = height;
          // currentPlane becomes the same array as image2d, so the loop masks in place.
          currentPlane = image2d;
          for(int y=0; y<height; y++)
            for(int x=0; x<width; x++) {
              if(image2d[y][x] == ignoreValue)
                currentPlane[y][x] = Float.NaN;
              else
                currentPlane[y][x] = image2d[y][x];
            }
        }
        else {
          // One-axis data only gets IGNRVAL masking here; its range is found below.
          linedata = (float[])f.getHDU(0).getKernel();
          width = linedata.length;

          // pixels equal to IGNRVAL are masked; without IGNRVAL none are.
          float ignoreValue = header.containsKey("IGNRVAL") ? header.getIntValue("IGNRVAL") : Float.NaN;

          imageWidth = width;
          for(int x=0; x<width; x++)
            if(linedata[x] == ignoreValue)
              linedata[x] = Float.NaN;
        }
        // Set before the range and rendering steps, so a failure after this point still leaves
        // loaded true.
        loaded = true;

        if(naxis >= 2) {
          int rangeSet = 0;
          centralPixelCount = 0;
          if(polarisationProduct != PolarisationProduct.LPolDeg && polarisationProduct != PolarisationProduct.LPolDeg2) {
            // The default range comes from the central 70 percent: 100 rows give rows 15 to 84.
            // Degree products use a fixed 0..1 instead.
            for(int y=(int)(imageHeight*0.15); y<(int)(imageHeight*0.85); y++)  {
              for(int x=(int)(imageWidth*0.15); x<(int)(imageWidth*0.85); x++) {
                float ztmp = currentPlane[y][x];
                if(!Float.isNaN(ztmp)) {
                  if(rangeSet == 0) {
                    minValue = ztmp;
                    maxValue = ztmp;
                    rangeSet = 1;
                  }
                  else {
                    if(minValue > ztmp)
                      minValue = ztmp;
                    if(maxValue < ztmp)
                      maxValue = ztmp;
                  }
                  centralPixelCount ++;
                }
              }
            }
          }
          else {
          	minValue = 0.0f;
          	maxValue = 1.0f;
          }

          // for HST and Spitzer images, the levels are estimated statistically
          // by a linear fit to the sorted pixel values with iterative 3-sigma clipping.
          if(isHST != 0
              || telescop.toLowerCase().equals("spitzer")) {
            // The sample draws from the finite pixels of the whole plane, not only the central
            // region.
            ArrayList<Float> ylh_lin = new ArrayList<>();

            for(int y=0; y<imageHeight; y++) {
              for(int x=0; x<imageWidth; x++) {
                float ztmp = currentPlane[y][x];
                if(!Float.isNaN(ztmp)) {
                  int accept = 0;
                  // Each finite pixel is kept with probability 1000/centralPixelCount, giving
                  // about 1000 samples. Under the degree products centralPixelCount stays 0, so
                  // every finite pixel is kept.
                  if(centralPixelCount <= 1000)
                    accept = 1;
                  else if(Math.random() < 1000.0/centralPixelCount) // sample about 1000 pixels
                    accept = 1;
                  if(accept == 1) {
                    ylh_lin.add(ztmp);
                  }
                }
              }
            }

            // The sorted sample is fitted with a straight line of value against rank, pivoting on
            // the median, with up to five rounds of 3-sigma clipping.
            Collections.sort(ylh_lin);
            int number = ylh_lin.size();

            final double index_mdunj = 0.5*(number-1); // 0-indexed median position
            double yl_mdun;
            // E.g. 4 values give index 1.5 and the mean of entries 1 and 2; 5 values give entry 2.
            if(number % 2 == 0) {
              int index_mdun = (int)(Math.floor(index_mdunj));
              yl_mdun = 0.5*(ylh_lin.get(index_mdun) + ylh_lin.get(index_mdun+1));
            }
            else {
              yl_mdun = ylh_lin.get((int)(Math.round(index_mdunj))).floatValue();
            }

            // prepare mask
            final boolean[] clip_mask = new boolean[number];
            for(int i=0; i<number; i++)
                clip_mask[i] = true;

            int real_number = number;
            double alpha = 0.0;
            double alpha_before = 0.0;
            final double slimit = 3.0; // sigma limit
            int limit_iterate = 5;

            for(int iter=0; iter<limit_iterate; iter ++) {
              // Least-squares slope through the median point over the points still in the mask; a
              // clipped point is never restored.
              double mulf = 0.0, mulg = 0.0;
              for(int i=0; i<number; i++) {
                if(clip_mask[i] == true) {
                  double deltaj = i - index_mdunj;
                  mulf += deltaj*(ylh_lin.get(i).floatValue() - yl_mdun);
                  mulg += deltaj*deltaj;
                }
              }
              alpha = mulf/mulg;

              if(iter == 0)
                alpha_before = alpha;

              double sumsq = 0.0;
              for(int i=0; i<number; i++) {
                if(clip_mask[i] == true) {
                  double residual = ylh_lin.get(i).floatValue() - (alpha*(i - index_mdunj) + yl_mdun);
                  sumsq += residual*residual;
                }
              }
              // The variance divides by the count from before this round's clipping.
              double variance = sumsq/real_number;
              double sigma = Math.sqrt(variance);
              for(int i=0; i<number; i++) {
                double residual = ylh_lin.get(i).floatValue() - (alpha*(i - index_mdunj) + yl_mdun);
                if(Math.abs(residual) > sigma*slimit)
                  clip_mask[i] = false;
              }
              int NumberBeforeClip = real_number;
              real_number = 0;
              for(int i=0; i<number; i++) {
                if(clip_mask[i] == true)
                  real_number ++;
              }
              // Stops when nothing was clipped, when fewer than half remain, or when the slope is
              // not positive; the last two cases revert to the first-round slope.
              if(real_number == NumberBeforeClip) {
                System.out.println("no more pix to remove. iterative clipping stopped.");
                break;
              }
              if(real_number < number / 2) {
                alpha = alpha_before;
                System.out.println("too much pix rejected. iterative clipping stopped.");
                break;
              }
              if(alpha <= 0.0) {
                alpha = alpha_before;
                System.out.println("the bulk of pix have the same value? iterative clipping stopped.");
                break;
              }
            }
            // The fitted line at both ends of the sample sets the range, widened by its own span
            // on each side: ends 10 and 20 give minValue 0 and maxValue 30.
            double yl_lower = alpha*(0 - index_mdunj) + yl_mdun;
            double yl_upper = alpha*(number-1 - index_mdunj) + yl_mdun;

            minValue = (float)yl_lower - (float)(yl_upper-yl_lower);
            maxValue = (float)yl_upper + (float)(yl_upper-yl_lower);
          }

          for(ImagePanel c : viewList.items) {
            c.setImage(renderData(0, 0, c));
            // With at most one product the cell resets to zoom 1 and centres; otherwise only the
            // legend repaints and the view is kept.
            if(availableStokes.size() <= 1) {
              c.zoom = 1.0;
              c.centerImage();
            }
            else
            	legendPanel.repaint();
            c.checkResize(true);
            c.repaint();
          }
        }
        else if(naxis == 1) {
          // The one-axis range spans every finite value, and the cells get a 10 by 10 placeholder
          // image.
          int rangeSet = 0;
          for(int x=0; x<width; x++) {
            final float ztmp = linedata[x];
            if(!Float.isNaN(ztmp)) {
              if(rangeSet == 0) {
                minValue = ztmp;
                maxValue = ztmp;
                rangeSet = 1;
              }
              else {
                if(minValue > ztmp)
                  minValue = ztmp;
                if(maxValue < ztmp)
                  maxValue = ztmp;
              }
            }
          }

          for(ImagePanel c : viewList.items) {
            c.setImage(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB));
            c.zoom = 1.0;
            c.repaint();
          }
        }

        // Runs only after a completed load, so controls and menu follow the new layout.
        updateControlVisibility();
        buildMenu();
      }
			catch(OutOfMemoryError me) {
          System.out.println("Too big data...");
      }
			catch(Exception ef) {
            ef.printStackTrace();
      }

        long availableMemory3 = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
            + Runtime.getRuntime().freeMemory();
        System.out.println("[availableMemory = " + availableMemory3 + "]");
		} // loadFile


    /**
     * Resamples currentPlane along the guide line into a rotated slice and draws it in the P-V
     * tile's anchor cell. guidePoints must hold a point and pvPanel must be set; with two points
     * the cursor supplies the band's third point.
     */
    final
    void renderSlice(ImagePanel view) {
        Point2D.Double p1 = guidePoints.get(0);
        Point2D.Double p2 = new Point2D.Double();
        Point2D.Double p3 = new Point2D.Double();
        if (guidePoints.size()>=2) {
            p2 = guidePoints.get(1);
            if (guidePoints.size()==2) {
                p3 = pixelToCell(pvCursorPoint, view);
            } else if (guidePoints.size()==3) {
                p3 = guidePoints.get(2);
            }
            // The band polygon is computed in image cells over an nx by ny area.
            guideBandPoints = mirrorEdgePoints(p1, p2, p3, new Dimension(nx, ny));
        } else {
            // With one point, the cursor sets the direction.
            Point2D.Double p0 = pixelToCell(pvCursorPoint, view);
            p2.x = p0.x;
            p2.y = p0.y;
        }

        guideEnds = edgePointsForLine(p1, p2, new Dimension(nx, ny));

        // atan gives (-90°, 90°), and a negative slope is moved up by 180°, so slope -1 gives
        // 135°. A vertical line is set to 90° without dividing.
        if (p2.getX() == p1.getX()) {
            sliceAngle = Math.toRadians(90d);
        } else {
            double m = (p2.y - p1.y) / (p2.x - p1.x);
            sliceAngle = Math.atan(m);
            // To account for a negative gradient
            if (m < 0) {
                sliceAngle += Math.toRadians(180d);
            }
        }

        Point2D.Double rp1 = new Point2D.Double(guideEnds.get(0).getX(), guideEnds.get(0).getY());
        Point2D.Double rp2 = new Point2D.Double(guideEnds.get(1).getX(), guideEnds.get(1).getY());

        // The midpoint of the two edge points is the rotation centre for every frame conversion
        // below.
        double mx = 0.5 * (rp1.x + rp2.x);
        double my = 0.5 * (rp1.y + rp2.y);
        Point2D.Double refPoint = new Point2D.Double(mx, my);

        Point2D.Double rp3 = new Point2D.Double(); //blank for unused case
        Point2D.Double rp4 = new Point2D.Double(); //blanks for unused case
        Point2D.Double rp5 = new Point2D.Double(); //blanks for unused case
        Point2D.Double rp6 = new Point2D.Double(); //blanks for unused case
        int ru = 0, lu = 0;
        // The along-line extent comes from the band corners (regular) or the edge points (thin),
        // measured in the rotated frame.
        if (roiShape.equals("regular")) {
            rp3 = new Point2D.Double(guideBandPoints.get(0).getX(), guideBandPoints.get(0).getY());
            rp4 = new Point2D.Double(guideBandPoints.get(1).getX(), guideBandPoints.get(1).getY());
            rp5 = new Point2D.Double(guideBandPoints.get(2).getX(), guideBandPoints.get(2).getY());
            rp6 = new Point2D.Double(guideBandPoints.get(3).getX(), guideBandPoints.get(3).getY());

            Point2D.Double prp3 = toRotatedFrame(rp3, refPoint);
            Point2D.Double prp4 = toRotatedFrame(rp4, refPoint);
            Point2D.Double prp5 = toRotatedFrame(rp5, refPoint);
            Point2D.Double prp6 = toRotatedFrame(rp6, refPoint);

            ru = (int) Math.max(Math.max(prp3.x, prp4.x), Math.max(prp5.x, prp6.x));
            lu = (int) Math.min(Math.min(prp3.x, prp4.x), Math.min(prp5.x, prp6.x));
        } else if (roiShape.equals("thin")) {
            Point2D.Double prp3 = toRotatedFrame(rp1, refPoint);
            Point2D.Double prp4 = toRotatedFrame(rp2, refPoint);
            ru = (int) Math.max(prp3.x, prp4.x);
            lu = (int) Math.min(prp3.x, prp4.x);
        }

        // The four rotated corners of the plane give the largest across-line distance; the slice
        // spans that distance both ways, so it is symmetric about the line.
        Point2D.Double co = new Point2D.Double(0.0, 0.0);
        Point2D.Double ro = new Point2D.Double(0.0, currentPlane.length-1);
        Point2D.Double lo = new Point2D.Double(currentPlane[0].length-1, 0.0);
        Point2D.Double un = new Point2D.Double(currentPlane[0].length-1, currentPlane.length-1);

        Point2D.Double pco = toRotatedFrame(co, refPoint);
        Point2D.Double pro = toRotatedFrame(ro, refPoint);
        Point2D.Double plo = toRotatedFrame(lo, refPoint);
        Point2D.Double pun = toRotatedFrame(un, refPoint);

        int top = (int) Math.max(Math.max(pco.y, pro.y), Math.max(plo.y, pun.y));
        int bottom = (int) Math.min(Math.min(pco.y, pro.y), Math.min(plo.y, pun.y));

        int halfHeight = Math.max(Math.abs(top), Math.abs(bottom));
        int low = -halfHeight;

        // w samples along the line by h across; slice is indexed [along][across].
        int w = ru - lu + 1;
        int h = halfHeight - low + 1;

        float[][] slice = new float[w][h];

        for (int yo = lu; yo <= ru; yo++) {
            for (int zo = low; zo <= halfHeight; zo++) {
                Point p = new Point(yo,zo);
                // Each rotated grid point goes back to image cells and is sampled bilinearly.
                Point2D.Double p2a = toImageFrame(p, refPoint);
                double x = p2a.x;
                double y = p2a.y;

                double sv;

                // Bilinear interpolation
                int x0 = (int) Math.floor(x);
                int y0 = (int) Math.floor(y);
                // x0 + 1 and y0 + 1 must exist, so points in the last row or column also count as
                // outside.
                if (x0 < 0 || x0 >= currentPlane[0].length-1 || y0 < 0 || y0 >= currentPlane.length-1 || Float.isNaN(currentPlane[y0][x0]) || Float.isNaN(currentPlane[y0][x0+1]) || Float.isNaN(currentPlane[y0+1][x0]) || Float.isNaN(currentPlane[y0+1][x0+1])) {
                    sv = Double.NaN;
                } else {
                    x -= Math.floor(x);
                    double sx = 1 - x;
                    double s1;
                    double s2;

                    // A weight near 0 drops its term: with x 0.25 the row value is 0.75·left +
                    // 0.25·right.
                    if (!(x<1e-06 && x>-1e-06)) {
                        if (!(sx<1e-06 && sx>-1e-06)) {
                            s1 = x * currentPlane[y0][x0+1] + sx * currentPlane[y0][x0];
                            s2 = x * currentPlane[y0+1][x0+1] + sx * currentPlane[y0+1][x0];
                        } else {
                            s1 = x * currentPlane[y0][x0+1];
                            s2 = x * currentPlane[y0+1][x0+1];
                        }
                    } else {
                        s1 = sx * currentPlane[y0][x0];
                        s2 = sx * currentPlane[y0+1][x0];
                    }

                    y -= Math.floor(y);
                    double sx2 = 1 - y;

                    if (!(y<1e-06 && y>-1e-06)) {
                        if (!(sx2<1e-06 && sx2>-1e-06)) {
                            sv = y * s2 + sx2 * s1;
                        } else {
                            sv = y * s2;
                        }
                    } else {
                        sv = sx2 * s1;
                    }
                }

                if (Double.isNaN(sv)) {
                    // Row index halfHeight - zo puts the largest rotated y in row 0, flipping the
                    // slice vertically.
                    slice[yo-lu][halfHeight-zo] = Float.NaN; //for flipping vertically
                } else {
                    slice[yo-lu][halfHeight-zo] = (float) sv; //for flipping vertically
                }
            }
        }

        // The scan starts from slice[0][0] even when it is NaN and restarts from the first real
        // value; if every sample is NaN both limits stay NaN.
        float sliceMax = slice[0][0];
        float sliceMin = slice[0][0];
        for (int x=0; x<slice.length; x++) {
            for (int y=0; y<slice[0].length; y++) {
                if (!Float.isNaN(slice[x][y])) {
                    if (Float.isNaN(sliceMax) || Float.isNaN(sliceMin)) {
                        sliceMax = slice[x][y];
                        sliceMin = slice[x][y];
                    } else {
                        if (sliceMax < slice[x][y]) {
                            sliceMax = slice[x][y];
                        }
                        if (slice[x][y] < sliceMin) {
                            sliceMin = slice[x][y];
                        }
                    }
                }
            }
        }

        // The slice and its range replace the P-V tile's plane and display range.
        pvPanel.currentPlane = slice;
        pvPanel.maxValue = sliceMax;
        pvPanel.minValue = sliceMin;

        // update the linked ImagePanel
        final ImagePanel target = pvPanel.viewList.anchorCell;
        // renderRegion gets width h and height w, matching slice[w][h] read as data[row][col], so
        // each along-line position becomes one image row.
        target.setImage(pvPanel.renderRegion(
            0,
            0,
            h,
            w,
            target,
            pvPanel.currentPlane
        ));

        // Initialize zoom level if this is the first render
        if (firstSliceRender) {
            target.zoom = view.zoom;
            firstSliceRender = false;
        }

        // A pending reset is applied only while no panel is selected
        boolean anySelected = target.selected;
        if (!anySelected) {
            for (final ImagePanel panel : pvPanel.viewList.items) {
                if (panel.selected) {
                    anySelected = true;
                    break;
                }
            }
        }
        // The cells take the anchor's vertical offset so they line up with it.
        if (pendingRedraw && !anySelected) {
            target.centerImage();

            for (final ImagePanel panel : pvPanel.viewList.items) {
                if (panel.image != null) {
                    panel.offsetY = target.offsetY;
                    panel.centerImage();
                }
            }
        }

        target.repaint();
    }

    /**
     * Rotates by -sliceAngle about r: at 90°, r + (0, 1) becomes (1, 0).
     */
    private Point2D.Double toRotatedFrame(final Point2D.Double p, Point2D.Double r) {
        final double cx = r.x;
        final double cy = r.y;

        //Rotate point so that slice is "horizontal", allowing for easy index trimming
        double dx = p.getX() - cx;
        double dy = p.getY() - cy;
        double sin = Math.sin(sliceAngle);
        double cos = Math.cos(sliceAngle);
        double x = dx * cos + dy * sin;
        double y = -dx * sin + dy * cos;
        return new Point2D.Double(x, y);
    }

    /**
     * Inverse of toRotatedFrame: at 90°, (1, 0) becomes r + (0, 1).
     */
    private Point2D.Double toImageFrame(final Point p, Point2D.Double r) {
        final double cx = r.x;
        final double cy = r.y;

        //Rotate back to image frame before sampling
        double x = Math.cos(sliceAngle) * p.getX() - Math.sin(sliceAngle) * p.getY() + cx;
        double y = Math.sin(sliceAngle) * p.getX() + Math.cos(sliceAngle) * p.getY() + cy;
        return new Point2D.Double(x, y);
    }

    /**
     * Builds the position-velocity image: for every along-line position and channel it sums
     * samples across the band width and over the outer cube axis. guideEnds must already hold the
     * edge points set by drawGuides or renderSlice.
     */
    final
    void renderProfile(ImagePanel view) {
        Point2D.Double p1 = guidePoints.get(0);
        Point2D.Double p2 = new Point2D.Double();
        if (roiShape.equals("regular")) {
            p2 = guidePoints.get(1);
        } else if (roiShape.equals("thin")) {
            Point2D.Double p0 = pixelToCell(pvCursorPoint, view);
            p2.x = p0.x;
            p2.y = p0.y;
        }
        if (p2.getX() == p1.getX()) {
            sliceAngle = Math.toRadians(90d);
        } else {
            double m = (p2.y - p1.y) / (p2.x - p1.x);
            sliceAngle = Math.atan(m);
            // To account for a negative gradient
            if (m < 0) {
                sliceAngle += Math.toRadians(180d);
            }
        }

        Point2D.Double rp1 = new Point2D.Double(guideEnds.get(0).getX(), guideEnds.get(0).getY());
        Point2D.Double rp2 = new Point2D.Double(guideEnds.get(1).getX(), guideEnds.get(1).getY());
        double mx = 0.5 * (rp1.x + rp2.x);
        double my = 0.5 * (rp1.y + rp2.y);
        Point2D.Double refPoint = new Point2D.Double(mx, my);

        Point2D.Double rp3 = new Point2D.Double(); //blank for unused case
        Point2D.Double rp4 = new Point2D.Double(); //blanks for unused case
        Point2D.Double rp5 = new Point2D.Double(); //blanks for unused case
        Point2D.Double rp6 = new Point2D.Double(); //blanks for unused case
        int ru = 0, lu = 0, rl = 0, ll = 0;
        if (roiShape.equals("regular")) {
            rp3 = new Point2D.Double(guideBandPoints.get(0).getX(), guideBandPoints.get(0).getY());
            rp4 = new Point2D.Double(guideBandPoints.get(1).getX(), guideBandPoints.get(1).getY());
            rp5 = new Point2D.Double(guideBandPoints.get(2).getX(), guideBandPoints.get(2).getY());
            rp6 = new Point2D.Double(guideBandPoints.get(3).getX(), guideBandPoints.get(3).getY());

            Point2D.Double prp3 = toRotatedFrame(rp3, refPoint);
            Point2D.Double prp4 = toRotatedFrame(rp4, refPoint);
            Point2D.Double prp5 = toRotatedFrame(rp5, refPoint);
            Point2D.Double prp6 = toRotatedFrame(rp6, refPoint);

            ru = (int) Math.max(Math.max(prp3.x, prp4.x), Math.max(prp5.x, prp6.x));
            lu = (int) Math.min(Math.min(prp3.x, prp4.x), Math.min(prp5.x, prp6.x));
            // The band half-width is the across-line distance of the first band corner; thin mode
            // samples the line alone.
            rl = (int) Math.abs(prp3.y);
            ll = -rl;
        } else if (roiShape.equals("thin")) {
            Point2D.Double prp3 = toRotatedFrame(rp1, refPoint);
            Point2D.Double prp4 = toRotatedFrame(rp2, refPoint);

            ru = (int) Math.max(prp3.x, prp4.x);
            lu = (int) Math.min(prp3.x, prp4.x);
            rl = 0;
            ll = 0;
        }
        // Rows are positions along the line and columns the nz channels.
        final int height = ru - lu + 1;
        final int width = nz;

        float[][] pvImage = new float[height][width];

        // Only three- and four-axis data fill pvImage; for any other naxis it stays all zeros.
        if (naxis==4 || naxis==3) {
            for (int z=0; z<width; z++) { // For number of channels
                for (int yo=lu; yo<=ru; yo++) {
                    double sum = 0.0;
                    boolean allNaN = true;
                    for (int zp=ll; zp<=rl; zp++) { //for depth
                        Point p = new Point(yo, zp);
                        Point2D.Double p2a = toImageFrame(p, refPoint);
                        double x = p2a.x;
                        double y = p2a.y;
                        // A four-axis cube adds every outer entry; a three-axis cube is read once,
                        // since sampleCube then ignores f.
                        for (int f=0; f<(naxis==4 ? cube4d.length : 1); f++) {
                            double sv = sampleCube(x, y, z, f);
                            if (!Double.isNaN(sv)) {
                                allNaN = false;
                                sum += sv;
                            }
                        }
                    }
                    // Only finite samples are added: a band 3 deep over 2 products adds up to 6
                    // samples per cell, and a cell with none is NaN.
                    pvImage[yo-lu][z] = allNaN ? Float.NaN : (float) sum;
                }
            }
        }

        float pvMax = Float.NaN;
        float pvMin = Float.NaN;
        for (int x=0; x<height; x++) {
            for (int y=0; y<width; y++) {
                if (!Float.isNaN(pvImage[x][y])) {
                    if (!Float.isNaN(pvMax) && !Float.isNaN(pvMin)) {
                        if (pvMax < pvImage[x][y]) {
                            pvMax = pvImage[x][y];
                        }
                        if (pvImage[x][y] < pvMin) {
                            pvMin = pvImage[x][y];
                        }
                    } else {
                        pvMax = pvImage[x][y];
                        pvMin = pvImage[x][y];
                    }
                }
            }
        }

        pvPanel.cube = new float[1][height][width];
        // The freshly allocated inner array is replaced by pvImage, so pvPanel.cube[0] and
        // pvImage are the same array.
        pvPanel.cube[0] = pvImage;
        pvPanel.cubeMax = pvMax;
        pvPanel.cubeMin = pvMin;
        final ImagePanel target2 = pvPanel.viewList.items.get(0);
        // Width nz and height equal to the number of positions, so channels run across the image.
        target2.setImage(pvPanel.renderScaled(
            0,
            0,
            width,
            height,
            target2,
            pvPanel.cube[0],
            pvPanel.cubeMin,
            pvPanel.cubeMax
        ));

        // For first render, take over the zoom of the source view
        if (firstProfileRender) {
            target2.zoom = view.zoom;
            firstProfileRender = false;
        }

        // Unlike the slice cell, this one is recentred on every render.
        target2.centerImage();
        target2.repaint();
        // The pending flags are cleared once at least two guide points exist.
        if (guidePoints.size() >= 2 && (pendingRefresh || pendingUpdate)) {
            pendingRefresh = false;
            pendingUpdate = false;
        }
    }

    /**
     * Writes a spectrum from the cube into the spectrum tile. "single" reads one pixel, "sparse"
     * averages nine points on a 3×3 grid from the first corner to the cursor, and "full" averages
     * the rectangle between two corners. Coordinates are truncated to ints and NaN samples are not
     * skipped.
     */
    final
    void renderSpectrum(ImagePanel view) {
        System.out.println("spMode = "+sparseMode);
        // Spectra read only the first entry of the outermost cube axis (a 3-axis cube is cube3d).
        final float[][][] planes = (naxis == 3) ? cube3d : cube4d[0];
        int channels = planes.length;
        float [] spectrum = new float[channels];

        Point2D.Double pf = specCorners.get(0);
        Point2D.Double ps = new Point2D.Double();
        if (sparseMode.equals("single")) {

            for (int i=0; i<channels; i++) {
                spectrum[i] = planes[i][(int) (pf.y)][(int) (pf.x)];
            }
        } else if (sparseMode.equals("sparse")) {
            ps = pixelToCell(specCursorPoint, view);
            int sx = (int) pf.x;
            int sy = (int) pf.y;
            int ex = (int) ps.x;
            int ey = (int) ps.y;
            System.out.println("point[0] = ("+sx+", "+sy+"),  point[1] = ("+ex+", "+ey+")");
            for (int i=0; i<channels; i++) {
                spectrum[i] = planes[i][sy][sx];
                spectrum[i] += planes[i][sy][(sx+ex)/2];
                spectrum[i] += planes[i][sy][ex];
                spectrum[i] += planes[i][(sy+ey)/2][sx];
                spectrum[i] += planes[i][(sy+ey)/2][(sx+ex)/2];
                spectrum[i] += planes[i][(sy+ey)/2][ex];
                spectrum[i] += planes[i][ey][sx];
                spectrum[i] += planes[i][ey][(sx+ex)/2];
                spectrum[i] += planes[i][ey][ex];
                // The nine points are the corners, edge midpoints and centre of the box, with
                // integer midpoints.
                spectrum[i] /= 9d;
            }
        } else if (sparseMode.equals("full")) {
            System.out.println("spROIPoints.size = "+specCorners.size());
            int sx = (int) pf.x;
            int sy = (int) pf.y;
            ps = specCorners.get(1);
            int ex = (int) ps.x;
            int ey = (int) ps.y;
            System.out.println("point[0] = {"+sx+", "+sy+"},  point[1] = {"+ex+", "+ey+"}");
            for (int i=0; i<channels; i++) {
                spectrum[i] = 0;
                for (int y=Math.min(sy, ey); y<=Math.max(sy, ey); y++) {
                    for (int x=Math.min(sx, ex); x<=Math.max(sx, ex); x++) {
                        spectrum[i] += planes[i][y][x];
                    }
                }
                // E.g. corners (2, 3) and (4, 5) cover 3×3 pixels, and the sum is divided by 9.
                spectrum[i] /= (Math.abs(ex-sx)+1)*(Math.abs(ey-sy)+1);
            }
        }

        // The tile repaints from axisSamples.
        specPanel.axisSamples = spectrum;

        final ImagePanel target3 = specPanel.viewList.items.get(0);
        target3.repaint();

        // Sparse flags are cleared only once two corners exist.
        if (specCorners.size() >= 2 && (sparseVisible || sparseDashed)) {
            sparseVisible = false;
            sparseDashed = false;
        }
    }

    /**
     * Same bilinear rule as the slice sampler, applied to plane z of cube entry f (of cube3d for a
     * 3-axis cube); returns NaN off the grid edge or next to a NaN.
     */
    private double sampleCube(double x, double y, int z, int f) {
        final float[][] plane = (naxis == 3) ? cube3d[z] : cube4d[f][z];
        // Bilinear interpolation
        final int x0 = (int) Math.floor(x);
        final int y0 = (int) Math.floor(y);
        if (x0 < 0 || x0 >= plane[0].length-1 || y0 < 0 || y0 >= plane.length-1 || Float.isNaN(plane[y0][x0]) || Float.isNaN(plane[y0][x0+1]) || Float.isNaN(plane[y0+1][x0]) || Float.isNaN(plane[y0+1][x0+1])) {
            return Double.NaN;
        } else {
            x -= Math.floor(x);
            final double sx = 1 - x;
            double s1;
            double s2;

            if (!(x<1e-06 && x>-1e-06)) {
                if (!(sx<1e-06 && sx>-1e-06)) {
                    s1 = x * plane[y0][x0+1] + sx * plane[y0][x0];
                    s2 = x * plane[y0+1][x0+1] + sx * plane[y0+1][x0];
                } else {
                    s1 = x * plane[y0][x0+1];
                    s2 = x * plane[y0+1][x0+1];
                }
            } else {
                s1 = sx * plane[y0][x0];
                s2 = sx * plane[y0+1][x0];
            }

            y -= Math.floor(y);
            final double sx2 = 1 - y;

            if (!(y<1e-06 && y>-1e-06)) {
                if (!(sx2<1e-06 && sx2>-1e-06)) {
                    return y * s2 + sx2 * s1;
                } else {
                    return y * s2;
                }
            } else {
                return sx2 * s1;
            }
        }
    }

    final
    void buildLayerMenu(ArrayList list) {
        // A new menu is built on every call, so items from an earlier product list are dropped.
        layerMenu = null;
        layerMenu = new JPopupMenu();
        addLayerItems(list, layerMenu);
    }

    private
    void buildMenu() {
        // Likewise for the context menu after every layout change.
        contextMenu = null;
        contextMenu = new JPopupMenu();
        populateMenu(contextMenu);
    }

    private
    void copyFrom(CellPanel displayPanel) {
        // Array references are copied, so the linked tile reads the same cube. loaded is set even
        // though no plane is built here.
        naxis = displayPanel.naxis;
        if(displayPanel.naxis == 4) {
            cube4d = displayPanel.cube4d;
        } else if(displayPanel.naxis == 3) {
            cube3d = displayPanel.cube3d;
        }

        datasetId = displayPanel.datasetId;

        loaded = true;
    }

    /**
     * Clears all three caches so the statistics and clip are recomputed, then rebuilds the current
     * map from the channel panels. The slider value is divided by 100, so 150 means a 1.5-sigma
     * clip.
     */
    public final
    void updateXYMap() {
        System.out.println("[updateXYMap][[[[");
        fluxStatsReady = false;
        momentRangesReady = false;
        thresholdReady = false;
        if (viewList.layout.equals("momentmap-0")) {
            ChannelPanel channelPanel = momentSource;
            buildMoment0(channelPanel.slider.channelPairs(), levelSlider.getValue() / 100.0);
        } else if (viewList.layout.equals("momentmap-1")) {
            ChannelPanel channelPanel = momentSource;
            buildMoment1(channelPanel.slider.channelPairs(), levelSlider.getValue() / 100.0);
        } else if (viewList.layout.equals("momentmap-2")) {
            ChannelPanel channelPanel = momentSource;
            buildMoment2(channelPanel.slider.channelPairs(), levelSlider.getValue() / 100.0);
        } else if (viewList.layout.equals("momentmap-t")) {
            ChannelPanel channelPanel = momentSource;
            buildPeakMap(channelPanel.slider.channelPairs(), levelSlider.getValue() / 100.0);
        } else if (viewList.layout.equals("channelmap")) {
            ChannelPanel channelPanelM = momentSource;
            SimpleChannelPanel channelPanel = channelSource;
            buildChannelMap(channelPanelM.slider.channelPairs(), channelPanel.slider.firstChannelStart());
        }
    }

    public final
    void showMoment0() {
        // {0, Integer.MAX_VALUE} is clamped to every channel in computeMoments; moment 0's display
        // does not use the clip. The caches are left as they are.
        int[] range = new int[]{0, Integer.MAX_VALUE};
        buildMoment0(range, -Double.MAX_VALUE);
    }

    private
    void buildMoment0(int[] range, double clipLevel) {
        try {
            cubeBuffer = null;
            // The grid is rebuilt and the layout set before computing, so computeMoments sizes its
            // crop from the new first cell.
            rebuildViews("normal", 1);
            setViewType("momentmap-0");
            Fits fits = new Fits(filePath);
            computeMoments(fits, 0, range, clipLevel, "none");
            setMomentMap(0);
            updateControlVisibility();
            buildMenu();
        } catch(Exception ex) {
            // Failures leave the current view as it is
        }
    }

    public final
    void showMoment1() {
        // While keepMomentStats is set, momentRangesReady and thresholdReady keep their values.
        if(!keepMomentStats) {
            momentRangesReady = false;
            thresholdReady = false;
        }

        // Every channel with a 1.5-sigma clip.
        int[] range = new int[]{0, Integer.MAX_VALUE};
        buildMoment1(range, 1.5d);
    }

	
	static void printBanner() {
		System.out.println("%%%%%%%% drawImageOnSpecMaster() %%%%%%%%%%%%%%");
	}

	final void drawSelectionBox(Graphics2D g2D, ImagePanel gridCell) {
		// Expects at least one corner. With one, the opposite corner follows specCursorPoint; with two,
		// the box is fixed.
		Point point2 = cellToPixel(specCorners.get(0), gridCell);
		Point2D.Double point2D = new Point2D.Double();
		if (specCorners.size() == 1) {
			point2D = pixelToCell(specCursorPoint, gridCell);
		} else if (specCorners.size() == 2) {
			point2D = specCorners.get(1);
		}
		Point point = cellToPixel(point2D, gridCell);
		// Filled with translucent cyan and then outlined in solid cyan, in panel pixels.
		g2D.setPaint(new Color(0.0f, 1.0f, 1.0f, 0.4f));
		g2D.fillRect((int) Math.min(point2.getX(), point.getX()),
			(int) Math.min(point2.getY(), point.getY()),
			(int) Math.abs(point2.getX() - point.getX()),
			(int) Math.abs(point2.getY() - point.getY())
		);
		g2D.setPaint(Color.CYAN);
		g2D.drawRect((int) Math.min(point2.getX(), point.getX()),
			(int) Math.min(point2.getY(), point.getY()),
			(int) Math.abs(point2.getX() - point.getX()),
			(int) Math.abs(point2.getY() - point.getY())
		);
	}
	
	/**
	 * Draws a natural cubic spline through the control points, one unit of parameter per segment,
	 * and stores its samples in curvePoints for updateCurveImage. In "thin" mode a moved cursor
	 * acts as an extra last point.
	 */
	final void drawSpline(Graphics2D g2D, ImagePanel gridCell) {
		g2D.setPaint(Color.YELLOW);
		// With one point, the line goes to curveCursorPoint, which is used as screen coordinates
		// without conversion.
		if (controlPoints.size() == 1) {
			Point point = cellToPixel(controlPoints.get(0), gridCell);
			Point point2 = curveCursorPoint;
			g2D.draw(new Line2D.Double(point.getX(), point.getY(),
				point2.getX(), point2.getY())
			);
		} else if (controlPoints.size() >= 2) {
			boolean cursorMoved = false;
			// The cursor counts as moved when its cell position differs from the last control
			// point.
			if (controlPoints.get(controlPoints.size() - 1).getX() != pixelToCell(curveCursorPoint, gridCell).getX() 
				|| controlPoints.get(controlPoints.size() - 1).getY() != pixelToCell(curveCursorPoint, gridCell).getY()) {
				cursorMoved = true;
			}
			
			boolean thin = false;
			if (fixedMode.equals("thin") && cursorMoved) {
				thin = true;
			}
			
			// Two points that the cursor does not extend need no system, so a straight line is
			// drawn.
			if (controlPoints.size() == 2 && !thin) {
				Point point = cellToPixel(controlPoints.get(0), gridCell);
				Point point2 = cellToPixel(controlPoints.get(1), gridCell);
				g2D.draw(new Line2D.Double(point.getX(), point.getY(),
					point2.getX(), point2.getY())
				);
				return;
			}
			
			// The unknowns are the second derivatives at interior points, and the end points have
			// 0: n points give n - 2 unknowns, one more in thin mode.
			int matrixSize = controlPoints.size() - 2;
			if (thin) {
				matrixSize = matrixSize + 1;
			}
			
			// Tridiagonal (1, 4, 1) system for the second derivatives
			double[][] matrixA0 = new double[matrixSize][matrixSize];
			for (int i = 0; i < matrixSize; ++i) {
				for (int j = 0; j < matrixSize; ++j) {
					matrixA0[i][j] = 0.0;
				}
				matrixA0[i][i] = 4.0;
			}
			for (int i = 0; i < matrixSize - 1; ++i) {
				matrixA0[i][i + 1] = 1.0;
				matrixA0[i + 1][i] = 1.0;
			}
			Array2DRowRealMatrix matrixA = new Array2DRowRealMatrix(matrixA0, false);
			DecompositionSolver lUDecompositionSolver = new LUDecomposition(matrixA).getSolver();
			
			double[] matrixB0x = new double[matrixSize];
			double[] matrixB0y = new double[matrixSize];
			// Right-hand side from the second differences of the control points
			for (int i = 0; i < matrixSize - 1; ++i) {
				// Row i uses points i, i + 1 and i + 2; the last row is set separately so the
				// cursor can stand in for the end point. With 4 points the rows come from points
				// 0-2 and 1-3.
				matrixB0x[i] = 6.0 * (controlPoints.get(i + 2).getX() - 2.0 * controlPoints.get(i + 1).getX() + controlPoints.get(i).getX());
				matrixB0y[i] = 6.0 * (controlPoints.get(i + 2).getY() - 2.0 * controlPoints.get(i + 1).getY() + controlPoints.get(i).getY());
			}
			// Last row: in thin mode the cursor acts as the final control point
			if (thin) {
				matrixB0x[matrixSize - 1] = 6.0 * (pixelToCell(curveCursorPoint, gridCell).getX() - 2.0 * controlPoints.get(matrixSize).getX() + controlPoints.get(matrixSize - 1).getX());
				matrixB0y[matrixSize - 1] = 6.0 * (pixelToCell(curveCursorPoint, gridCell).getY() - 2.0 * controlPoints.get(matrixSize).getY() + controlPoints.get(matrixSize - 1).getY());
			} else {
				matrixB0x[matrixSize - 1] = 6.0 * (controlPoints.get(matrixSize + 1).getX() - 2.0 * controlPoints.get(matrixSize).getX() + controlPoints.get(matrixSize - 1).getX());
				matrixB0y[matrixSize - 1] = 6.0 * (controlPoints.get(matrixSize + 1).getY() - 2.0 * controlPoints.get(matrixSize).getY() + controlPoints.get(matrixSize - 1).getY());
			}
			RealVector matrixBx = new ArrayRealVector(matrixB0x, false);
			RealVector matrixBy = new ArrayRealVector(matrixB0y, false);
			// One LU factorisation serves both coordinates.
			RealVector matrixXx = lUDecompositionSolver.solve(matrixBx);
			RealVector matrixXy = lUDecompositionSolver.solve(matrixBy);
			// Cubic coefficients of each segment
			int nextSize = matrixSize + 1;
			double[] splineACoeffx = new double[nextSize];
			double[] splineACoeffy = new double[nextSize];
			// For segment i, with entry i - 1 of the solution being M_i and M zero at both ends: a
			// = (M_{i+1} - M_i)/6, b = M_i/2, c = P_{i+1} - P_i - (2M_i + M_{i+1})/6 and d = P_i.
			splineACoeffx[0] = matrixXx.getEntry(0) / 6.0;
			splineACoeffy[0] = matrixXy.getEntry(0) / 6.0;
			for (int i = 1; i < nextSize - 1; ++i) {
				splineACoeffx[i] = (matrixXx.getEntry(i) - matrixXx.getEntry(i - 1)) / 6.0;
				splineACoeffy[i] = (matrixXy.getEntry(i) - matrixXy.getEntry(i - 1)) / 6.0;
			}
			splineACoeffx[nextSize - 1] = -matrixXx.getEntry(nextSize - 2) / 6.0;
			splineACoeffy[nextSize - 1] = -matrixXy.getEntry(nextSize - 2) / 6.0;
			
			double[] splineBCoeffx = new double[nextSize];
			double[] splineBCoeffy = new double[nextSize];
			splineBCoeffx[0] = 0.0;
			splineBCoeffy[0] = 0.0;
			for (int i = 1; i < nextSize; ++i) {
				splineBCoeffx[i] = matrixXx.getEntry(i - 1) / 2;
				splineBCoeffy[i] = matrixXy.getEntry(i - 1) / 2;
			}
			
			double[] splineCCoeffx = new double[nextSize];
			double[] splineCCoeffy = new double[nextSize];
			splineCCoeffx[0] = controlPoints.get(1).getX() - controlPoints.get(0).getX() - (matrixXx.getEntry(0) / 6.0);
			splineCCoeffy[0] = controlPoints.get(1).getY() - controlPoints.get(0).getY() - (matrixXy.getEntry(0) / 6.0);
			for (int i = 1; i < nextSize - 1; ++i) {
				splineCCoeffx[i] = controlPoints.get(i + 1).getX() - controlPoints.get(i).getX() - (2 * matrixXx.getEntry(i - 1) + matrixXx.getEntry(i)) / 6;
				splineCCoeffy[i] = controlPoints.get(i + 1).getY() - controlPoints.get(i).getY() - (2 * matrixXy.getEntry(i - 1) + matrixXy.getEntry(i)) / 6;
			}
			// In thin mode the last segment ends at the cursor
			if (thin) {
				splineCCoeffx[nextSize - 1] = pixelToCell(curveCursorPoint, gridCell).getX() - controlPoints.get(nextSize - 1).getX() - (matrixXx.getEntry(nextSize - 2) / 3.0);
				splineCCoeffy[nextSize - 1] = pixelToCell(curveCursorPoint, gridCell).getY() - controlPoints.get(nextSize - 1).getY() - (matrixXy.getEntry(nextSize - 2) / 3.0);
			} else {
				splineCCoeffx[nextSize - 1] = controlPoints.get(nextSize).getX() - controlPoints.get(nextSize - 1).getX() - (matrixXx.getEntry(nextSize - 2) / 3.0);
				splineCCoeffy[nextSize - 1] = controlPoints.get(nextSize).getY() - controlPoints.get(nextSize - 1).getY() - (matrixXy.getEntry(nextSize - 2) / 3.0);
			}
			
			double[] splineDCoeffx = new double[nextSize];
			double[] splineDCoeffy = new double[nextSize];
			for (int i = 0; i < nextSize; ++i) {
				splineDCoeffx[i] = controlPoints.get(i).getX();
				splineDCoeffy[i] = controlPoints.get(i).getY();
			}

			// 100 samples per segment at u 0 to 0.99, plus the end of the last segment: 3 points
			// make 2 segments and 201 samples.
			double step = 0.01;
			curvePoints.clear();
			for (int j = 0; j < nextSize; j++) {
				for (int i = 0; i < 100; i++) {
					double u = i * step;
					double curveX = splineACoeffx[j] * u * u * u + splineBCoeffx[j] * u * u + splineCCoeffx[j] * u + splineDCoeffx[j];
					double curveY = splineACoeffy[j] * u * u * u + splineBCoeffy[j] * u * u + splineCCoeffy[j] * u + splineDCoeffy[j];
					curvePoints.add(new Point2D.Double(curveX, curveY));
				}
			}
			int m = nextSize - 1;
			double curveX = splineACoeffx[m] + splineBCoeffx[m] + splineCCoeffx[m] + splineDCoeffx[m];
			double curveY = splineACoeffy[m] + splineBCoeffy[m] + splineCCoeffy[m] + splineDCoeffy[m];
			curvePoints.add(new Point2D.Double(curveX, curveY));
			
			// Drawn as a polyline through consecutive samples.
			for (int i = 1; i < curvePoints.size(); i++) {
				Point point = cellToPixel(curvePoints.get(i - 1), gridCell);
				Point point2 = cellToPixel(curvePoints.get(i), gridCell);
				g2D.draw(new Line2D.Double(point.getX(), point.getY(), point2.getX(), point2.getY()));
			}
				
		}
	}

	/**
	 * One image row per curve sample and one column per channel; each value is the bilinear sample
	 * summed over the outer cube axis. Samples are evenly spaced in the spline parameter, not in
	 * distance, and fewer than two samples end the method.
	 */
	final void updateCurveImage(ImagePanel gridCell) {
		int imagePSize;
		if ((imagePSize = curvePoints.size()) < 2) {
			return;
		}
		System.out.println("[0] -- imagePSize = " + imagePSize);

		int imageVSize = nz;
		float[][] pvImage = new float[imagePSize][imageVSize];
	
		System.out.println("[1] -- imageVSize = " + imageVSize);
		
		if (naxis == 4 || naxis == 3) {
			for (int j = 0; j < imagePSize; j++) {
				for (int i = 0; i < imageVSize; i++) {
					double sum = 0;
					boolean allNaN = true;
					for (int k = 0; k < (naxis == 4 ? cube4d.length : 1); k++) {
						double cubeValue;
						if (!Double.isNaN(cubeValue = sampleCube(curvePoints.get(j).getX(), curvePoints.get(j).getY(), i, k))) {
							allNaN = false;
							sum = sum + cubeValue;
						}
					}
					if (allNaN) {
						pvImage[j][i] = Float.NaN;
					} else {
						pvImage[j][i] = (float) sum;
					}
				}
			}
		}
		System.out.println("[2]");
		float vMaxPV = Float.NaN;
		float vMinPV = Float.NaN;
		
		for (int j = 0; j < imagePSize; ++j) {
			for (int i = 0; i < imageVSize; ++i) {
				if (!Float.isNaN(pvImage[j][i])) {
					if (Float.isNaN(vMaxPV) || Float.isNaN(vMinPV)) {
						vMaxPV = pvImage[j][i];
						vMinPV = pvImage[j][i];
					} else {
						if (vMaxPV < pvImage[j][i]) {
							vMaxPV = pvImage[j][i];
						}
						if (pvImage[j][i] < vMinPV) {
							vMinPV = pvImage[j][i];
						}
					}
				}
			}
		}
        System.out.println("[2.5] -- vMaxPV[" + vMaxPV + "], vMinPV[" + vMinPV + "]");
        
		// The P-V-curve panel gets a single plane indexed [position][velocity], so imageVSize is
		// passed where imagePSize might be expected and the other way round.
		pvcPanel.currentPlane = new float[1][1];
		pvcPanel.cube = new float[1][imagePSize][imageVSize];
		pvcPanel.cube[0] = pvImage;
		pvcPanel.cubeMax = vMaxPV; pvcPanel.cubeMin = vMinPV;
        
		System.out.println("[3]");
		ImagePanel curveCell = pvcPanel.viewList.items.get(0);      
        System.out.println("[4]");

		curveCell.setImage(pvcPanel.renderScaled(0, 0, imageVSize, imagePSize, curveCell, pvcPanel.cube[0], pvcPanel.cubeMin, pvcPanel.cubeMax));
        System.out.println("[5]");
		// The zoom is copied once after the tile opens.
		if (firstCurveRender) {
			curveCell.zoom = gridCell.zoom;
			firstCurveRender = false;
		}
        System.out.println("[6]");
		curveCell.repaint();
        System.out.println("[7]");
	}

	final void drawGuides(Graphics2D g2D, ImagePanel gridCell) {
		if (guidePoints.size() == 1) {
			// With one guide point, a line runs to the cursor. With two, the band reaches the
			// cursor; with three, the third point fixes the band. The Dimension is the cube's
			// NAXIS1 by NAXIS2.
			guideEnds = edgePointsForLine(guidePoints.get(0), pixelToCell(pvCursorPoint, gridCell), new Dimension(nx, ny));
			Point point = pointToPixel(guideEnds.get(0), gridCell);
			Point point2 = pointToPixel(guideEnds.get(1), gridCell);
			g2D.setPaint(Color.RED);
			g2D.draw(new Line2D.Double(point.getX(), point.getY(),
				point2.getX(), point2.getY()));
		} else if (guidePoints.size() >= 2) {
			Point2D.Double point2D = guidePoints.get(0);
			Point2D.Double point2D2 = guidePoints.get(1);
			Point2D.Double point2D3 = new Point2D.Double();
			if (guidePoints.size() == 2) {
				point2D3 = pixelToCell(pvCursorPoint, gridCell);
			} else if (guidePoints.size() == 3) {
				point2D3 = guidePoints.get(2);
			}
			// Refreshes guideEnds, which renderSlice and renderProfile then reuse.
			guideEnds = edgePointsForLine(point2D, point2D2, new Dimension(nx, ny));
			Point point = pointToPixel(guideEnds.get(0), gridCell);
			Point point2 = pointToPixel(guideEnds.get(1), gridCell);
			g2D.setPaint(Color.RED);
			g2D.draw(new Line2D.Double(point.x, point.y, point2.x, point2.y));
			// The band is filled in translucent red over the red guide line.
			guideBandPoints = mirrorEdgePoints(point2D, point2D2, point2D3,
				new Dimension(nx, ny));
			g2D.setPaint(new Color(1.0f, 0.0f, 0.0f, 0.4f));
			Polygon polygon = new Polygon();
			Point point3 = pointToPixel(guideBandPoints.get(0), gridCell);
			Point point4 = pointToPixel(guideBandPoints.get(1), gridCell);
			Point point5 = pointToPixel(guideBandPoints.get(2), gridCell);
			Point point6 = pointToPixel(guideBandPoints.get(3), gridCell);
			polygon.addPoint(point3.x, point3.y);
			polygon.addPoint(point4.x, point4.y);
			polygon.addPoint(point5.x, point5.y);
			polygon.addPoint(point6.x, point6.y);
			g2D.fillPolygon(polygon);
		}
	}

	/**
	 * Runs on the P-V tile and draws only in its anchor cell, reading the source's points: a red
	 * centre line once any point exists, and a band whose half-width is the third point's distance
	 * from the guide line, scaled by zoom.
	 */
	final void drawGuideBand(Graphics2D g2D, ImagePanel gridCell) {
		if (gridCell == viewList.anchorCell) {
			double xMid = 0.5 * gridCell.getSize().width;
			if (pvSource.guidePoints.size() > 0) {
				g2D.setPaint(Color.RED);
				g2D.draw(new Line2D.Double(xMid, 0.0, xMid, gridCell.getSize().height));
			}
			if (pvSource.guidePoints.size() >= 2) {
				Point2D.Double point2D = pvSource.guidePoints.get(0);
				Point2D.Double point2D2 = pvSource.guidePoints.get(1);
				Point2D.Double point2D3 = new Point2D.Double();
				if (pvSource.guidePoints.size() == 2) {
					point2D3 = pvSource.pvCursorWorld;
				} else if (pvSource.guidePoints.size() == 3) {
					point2D3 = pvSource.guidePoints.get(2);
				}
				// Distance of the third point from the line through the first two
				double a = point2D2.y - point2D.y;
				double b = point2D.x - point2D2.x;
				double c = point2D2.x * point2D.y
					- point2D.x * point2D2.y;
				// E.g. a line through (0, 0) and (10, 0) with third point (5, 3) gives a 0, b -10
				// and c 0, a distance of 30/10 = 3, and 6 pixels each side at zoom 2.
				double xOffset = Math.abs(a * point2D3.x + b * point2D3.y + c) / Math.hypot(a, b)
					* gridCell.zoom;
				int x1 = (int) Math.round(xMid - xOffset);
				int x2 = (int) Math.round(xMid + xOffset);
				Polygon polygon = new Polygon();
				polygon.addPoint(x1, 0);
				polygon.addPoint(x2, 0);
				polygon.addPoint(x2, gridCell.getSize().height);
				polygon.addPoint(x1, gridCell.getSize().height);
				g2D.setPaint(new Color(1.0f, 0.0f, 0.0f, 0.4f));
				g2D.fillPolygon(polygon);
			}
		}
	}

	/**
	 * Same order of steps as buildMoment0, with the slider set to the clip times 100. Any
	 * exception leaves the view partly rebuilt without a message.
	 */
	private void buildMoment1(int channelRanges[], double clipLevel) {
		String layout;
		Fits fits;

		try {
			cubeBuffer = null;
			layout = "normal";
			rebuildViews(layout, 1);
			this.setViewType("momentmap-1");
			fits = new Fits(filePath);
			computeMoments(fits, 1, channelRanges, clipLevel, "sigma");
			configureSlider(1, (int) (clipLevel * 100.0));
			updateControlVisibility();
			buildMenu();
		} catch (Exception ex) {
		}
	}

	public final void showMoment2() {
		int range[];

		// While keepMomentStats is set, the cached threshold and value ranges survive, so switching
		// maps keeps the same clip.
		if (!keepMomentStats) {
			thresholdReady = false;
			momentRangesReady = false;
		}

		range = new int[2];
		range[0] = 0;
		range[1] = Integer.MAX_VALUE;

		buildMoment2(range, 1.5);
	}

	/**
	 * Same steps as buildMoment1, for the velocity-width map.
	 */
	private void buildMoment2(int channelRanges[], double clipLevel) {
		String layout;
		Fits fits;

		try {
			cubeBuffer = null;
			layout = "normal";
			rebuildViews(layout, 1);
			this.setViewType("momentmap-2");
			fits = new Fits(filePath);
			computeMoments(fits, 2, channelRanges, clipLevel, "sigma");
			configureSlider(2, (int) (clipLevel * 100.0));
			updateControlVisibility();

			buildMenu();
		} catch (Exception ex) {
		}
	}

	public final void showPeakMap() {
		int range[];

		if (!keepMomentStats) {
			thresholdReady = false;
			momentRangesReady = false;
		}

		range = new int[2];
		range[0] = 0;
		range[1] = Integer.MAX_VALUE;
		// All channels with a 1.5-sigma clip, as for moments 1 and 2.
		buildPeakMap(range, 1.5);
	}

	/**
	 * Moment -1 selects the peak-temperature branch of computeMoments.
	 */
	private void buildPeakMap(int channelRanges[], double clipLevel) {
		String layout;
		Fits fits;

		try {
			cubeBuffer = null;
			layout = "normal";
			rebuildViews(layout, 1);
			this.setViewType("momentmap-t");
			fits = new Fits(filePath);
			computeMoments(fits, -1, channelRanges, clipLevel, "sigma");
			configureSlider(-1, (int) (clipLevel * 100.0));
			updateControlVisibility();
			buildMenu();
		} catch (Exception ex) {
		}
	}

	/**
	 * Needs cube4d or cube3d already read by loadFile; the first channel is shown.
	 */
	public final void showFlipbook() {
		try {
			cubeBuffer = null;
			String layout = "normal";
			this.rebuildViews(layout, 1);
			this.setViewType("flipbook");
			Fits fits = new Fits(filePath);
			this.fillFlipbookBuffer(fits);
			this.showPlane(0);
			this.updateControlVisibility();
			this.buildMenu();
		} catch (final Exception ex) {
		}
	}

	/**
	 * The index is zero-based into cubeBuffer.
	 */
	public final void selectChannel(int channelIndex) {
		showPlane(channelIndex);
	}

	/**
	 * Channels start at 1, and the panel count is read from channelSource.
	 */
	public final void showChannelMap(int panels) {
		int range[];

		range = new int[2];
		range[0] = 1;
		range[1] = Integer.MAX_VALUE;

		buildChannelMap(range, channelSource.slider.firstChannelStart());
	}

	private void buildChannelMap(int channelRange[], int panels) {
		String layout;
		Fits fits;

		try {
			cubeBuffer = null;
			layout = "normal";
			// One cell per panel, which collapseRegions fills.
			rebuildViews(layout, panels);
			this.setViewType("channelmap");
			fits = new Fits(filePath);
			this.collapseRegions(fits, panels, channelRange);
			this.updateControlVisibility();
			this.buildMenu();
		} catch (Exception ex) {
		}
	}

	// === PV diagram helpers ===

	public final boolean hasPvPanel() {
		// True on the source side: a link exists and that tile still has a P-V layout.
		return (pvPanel != null
				&& pvPanel.viewList.layout.startsWith("pv-"));
	}

	public final boolean isPvPanel() {
		// True on the tile side: the layout is P-V and the source link is set.
		return (viewList.layout.startsWith("pv-")
				&& pvSource != null);
	}

	// === PVC diagram helpers ===

	public final boolean hasPvcPanel() {
		return (pvcPanel != null
				&& pvcPanel.viewList.layout.startsWith("pvc-"));
	}

	public final boolean isPvcPanel() {
		return (viewList.layout.startsWith("pvc-")
				&& pvcSource != null);
	}

	public final boolean hasSpecPanel() {
		return (specPanel != null
				&& specPanel.viewList.layout.startsWith("spec"));
	}

	public final boolean isSpecPanel() {
		return (viewList.layout.startsWith("spec")
				&& specSource != null);
	}

	/**
	 * Builds one map into the first grid cell. moment 0 is integrated flux, 1 is
	 * intensity-weighted velocity, 2 is velocity width, and -1 is peak brightness temperature.
	 * channelRanges holds pairs of 1-based inclusive channel bounds, read two at a time and clamped to
	 * 1..NAXIS3, so {0, Integer.MAX_VALUE} means every channel. Exceptions are swallowed, so a
	 * failure mid-way keeps whatever fields were already set.
	 */
	private void computeMoments(Fits fitsFile, int moment, int channelRanges[], double clipLevel, String clipMode) {
		try {
			// Open the Cube file
			Header header1 = fitsFile.getHDU(0).getHeader();
			// naxis is reread from the file being processed.
			naxis = header1.getIntValue("NAXIS");

			// Get the size of the data
			int axis1size = header1.getIntValue("NAXIS1");
			int axis2size = header1.getIntValue("NAXIS2");
			int axis3size = header1.getIntValue("NAXIS3");
			int axis4size;
			if (naxis >= 4) {
				axis4size = header1.getIntValue("NAXIS4");
			} else {
				axis4size = 1;
			}

			ImagePanel cell;
			// The first cell sets the crop: a 1000 by 800 image in a 400 by 300 cell gives crop
			// (300, 250) and a 400 by 300 plane. When the crop reaches the far edge the whole axis
			// is used, so a 300-wide image in a 400 cell gives width 300.
			cell = this.viewList.items.get(0);

			// delta X
			int cellWidth = cell.width;
			int cellHeight = cell.height;

			// to center the image
			int cropX;
			if (cellWidth < axis1size) {
				cropX = (axis1size - cellWidth) / 2;
			} else
				cropX = 0;

			int cropY;
			if (cellHeight < axis2size) {
				cropY = (axis2size - cellHeight) / 2;
			} else
				cropY = 0;

			offsetX = cropX;
			offsetY = cropY;

			if ((cropX + cellWidth) < axis1size)
				this.imageWidth = cellWidth;
			else
				this.imageWidth = axis1size;

			if ((cropY + cellHeight) < axis2size)
				this.imageHeight = cellHeight;
			else
				this.imageHeight = axis2size;

			this.channelCount = axis3size;
			// Clamping writes into the caller's array: {0, MAX} with 50 channels becomes {1, 50}.
			for (int y = 0; y < channelRanges.length; y++)
				channelRanges[y] = Math.max(1, Math.min(channelRanges[y], axis3size));

			Runtime.getRuntime().maxMemory();
			Runtime.getRuntime().totalMemory();
			Runtime.getRuntime().freeMemory();

			// First pass, run once per panel because fluxStatsReady stays true afterwards. It
			// walks the whole image in tiles the size of the cell and collects, over pixels with
			// any valid sample, the range of integrated flux, its sum, its sum of squares and the
			// pixel count.
			if (!fluxStatsReady) {
				int rangeSet = 0;
				fluxMean = 0.0;
				fluxMeanSquare = 0.0;

				// Tiles the whole image at the crop size: 1000 by 800 with 400 by 300 gives 3 by 3
				// tiles, the last ones 200 wide and 200 tall.
				int tilesX = (int) Math.ceil((double) axis1size / this.imageWidth);
				int tilesY = (int) Math.ceil((double) axis2size / this.imageHeight);
				int yoff = 0;

				System.out.println("axis1size,imageX,nreadXW = " + axis1size + ", " + this.imageWidth + ", " + tilesX);
				System.out.println("axis2size,imageY,nreadYW = " + axis2size + ", " + this.imageHeight + ", " + tilesY);

				// corresponding to y
				for (int y1 = 0; y1 < tilesY; y1++) {
					// tileRows counts rows (axis 2) and tileCols counts columns (axis 1). The tile size
					// arrays list tileRows before tileCols.
					int tileRows = Math.min(this.imageHeight, axis2size - yoff);
					int xoff = 0;

					// corresponding to x
					for (int x1 = 0; x1 < tilesX; x1++) {
						int tileCols = Math.min(this.imageWidth, axis1size - xoff);

						float[] flux = new float[tileCols * tileRows];
						boolean[] hasSample = new boolean[tileCols * tileRows];
						for (int iv = 0; iv < tileCols * tileRows; iv++) {
							flux[iv] = 0.0f;
							hasSample[iv] = false;
						}

						// Pairs of one-based bounds become zero-based channels z.
						for (int y = 0; y < channelRanges.length; y = y + 2)
							for (int z = channelRanges[y] - 1; z <= channelRanges[y + 1] - 1; z++) {
								for (int stokes = 0; stokes < axis4size; stokes++) {
									float[] samples = new float[this.imageWidth * this.imageHeight];
									if (naxis == 4) {
										// Corner and size list the axes outermost first: product,
										// channel, y, x.
										int[] tileCorner = new int[] { stokes, z, yoff, xoff };
										int[] tileSize = new int[] { 1, 1, tileRows, tileCols };

										samples = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(tileCorner, tileSize);
									} else if (naxis == 3) {
										int[] tileCorner = new int[] { z, yoff, xoff };
										int[] tileSize = new int[] { 1, tileRows, tileCols };

										samples = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(tileCorner, tileSize);
									}
									for (int iv = 0; iv < tileCols * tileRows; iv++)
										if (!Float.isNaN(samples[iv])) {
											flux[iv] = flux[iv] + samples[iv];
											hasSample[iv] = true;
										}
								}
							}

						// Only pixels with at least one finite sample count toward the range, the
						// sums and the count.
						for (int iv = 0; iv < tileCols * tileRows; iv++)
							if (hasSample[iv]) {
								if (rangeSet != 0) {
									if (minValues[0] > flux[iv])
										minValues[0] = flux[iv];
									if (maxValues[0] < flux[iv])
										maxValues[0] = flux[iv];
								} else {
									minValues[0] = flux[iv];
									maxValues[0] = flux[iv];
									rangeSet = 1;
								}
								fluxMean = fluxMean + flux[iv];
								fluxMeanSquare = fluxMeanSquare + (double) flux[iv] * flux[iv];
								validPixelCount++;
							}

						xoff = xoff + tileCols;
					}

					yoff = yoff + tileRows;
				}

				// The sums in fluxMean and fluxMeanSquare become the mean and the mean square of
				// integrated flux over the counted pixels.
				fluxMean = fluxMean / validPixelCount;
				fluxMeanSquare = fluxMeanSquare / validPixelCount;
				fluxStatsReady = true;
			}

			// Sigma mode gives mean + clip·σ: with mean 2 and mean square 8, σ is 2 and a clip of
			// 1.5 gives 5. A negative variance from rounding, or any other mode, uses the clip
			// itself.
			if (moment != 0 && !thresholdReady) {
				if (clipMode.equals("sigma")) {
					double deviation = fluxMeanSquare - fluxMean * fluxMean;
					if (deviation >= 0.0D) {
						deviation = Math.sqrt(deviation);
						momentThreshold = (float) (fluxMean + clipLevel * deviation);
					} else {
						momentThreshold = (float) clipLevel;
					}
				} else {
					momentThreshold = (float) clipLevel;
				}

				System.out.println("updating moment0 threshold to " + momentThreshold + "...");

				thresholdReady = true;
			}

			// Second pass, also over the whole image. It fixes the display ranges for moments 1
			// and 2 and finds the peak flux, using only pixels whose integrated flux reaches the
			// threshold. It runs again only after momentRangesReady is cleared.
			if (!momentRangesReady) {
				int rangeSet = 0;

				int tilesX = (int) Math.ceil((double) axis1size / this.imageWidth);
				int tilesY = (int) Math.ceil((double) axis2size / this.imageHeight);
				int yoff = 0;

				for (int y1 = 0; y1 < tilesY; y1++) {
					int tileRows = Math.min(this.imageHeight, axis2size - yoff);
					int xoff = 0;

					for (int x1 = 0; x1 < tilesX; x1++) {
						int tileCols = Math.min(this.imageWidth, axis1size - xoff);

						double[][] flux2 = new double[3][tileCols * tileRows];
						// Integrated flux over all finite samples decides which pixels pass the
						// threshold.
						float[] flux = new float[tileCols * tileRows];
						float[] peak = new float[tileCols * tileRows];
						boolean[] hasSample = new boolean[tileCols * tileRows];
						int[] nFlux = new int[tileCols * tileRows];
						for (int m = 0; m < 3; m++) {
							for (int j = 0; j < tileCols * tileRows; j++) {
								flux2[m][j] = 0.0f;
							}
						}
						for (int iv = 0; iv < tileCols * tileRows; iv++) {
							flux[iv] = 0.0f;
							peak[iv] = -Float.MAX_VALUE;
							hasSample[iv] = false;
							nFlux[iv] = 0;
						}

						// integrated flux per pixel, used for thresholding
						for (int y = 0; y < channelRanges.length; y = y + 2) {
							for (int z = channelRanges[y] - 1; z <= channelRanges[y + 1] - 1; z++) {
								for (int stokes = 0; stokes < axis4size; stokes++) {
									float[] samples = new float[this.imageWidth * this.imageHeight];
									if (naxis == 4) {
										int[] tileCorner = new int[] { stokes, z, yoff, xoff };
										int[] tileSize = new int[] { 1, 1, tileRows, tileCols };

										samples = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(tileCorner, tileSize);
									} else if (naxis == 3) {
										int[] tileCorner = new int[] { z, yoff, xoff };
										int[] tileSize = new int[] { 1, tileRows, tileCols };

										samples = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(tileCorner, tileSize);
									}
									for (int iv = 0; iv < tileCols * tileRows; iv++) {
										if (!Float.isNaN(samples[iv])) {
											flux[iv] = flux[iv] + samples[iv];
										}
									}
								}
							}
						}

						// A second read of the same tile adds only finite non-negative samples
						// from pixels that pass, weighted by 1, frequency and frequency squared.
						for (int y = 0; y < channelRanges.length; y = y + 2) {
							for (int z = channelRanges[y] - 1; z <= channelRanges[y + 1] - 1; z++) {
								// Linear spectral WCS for the one-based channel z + 1: crval3
								// 100e9, cdelt3 1e6 and crpix3 1 give 100e9 at z 0.
								double freq = crval3 + cdelt3 * (z + 1 - crpix3);

								for (int stokes = 0; stokes < axis4size; stokes++) {
									float[] samples = new float[this.imageWidth * this.imageHeight];

									if (naxis == 4) {
										int[] tileCorner = new int[] { stokes, z, yoff, xoff };
										int[] tileSize = new int[] { 1, 1, tileRows, tileCols };

										samples = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(tileCorner, tileSize);
									} else if (naxis == 3) {
										int[] tileCorner = new int[] { z, yoff, xoff };
										int[] tileSize = new int[] { 1, tileRows, tileCols };

										samples = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(tileCorner, tileSize);
									}

									for (int iv = 0; iv < tileCols * tileRows; iv++) {
										if (!Float.isNaN(samples[iv]) && samples[iv] >= 0.0 && flux[iv] >= momentThreshold) {
											flux2[0][iv] = flux2[0][iv] + samples[iv];
											flux2[1][iv] = flux2[1][iv] + samples[iv] * freq;
											flux2[2][iv] = flux2[2][iv] + samples[iv] * freq * freq;
											peak[iv] = Math.max(peak[iv], samples[iv]);
											hasSample[iv] = true;
											nFlux[iv]++;
										}
									}
								}
							}
						}

						for (int iv = 0; iv < tileCols * tileRows; iv++) {
							if ((nFlux[iv] > 0) && (flux[iv] >= momentThreshold)) {
								// Dividing by nFlux cancels in the ratios, leaving the weighted
								// mean frequency and the weighted variance: weight 1 at 10 and
								// weight 3 at 20 give mean 17.5 and variance 325 - 306.25 = 18.75.
								flux2[0][iv] = flux2[0][iv] / nFlux[iv];
								flux2[1][iv] = flux2[1][iv] / nFlux[iv];
								flux2[1][iv] = flux2[1][iv] / flux2[0][iv];
								flux2[2][iv] = flux2[2][iv] / nFlux[iv];
								flux2[2][iv] = flux2[2][iv] / flux2[0][iv];
								flux2[2][iv] = flux2[2][iv] - flux2[1][iv] * flux2[1][iv];
								double meanFreq = flux2[1][iv];
								// Velocity at the mean frequency; the width is the average
								// velocity shift at ±σ in frequency, and a negative variance keeps
								// its raw value here.
								double dopvel = relativisticVelocity(meanFreq, restFrequency);
								flux2[1][iv] = (float) dopvel;
								if (!(flux2[2][iv] < 0.0)) {
									double sigma = Math.sqrt(flux2[2][iv]);
									double dopvelErr2 = Math.abs(relativisticVelocity(meanFreq + sigma, restFrequency) - dopvel);
									double dopvelErr1 = Math.abs(relativisticVelocity(meanFreq - sigma, restFrequency) - dopvel);
									flux2[2][iv] = (float) ((dopvelErr2 + dopvelErr1) * 0.5D);
								}

								// Only moments 1 and 2 and the peak get ranges here; slot 0 comes
								// from the first pass.
								if (flux[iv] >= momentThreshold) {
									if (rangeSet != 0) {
										for (int m = 1; m < 3; m++) {
											if (minValues[m] > flux2[m][iv]) {
												minValues[m] = (float) flux2[m][iv];
											}
											if (maxValues[m] < flux2[m][iv]) {
												maxValues[m] = (float) flux2[m][iv];
											}
										}
										if (minPeak > peak[iv]) {
											minPeak = peak[iv];
										}
										if (maxPeak < peak[iv]) {
											maxPeak = peak[iv];
										}
									} else {
										for (int m = 1; m < 3; m++) {
											minValues[m] = (float) flux2[m][iv];
											maxValues[m] = (float) flux2[m][iv];
										}
										minPeak = peak[iv];
										maxPeak = peak[iv];
										rangeSet = 1;
									}
								}
							} else {
								for (int m = 0; m < 3; m++) {
									flux2[m][iv] = Float.NaN;
								}
							}
						}

						xoff = xoff + tileCols;
					}
					yoff = yoff + tileRows;
				}

				momentRangesReady = true;
			}

			// The crop starts all NaN, so pixels left unset stay NaN.
			for (int x2 = 0; x2 < this.imageHeight; ++x2)
				for (int y = 0; y < this.imageWidth; ++y)
					currentPlane[x2][y] = Float.NaN;

			if (moment >= 0) {
				System.out.println("generating image...");
				double[][][] flux2 = new double[3][this.imageHeight][this.imageWidth];
				int[][] nFlux = new int[this.imageHeight][this.imageWidth];
				for (int m = 0; m < 3; m++)
					for (int x2 = 0; x2 < this.imageHeight; ++x2)
						for (int y = 0; y < this.imageWidth; ++y)
							flux2[m][x2][y] = 0.0f;

				for (int y = 0; y < this.imageHeight; ++y)
					for (int x2 = 0; x2 < this.imageWidth; ++x2)
						nFlux[y][x2] = 0;

				// Display pass over just the centred crop at cropX, cropY. Unlike the range
				// pass, it keeps negative samples.
				for (int y = 0; y < channelRanges.length; y = y + 2)
					for (int z = channelRanges[y] - 1; z <= channelRanges[y + 1] - 1; z++) {
						double freq = crval3 + cdelt3 * (z + 1 - crpix3);
						for (int stokes = 0; stokes < axis4size; stokes++) {
							float[] samples = new float[this.imageWidth * this.imageHeight];
							if (naxis == 4) {
								int[] tileCorner = new int[] { stokes, z, cropY, cropX };
								int[] tileSize = new int[] { 1, 1, this.imageHeight, this.imageWidth };

								samples = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(tileCorner, tileSize);
							} else if (naxis == 3) {
								int[] tileCorner = new int[] { z, cropY, cropX };
								int[] tileSize = new int[] { 1, this.imageHeight, this.imageWidth };

								samples = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(tileCorner, tileSize);
							}

							int pixel = 0;
							for (int row = 0; row < this.imageHeight; ++row)
								for (int x2 = 0; x2 < this.imageWidth; ++x2) {
									if (!Float.isNaN(samples[pixel])) {
										flux2[0][row][x2] = flux2[0][row][x2] + samples[pixel];
										flux2[1][row][x2] = flux2[1][row][x2]
												+ samples[pixel] * freq;
										flux2[2][row][x2] = flux2[2][row][x2]
												+ samples[pixel] * freq * freq;
										nFlux[row][x2]++;
									}
									pixel++;
								}
						}
					}

				for (int x2 = 0; x2 < this.imageHeight; ++x2)
					for (int y = 0; y < this.imageWidth; ++y)
						if (!(Double.isNaN(flux2[0][x2][y])) && nFlux[x2][y] != 0) {
							// Moment 0 shows the raw sum; moments 1 and 2 are written only where
							// the sum reaches the threshold.
							if (moment == 0)
								currentPlane[x2][y] = (float) flux2[0][x2][y];
							else if (flux2[0][x2][y] >= momentThreshold) {
								flux2[1][x2][y] = flux2[1][x2][y]
										/ flux2[0][x2][y];
								flux2[2][x2][y] = flux2[2][x2][y]
										/ flux2[0][x2][y];
								flux2[2][x2][y] = flux2[2][x2][y]
										- flux2[1][x2][y] * flux2[1][x2][y];
								double meanFreq = flux2[1][x2][y];
								double dopvel = relativisticVelocity(flux2[1][x2][y], restFrequency);
								flux2[1][x2][y] = (float) dopvel;
								// A negative variance becomes NaN in the displayed map.
								if (flux2[2][x2][y] < 0.0)
									flux2[2][x2][y] = Float.NaN;
								else {
									double sigma = Math.sqrt(flux2[2][x2][y]);
									double dopvelErr2 = Math.abs(relativisticVelocity(meanFreq + sigma, restFrequency) - dopvel);
									double dopvelErr1 = Math.abs(relativisticVelocity(meanFreq - sigma, restFrequency) - dopvel);
									flux2[2][x2][y] = (float) ((dopvelErr2 + dopvelErr1) * 0.5D);
								}
								currentPlane[x2][y] = (float) flux2[moment][x2][y];
							}
						}

				// The range comes from the cached whole-image statistics, not from the crop.
				minValue = minValues[moment];
				maxValue = maxValues[moment];
			} else if (moment == -1) {
				System.out.println("generating image...");
				// Each pixel tracks its largest sample and the frequency at which it occurs.
				float[][] flux2 = new float[this.imageHeight][this.imageWidth];
				int[][] nFlux = new int[this.imageHeight][this.imageWidth];
				float[][] fMax = new float[this.imageHeight][this.imageWidth];
				float[][] peakFreqs = new float[this.imageHeight][this.imageWidth];
				for (int x2 = 0; x2 < this.imageHeight; ++x2)
					for (int y = 0; y < this.imageWidth; ++y) {
						flux2[x2][y] = 0.0f;
						nFlux[x2][y] = 0;
						fMax[x2][y] = -Float.MAX_VALUE;
						peakFreqs[x2][y] = Float.NaN;
					}
				for (int y = 0; y < channelRanges.length; y = y + 2)
					for (int z = channelRanges[y] - 1; z <= channelRanges[y + 1] - 1; z++) {
						float freq = (float) (crval3 + cdelt3 * (z + 1 - crpix3));
						for (int stokes = 0; stokes < axis4size; stokes++) {
							float[] samples = new float[this.imageWidth * this.imageHeight];
							if (naxis == 4) {
								int[] tileCorner = new int[] { stokes, z, cropY, cropX };
								int[] tileSize = new int[] { 1, 1, this.imageHeight, this.imageWidth };

								samples = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(tileCorner, tileSize);
							} else if (naxis == 3) {
								int[] tileCorner = new int[] { z, cropY, cropX };
								int[] tileSize = new int[] { 1, this.imageHeight, this.imageWidth };

								samples = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(tileCorner, tileSize);
							}
							int pixel = 0;
							for (int row = 0; row < this.imageHeight; ++row)
								for (int x2 = 0; x2 < this.imageWidth; ++x2) {
									if (!Float.isNaN(samples[pixel])) {
										flux2[row][x2] = flux2[row][x2] + samples[pixel];
										if (fMax[row][x2] < samples[pixel]) {
											peakFreqs[row][x2] = freq;
											fMax[row][x2] = samples[pixel];
										}
										nFlux[row][x2]++;
									}
									pixel++;
								}
						}
					}
				// The display range comes from the temperatures that the map holds.
				minValue = Float.MAX_VALUE;
				maxValue = -Float.MAX_VALUE;
				for (int x2 = 0; x2 < this.imageHeight; ++x2)
					for (int y = 0; y < this.imageWidth; ++y) {
						if (!(Float.isNaN(flux2[x2][y])) && nFlux[x2][y] != 0) {
							float peakFlux = fMax[x2][y];
							float peakFreq = peakFreqs[x2][y];
							double temperature;

							// peak flux converted to a brightness temperature with the Planck relation
							if (!(Double.isNaN(beamMajor))
									&& !(Double.isNaN(beamMinor))) {
								// A zero or missing beam axis gives NaN; otherwise the peak flux
								// and its frequency go into the Planck formula.
								if (beamMajor == 0.0 || beamMinor == 0.0)
									temperature = Double.NaN;
								else {
									double intensity = 1e-26 * peakFlux * 3.75479e10
											/ beamMajor / beamMinor;
									double nu = peakFreq;

									temperature = nu
											* 6.62606896e-34
											/ (1.3806504e-23 * Math
													.log(1.0 + nu * 1.325213792e-33
															* nu * nu
															/ 2.99792458e+8
															/ 2.99792458e+8
															/ intensity));
								}
							} else
								temperature = Double.NaN;

							fMax[x2][y] = (float) temperature;

							// Only pixels reaching the threshold are shown and set the range; if
							// none do, the range stays at +MAX and -MAX.
							if (flux2[x2][y] >= momentThreshold) {
								currentPlane[x2][y] = fMax[x2][y];
								if (fMax[x2][y] < minValue)
									minValue = fMax[x2][y];
								if (fMax[x2][y] > maxValue)
									maxValue = fMax[x2][y];
							}
						}
					}
			}

			// Once a non-zero moment has been built, the show methods stop clearing thresholdReady
			// and momentRangesReady. Later builds then reuse the same threshold and ranges.
			if (moment != 0 && !keepMomentStats) {
				keepMomentStats = true;
			}

			// Only the first cell is drawn.
			cell.setImage(this.renderPlane(0, 0, cell, currentPlane));
			cell.checkResize(false);

			this.repaint();
		} catch (Exception exception) {
		}
	}


    /**
     * Shows one channel of cubeBuffer, and only in the first panel of viewList. It requires
     * fillFlipbookBuffer to have filled cubeBuffer first.
     */
    private void showPlane(int plane) {

        try {
            ImagePanel panel = this.viewList.items.get(0);
            // A plane index outside cubeBuffer throws and is printed.
            this.currentPlane = this.cubeBuffer[plane];
            panel.setImage(renderPlane(0, 0, panel, this.currentPlane));
            this.repaint();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Builds cubeBuffer as [channel][y][x] from whichever cube matches the header's NAXIS. cube4d
     * is read as [outer][channel][y][x], and cube3d as [channel][y][x]; that cube must already be
     * filled. For a 4-axis cube, the outer axis is summed into each pixel. Any other NAXIS leaves
     * cubeBuffer unchanged.
     */
    private void fillFlipbookBuffer(Fits imageFits) {
        int length1 = 0, length2 = 0, length3 = 0, length4 = 0;

        try {
            Header header = imageFits.getHDU(0).getHeader();
            naxis = header.getIntValue("NAXIS");
            if (naxis == 4) {

                length1 = cube4d[0][0][0].length;
                length2 = cube4d[0][0].length;
                length3 = cube4d[0].length;
                length4 = cube4d.length;
                imageWidth = length1;
                imageHeight = length2;
                channelCount = length3;
                cubeBuffer = new float[channelCount][imageHeight][imageWidth];
                for (int i = 0; i < imageWidth; i++) {
                    for (int j = 0; j < imageHeight; j++) {
                        // Outer-axis values are added without a NaN check.
                        for (int k = 0; k < channelCount; k++) {
                            cubeBuffer[k][j][i] = 0.0f;
                            for (int l = 0; l < length4; l++)
                                cubeBuffer[k][j][i] += cube4d[l][k][j][i];
                        }
                    }
                }
            } else if (naxis == 3) {
                length1 = cube3d[0][0].length;
                length2 = cube3d[0].length;
                length3 = cube3d.length;
                imageWidth = length1;
                imageHeight = length2;
                channelCount = length3;
                cubeBuffer = new float[channelCount][imageHeight][imageWidth];
                for (int i = 0; i < imageWidth; i++) {
                    for (int j = 0; j < imageHeight; j++) {
                        for (int k = 0; k < channelCount; k++) {
                            cubeBuffer[k][j][i] = cube3d[k][j][i];
                        }
                    }
                }
            }
            // just in case there are NaN's
            boolean first = true;
            float val;
            for (int k = 0; k < channelCount; k++)
                for (int l = 0; l < imageHeight; l++) {
                    for (int i = 0; i < imageWidth; i++) {
                        if (Float.isNaN(val = cubeBuffer[k][l][i]))
                            continue;
                        if (first) {
                            minValue = maxValue = val;
                            first = false;
                        } else {
                            if (minValue > val) minValue = val;
                            if (maxValue < val) maxValue = val;
                        }
                    }
                }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Builds one plane per channel-map panel. Each panel's range from computeSpectrumRanges is
     * split at the selected band edges, alternate pieces are added, and each channel is weighted
     * by how much of it lies in the piece.
     */
    private void collapseRegions(Fits imageFits, int totalChannels, int[] regions) {

        float val;
        boolean first;
        double[] ranges;
        double[] regionsD;

        try {
            double lower, upper;
            ranges = computeSpectrumRanges();
            regionsD = new double[regions.length];
            // Selection bounds widen by half a channel: the pair (3, 7) becomes (2.5, 7.5).
            for (int i = 0; i < regionsD.length; i++) {
                int sign;
                if (i % 2 == 0)
                    sign = -1;
                else
                    sign = 1;
                regionsD[i] = regions[i] + sign * 0.5;
            }

            Header header = imageFits.getHDU(0).getHeader();
            naxis = header.getIntValue("NAXIS");
            if (naxis == 4) {
                int sizeX = cube4d[0][0][0].length;
                int sizeY = cube4d[0][0].length;
                int channels = cube4d[0].length;
                int stokesCount = cube4d.length;
                imageWidth = sizeX;
                imageHeight = sizeY;
                channelCount = channels;
                // new channel pixel buffer
                channelCubes = new float[totalChannels][imageHeight][imageWidth];
                for (int k = 0; k < totalChannels; k++)
                    for (int j = 0; j < imageHeight; j++)
                        for (int i = 0; i < imageWidth; i++)
                            channelCubes[k][j][i] = 0;
                // for each polarisation
                for (int stokes = 0; stokes < stokesCount; stokes++)
                    // for each final channel
                    for (int k = 0; k < totalChannels; k++) {
                        lower = ranges[2 * k];
                        upper = ranges[2 * k + 1];
                        ArrayList<Double> bounds;
                        bounds = new ArrayList<Double>(0);
                        bounds.add(lower);
                        // Edges strictly inside (lower, upper) split the interval, so consecutive
                        // entries in bounds pair up as included stretches. An edge exactly equal
                        // to lower or upper is not added.
                        for (int i = 0; i < regionsD.length; i++) {
                            if (lower < regionsD[i] && regionsD[i] < upper)
                                bounds.add(regionsD[i]);
                        }
                        bounds.add(upper);
                        // With an odd count the last bound stays unpaired and is only printed.
                        if ((bounds.size() % 2) != 0) {
                            String str = "odd selected region data!";
                            for (int j = 0; j < bounds.size(); j++)
                                str += "[" + bounds.get(j) + "]";
                            System.out.println(str);
                        }
                        // fill subregion for this final channel
                        for (int m = 0; m < bounds.size() / 2; m++) {
                            // Shifted by 0.5 into zero-based channel units. 0.5 to 5.5 becomes 0
                            // to 5, adding channels 0-4 with weight 1 and channel 5 with weight 0;
                            // 2.8 to 3.3 becomes 2.3 to 2.8, one channel with weight 0.5.
                            lower = bounds.get(2 * m).doubleValue() - 0.5;
                            upper = bounds.get(2 * m + 1).doubleValue() - 0.5;
                            if (Math.floor(lower) == Math.floor(upper)) {
                                double factor = (upper - lower);
                                int channel = (int) lower;
                                for (int j = 0; j < imageHeight; j++) {
                                    for (int i = 0; i < imageWidth; i++)
                                        channelCubes[k][j][i] += cube4d[stokes][channel][j][i] * factor;
                                }
                            } else {
                                int firstChannel = (int) lower;
                                // The top channel is clamped to the last one.
                                int lastChannel = Math.min((int) upper, channels - 1);
                                for (int l = firstChannel; l <= lastChannel; l++) {
                                    double factor = 1;
                                    if (l == (int) lower)
                                        factor = 1 - (lower - Math.floor(lower));
                                    else if (l == (int) upper)
                                        factor = upper - Math.floor(upper);
                                    for (int j = 0; j < imageHeight; j++) {
                                        for (int i = 0; i < imageWidth; i++)
                                            channelCubes[k][j][i] += cube4d[stokes][l][j][i] * factor;
                                    }
                                }
                            }
                        }
                    }
            } else if (naxis == 3) {
                int sizeX = cube3d[0][0].length;
                int sizeY = cube3d[0].length;
                int channels = cube3d.length;
                imageWidth = sizeX;
                imageHeight = sizeY;
                // new data buffer
                channelCubes = new float[totalChannels][imageHeight][imageWidth];
                for (int k = 0; k < totalChannels; k++)
                    for (int j = 0; j < imageHeight; j++)
                        for (int i = 0; i < imageWidth; i++)
                            channelCubes[k][j][i] = 0;
                // for each final channel
                for (int k = 0; k < totalChannels; k++) {
                    lower = ranges[2 * k];
                    upper = ranges[2 * k + 1];
                    ArrayList<Double> bounds = new ArrayList<Double>(0);
                    // original channels bounds
                    bounds.add(lower);
                    // plus selection bounds
                    for (int i = 0; i < regionsD.length; i++) {
                        if (lower < regionsD[i] && regionsD[i] < upper)
                            bounds.add(regionsD[i]);
                    }
                    // plus upper bounds
                    bounds.add(upper);
                    if ((bounds.size() % 2) != 0) System.out.println("odd selected region data!");
                    for (int m = 0; m < bounds.size() / 2; m++) {
                        lower = bounds.get(2 * m).doubleValue() - 0.5;
                        upper = bounds.get(2 * m + 1).doubleValue() - 0.5;
                        if (Math.floor(lower) == Math.floor(upper)) {
                            double factor = upper - lower;
                            int l = (int) lower;
                            for (int j = 0; j < imageHeight; j++) {
                                for (int i = 0; i < imageWidth; i++)
                                    channelCubes[k][j][i] += cube3d[l][j][i] * factor;
                            }
                        } else {
                            int firstChannel = (int) lower;
                            int lastChannel = Math.min((int) upper, channels - 1);
                            for (int l = firstChannel; l <= lastChannel; l++) {
                                double factor = 1;
                                if (l == (int) lower)
                                    factor = 1 - (lower - Math.floor(lower));
                                else if (l == (int) upper)
                                    factor = upper - Math.floor(upper);
                                for (int j = 0; j < imageHeight; j++) {
                                    for (int i = 0; i < imageWidth; i++)
                                        channelCubes[k][j][i] += cube3d[l][j][i] * factor;
                                }
                            }
                        }
                    }
                }
            }
            // Same NaN-skipping range scan as in fillFlipbookBuffer. If every value is NaN, minValue and
            // maxValue keep their old values.
            first = true;
            for (int k = 0; k < totalChannels; k++)
                for (int l = 0; l < imageHeight; l++)
                    for (int i = 0; i < imageWidth; i++) {
                        if (Float.isNaN(val = channelCubes[k][l][i]))
                            continue;
                        if (first) {
                            minValue = maxValue = val;
                            first = false;
                        } else {
                            if (minValue > val) minValue = val;
                            if (maxValue < val) maxValue = val;
                        }
                    }
            ImagePanel imagePanel;
            for (ImagePanel panel : viewList.items) {
                imagePanel = panel;
                // Each panel is drawn from the output channel it selects through indexOf.
                imagePanel.setImage(renderPlane(0, 0, imagePanel, channelCubes[indexOf(imagePanel)]));
                imagePanel.checkResize(false);
                imagePanel.repaint();
            }
        } catch (Exception ex) {
            // A failure returns without drawing.
            return;
        }
    }


    /**
     * When loaded is set, every chosen file goes to a new CellPanel added to the parent.
     * Otherwise the first file loads into this panel and the rest go to new panels of the parent.
     * The parent must be an ImageGridPanel, or the cast throws.
     */
    final void openFiles() {

        int returnValue;

        JFileChooser fileChooser = new JFileChooser();

        fileChooser.addChoosableFileFilter(
                new FileNameExtensionFilter("FITS Images", "fits"));
        fileChooser.setMultiSelectionEnabled(true);
        // A cancelled dialog changes nothing.
        if ((returnValue = fileChooser.showOpenDialog(this)) == JFileChooser.APPROVE_OPTION) {
            File[] files = fileChooser.getSelectedFiles();
            if (loaded) {
                for (File file : files) {
                    CellPanel tile = ((ImageGridPanel) getParent()).addTile();
                    tile.loadFile(file.getAbsolutePath());
                }
            } else {
                loadFile(files[0].getAbsolutePath());
                for (int i = 1; i < files.length; i++) {
                    CellPanel tile = ((ImageGridPanel) getParent()).addTile();
                    tile.loadFile(files[i].getAbsolutePath());
                }

            }
        }
    }

    final void exportImage()
    {

        System.out.println("^^^Enter: exportImage()");

        int returnValue;

        JFileChooser fileChooser = new JFileChooser();

        if ((returnValue = fileChooser.showSaveDialog(this)) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            String[] fileSplit;
            String extension;
            String filename = file.getName();
            // The extension is the text after the last dot; only "ps", in any case, is written,
            // and other extensions do nothing.
            fileSplit = filename.split("\\.");
            extension = fileSplit[fileSplit.length - 1];

            try {
                if (extension.toLowerCase().equals("ps")) {
                    exportPostScript(file, this);
                }
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
            }
        }
    }

    private static void exportPostScript(File file, CellPanel tile){

        System.out.println("^^^Enter: exportImageAsEPSFileNew()");

        // Looks up a stream print service that turns a Printable into PostScript, prints a
        // PagePrinter of the tile into the file, and closes the stream in finally. The file is
        // opened before the lookup, so it exists even when no service is found.
        DocFlavor inputFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        DocFlavor outputFlavor = DocFlavor.BYTE_ARRAY.POSTSCRIPT;
        HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

        FileOutputStream printerOutputStream = null;
        System.out.println("^^^[0]");
        try {
            printerOutputStream = new FileOutputStream(file);
            System.out.println("^^^[1] -- file.getName() = " + file.getName());
            StreamPrintServiceFactory[] serviceFactories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(inputFlavor, outputFlavor.getMimeType());
            if (serviceFactories != null && serviceFactories.length > 0) {
                System.out.println("^^^[2] -- serviceFactories.length = " + serviceFactories.length);
                // The first matching factory is used.
                StreamPrintService printService = serviceFactories[0].getPrintService(printerOutputStream);
                System.out.println("^^^[3]");
                PagePrinter printer = new PagePrinter(tile);
                SimpleDoc doc = new SimpleDoc(printer, inputFlavor, null);
                System.out.println("^^^[4]");
                DocPrintJob job = printService.createPrintJob();
                System.out.println("^^^[5]");
                job.print(doc, aset);
                System.out.println("^^^[6]");
            }
            else
            {
                System.err.println("********************");
            }
        }
        catch (Exception e)
        {
            System.err.println("&&&&&&&&&&&&&");
            System.err.println(e.getMessage());
            System.err.println("&&&&&&&&&&&&&");
        }
        finally
        {
            try
            {
                if (printerOutputStream != null)
                    printerOutputStream.close();
            }
            catch (IOException ioe) {}
        }
    }// -- exportPostScript

    /**
     * check FITS header for consistency with previous header
     *
     * @param imageFits FITS file whose primary header is compared
     * @return true if same else false
     */

    public final boolean matchesHeader(Fits imageFits) {
        try {
            // Only a four-axis panel can match; the sizes and the axis 1 to 3 WCS values must be
            // exactly equal as doubles. An exception prints and gives false.
            Header header = imageFits.getHDU(0).getHeader();

            // check if same
            if (this.naxis != 4) return false;
            else if (this.naxis != header.getIntValue("NAXIS")) return false;
            else if (this.nx != header.getIntValue("NAXIS1")) return false;
            else if (this.ny != header.getIntValue("NAXIS2")) return false;
            else if (this.nz != header.getIntValue("NAXIS3")) return false;
            else if (this.crpix1 != header.getDoubleValue("CRPIX1")) return false;
            else if (this.crpix2 != header.getDoubleValue("CRPIX2")) return false;
            else if (this.crpix3 != header.getDoubleValue("CRPIX3")) return false;
            else if (this.crval1 != header.getDoubleValue("CRVAL1")) return false;
            else if (this.crval2 != header.getDoubleValue("CRVAL2")) return false;
            else if (this.crval3 != header.getDoubleValue("CRVAL3")) return false;
            else if (this.cdelt1 != header.getDoubleValue("CDELT1")) return false;
            else if (this.cdelt2 != header.getDoubleValue("CDELT2")) return false;
            else if (this.cdelt3 != header.getDoubleValue("CDELT3")) return false;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public final boolean loadStokes(Fits imageFits) {

        try {
            Header header = imageFits.getHDU(0).getHeader();

            int stokesCount = header.getIntValue("NAXIS4");
            double crpix4 = header.getDoubleValue("CRPIX4");
            double crval4 = header.getDoubleValue("CRVAL4");
            double cdelt4 = header.getDoubleValue("CDELT4");

            // Returns true when the list grew: a list of one code that gains a second gives true.
            // Codes use the same formula as loadFile.
            int prev = stokesList.size();

            for(int index = 1; index <= stokesCount; ++index) {

                Palette.addIfAbsent(stokesList, Palette.findByCode((int)(crval4 + cdelt4 * ((double) index - crpix4))));
            }

            for(int index = 0; index < stokesList.size(); ++index) {
                System.out.println("polVariation" + " " + "-- stokes[" + index + "]" + "  = " + stokesList.get(index));
            }

            if (prev < stokesList.size()) return true;
            else return false;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

     /**
     * @param fits FITS image file
     * @return true if the image overlaps the canvas
     */
    public final boolean overlapsImage(Fits fits) {
        // project the image corners and see if they straddle the canvas

        Header header;
        String ctype;
        double x1, y1, x2, y2, x3, y3, x4, y4;

        try
        {
            // The other file's corner pixels go to sky with its own WCS and then to this panel's
            // pixels through skyToPixel.
            header = fits.getHDU(0).getHeader();
            if (header.containsKey("TELESCOP") && header.getStringValue("TELESCOP").trim().toLowerCase().equals("hst")) header = fits.getHDU(1).getHeader();
            double crpix1;
            double crpix2;
            double crval1, crval2;
            double cdelt1, cdelt2;
            double cd11, cd12;
            double cd21, cd22;
            double lonpole;
            String projection;

            crpix1 = header.getDoubleValue("CRPIX1");
            crpix2 = header.getDoubleValue("CRPIX2");
            crval1 = header.getDoubleValue("CRVAL1");
            crval2 = header.getDoubleValue("CRVAL2");
            cdelt1 = header.getDoubleValue("CDELT1");
            cdelt2 = header.getDoubleValue("CDELT2");
            if (header.containsKey("CD1_1")) {
                cd11 = header.getDoubleValue("CD1_1");
                cd12 = header.getDoubleValue("CD1_2");
                cd21 = header.getDoubleValue("CD2_1");
                cd22 = header.getDoubleValue("CD2_2");
            } else if (header.containsKey("PC001001")) {
                cd11 = header.getDoubleValue("PC001001") * cdelt1;
                cd12 = header.getDoubleValue("PC001002") * cdelt1;
                cd21 = header.getDoubleValue("PC002001") * cdelt2;
                cd22 = header.getDoubleValue("PC002002") * cdelt2;
            } else if (header.containsKey("CROTA2")) {
                double crota2 = header.getDoubleValue("CROTA2") * Math.PI / 180.0;
                double sincrota = Math.sin(crota2);
                double coscrota = Math.cos(crota2);
                cd11 = cdelt1 * coscrota;
                cd12 = cdelt2 * -1 * sincrota;
                cd21 = cdelt1 * sincrota;
                cd22 = cdelt2 * coscrota;
            } else {
                cd11 = cdelt1;
                cd12 = 0;
                cd21 = 0;
                cd22 = cdelt2;
            }
            if (header.containsKey("LONPOLE"))
                lonpole = header.getDoubleValue("LONPOLE");
            else
                lonpole = 180;
            ctype = header.getStringValue("CTYPE1").trim();
            String[] split = (ctype.toLowerCase()).split("-");
            projection = split[split.length - 1];

            int xsize_ = header.getIntValue("NAXIS1");
            int ysize_ = header.getIntValue("NAXIS2");

            Point2D.Double pixPos;
            pixPos = projectPixel(new Point2D.Double(0d, 0d), false, cd11, cd12, cd21, cd22, crpix1, crpix2, crval1, crval2, cdelt1, cdelt2, lonpole, projection);

            pixPos = skyToPixel(pixPos);
            x1 = pixPos.x;
            y1 = pixPos.y;

            pixPos = projectPixel(new Point2D.Double(0d, ysize_-1), false, cd11, cd12, cd21, cd22, crpix1, crpix2, crval1, crval2, cdelt1, cdelt2, lonpole, projection);

            pixPos = skyToPixel(pixPos);
            x2 = pixPos.x;
            y2 = pixPos.y;

            pixPos = projectPixel(new Point2D.Double(xsize_-1, 0d), false, cd11, cd12, cd21, cd22, crpix1, crpix2, crval1, crval2, cdelt1, cdelt2, lonpole, projection);

            pixPos = skyToPixel(pixPos);
            x3 = pixPos.x;
            y3 = pixPos.y;

            pixPos = projectPixel(new Point2D.Double(xsize_-1, ysize_-1), false, cd11, cd12, cd21, cd22, crpix1, crpix2, crval1, crval2, cdelt1, cdelt2, lonpole, projection);

            pixPos = skyToPixel(pixPos);
            x4 = pixPos.x;
            y4 = pixPos.y;

            double xmax = Math.max(Math.max(x1, x2), Math.max(x3, x4));
            double xmin = Math.min(Math.min(x1, x2), Math.min(x3, x4));

            double ymax = Math.max(Math.max(y1, y2), Math.max(y3, y4));
            double ymin = Math.min(Math.min(y1, y2), Math.min(y3, y4));

            // True when the corner span straddles the plane on both axes: with imageWidth 100,
            // xmin -50 and xmax 20 give (-149)(20) < 0.
            if (((xmin - (imageWidth - 1)) * xmax) < 0 && ((ymin - (imageHeight - 1)) * ymax) < 0)
                return true; // images overlap
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    
    /**
     * Reprojects another file onto this panel's plane grid and shows it over currentPlane. Extra
     * axes are summed into one plane, and each input pixel's projected box spreads its value over
     * the output pixels it covers.
     */
    public final void loadFits(Fits fits) {
        try {
            // **** Load data and header into memory ****
            // create the data buffer
            float[][] data = new float[imageHeight][imageWidth];
            // set all pixels to NaN's so can figure out which parts of the data are "real"
            for (int y = 0; y < imageHeight; y++) {
                for (int x = 0; x < imageWidth; x++) {
                    data[y][x] = Float.NaN;
                }
            }
            
            // read in the header
            Header header;
            boolean isHubble = false;
            BasicHDU hdu; hdu = fits.getHDU(0); header = hdu.getHeader();
            // A missing TELESCOP gives "".
            String telescope = header.containsKey("TELESCOP") ? header.getStringValue("TELESCOP").trim().toLowerCase() : "";
            if (telescope.equals("hst")) {
                isHubble = true;
                hdu = fits.getHDU(1); header = hdu.getHeader();
            }
            
            // determine the header parameters
            double refX = header.getDoubleValue("CRPIX1");
            double refY = header.getDoubleValue("CRPIX2");
            double refRa = header.getDoubleValue("CRVAL1");
            double refDec = header.getDoubleValue("CRVAL2");
            double deltaX = header.getDoubleValue("CDELT1");
            double deltaY = header.getDoubleValue("CDELT2");
            
            // determine the rotation matrix
            double cd11, cd12, cd21, cd22;
            if (header.containsKey("CD1_1")) {
                cd11 = header.getDoubleValue("CD1_1");
                cd12 = header.getDoubleValue("CD1_2");
                cd21 = header.getDoubleValue("CD2_1");
                cd22 = header.getDoubleValue("CD2_2");
            } else if (header.containsKey("PC001001")) {
                cd11 = header.getDoubleValue("PC001001") * deltaX;
                cd12 = header.getDoubleValue("PC001002") * deltaX;
                cd21 = header.getDoubleValue("PC002001") * deltaY;
                cd22 = header.getDoubleValue("PC002002") * deltaY;
            } else if (header.containsKey("CROTA2")) {
                double angle = header.getDoubleValue("CROTA2") * Math.PI / 180;
                double cosAngle = Math.cos(angle);
                double sinAngle = Math.sin(angle);
                cd11 = deltaX * cosAngle;  cd12 = -1 * deltaY * sinAngle;
                cd21 = deltaX * sinAngle;  cd22 = deltaY * cosAngle;
            } else {
                cd11 = deltaX; cd12 = 0; cd21 = 0; cd22 = deltaY;
            }
            
            // determine LONPOLE
            double phi0;
            if (header.containsKey("LONPOLE")) {
                phi0 = header.getDoubleValue("LONPOLE");
            } else {
                phi0 = 180.0;
            }
            
            // determine the Case (from CTYPE1)
            String ctype1, ctypeParts[], projectionCode;
            ctype1 = header.getStringValue("CTYPE1").trim();
            ctypeParts = ctype1.toLowerCase().split("-");
            projectionCode = ctypeParts[ctypeParts.length - 1];
            
            // determine the image dimensions
            int nx, ny, axes;
            nx = header.getIntValue("NAXIS1");
            ny = header.getIntValue("NAXIS2");
            axes = header.getIntValue("NAXIS");
            
            // Get the data into one plane (i.e., z = 1)
            float plane1[][];
            plane1 = new float[ny][nx];
            // axes is NAXIS, the number of axes. Extra axes are summed into one plane; the library
            // orders array indices opposite to the FITS axes, so x is last.
            if (axes == 4) {
                float cube1[][][][] = (float[][][][])fits.getHDU(0).getKernel();
                int ncx=cube1[0][0][0].length;
                int ncy=cube1[0][0].length;
                int ncz=cube1[0].length;
                int ncw=cube1.length;
                for (int y = 0; y < ncy; y++) {
                    for(int x = 0; x < ncx; x++) {
                        float sum = (float)0.0;
                        boolean hasValid = false;
                        for(int w=0; w < ncw; w++) {
                            for(int z=0; z < ncz; z++) {
                                if (!Float.isNaN(cube1[w][z][y][x])) {
                                    sum += cube1[w][z][y][x];
                                    hasValid = true;
                                }
                            }
                        }
                        // A pixel with no finite sample becomes 0 here, not NaN.
                        plane1[y][x] = hasValid? sum : (float)0.0;
                    }
                }
            } else if (axes == 3) {
                float cube1[][][] = (float[][][])fits.getHDU(0).getKernel();
                int ncx=cube1[0][0].length;
                int ncy=cube1[0].length;
                int ncz=cube1.length;
                for (int y = 0; y < ncy; y++) {
                    for(int x = 0; x < ncx; x++) {
                        float sum = (float)0.0;
                        boolean hasValid = false;
                        for(int z = 0; z < ncz; z++) {
                            if (!Float.isNaN(cube1[z][y][x])) {
                                sum += cube1[z][y][x];
                                hasValid = true;
                            }
                        }
                        plane1[y][x] = hasValid? sum : (float)0.0;
                    }
                }
            } else if (axes==2) {
                float cube1[][];
                if (isHubble) {
                    hdu = fits.getHDU(1); cube1 = (float[][])ArrayFuncs.convertArray(hdu.getKernel(), float.class, true);
                } else {
                    hdu = fits.getHDU(0); cube1 = (float[][])ArrayFuncs.convertArray(hdu.getKernel(), float.class, true);
                }
                float IGNRVAL = header.containsKey("IGNRVAL") ? header.getIntValue("IGNRVAL") : Float.NaN;
                int ncx=cube1[0].length;
                int ncy=cube1.length;
                for (int y = 0; y < ncy; y++) {
                    for(int x = 0; x < ncx; x++) {
                        // The float pixel is compared with the integer IGNRVAL, and matches become
                        // NaN so they are left out of the output; without IGNRVAL none match.
                        if (cube1[y][x] == IGNRVAL) {
                            plane1[y][x] = Float.NaN;
                        } else {
                            plane1[y][x] = cube1[y][x];
                        }
                    }
                }
            }
            
            // reproject each input pixel onto the output grid
            for (int y = 0; y < ny; y++) {
                for(int x = 0; x < nx; x++) {
                    // The input pixel's corner and its neighbours one pixel along x and along y,
                    // all taken to output pixels.
                    Point2D.Double p1 = new Point2D.Double(x - 0.5, y - 0.5);
                    Point2D.Double p2 = skyToPixel(projectPixel(p1, false, cd11, cd12, cd21, cd22, refX, refY, refRa, refDec, deltaX, deltaY, phi0, projectionCode));
                    p1.x += 1;
                    Point2D.Double p3 = skyToPixel(projectPixel(p1, false, cd11, cd12, cd21, cd22, refX, refY, refRa, refDec, deltaX, deltaY, phi0, projectionCode));
                    p1.x -= 1; p1.y += 1;
                    Point2D.Double p4 = skyToPixel(projectPixel(p1, false, cd11, cd12, cd21, cd22, refX, refY, refRa, refDec, deltaX, deltaY, phi0, projectionCode));
                    int bdx1 = (int)Math.round(p2.x);
                    int bdx2 = (int)Math.round(p3.x);
                    int bdy1 = (int)Math.round(p2.y);
                    int bdy2 = (int)Math.round(p4.y);
                    
                    // spread the pixel value over the covered output pixels, weighted by overlap
                    
                    double weightX[] = new double[bdx2-bdx1+1];
                    if (bdx2 == bdx1) {
                        weightX[0] = 1;
                    } else {
                        for (int ix = 0; ix < bdx2-bdx1+1; ix++) {
                            double wx;
                            if (ix == 0) {
                                wx = (bdx1+0.5) - p2.x;
                            } else if (ix == bdx2-bdx1) {
                                wx = p3.x - (bdx2 - 0.5);
                            } else {
                                wx = 1;
                            }
                            // E.g. p2.x 3.2 and p3.x 5.1 cover output columns 3 to 5 with widths
                            // 0.3, 1 and 0.6, each divided by 1.9.
                            weightX[ix] = wx/(p3.x - p2.x);
                        }
                    }
                    double weightY[] = new double[bdy2-bdy1+1];
                    if (bdy2 == bdy1) {
                        weightY[0] = 1;
                    } else {
                        for (int iy = 0; iy < bdy2-bdy1+1; iy++) {
                            double wy;
                            if (iy == 0) {
                                wy = (bdy1 + 0.5) - p2.y;
                            } else if (iy == bdy2-bdy1) {
                                wy = p4.y - (bdy2 - 0.5);
                            } else {
                                wy = 1;
                            }
                            weightY[iy] = wy/(p4.y - p2.y);
                        }
                    }
                    for (int by = 0; by < bdy2-bdy1+1; by++) {
                        for (int bx = 0; bx < bdx2-bdx1+1; bx++) {
                            int xs = bdx1 + bx;
                            int ys = bdy1 + by;
                            // Output pixels outside imageHeight by imageWidth are skipped.
                            if (ys >= 0 && ys < imageHeight && xs >= 0 && xs < imageWidth)
                                if (!Float.isNaN(plane1[y][x])) {
                                    // The first contribution turns NaN into 0, so untouched pixels
                                    // stay NaN.
                                    if (Float.isNaN(data[ys][xs])) {
                                        data[ys][xs] = 0;
                                    }
                                    data[ys][xs] += plane1[y][x] * weightY[by] * weightX[bx];
                                }
                        }
                    }
                }
            }
            
            // find the data range
            float datamin = (float)1, datamax = (float)(-1);
            // datamin 1 and datamax -1 remain if no pixel is finite.
            boolean first = true;
            this.validPixelCount = 0;
            for (int y = 0; y < imageHeight; y++) {
                for (int x = 0; x < imageWidth; x++) {
                    if (!Float.isNaN(data[y][x])) {
                        if (first) {
                            datamin = data[y][x];
                            datamax = data[y][x];
                            first = false;
                        } else {
                            if (datamin > data[y][x]) datamin = data[y][x];
                            if (datamax < data[y][x]) datamax = data[y][x];
                        }
                        validPixelCount++;  // used below to cull data
                    }
                }
            }
            float viewmin = datamin;
            float viewmax = datamax;
            // Same clipped line fit as in loadFile.
            if (isHubble) {
                // calculate viewmin and viewmax using iterative clipping in a partial image
                ArrayList<Float> datavalues = new ArrayList<Float>();
                int totalPixels = 1000;
                // E.g. 100,000 finite pixels keep each with probability 0.01.
                double selectionFactor = totalPixels / (double)this.validPixelCount;
                // cull the data for regression
                for (int y = 0; y < imageHeight; y++) {
                    for (int x = 0; x < imageWidth; x++) {
                        if (!Float.isNaN(data[y][x])) {
                            boolean selectPixel = false;
                            double selector;
                            if (this.validPixelCount <= totalPixels) {
                                selectPixel = true;
                            } else {
                                selector = Math.random();
                                if (selector < selectionFactor) {
                                    selectPixel = true;
                                }
                            }
                            if (selectPixel) {
                                datavalues.add(data[y][x]);
                            }
                        }
                    }
                }
                // do regression on the sorted data values
                Collections.sort(datavalues);
                int dataLength = datavalues.size();
                double midpoint = 0.5 * (dataLength - 1);
                double b, m0, m, d0, d1, currentSigma, s2, r;
                if (dataLength % 2 == 0) {
                    int ndx1 = (int)Math.floor(midpoint); int ndx2 = ndx1 + 1;
                    b = 0.5 * (datavalues.get(ndx1) + datavalues.get(ndx2));
                } else {
                    int ndx1 = (int)Math.round(midpoint);
                    b = datavalues.get(ndx1);
                }
                boolean inFit[] = new boolean[dataLength];
                for (int n = 0; n < dataLength; n++) {
                    inFit[n] = true;
                }
                int kept = dataLength;
                m = 0;
                m0 = 0;
                for (int iteration = 0; iteration < 5; iteration++) {
                    r = 0;
                    s2 = 0;
                    for (int n = 0; n < dataLength; n++) {
                        if (inFit[n]) {
                            d0 = n - midpoint;
                            r += d0 * (datavalues.get(n) - b);
                            s2 += d0 * d0;
                        }
                    }
                    m = r / s2;
                    // keep the first slope to fall back on
                    if (iteration == 0) m0 = m;
                    // calculate standard deviation of residuals
                    s2 = 0;
                    for (int n = 0; n < dataLength; n++) {
                        if (inFit[n]) {
                            d1 = datavalues.get(n) - (m * (n - midpoint) + b);
                            s2 += d1 * d1;
                        }
                    }
                    // kept is the count from before this pass.
                    currentSigma = Math.sqrt(s2/kept);
                    for (int n = 0; n < dataLength; n++) {
                        d0 = Math.abs(datavalues.get(n) - (m * (n - midpoint) + b));
                        if (d0 > 3 * currentSigma) {
                            inFit[n] = false;
                        }
                    }
                    int keptBefore = kept;
                    kept = 0;
                    for (int n = 0; n < dataLength; n++) {
                        if (inFit[n]) {
                            kept++;
                        }
                    }
                    if (kept == keptBefore) {
                        System.out.println("no more pix to remove. iterative clipping stopped.");
                        break;
                    }
                    if (kept < (dataLength / 2)) {
                        m = m0;
                        System.out.println("too much pix rejected. iterative clipping stopped.");
                        break;
                    }
                    if (m <= 0) {
                        m = m0;
                        System.out.println("the bulk of pix have the same value? iterative clipping stopped.");
                        break;
                    }
                }
                r = (m * (0 - midpoint) + b);
                s2 = (m * (dataLength - 1 - midpoint) + b);
                d1 = s2 - r;
                viewmin = ((float )r) - ((float)d1);
                viewmax = ((float )s2) + ((float)d1);
            }
            
            // Every cell gets the combined image and resets to zoom 1, centred.
            for (ImagePanel cell : viewList.items) {
                cell.setImage(renderOverlay(data, viewmin, viewmax, cell));
                // update the panel
                cell.zoom = 1.0;
                cell.centerImage();
                cell.setUpdated(true);
                cell.repaint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


   /**
    * Returns half the direction of the gradient (Q, U) = (stokes2_map, stokes3_map) in degrees, within (-90, 90]. This
    * equals half of atan2(U, Q). The result is NaN when either component is NaN or both
    * are zero.
    */
   private float polarisationAngle(int col, int row) {
      float value = Float.NaN;

      if (!Float.isNaN(stokes2_map[row][col]) && !Float.isNaN(stokes3_map[row][col])) {
         // The axis cases avoid dividing by zero in atan: a zero Q gives ±45 and a zero U
         // gives 0 or 90.
         if (stokes2_map[row][col] == 0.0D) {
            if (stokes3_map[row][col] < 0.0D)
               return -45.0F;
            else if (stokes3_map[row][col] > 0.0D)
               return 45.0F;
            else
               return Float.NaN;
         } else if (stokes3_map[row][col] == 0.0D) {
            if (stokes2_map[row][col] < 0.0D)
               return 90.0F;
            else if (stokes2_map[row][col] > 0.0D)
               return 0.0F;
         } else {
            // E.g. Q = -1 and U = 1: atan gives -45, half of that is -22.5, and the
            // quadrant shift below makes it 67.5, which is half of 135.
            value = (float)(0.5D * Math.toDegrees(Math.atan(stokes3_map[row][col] / stokes2_map[row][col])));
            if (stokes2_map[row][col] < 0.0D) {
               if (stokes3_map[row][col] > 0.0D)
                  value += 90.0F;
               else
                  value -= 90.0F;
            }
         }
      } else {
         return Float.NaN;
      }

      return value;
   }

   private BufferedImage renderData(int offset, int contrast, ImagePanel cell) {
      // Always renders currentPlane with zero offset and contrast.
      return renderPlane(0, 0, cell, currentPlane);
   }

   private BufferedImage renderPlane(int offset, int contrast, ImagePanel cell, float[][] data) {
      // data must be at least imageHeight by imageWidth.
      return renderRegion(offset, contrast, imageWidth, imageHeight, cell, data);
   }

   final BufferedImage renderRegion(int offset, int contrast, int width, int height, ImagePanel cell, float[][] data) {
      // Uses the current display range.
      return renderScaled(offset, contrast, width, height, cell, data, minValue, maxValue);
   }

   final BufferedImage renderScaled(int offset, int contrast, int width, int height, ImagePanel cell, float[][] data, float minVal, float maxVal) {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            // Row 0 goes to the bottom of the image, so image y grows upward, as pixelToCell
            // assumes.
            image.setRGB(col, height - 1 - row, cell.colorMap.colorFor(data[row][col], minVal, maxVal, offset, contrast, cell.scaleType, cell.logBase));
         }
      }

      if (overlayEv) {
         image.createGraphics();
      }

      if (availableStokes.contains(PolarisationProduct.LPolInt) || availableStokes.contains(PolarisationProduct.LPolInt2)) {
         ;
      }

      boolean savedOverlay = overlayEv;
      return image;
   }

   private BufferedImage renderOverlay(float[][] overlayData, float minVal, float maxVal, ImagePanel cell) {
      // Each pixel is coloured with the current plane on the blue map and the overlay on the
      // yellow map, NaN as black, and the two packed RGB values are added as integers.
      BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);

      int blueColor;
      int yellowColor;
      for(int row = 0; row < imageHeight; ++row) {
         for(int col = 0; col < imageWidth; ++col) {
            if (Float.isNaN(currentPlane[row][col]))
               blueColor = Color.black.getRGB();
            else
               blueColor = ((ColorMap) ImageGridPanel.colorMaps.get("blue")).colorFor(currentPlane[row][col], minValue, maxValue, 0.0D, 0.0D, cell.scaleType, cell.logBase);

            if (Float.isNaN(overlayData[row][col]))
               yellowColor = Color.black.getRGB();
            else
               yellowColor = ((ColorMap) ImageGridPanel.colorMaps.get("yellow")).colorFor(overlayData[row][col], minVal, maxVal, 0.0D, 0.0D, cell.scaleType, cell.logBase);

            image.setRGB(col, imageHeight - 1 - row, blueColor + yellowColor);
         }
      }

      return image;
   }

   /**
    * The name is lowercased before lookup, and every cell also has its stretch reset to zero.
    */
   final void applyColorMap(String name) {
      String normalized = name.toLowerCase();
      ColorMap map = (ColorMap) ImageGridPanel.colorMaps.get(normalized);
      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.colorMap = map;
         cell.colorOffset = 0.0D;
         cell.colorContrast = 0.0D;
         cell.repaint();
      }

   }

   final void setKind(String kind) {
      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.scaleType = kind;
         cell.repaint();
      }

   }

   final void setKindScaled(String kind, double logBase) {
      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.scaleType = kind;
         cell.logBase = logBase;
         cell.repaint();
      }

   }

   final void applyZoom(double factor, boolean preserveAnchor) {
      // pv views keep anchorCell outside the items list, so each broadcast to the cells handles it
      // separately first.
      if (viewList.layout.startsWith("pv-")) {
         viewList.anchorCell.zoom(factor, preserveAnchor);
      }

      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.zoom(factor, preserveAnchor);
      }

   }

   final void startDragAll(Point point) {
      if (viewList.layout.startsWith("pv-")) {
         viewList.anchorCell.startDrag(point);
      }

      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.startDrag(point);
      }

   }

   final void dragAll(Point point) {
      if (viewList.layout.startsWith("pv-")) {
         // The anchor gets false for the first flag, the cells true.
         viewList.anchorCell.updateDrag(point, false, true);
      }

      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.updateDrag(point, true, true);
      }

   }

   final void endDragAll() {
      if (viewList.layout.startsWith("pv-")) {
         viewList.anchorCell.endDrag();
      }

      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.endDrag();
      }

   }

   final void centerAllOn(Point point) {
      if (viewList.layout.equals("pv-horizontal")) {
         // Horizontal P-V passes (false, true) to the anchor and vertical (true, false); the cells
         // always get (true, true).
         viewList.anchorCell.centerOnAxes(point, false, true);
      } else if (viewList.layout.equals("pv-vertical")) {
         viewList.anchorCell.centerOnAxes(point, true, false);
      }

      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.centerOnAxes(point, true, true);
      }

   }

   final void centerAll() {
      if (viewList.layout.equals("pv-horizontal")) {
         // The anchor's parent is cast to CellPanel and repainted.
         viewList.anchorCell.centerImageAxes(false, true);
         ((CellPanel)viewList.anchorCell.getParent()).repaint();
      } else if (viewList.layout.equals("pv-vertical")) {
         viewList.anchorCell.centerImageAxes(true, false);
         ((CellPanel)viewList.anchorCell.getParent()).repaint();
      }

      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.centerImage();
      }

   }

   final void startStretchAll() {
      // Stretching acts only on items; a P-V anchor cell is left out.
      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.startStretch();
      }

   }

   final void stretchAll(Point point) {
      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.stretchTo(point);
      }

   }

   final void endStretchAll() {
      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.endStretch();
      }

   }

   final void resetStretchAll() {
      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         ImagePanel cell = (ImagePanel)iterator.next();
         cell.resetStretch();
      }

   }

   /**
    * Degrees in, zero-based pixel out. The offsets from the reference are the SIN direction
    * cosines, scaled to degrees by 180/π (57.2957...). They are then mapped through the inverse of
    * the CD matrix. At the reference sky position both offsets are 0, so the result is
    * (crpix1 - 1, crpix2 - 1).
    */
   final Point2D.Double skyToPixel(Point2D.Double sky) {
      double raRadians = sky.x / 180.0D * Math.PI;
      double decRadians = sky.y / 180.0D * Math.PI;
      double refRaRadians = crval1 / 180.0D * Math.PI;
      double refDecRadians = crval2 / 180.0D * Math.PI;
      double diffLon = 57.29577951308232D * Math.cos(decRadians) * Math.sin(raRadians - refRaRadians);
      double diffLat = 57.29577951308232D * (Math.sin(decRadians) * Math.cos(refDecRadians) - Math.cos(raRadians - refRaRadians) * Math.cos(decRadians) * Math.sin(refDecRadians));
      // A singular matrix divides by zero and gives infinite or NaN pixels.
      double determinant = cd11 * cd22 - cd12 * cd21;
      double xPixel = (cd22 * diffLon - cd12 * diffLat) / determinant + crpix1 - 1.0D;
      double yPixel = (-cd21 * diffLon + cd11 * diffLat) / determinant + crpix2 - 1.0D;
      return new Point2D.Double(xPixel, yPixel);
   }

   /**
    * The right ascension is not normalised here.
    */
   final Point2D.Double pixelToSky(Point2D.Double pixel) {
      return transformPoint(pixel, false);
   }

   private Point2D.Double transformPoint(Point2D.Double coord, boolean normalizeRa) {
      return projectPixel(coord, normalizeRa, cd11, cd12, cd21, cd22, crpix1, crpix2, crval1, crval2, cdelt1, cdelt2, lonpole, projection);
   }

   // Zero-based pixel to sky coordinates for the SIN, STG and TAN projections; other projections use a linear scale.
   private static Point2D.Double projectPixel(Point2D.Double coord, boolean normalizeRa, double cd11, double cd12, double cd21, double cd22, double crPix1, double crPix2, double crVal1, double crVal2, double cdelt1, double cdelt2, double longPole, String projType) {
      double raLonValue;
      double decLatValue;
      // Back to one-based pixels.
      Point2D.Double pixelPair = new Point2D.Double(coord.x + 1.0D, coord.y + 1.0D);
      // The reference pixel itself returns the reference values without dividing by a zero radius.
      if (pixelPair.x == crPix1 && pixelPair.y == crPix2) {
         raLonValue = crVal1;
         decLatValue = crVal2;
      } else {
         double x = cd11 * (pixelPair.x - crPix1) + cd12 * (pixelPair.y - crPix2);
         double y = cd21 * (pixelPair.x - crPix1) + cd22 * (pixelPair.y - crPix2);
         double radius = Math.hypot(x, y);
         // radius is in degrees and r is 1 over radius in radians, so 1° gives r ≈ 57.3.
         double r = 180.0D / (radius * Math.PI);
         double sinRefDec = Math.sin(crVal2 * Math.PI / 180.0D);
         double cosRefDec = Math.cos(crVal2 * Math.PI / 180.0D);
         double cosPhi = x / radius;
         double sinPhi = y * -1.0D / radius;
         double sinLonPole = Math.sin(longPole * Math.PI / 180.0D);
         double cosLonPole = Math.cos(longPole * Math.PI / 180.0D);
         double rotX = cosPhi * cosLonPole - sinPhi * sinLonPole;
         double rotY = sinPhi * cosLonPole + cosPhi * sinLonPole;
         double a = 0.0D;
         double b = 0.0D;
         boolean supported = true;
         // a and b are the sine and cosine of the native latitude, with a² + b² = 1 in all three
         // cases; sin gives NaN once r < 1.
         if (projType.equals("sin")) {
            a = Math.sqrt(r * r - 1.0D) / r;
            b = 1.0D / r;
         } else if (projType.equals("stg")) {
            a = (r * 4.0D * r - 1.0D) / (r * 4.0D * r + 1.0D);
            b = r * 4.0D / (r * 4.0D * r + 1.0D);
         } else if (projType.equals("tan")) {
            a = r / Math.hypot(r, 1.0D);
            b = 1.0D / Math.hypot(r, 1.0D);
         } else {
            supported = false;
         }

         if (supported) {
            double c = sinRefDec * a + cosRefDec * b * rotY;
            double d = Math.sqrt(1.0D - c * c);
            double M = -1.0D * b * rotX;
            double g = cosRefDec * a - sinRefDec * b * rotY;
            decLatValue = Math.asin(c) * 180.0D / Math.PI;
            // asin covers only [-90°, 90°]; a negative g moves the result to the other half.
            raLonValue = Math.asin(M / d) * 180.0D / Math.PI;
            if (g < 0.0D) {
               raLonValue = 180.0D - raLonValue;
            }

            raLonValue += crVal1;
         } else {
            // Linear fallback: crval1 10, cdelt1 0.01, pixel 101 and crpix1 100 give 10.01.
            raLonValue = crVal1 + cdelt1 * (pixelPair.x - crPix1);
            decLatValue = crVal2 + cdelt2 * (pixelPair.y - crPix2);
         }
      }

      if (normalizeRa) {
         // A single wrap is applied, which covers values in [-360, 720).
         if (raLonValue >= 360.0D) {
            raLonValue -= 360.0D;
         } else if (raLonValue < 0.0D) {
            raLonValue += 360.0D;
         }
      }

      return new Point2D.Double(raLonValue, decLatValue);
   }

   /**
    * Shows the pointer's pixel position, sky or spectral coordinate, and the data value under it
    * in the subtitle.
    */
   final void updatePositionLabel(Point pixelPoint, ImagePanel cell) {
      Point2D.Double location = pixelToCell(pixelPoint, cell);
      int x = (int)Math.round(location.x);
      int y = (int)Math.round(location.y);
      int screenY = y + 1;

      if (isPvPanel()) {
         if (cell == viewList.anchorCell) {
            // On a P-V tile the size comes from the source plane for the anchor and from cube
            // otherwise, and the size fields are overwritten on every call.
            imageWidth = pvSource.currentPlane[0].length;
            imageHeight = pvSource.currentPlane.length;
         } else {
            imageWidth = cube[0][0].length;
            imageHeight = cube[0].length;
         }
         fullWidth = imageWidth;
         fullHeight = imageHeight;

         y = screenY - 1;
      }

      String valueText;
      // Bounds are checked against fullWidth and fullHeight before offsetX and offsetY are
      // subtracted to form the array index.
      if (x >= 0 && x < fullWidth && y >= 0 && y < fullHeight) {
         double pixelValue;
         if (isPvPanel()) {
            if (cell == viewList.anchorCell) {
               pixelValue = pvSource.currentPlane[y - (int)offsetY][x - (int)offsetX];
            } else {
               pixelValue = cube[0][y - (int)offsetY][x - (int)offsetX];
            }
         } else if (viewList.items.size() > 1) {
            // Several cells mean a channel map, read by cell index.
            pixelValue = channelCubes[indexOf(cell)][y - (int)offsetY][x - (int)offsetX];
         } else {
            pixelValue = currentPlane[y - (int)offsetY][x - (int)offsetX];
         }

         if (Double.isNaN(pixelValue)) {
            valueText = "NaN";
         } else if (viewList.layout.equals("momentmap-1")) {
            // Values are truncated toward zero: 1.23456 shows 1.234.
            valueText = (long)(pixelValue * 1000.0D) / 1000.0D + " km/s";
         } else if (viewList.layout.equals("momentmap-2")) {
            valueText = (long)(pixelValue * 1000.0D) / 1000.0D + " km/s";
         } else if (viewList.layout.equals("momentmap-t")) {
            valueText = (long)(pixelValue * 1000.0D) / 1000.0D + " K";
         } else if (polarisationProduct != PolarisationProduct.LPolAng && polarisationProduct != PolarisationProduct.LPolAng2) {
            if (polarisationProduct == PolarisationProduct.LPolDeg || polarisationProduct == PolarisationProduct.LPolDeg2 || polarisationProduct == PolarisationProduct.CPolDeg || polarisationProduct == PolarisationProduct.TPolDeg || polarisationProduct == PolarisationProduct.TPolDeg2) {
               // Degrees of polarisation show in percent with two decimals: 0.12345 gives 12.34 %.
               pixelValue = (long)(pixelValue * 100.0D * 100.0D) / 100.0D;
               valueText = pixelValue + " %";
            } else {
               pixelValue = (long)(pixelValue * 1000000.0D) / 1000000.0D;
               // Only two units get display names; any other prints the value alone.
               String unit = brightnessUnit.toLowerCase();
               String displayUnit = "";
               if (unit.equals("jy/beam")) {
                  displayUnit = "Jy/Beam";
               } else if (unit.equals("counts/s")) {
                  displayUnit = "Counts/sec";
               }

               valueText = pixelValue + " " + displayUnit;
            }
         } else {
            // Angles print with two decimals.
            pixelValue = (long)(pixelValue * 100.0D) / 100.0D;
            valueText = pixelValue + " deg";
         }
      } else {
         valueText = "(outside the image)";
      }

      if (isPvPanel()) {
         if (cell != viewList.anchorCell) {
            // Channel maps to frequency linearly: crval3 plus cdelt3 per one-based channel
            // counted from crpix3.
            double frequencyHz = pvSource.crval3 + pvSource.cdelt3 * (location.x + 1.0D - pvSource.crpix3);
            // E.g. 230.5123e9 Hz prints 230.512 GHz.
            double frequencyGhz = (int)(frequencyHz / 1.0E9D * 1000.0D) / 1000.0D;
            double velocity = (int)(relativisticVelocity(frequencyHz, pvSource.restFrequency) * 10.0D) / 10.0D;
            subtitleLabel.setText("<html><font face='serif' color='#888888'>Position:</font> " + (x + 1) + ", " + screenY + " (pix)   " + frequencyGhz + "GHz" + " ( " + velocity + "km/s)" + "<br><font face='serif' color='#888888'>Value:</font> " + valueText);
         }
      } else {
         location = transformPoint(location, true);
         double raValue = location.x;
         double decValue = location.y;
         // E.g. RA 45° and Dec -12.5° print 03:00:00.0 and -12:30:00.0.
         int raHour = (int)(raValue / 15.0D);
         int raMinute = (int)(60.0D * (raValue / 15.0D - raHour));
         double raSecond = (int)(60.0D * (60.0D * (raValue / 15.0D - raHour) - raMinute) * 10.0D) / 10.0D;
         String sign = "";
         if (decValue >= 0.0D) {
            sign = "+";
         } else {
            sign = "-";
         }

         int decDeg = (int)Math.abs(decValue);
         int decMin = (int)(60.0D * (Math.abs(decValue) - decDeg));
         double decSec = (int)(60.0D * (60.0D * (Math.abs(decValue) - decDeg) - decMin) * 10.0D) / 10.0D;
         String raTime = String.format("%02d:%02d:%04.1f", raHour, raMinute, raSecond);
         String decAngle = String.format("%s%02d:%02d:%04.1f", sign, decDeg, decMin, decSec);
         String skyCoord = raTime + ", " + decAngle;
         subtitleLabel.setText("<html><font face='serif' color='#888888'>Position:</font> " + (x + 1) + ", " + screenY + " (pix)   " + skyCoord + " (J2000)" + "<br><font face='serif' color='#888888'>Value:</font> " + valueText);
      }

   }

   private void setViewMode(String viewMode) {
      // Always a one-cell rebuild.
      rebuildViews(viewMode, 1);
   }

   /**
    * Needs at least one cell. The first cell's zoom, offsets, size, colour map, scaleType and
    * logBase are saved. Then every cell is removed, the grid is rebuilt and the saved state is
    * copied onto each new cell.
    */
   private void rebuildViews(String viewMode, int columns) {
      // If this is a linked tile, its source is told to drop the link first.
      if (isPvPanel()) {
         this.pvSource.clearPvPanel();
         this.pvSource = null;
      }

      if (isPvcPanel()) {
         this.pvcSource.clearPvcCurve();
         this.pvcSource = null;
      }

      if (isSpecPanel()) {
         this.specSource.clearSpectrum();
         this.specSource = null;
      }

      // The zoom, offsets, size, palette and scale of the first cell are carried over.
      double zoomValue = viewList.items.get(0).zoom;
      double offsetXValue = viewList.items.get(0).offsetX;
      double offsetYValue = viewList.items.get(0).offsetY;
      int lastWidth = viewList.items.get(0).getWidth();
      int lastHeight = viewList.items.get(0).getHeight();
      ColorMap colorMap = viewList.items.get(0).colorMap;
      String scaleType = viewList.items.get(0).scaleType;
      double logBase = viewList.items.get(0).logBase;

      ImagePanel cell;
      // Each iteration removes the cell from the component tree in the update step.
      for(Iterator iterator = viewList.items.iterator(); iterator.hasNext(); remove(cell)) {
         cell = (ImagePanel)iterator.next();
      }

      if (viewList.type.startsWith("pv-")) {
         remove(viewList.anchorCell);
         viewList.anchorCell = null;
      }

      viewList.items.clear();
      viewList = null;
      // A new grid; each new cell then gets the saved state.
      buildGrid(viewMode, columns);
      Iterator iterator = viewList.items.iterator();

      while(iterator.hasNext()) {
         cell = (ImagePanel)iterator.next();
         cell.zoom = zoomValue;
         cell.offsetX = offsetXValue;
         cell.offsetY = offsetYValue;
         cell.lastWidth = lastWidth;
         cell.lastHeight = lastHeight;
         cell.colorMap = colorMap;
         cell.scaleType = scaleType;
         cell.logBase = logBase;
      }

   }

   private void setViewType(String type) {
      // Stored trimmed and in lower case, the form every layout comparison expects.
      viewList.layout = type.trim().toLowerCase();
   }

   final void addHalfMarker(Point point) {
      System.out.println("@@@@@@@@@@@ [1] ###########");
      // A third click starts a new pair; positions come from the first cell.
      if (halfMarkers.size() == 2) {
         halfMarkers.clear();
      }

      System.out.println("@@@@@@@@@@@ [2] ###########");
      halfMarkers.add(pixelToSpectrum(point, viewList.items.get(0)));
      System.out.println("@@@@@@@@@@@ [3] ###########");
   }

   final void addSparseMarker(Point point, int channelIndex) {
      // A third corner, or a click in another cell, starts over; corners are stored as image
      // cells.
      if (specCorners.size() == 2) {
         specCorners.clear();
      } else if (specCorners.size() > 0 && channelIndex != sparseMarkerIndex) {
         specCorners.clear();
      }

      specCorners.add(pixelToCell(point, viewList.items.get(channelIndex)));
      sparseMarkerIndex = channelIndex;
   }

   final void addFixedMarker(Point point, int channelIndex) {
      // After the final point ("fixed") the next click starts a new curve.
      if (fixedMode.equals("fixed")) {
         controlPoints.clear();
      } else if (controlPoints.size() > 0 && channelIndex != fixedMarkerIndex) {
         controlPoints.clear();
      }

      controlPoints.add(pixelToCell(point, viewList.items.get(channelIndex)));
      fixedMarkerIndex = channelIndex;
   }

   final void addThinMarker(Point point, int channelIndex) {
      // A fourth point, or a click in another cell, restarts the set.
      if (guidePoints.size() == 3) {
         guidePoints.clear();
      } else if (guidePoints.size() > 0 && channelIndex != thinMarkerIndex) {
         guidePoints.clear();
      }

      guidePoints.add(pixelToCell(point, viewList.items.get(channelIndex)));
      thinMarkerIndex = channelIndex;
   }

   /**
    * The marker count sets the mode and flags: 0 "none", 1 "half", 2 "full".
    */
   final void updateHalfState() {
      if (halfMarkers.size() == 0) {
         fullMode = "none";
         fullDrawn = false;
         fullVisible = true;
         fullSolid = false;
         fullDashed = true;
      } else if (halfMarkers.size() == 1) {
         fullMode = "half";
         fullDrawn = true;
         fullVisible = true;
         fullSolid = true;
         fullDashed = true;
      } else if (halfMarkers.size() == 2) {
         fullMode = "full";
         fullDrawn = true;
         fullVisible = true;
         fullSolid = false;
         fullDashed = false;
      }

   }

   /**
    * 0 corners "single", 1 "sparse", 2 "full".
    */
   final void updateSparseState() {
      if (specCorners.size() == 0) {
         sparseMode = "single";
         sparseDrawn = false;
         sparseVisible = true;
         sparseSolid = false;
         sparseDashed = true;
      } else if (specCorners.size() == 1) {
         sparseMode = "sparse";
         sparseDrawn = true;
         sparseVisible = true;
         sparseSolid = true;
         sparseDashed = true;
      } else if (specCorners.size() == 2) {
         sparseMode = "full";
         sparseDrawn = true;
         sparseVisible = true;
         sparseSolid = false;
         sparseDashed = false;
      }

   }

   /**
    * No points gives "none"; with points, spectrumContext chooses "fixed", else "thin".
    */
   final void updateFixedState(boolean spectrumContext) {
      if (controlPoints.size() == 0) {
         fixedMode = "none";
         fixedDrawn = false;
         fixedVisible = false;
         fixedSolid = false;
         fixedDashed = false;
      } else if (spectrumContext) {
         fixedMode = "fixed";
         fixedDrawn = true;
         fixedVisible = true;
         fixedSolid = false;
         fixedDashed = false;
      } else {
         fixedMode = "thin";
         fixedDrawn = true;
         fixedVisible = true;
         fixedSolid = true;
         fixedDashed = true;
      }

   }

   /**
    * 1 or 2 points give "thin" and 3 "regular"; pendingRedraw is set for 1 and 2, which lets
    * renderSlice recentre.
    */
   final void updateThinState() {
      if (guidePoints.size() == 0) {
         roiShape = "none";
         thinDrawn = false;
         pendingRefresh = false;
         pendingRedraw = false;
         pendingUpdate = false;
      } else if (guidePoints.size() == 1) {
         roiShape = "thin";
         thinDrawn = true;
         pendingRefresh = true;
         pendingRedraw = true;
         pendingUpdate = true;
      } else if (guidePoints.size() == 2) {
         roiShape = "thin";
         thinDrawn = true;
         pendingRefresh = true;
         pendingRedraw = true;
         pendingUpdate = false;
      } else if (guidePoints.size() == 3) {
         roiShape = "regular";
         thinDrawn = true;
         pendingRefresh = true;
         pendingRedraw = false;
         pendingUpdate = false;
      }

   }


	/**
	 * Lays out cells, controls and labels on every paint, then clears to black and draws axis and
	 * range labels; Swing paints the children afterwards, on top.
	 */
	@Override
	public final void paintComponent(Graphics g) {

		super.paintComponent(g);

		layoutCells();
		layoutControls();
		
		// Title and subtitle take the width left of the controls: a 600-wide panel leaves 390.
		this.titleLabel.setBounds(5, 5, this.getSize().width - 5 - 55 - 100 - 45 - 5, 30);
		this.subtitleLabel.setBounds(5, 35, this.getSize().width - 5 - 55 - 100 - 45 - 5, 30);

		int size = this.handleSize;
		// The handles use the width and height fields, not getSize.
		this.handleNW.setBounds(0, 0, size, size);
		this.handleW.setBounds(0, size, size, this.height - 2 * size);
		this.handleSW.setBounds(0, this.height - size, size, size);
		this.handleN.setBounds(size, 0, this.width - 2 * size, size);
		this.handleS.setBounds(size, this.height - size, this.width - 2 * size, size);
		this.handleNE.setBounds(this.width - size, 0, size, size);
		this.handleE.setBounds(this.width - size, size, size, this.height - 2 * size);
		this.handleSE.setBounds(this.width - size, this.height - size, size, size);

		Graphics2D g2d = (Graphics2D) g;
		g2d.setBackground(Color.BLACK);
		g2d.clearRect(0, 0, this.getSize().width, this.getSize().height);

		FontMetrics fontMetrics = g2d.getFontMetrics();

		if (this.viewList.layout.startsWith("pv-")) {

			// A P-V tile copies the source's title and draws the velocity axis title.
			if (isPvPanel()) {
				// set the title on top
				this.titleLabel.setText(this.pvSource.titleLabel.getText());
				ImagePanel aCell = this.viewList.items.get(0);
				CellPanel parent = (CellPanel) aCell.getParent();
				g2d.setPaint(Color.WHITE);
				AttributedString label = new AttributedString(String.format("%s", "Velocity (km/s)"));
				AttributedCharacterIterator iterator = label.getIterator();
				TextMeasurer measurer = new TextMeasurer(iterator, g2d.getFontRenderContext());
				float advance = measurer.getAdvanceBetween(iterator.getBeginIndex(), iterator.getEndIndex());
				// place the x-axis title below the plot area, centered on its text width
				int plotRight = parent.width - parent.viewList.marginRight;
				int plotWidth = parent.width - parent.viewList.gapX - parent.viewList.anchorGap - parent.viewList.marginRight;
				// Centres the title on the shrunk plot width. For width 600, gapX 60, right
				// margin 20, no inset and no shrink, plotWidth is 520 and the text centre is at
				// 320.
				int labelX = plotRight - plotWidth * (100 - parent.viewList.anchorPercent) / 100 / 2 - (int) advance / 2;
				int plotBottom = parent.height - parent.viewList.marginBottom;
				AxisRenderer.drawTitle(labelX, plotBottom + 40, 0.0, label, g2d);
			}

		} else if (this.viewList.layout.equals("channelmap")) {

			g2d.setPaint(Color.WHITE);
			g2d.setFont(new Font("aerial", Font.PLAIN, 11));
			fontMetrics = g2d.getFontMetrics();
			// One label per cell with its channel range, in GHz or km/s.
			double[] ranges = computeSpectrumRanges();
			for (ImagePanel cp : this.viewList.items) {
				int index = this.viewList.items.indexOf(cp);
				// ranges holds one begin/end pair per item, so items past the last pair get no range
				// label.
				if (ranges.length > index * 2) {

					double chanBegin = ranges[2 * index];
					double chanEnd = ranges[2 * index + 1];
					double frequencyBegin, frequencyEnd;
					double velocityBegin, velocityEnd;
					double velocityEndPlus, velocityBeginPlus;
					// E.g. the pair (0.5, 5.5) with crval3 100e9, cdelt3 1e6 and crpix3 1 gives
					// 99.999 - 100.004 GHz after flooring to three decimals.
					frequencyBegin = this.crval3 + this.cdelt3 * (chanBegin - this.crpix3);
					frequencyEnd = this.crval3 + this.cdelt3 * (chanEnd - this.crpix3);
					String text = "";

					if (this.vunit.equals("frequency.ghz")) {

						double frequencyBegin1 = Math.floor(frequencyBegin / 1e9 * 1000) / 1000;
						double frequencyEnd1 = Math.floor(frequencyEnd / 1e9 * 1000) / 1000;
						text = frequencyBegin1 + " - " + frequencyEnd1 + " GHz";

					} else if (this.vunit.equals("velocity.km/s")) {

						if (this.restFrequency > 0) {
							velocityBegin = relativisticVelocity(frequencyBegin, this.restFrequency);
							velocityBeginPlus = ((int) (10 * velocityBegin)) / 10.0;
							velocityEnd = relativisticVelocity(frequencyEnd, this.restFrequency);
							velocityEndPlus = ((int) (10 * velocityEnd)) / 10.0;
						} else {
							// Without a rest frequency the axis value is divided by 1000 and
							// floored to one decimal.
							velocityBeginPlus = Math.floor(frequencyBegin / 1000 * 10) / 10;
							velocityEndPlus = Math.floor(frequencyEnd / 1000 * 10) / 10;
						}
						
						// A plus sign only for positive values.
						String signBegin = (velocityBeginPlus > 0) ? "+" : "";
						String signEnd = (velocityEndPlus > 0) ? "+" : "";
						text = signBegin + velocityBeginPlus + " - " + signEnd + velocityEndPlus + " km/s";
					}

					// Right-aligned just above the cell.
					g2d.drawString(text, cp.x + cp.width - fontMetrics.stringWidth(text), cp.y - 1);

					// Sky labels only on outer edges, for cells that hold an image.
					if (cp.hasImage()) {
						if (cp.isFreeBelow())
							cp.axes.drawRaLabels(g2d, cp);
						if (cp.isFreeLeft())
							cp.axes.drawDecLabels(g2d, cp);
					}
				}
			}
		} else {
			
			for (ImagePanel cp : this.viewList.items) {
				
				// Spectrum tiles and one-axis data draw spectrum labels.
				if (isSpecPanel() || this.naxis == 1) {
					if (isSpecPanel())
						this.titleLabel.setText(this.specSource.titleLabel.getText());
					cp.axes.drawSpectrumLabels(g2d, cp);
				} else if (!isPvcPanel()) {
					// A P-V-along-curve panel has no sky axes, as its cells draw no sky ticks.
					if (cp.hasImage()) {
						if (cp.isFreeBelow())
							cp.axes.drawRaLabels(g2d, cp);
						if (cp.isFreeLeft())
							cp.axes.drawDecLabels(g2d, cp);
					}
				}
			}
		}

		// set Info to display as a label on this grid cell
		if (hasPvPanel() && pivotMode) {
			// The prompt cycles with the count mod 3, since a fourth click restarts the set.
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
			g2d.drawString(t, this.viewList.gapX, this.viewList.gapY - 2);
		}

		if (hasPvcPanel() && this.controlPointMode) {
			// With zero points it asks for a point; otherwise it also mentions the final point.
			int s = this.controlPoints.size() % 3;
			g2d.setPaint(Color.YELLOW);
			g2d.setFont(new Font("aerial", Font.BOLD, 11));
			String t = "";
			if (s == 0)
				t = "Shift+Click to set control point";
			else
				t = "Shift+Click to set control point. Press ALT also for final point";
			g2d.drawString(t, this.viewList.gapX, this.viewList.gapY - 2);
		}

		if (hasSpecPanel() && this.cornerMode) {
			// The prompt follows the corner count mod 2.
			int s = this.specCorners.size() % 2;
			g2d.setPaint(Color.CYAN);
			g2d.setFont(new Font("aerial", Font.BOLD, 11));
			String t = "";
			if (s == 0)
				t = "Shift+Click to set a corner";
			else if (s == 1)
				t = "Shift+Click to fix area";
			g2d.drawString(t, this.viewList.gapX, this.viewList.gapY - 2);
		}

	}

	/**
	 * Relativistic Doppler velocity in km/s: equal frequencies give 0, and 0.9 times the rest
	 * frequency gives about 31,470 km/s. A zero rest frequency gives -299792.458 for any nonzero
	 * frequency.
	 */
	private static double relativisticVelocity(double frequency, double restFrequency) {
		return 299792.458 * (restFrequency * restFrequency - frequency * frequency) / (restFrequency * restFrequency + frequency * frequency);
	}
}
