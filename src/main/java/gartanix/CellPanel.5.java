package gartanix;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import javax.swing.JPanel;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;

final class CellPanel extends JPanel {
    int frameIndex;
    int rowIndex;
    int columnIndex;
    PageModel viewList;
    
    double freqOffset;
    boolean dirty;
    
    // **** DATA ****
    private int imageWidth;   // # x pixels
    private int imageHeight;  // # y pixels
    private int validPixelCount;
    
    /**
     * Reads the WCS header and image from fits, reprojects it onto the imageWidth by imageHeight
     * grid and renders it into every cell. On Hubble data it also sets the display range by
     * iterative clipping.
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
            // HST files keep the image and its WCS header in extension 1, not the primary HDU.
            String temp = header.getStringValue("TELESCOP").trim().toLowerCase();
            if (temp.equals("hst")) {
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
                // PC terms are scaled by CDELT of their row's axis to match CD units.
                cd11 = header.getDoubleValue("PC001001") * deltaX;
                cd12 = header.getDoubleValue("PC001002") * deltaX;
                cd21 = header.getDoubleValue("PC002001") * deltaY;
                cd22 = header.getDoubleValue("PC002002") * deltaY;
            } else if (header.containsKey("CROTA2")) {
                // CROTA2 is in degrees.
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
                // Default LONPOLE when the header has none.
                phi0 = 180.0;
            }
            
            // determine the Case (from CTYPE1)
            String ctype1, subheadings[], cases;
            ctype1 = header.getStringValue("CTYPE1").trim();
            subheadings = ctype1.toLowerCase().split("-");
            // This is the last hyphen-separated token of CTYPE1, e.g. "RA---TAN" gives "tan".
            cases = subheadings[subheadings.length - 1];
            
            // determine the image dimensions
            int nx, ny, nz;
            nx = header.getIntValue("NAXIS1");
            ny = header.getIntValue("NAXIS2");
            nz = header.getIntValue("NAXIS");
            
            // Get the data into one plane (i.e., z = 1)
            float plane1[][];
            plane1 = new float[ny][nx];
            // nz is NAXIS, the number of axes. Extra axes are summed into one plane; the library
            // orders array indices opposite to the FITS axes, so x is last.
            if (nz == 4) {
                float cube1[][][][] = (float[][][][])fits.getHDU(0).getKernel();
                int ncx=cube1[0][0][0].length;
                int ncy=cube1[0][0].length;
                int ncz=cube1[0].length;
                int ncw=cube1.length;
                for (int y = 0; y < ncy; y++) {
                    for(int x = 0; x < ncx; x++) {
                        float sum = (float)0.0;
                        boolean p1OK = false;
                        for(int w=0; w < ncw; w++) {
                            for(int z=0; z < ncz; z++) {
                                if (!Float.isNaN(cube1[w][z][y][x])) {
                                    sum += cube1[w][z][y][x];
                                    p1OK = true;
                                }
                            }
                        }
                        // NaN samples are skipped, and a pixel with no valid sample becomes 0, not
                        // NaN, so it still counts as data.
                        plane1[y][x] = p1OK? sum : (float)0.0;
                    }
                }
            } else if (nz == 3) {
                float cube1[][][] = (float[][][])fits.getHDU(0).getKernel();
                int ncx=cube1[0][0].length;
                int ncy=cube1[0].length;
                int ncz=cube1.length;
                for (int y = 0; y < ncy; y++) {
                    for(int x = 0; x < ncx; x++) {
                        float sum = (float)0.0;
                        boolean p1OK = false;
                        for(int z = 0; z < ncz; z++) {
                            if (!Float.isNaN(cube1[z][y][x])) {
                                sum += cube1[z][y][x];
                                p1OK = true;
                            }
                        }
                        plane1[y][x] = p1OK? sum : (float)0.0;
                    }
                }
            } else if (nz==2) {
                float cube1[][];
                if (isHubble) {
                    hdu = fits.getHDU(1); cube1 = (float[][])hdu.getKernel();
                } else {
                    hdu = fits.getHDU(0); cube1 = (float[][])hdu.getKernel();
                }
                int IGNRVAL = header.getIntValue("IGNRVAL");
                int ncx=cube1[0].length;
                int ncy=cube1.length;
                for (int y = 0; y < ncy; y++) {
                    for(int x = 0; x < ncx; x++) {
                        // The float pixel is compared with the integer IGNRVAL, and matches become
                        // NaN so they are left out of the output.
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
                    // Corners sit half a pixel from the centre: p2 is the lower-left corner, p3
                    // the lower-right and p4 the upper-left, each taken to output pixel
                    // coordinates.
                    Point2D.Double p1 = new Point2D.Double(x - 0.5, y - 0.5);
                    Point2D.Double p2 = skyToPixel(projectPixel(p1, false, cd11, cd12, cd21, cd22, refX, refY, refRa, refDec, deltaX, deltaY, phi0, cases));
                    p1.x += 1;
                    Point2D.Double p3 = skyToPixel(projectPixel(p1, false, cd11, cd12, cd21, cd22, refX, refY, refRa, refDec, deltaX, deltaY, phi0, cases));
                    p1.x -= 1; p1.y += 1;
                    Point2D.Double p4 = skyToPixel(projectPixel(p1, false, cd11, cd12, cd21, cd22, refX, refY, refRa, refDec, deltaX, deltaY, phi0, cases));
                    int bdx1 = (int)Math.round(p2.x);
                    int bdx2 = (int)Math.round(p3.x);
                    int bdy1 = (int)Math.round(p2.y);
                    int bdy2 = (int)Math.round(p4.y);
                    
                    // spread the pixel value over the covered output pixels, weighted by overlap
                    
                    double locX[] = new double[bdx2-bdx1+1];
                    if (bdx2 == bdx1) {
                        locX[0] = 1;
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
                            // Each weight is the share of the projected width falling in that
                            // output column, so the weights add to 1. For p2.x=3.2 and p3.x=5.1,
                            // columns 3..5 get 0.3, 1 and 0.6, each divided by 1.9.
                            locX[ix] = wx/(p3.x - p2.x);
                        }
                    }
                    double locY[] = new double[bdy2-bdy1+1];
                    if (bdy2 == bdy1) {
                        locY[0] = 1;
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
                            locY[iy] = wy/(p4.y - p2.y);
                        }
                    }
                    for (int by = 0; by < bdy2-bdy1+1; by++) {
                        for (int bx = 0; bx < bdx2-bdx1+1; bx++) {
                            int xs = bdx1 + bx;
                            int ys = bdy1 + by;
                                // Output indices ys and xs must fall inside imageHeight by
                                // imageWidth.
                                if (!Float.isNaN(plane1[y][x])) {
                                    // NaN means no input has reached this output pixel yet, so it
                                    // is zeroed before the first sum; adding to NaN would keep it
                                    // NaN.
                                    if (Float.isNaN(data[ys][xs])) {
                                        data[ys][xs] = 0;
                                    }
                                    data[ys][xs] += plane1[y][x] * locY[by] * locX[bx];
                                }
                        }
                    }
                }
            }
            
            // find the data range
            float datamin = (float)1, datamax = (float)(-1);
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
            if (isHubble) {
                // calculate viewmin and viewmax using iterative clipping in a partial image
                ArrayList<Float> datavalues = new ArrayList<Float>();
                int totalPixels = 1000;
                // Each valid pixel is kept with this probability, so about 1000 are sampled. With
                // 50000 valid pixels it is 0.02. The sample is random, so the range can differ
                // between loads.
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
                // b is the median of the sorted sample, and ranks are centred on midpoint.
                double midpoint = 0.5 * (dataLength - 1);
                double b, m0, m, d0, d1, currentSigma, s2, r;
                if (dataLength % 2 == 0) {
                    int ndx1 = (int)Math.floor(midpoint); int ndx2 = ndx1 + 1;
                    b = 0.5 * (datavalues.get(ndx1) + datavalues.get(ndx2));
                } else {
                    int ndx1 = (int)Math.round(midpoint);
                    b = datavalues.get(ndx1);
                }
                // True marks a value still used in the fit. Once cleared it never comes back.
                boolean isOutlier[] = new boolean[dataLength];
                for (int n = 0; n < dataLength; n++) {
                    isOutlier[n] = true;
                }
                int N = dataLength;
                m = 0;
                m0 = 0;
                // At most 5 passes fit sorted value against centred rank through the median. The
                // slope is sum(d0*(v-b))/sum(d0^2).
                for (int iteration = 0; iteration < 5; iteration++) {
                    r = 0;
                    s2 = 0;
                    for (int n = 0; n < dataLength; n++) {
                        if (isOutlier[n]) {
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
                        if (isOutlier[n]) {
                            d1 = datavalues.get(n) - (m * (n - midpoint) + b);
                            s2 += d1 * d1;
                        }
                    }
                    // N is the kept count from before this pass.
                    currentSigma = Math.sqrt(s2/N);
                    for (int n = 0; n < dataLength; n++) {
                        d0 = Math.abs(datavalues.get(n) - (m * (n - midpoint) + b));
                        // Every value is tested, including ones already cleared, against 3 sigma
                        // from the line.
                        if (d0 > 3 * currentSigma) {
                            isOutlier[n] = false;
                        }
                    }
                    int NPrevious = N;
                    N = 0;
                    for (int n = 0; n < dataLength; n++) {
                        if (isOutlier[n]) {
                            N++;
                        }
                    }
                    // Stop when nothing new is removed, when fewer than half remain, or when the
                    // slope is not positive. The last two fall back to the first-pass slope.
                    if (N == NPrevious) {
                        System.out.println("no more pix to remove. iterative clipping stopped.");
                        break;
                    }
                    if (N < (dataLength / 2)) {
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
                // r and s2 are the fitted values at the first and last rank, and the range is
                // widened by their span on each side. For m=0.01, 1001 values and b=10: r=5,
                // s2=15, giving -5 to 25.
                r = (m * (0 - midpoint) + b);
                s2 = (m * (dataLength - 1 - midpoint) + b);
                d1 = s2 - r;
                viewmin = ((float )r) - ((float)d1);
                viewmax = ((float )s2) + ((float)d1);
            }
            
            // Every cell gets the same data and display range, and its zoom is reset to 1.
            for (GridCell cell : (ArrayList<GridCell>) viewList.cells) {
                cell.setImage(renderOverlay(data, viewmin, viewmax, cell));
                // update the panel
                cell.zoom = 1.0;
                cell.updateView();
                cell.setUpdated(true);
                cell.repaint();
            }
        } catch (Exception e) {
            // Errors are only printed. This includes no valid Hubble pixels, where the median
            // lookup throws, and non-float image data, where the cast fails. No cell is updated
            // then.
            e.printStackTrace();
        }
    }
	
}  // end of CellPanel class declaration
