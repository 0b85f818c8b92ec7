package gartanix;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;

import nom.tam.fits.Fits;

/**
 * Panel for one image tile: renders slices, position-velocity profiles and spectra from cube2 into
 * linked panels.
 */
final
class ImageTile extends JPanel {
    int channelNo;
    int cursorNo;
    int bandWidth;
    int gridSize;
    boolean zoomed;

    // Display tile name label
    JLabel infoLabel;

    ResultTile viewList;
    boolean dirty2;
    String filePath;

    // Flags
    private boolean pendingRedraw2;
    private boolean locked;
    private boolean mapValid;
    private boolean dragging;

    private float[] selected;
    float[][] mapData;
    float freqRes;

    // Data
    private float[][][][] cube2;
    private float[][][] cube3;
    int naxis;
    private float [][] flux;
    private float[][][] cubeBuffer;

    float minValue;
    float maxValue;
    float cubeMin;
    double refRA;
    double refDec;

    String sourceName = "";

    // Control menus
    JPopupMenu contextMenu;

    ChannelPanel momentSource; // Moment map controls
    SimpleChannelPanel channelSource; // Channel map controls

    // Moment controls
    JSlider levelSlider;

    JPopupMenu contextMenu2; // Secondary

    private ImageTile linkedPanel = null;
    private boolean firstRender = true;
    private boolean firstRenderT = true;
    /**
     * Points here are read as Point2D.Double in image coordinates.
     */
    private ArrayList guidePoints;

    Point cursorPoint;

    private ArrayList cornerSlice;
    private ArrayList centreSlice;
    /**
     * Shared by toRotatedFrame and toImageFrame; set by each render before rotating.
     */
    private double theta;

    String plotType = "none";
    boolean pendingRefresh = false;
    boolean pendingReset = false;
    boolean pendingUpdate = false;

    ImageTile specSourcePanel = null;
    private ArrayList bookmarks;
    Point selectionStart;
    String spMode = "none";
    boolean sparseVisible = false;
    boolean sparseDashed = false;

    final
    void renderSlice(ImagePanel view) {
        Point2D.Double p1 = (Point2D.Double) guidePoints.get(0);
        Point2D.Double p2 = new Point2D.Double();
        Point2D.Double p3 = new Point2D.Double();
        // With one guide point the cursor is the second end; with two the cursor is the third
        // point; with three all come from the list.
        if (guidePoints.size()>=2) {
            p2 = (Point2D.Double) guidePoints.get(1);
            if (guidePoints.size()==2) {
                p3 = screenToImage(cursorPoint, view);
            } else if (guidePoints.size()==3) {
                p3 = (Point2D.Double) guidePoints.get(2);
            }
            cornerSlice = guideBandPoints(p1, p2, p3, new Dimension(cube2[0][0][0].length, cube2[0][0].length));
        } else {
            Point2D.Double p0 = screenToImage(cursorPoint, view);
            p2.x = p0.x;
            p2.y = p0.y;
        }

        centreSlice = guideEnds(p1, p2, new Dimension(cube2[0][0][0].length, cube2[0][0].length));

        // A vertical line would divide by zero, so it is given 90 degrees directly.
        if (p2.getX() == p1.getX()) {
            theta = Math.toRadians(90d);
        } else {
            double m = (p2.y - p1.y) / (p2.x - p1.x);
            theta = Math.atan(m);
            // To account for a negative gradient
            if (m < 0) {
                theta += Math.toRadians(180d);
            }
        }

        Point2D.Double rp1 = new Point2D.Double(((Point) centreSlice.get(0)).getX(), ((Point) centreSlice.get(0)).getY());
        Point2D.Double rp2 = new Point2D.Double(((Point) centreSlice.get(1)).getX(), ((Point) centreSlice.get(1)).getY());

        double mx = 0.5 * (rp1.x + rp2.x);
        double my = 0.5 * (rp1.y + rp2.y);
        Point2D.Double refPoint = new Point2D.Double(mx, my);

        Point2D.Double rp3 = new Point2D.Double(); //blank for unused case
        Point2D.Double rp4 = new Point2D.Double(); //blanks for unused case
        Point2D.Double rp5 = new Point2D.Double(); //blanks for unused case
        Point2D.Double rp6 = new Point2D.Double(); //blanks for unused case
        int ru = 0, lu = 0;
        if (plotType.equals("regular")) {
            rp3 = new Point2D.Double(((Point) cornerSlice.get(0)).getX(), ((Point) cornerSlice.get(0)).getY());
            rp4 = new Point2D.Double(((Point) cornerSlice.get(1)).getX(), ((Point) cornerSlice.get(1)).getY());
            rp5 = new Point2D.Double(((Point) cornerSlice.get(2)).getX(), ((Point) cornerSlice.get(2)).getY());
            rp6 = new Point2D.Double(((Point) cornerSlice.get(3)).getX(), ((Point) cornerSlice.get(3)).getY());

            Point2D.Double prp3 = toRotatedFrame(rp3, refPoint);
            Point2D.Double prp4 = toRotatedFrame(rp4, refPoint);
            Point2D.Double prp5 = toRotatedFrame(rp5, refPoint);
            Point2D.Double prp6 = toRotatedFrame(rp6, refPoint);

            // Truncating casts round toward zero, so ru and lu bound the slice's extent along its
            // own axis.
            ru = (int) Math.max(Math.max(prp3.x, prp4.x), Math.max(prp5.x, prp6.x));
            lu = (int) Math.min(Math.min(prp3.x, prp4.x), Math.min(prp5.x, prp6.x));
        } else if (plotType.equals("thin")) {
            Point2D.Double prp3 = toRotatedFrame(rp1, refPoint);
            Point2D.Double prp4 = toRotatedFrame(rp2, refPoint);
            ru = (int) Math.max(prp3.x, prp4.x);
            lu = (int) Math.min(prp3.x, prp4.x);
        }

        Point2D.Double co = new Point2D.Double(0.0, 0.0);
        Point2D.Double ro = new Point2D.Double(0.0, flux[0].length-1);
        Point2D.Double lo = new Point2D.Double(flux.length-1, 0.0);
        Point2D.Double un = new Point2D.Double(flux.length-1, flux[0].length-1);

        Point2D.Double pco = toRotatedFrame(co, refPoint);
        Point2D.Double pro = toRotatedFrame(ro, refPoint);
        Point2D.Double plo = toRotatedFrame(lo, refPoint);
        Point2D.Double pun = toRotatedFrame(un, refPoint);

        int top = (int) Math.max(Math.max(pco.y, pro.y), Math.max(plo.y, pun.y));
        int bottom = (int) Math.min(Math.min(pco.y, pro.y), Math.min(plo.y, pun.y));

        // The height is made symmetric about the slice line, e.g. top = 5 and bottom = -12 give
        // rows -12..12, so h = 25.
        int my2 = Math.max(Math.abs(top), Math.abs(bottom));
        int low = -my2;

        int w = ru - lu + 1;
        int h = my2 - low + 1;

        float[][] hold = new float[w][h];

        for (int yo = lu; yo <= ru; yo++) {
            for (int zo = low; zo <= my2; zo++) {
                Point p = new Point(yo,zo);
                Point2D.Double p2a = toImageFrame(p, refPoint);
                double x = p2a.x;
                double y = p2a.y;

                double sv;

                // Bilinear interpolation
                int x0 = (int) Math.floor(x);
                int y0 = (int) Math.floor(y);
                // Bilinear sampling needs the right and lower neighbours too, so x0 must stay
                // below the last column and y0 below the last row; any NaN among the four
                // neighbours makes the sample NaN.
                if (x0 < 0 || x0 >= flux[0].length-1 || y0 < 0 || y0 >= flux.length-1 || Float.isNaN(flux[y0][x0]) || Float.isNaN(flux[y0][x0+1]) || Float.isNaN(flux[y0+1][x0]) || Float.isNaN(flux[y0+1][x0+1])) {
                    sv = Double.NaN;
                } else {
                    // Only the fractional part is kept as the weight, e.g. x = 2.25 gives x0 = 2,
                    // weight 0.25 on column 3 and 0.75 on column 2.
                    x -= Math.floor(x);
                    double sx = 1 - x;
                    double s1;
                    double s2;

                    // A weight within 1e-06 of zero drops its neighbour's term, so the result
                    // differs from the full formula by at most that weight times the value.
                    if (!(x<1e-06 && x>-1e-06)) {
                        if (!(sx<1e-06 && sx>-1e-06)) {
                            s1 = x * flux[y0][x0+1] + sx * flux[y0][x0];
                            s2 = x * flux[y0+1][x0+1] + sx * flux[y0+1][x0];
                        } else {
                            s1 = x * flux[y0][x0+1];
                            s2 = x * flux[y0+1][x0+1];
                        }
                    } else {
                        s1 = sx * flux[y0][x0];
                        s2 = sx * flux[y0+1][x0];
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
                    // Row index my2 - zo puts the largest rotated y in row 0, flipping the slice
                    // vertically.
                    hold[yo-lu][my2-zo] = Float.NaN; //for flipping vertically
                } else {
                    hold[yo-lu][my2-zo] = (float) sv; //for flipping vertically
                }
            }
        }

        // The scan starts from hold[0][0] even when it is NaN and restarts from the first real
        // value; if every sample is NaN both limits stay NaN.
        float scale = hold[0][0];
        float scale2 = hold[0][0];
        for (int x=0; x<hold.length; x++) {
            for (int y=0; y<hold[0].length; y++) {
                if (!Float.isNaN(hold[x][y])) {
                    if (Float.isNaN(scale) || Float.isNaN(scale2)) {
                        scale = hold[x][y];
                        scale2 = hold[x][y];
                    } else {
                        if (scale < hold[x][y]) {
                            scale = hold[x][y];
                        }
                        if (hold[x][y] < scale2) {
                            scale2 = hold[x][y];
                        }
                    }
                }
            }
        }

        linkedPanel.flux = hold;
        linkedPanel.maxValue = scale;
        linkedPanel.minValue = scale2;

        // update the linked ImagePanel
        final ImagePanel target = linkedPanel.viewList.primaryPanel;
        target.setImage(linkedPanel.renderInset(
            0,
            0,
            h,
            w,
            target,
            linkedPanel.flux
        ));

        // Initialize zoom level if this is the first render
        if (firstRender) {
            target.zoom = view.zoom;
            firstRender = false;
        }

        // A pending reset is applied only while no panel is selected
        boolean anySelected = target.selected;
        if (!anySelected) {
            for (final ImagePanel panel : (ArrayList<ImagePanel>) linkedPanel.viewList.imagePanels) {
                if (panel.selected) {
                    anySelected = true;
                    break;
                }
            }
        }
        if (pendingReset && !anySelected) {
            target.centerImage();

            for (final ImagePanel panel : (ArrayList<ImagePanel>) linkedPanel.viewList.imagePanels) {
                if (panel.image != null) {
                    // Other panels take the target's vertical offset before centring, keeping them
                    // aligned with the slice view.
                    panel.offsetY = target.offsetY;
                    panel.centerImage();
                }
            }
        }

        target.repaint();
    }

    private Point2D.Double toRotatedFrame(final Point2D.Double p, Point2D.Double r) {
        final double cx = r.x;
        final double cy = r.y;

        //Rotate point so that slice is "horizontal", allowing for easy index trimming
        double dx = p.getX() - cx;
        double dy = p.getY() - cy;
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);
        double x = dx * cos + dy * sin;
        double y = -dx * sin + dy * cos;
        return new Point2D.Double(x, y);
    }

    private Point2D.Double toImageFrame(final Point p, Point2D.Double r) {
        final double cx = r.x;
        final double cy = r.y;

        //Rotate back to image frame before sampling
        double x = Math.cos(theta) * p.getX() - Math.sin(theta) * p.getY() + cx;
        double y = Math.sin(theta) * p.getX() + Math.cos(theta) * p.getY() + cy;
        return new Point2D.Double(x, y);
    }

    final
    void renderProfile(ImagePanel view) {
        Point2D.Double p1 = (Point2D.Double) guidePoints.get(0);
        Point2D.Double p2 = new Point2D.Double();
        if (plotType.equals("regular")) {
            p2 = (Point2D.Double) guidePoints.get(1);
        } else if (plotType.equals("thin")) {
            Point2D.Double p0 = screenToImage(cursorPoint, view);
            p2.x = p0.x;
            p2.y = p0.y;
        }
        if (p2.getX() == p1.getX()) {
            theta = Math.toRadians(90d);
        } else {
            double m = (p2.y - p1.y) / (p2.x - p1.x);
            theta = Math.atan(m);
            // To account for a negative gradient
            if (m < 0) {
                theta += Math.toRadians(180d);
            }
        }

        Point2D.Double rp1 = new Point2D.Double(((Point) centreSlice.get(0)).getX(), ((Point) centreSlice.get(0)).getY());
        Point2D.Double rp2 = new Point2D.Double(((Point) centreSlice.get(1)).getX(), ((Point) centreSlice.get(1)).getY());
        double mx = 0.5 * (rp1.x + rp2.x);
        double my = 0.5 * (rp1.y + rp2.y);
        Point2D.Double refPoint = new Point2D.Double(mx, my);

        Point2D.Double rp3 = new Point2D.Double(); //blank for unused case
        Point2D.Double rp4 = new Point2D.Double(); //blanks for unused case
        Point2D.Double rp5 = new Point2D.Double(); //blanks for unused case
        Point2D.Double rp6 = new Point2D.Double(); //blanks for unused case
        int ru = 0, lu = 0, rl = 0, ll = 0;
        if (plotType.equals("regular")) {
            rp3 = new Point2D.Double(((Point) cornerSlice.get(0)).getX(), ((Point) cornerSlice.get(0)).getY());
            rp4 = new Point2D.Double(((Point) cornerSlice.get(1)).getX(), ((Point) cornerSlice.get(1)).getY());
            rp5 = new Point2D.Double(((Point) cornerSlice.get(2)).getX(), ((Point) cornerSlice.get(2)).getY());
            rp6 = new Point2D.Double(((Point) cornerSlice.get(3)).getX(), ((Point) cornerSlice.get(3)).getY());

            Point2D.Double prp3 = toRotatedFrame(rp3, refPoint);
            Point2D.Double prp4 = toRotatedFrame(rp4, refPoint);
            Point2D.Double prp5 = toRotatedFrame(rp5, refPoint);
            Point2D.Double prp6 = toRotatedFrame(rp6, refPoint);

            ru = (int) Math.max(Math.max(prp3.x, prp4.x), Math.max(prp5.x, prp6.x));
            lu = (int) Math.min(Math.min(prp3.x, prp4.x), Math.min(prp5.x, prp6.x));
            // The depth range is symmetric about the slice, from -rl to rl, taken from the first
            // corner only.
            rl = (int) Math.abs(prp3.y);
            ll = -rl;
        } else if (plotType.equals("thin")) {
            Point2D.Double prp3 = toRotatedFrame(rp1, refPoint);
            Point2D.Double prp4 = toRotatedFrame(rp2, refPoint);

            ru = (int) Math.max(prp3.x, prp4.x);
            lu = (int) Math.min(prp3.x, prp4.x);
            rl = 0;
            ll = 0;
        }
        final int height = ru - lu + 1;
        // One column per channel and one row per step along the slice.
        final int width = cube2[0].length;

        float[][] hold2 = new float[height][width];

        // Only four-axis data fills hold2; for any other naxis it stays all zeros.
        if (naxis==4) {
            for (int z=0; z<cube2[0].length; z++) { // For number of channels
                for (int yo=lu; yo<=ru; yo++) {
                    double sum = 0.0;
                    boolean allNaN = true;
                    for (int zp=ll; zp<=rl; zp++) { //for depth
                        Point p = new Point(yo, zp);
                        Point2D.Double p2a = toImageFrame(p, refPoint);
                        double x = p2a.x;
                        double y = p2a.y;
                        for (int f=0; f<cube2.length; f++) {
                            // Samples are summed over every entry of the first cube axis and every
                            // depth step; NaN samples are skipped, and a cell is NaN only when all
                            // are NaN.
                            double sv = sampleCube(x, y, z, f);
                            if (!Double.isNaN(sv)) {
                                allNaN = false;
                                sum += sv;
                            }
                        }
                    }
                    hold2[yo-lu][z] = allNaN ? Float.NaN : (float) sum;
                }
            }
        } else if (naxis==3) {
        }

        float scale = Float.NaN;
        float scale2 = Float.NaN;
        for (int x=0; x<height; x++) {
            for (int y=0; y<width; y++) {
                if (!Float.isNaN(hold2[x][y])) {
                    if (!Float.isNaN(scale) && !Float.isNaN(scale2)) {
                        if (scale < hold2[x][y]) {
                            scale = hold2[x][y];
                        }
                        if (hold2[x][y] < scale2) {
                            scale2 = hold2[x][y];
                        }
                    } else {
                        scale = hold2[x][y];
                        scale2 = hold2[x][y];
                    }
                }
            }
        }

        linkedPanel.cube = new float[1][height][width];
        // The freshly allocated inner array is replaced by hold2, so linkedPanel.cube[0] and hold2
        // are the same array.
        linkedPanel.cube[0] = hold2;
        linkedPanel.cubeMax = scale;
        linkedPanel.cubeMin = scale2;
        final ImagePanel target2 = (ImagePanel) linkedPanel.viewList.imagePanels.get(0);
        target2.setImage(linkedPanel.renderHyperImage(
            0,
            0,
            width,
            height,
            target2,
            linkedPanel.cube[0],
            linkedPanel.cubeMin,
            linkedPanel.cubeMax
        ));

        // For first render, take over the zoom of the source view
        if (firstRenderT) {
            target2.zoom = view.zoom;
            firstRenderT = false;
        }

        target2.centerImage();
        target2.repaint();
        // Pending flags are cleared only once at least two guide points exist.
        if (guidePoints.size() >= 2 && (pendingRefresh || pendingUpdate)) {
            pendingRefresh = false;
            pendingUpdate = false;
        }
    }

    final
    void renderSpectrum(ImagePanel view) {
        System.out.println("spMode = "+spMode);
        // Spectra read only the first entry of the outermost cube axis.
        int body = cube2[0].length;
        float [] spec = new float[body];

        Point2D.Double pf = (Point2D.Double) bookmarks.get(0);
        Point2D.Double ps = new Point2D.Double();
        if (spMode.equals("single")) {

            // Coordinates are truncated to whole pixels; a point outside the cube throws.
            for (int i=0; i<body; i++) {
                spec[i] = cube2[0][i][(int) (pf.y)][(int) (pf.x)];
            }
        } else if (spMode.equals("sparse")) {
            ps = screenToImage(selectionStart, view);
            int sx = (int) pf.x;
            int sy = (int) pf.y;
            int ex = (int) ps.x;
            int ey = (int) ps.y;
            System.out.println("point[0] = ("+sx+", "+sy+"),  point[1] = ("+ex+", "+ey+")");
            for (int i=0; i<body; i++) {
                spec[i] = cube2[0][i][sy][sx];
                spec[i] += cube2[0][i][sy][(sx+ex)/2];
                spec[i] += cube2[0][i][sy][ex];
                spec[i] += cube2[0][i][(sy+ey)/2][sx];
                spec[i] += cube2[0][i][(sy+ey)/2][(sx+ex)/2];
                spec[i] += cube2[0][i][(sy+ey)/2][ex];
                spec[i] += cube2[0][i][ey][sx];
                spec[i] += cube2[0][i][ey][(sx+ex)/2];
                spec[i] += cube2[0][i][ey][ex];
                spec[i] /= 9d;
            }
        } else if (spMode.equals("full")) {
            System.out.println("spROIPoints.size = "+bookmarks.size());
            int sx = (int) pf.x;
            int sy = (int) pf.y;
            ps = (Point2D.Double) bookmarks.get(1);
            int ex = (int) ps.x;
            int ey = (int) ps.y;
            System.out.println("point[0] = {"+sx+", "+sy+"},  point[1] = {"+ex+", "+ey+"}");
            // Mean over the inclusive box, e.g. x 2..4 and y 1..1 divide by 3; one NaN pixel makes
            // that channel NaN.
            for (int i=0; i<body; i++) {
                spec[i] = 0;
                for (int y=Math.min(sy, ey); y<=Math.max(sy, ey); y++) {
                    for (int x=Math.min(sx, ex); x<=Math.max(sx, ex); x++) {
                        spec[i] += cube2[0][i][y][x];
                    }
                }
                spec[i] /= (Math.abs(ex-sx)+1)*(Math.abs(ey-sy)+1);
            }
        }

        specSourcePanel.spectrum = spec;

        final ImagePanel target3 = (ImagePanel) specSourcePanel.viewList.imagePanels.get(0);
        target3.repaint();

        // Sparse flags are cleared only once two bookmarks exist.
        if (bookmarks.size() >= 2 && (sparseVisible || sparseDashed)) {
            sparseVisible = false;
            sparseDashed = false;
        }
    }

    /**
     * Same bilinear rule as the slice sampler, applied to plane z of cube entry f; returns NaN off
     * the grid edge or next to a NaN.
     */
    private double sampleCube(double x, double y, int z, int f) {
        // Bilinear interpolation
        final int x0 = (int) Math.floor(x);
        final int y0 = (int) Math.floor(y);
        if (x0 < 0 || x0 >= cube2[0][0][0].length-1 || y0 < 0 || y0 >= cube2[0][0].length-1 || Float.isNaN(cube2[f][z][y0][x0]) || Float.isNaN(cube2[f][z][y0][x0+1]) || Float.isNaN(cube2[f][z][y0+1][x0]) || Float.isNaN(cube2[f][z][y0+1][x0+1])) {
            return Double.NaN;
        } else {
            x -= Math.floor(x);
            final double sx = 1 - x;
            double s1;
            double s2;

            if (!(x<1e-06 && x>-1e-06)) {
                if (!(sx<1e-06 && sx>-1e-06)) {
                    s1 = x * cube2[f][z][y0][x0+1] + sx * cube2[f][z][y0][x0];
                    s2 = x * cube2[f][z][y0+1][x0+1] + sx * cube2[f][z][y0+1][x0];
                } else {
                    s1 = x * cube2[f][z][y0][x0+1];
                    s2 = x * cube2[f][z][y0+1][x0+1];
                }
            } else {
                s1 = sx * cube2[f][z][y0][x0];
                s2 = sx * cube2[f][z][y0+1][x0];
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
    void buildPopupMenu(ArrayList list) {
        // Each call builds a new menu rather than reusing the previous one.
        contextMenu2 = null;
        contextMenu2 = new JPopupMenu();
        fillPopupMenu(list, contextMenu2);
    }

    private
    void buildMenu() {
        contextMenu = null;
        contextMenu = new JPopupMenu();
        fillContextMenu(contextMenu);
    }

    private
    void copyFrom(ImageTile displayPanel) {
        // Arrays are shared by reference, not copied; only the cube matching naxis is replaced,
        // the other keeps its old value.
        naxis = displayPanel.naxis;
        if(displayPanel.naxis == 4) {
            cube2 = displayPanel.cube2;
        } else if(displayPanel.naxis == 3) {
            cube3 = displayPanel.cube3;
        }

        sourceName = displayPanel.sourceName;

        dirty2 = true;
    }

    public final
    void updateXYMap() {
        System.out.println("[updateXYMap][[[[");
        pendingRedraw2 = false;
        locked = false;
        mapValid = false;
        if (viewList.layout.equals("momentmap-0")) {
            ChannelPanel channelPanel = momentSource;
            applyMoment0(channelPanel.slider.getRange(), levelSlider.getValue() / 100.0);
        } else if (viewList.layout.equals("momentmap-1")) {
            ChannelPanel channelPanel = momentSource;
            applyMoment1(channelPanel.slider.getRange(), levelSlider.getValue() / 100.0);
        } else if (viewList.layout.equals("momentmap-2")) {
            ChannelPanel channelPanel = momentSource;
            applyMoment2(channelPanel.slider.getRange(), levelSlider.getValue() / 100.0);
        } else if (viewList.layout.equals("momentmap-t")) {
            ChannelPanel channelPanel = momentSource;
            applyMomentT(channelPanel.slider.getRange(), levelSlider.getValue() / 100.0);
        } else if (viewList.layout.equals("channelmap")) {
            ChannelPanel channelPanelM = momentSource;
            SimpleChannelPanel channelPanel = channelSource;
            applyChannelMap(channelPanelM.slider.getRange(), channelPanel.slider.getSelection());
        }
    }

    public final
    void resetRange() {
        // Widest channel range, Integer.MAX_VALUE as the end, with -Double.MAX_VALUE as the level.
        int[] range2 = new int[]{0, 2147483647};
        applyMoment0(range2, -1.7976931348623157E308d);
    }

    private
    void applyMoment0(int[] range, double levels) {
        // An exception stops the sequence at that step; steps already run, such as rebuilding
        // views, keep their effect.
        try {
            cubeBuffer = null;
            rebuildViews("normal", 1);
            setViewType("momentmap-0");
            Fits parent = new Fits(filePath);
            computeMoments(parent, 0, range, levels, "none");
            setMomentMap(0);
            updateControlVisibility();
            buildMenu();
        } catch(Exception ex) {
            // Failures leave the current view as it is
        }
    }

    public final
    void refreshRange() {
        // While dragging, locked and mapValid keep their values.
        if(!dragging) {
            locked = false;
            mapValid = false;
        }

        int[] range = new int[]{0, 2147483647};
        applyMoment1(range, 1.5d);
    }
}
