package gartanix;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.SimpleDoc;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import nom.tam.fits.Fits;
import nom.tam.fits.Header;

////////////////////////////////////////////////////////////////
// Canvas for FITS images
////////////////////////////////////////////////////////////////
final class CellPanel extends JPanel {

    boolean                       dirty2;
    // total number of channels
    int                           channelCount=1;
    float                         minValue, maxValue;

    private int                   axis1Length, axis2Length, axis3Length;
    double                        refLongitude;
    double                        channelStart;

    double                        pixelIncrement1;
    private double                crval2;
    private double                cdelt2;

    private double                crpix2;

    double                        freqReference;
    double                        freqOffset;
    double                        freqScale;

    // 4D and 3D datacubes
    private float [][][][]        cube2;
    private float [][][]          cube3;

    private int                   imageWidth;
    private int                   imageHeight;

    // summed pixel planes, one per channel
    private float [][][]          cubeBuffer;

    float []                      axisValues;
    int                           naxis;
    private ArrayList             stokesList;

    int                           currentStokes, frameIndex, channelIndex;
    PageModel                     viewList;

    float velocityLabel;

    float[][] currentPlane;
    float  [][][] channelCubes;
    boolean dirty;

    int  absCursorX, absCursorY;

    /**
     * Shows one channel of cubeBuffer, and only in the first panel of viewList. It requires
     * loadFitsData to have filled cubeBuffer first.
     */
    private void showPlane(int plane) {

        try {
            ImagePanel panel = this.viewList.cells.get(0);
            this.currentPlane = this.cubeBuffer[plane];
            panel.setImage(renderGrid(0, 0, panel, this.currentPlane));
            this.repaint();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Builds cubeBuffer as [channel][y][x] from whichever cube matches the header's NAXIS. cube2
     * is read as [outer][channel][y][x], and cube3 as [channel][y][x]; that cube must already be
     * filled. For a 4-axis cube, the outer axis is summed into each pixel. Any other NAXIS leaves
     * cubeBuffer unchanged.
     */
    private void loadFitsData(Fits imageFits) {
        int length1 = 0, length2 = 0, length3 = 0, length4 = 0;

        try {
            Header header = imageFits.getHDU(0).getHeader();
            naxis = header.getIntValue("NAXIS");
            if (naxis == 4) {

                length1 = cube2[0][0][0].length;
                length2 = cube2[0][0].length;
                length3 = cube2[0].length;
                length4 = cube2.length;
                imageWidth = length1;
                imageHeight = length2;
                channelCount = length3;
                cubeBuffer = new float[channelCount][imageHeight][imageWidth];
                for (int i = 0; i < imageWidth; i++) {
                    for (int j = 0; j < imageHeight; j++) {
                        for (int k = 0; k < channelCount; k++) {
                            cubeBuffer[k][j][i] = 0.0f;
                            for (int l = 0; l < length4; l++)
                                cubeBuffer[k][j][i] += cube2[l][k][j][i];
                        }
                    }
                }
            } else if (naxis == 3) {
                length1 = cube3[0][0].length;
                length2 = cube3[0].length;
                length3 = cube3.length;
                imageWidth = length1;
                imageHeight = length2;
                channelCount = length3;
                cubeBuffer = new float[channelCount][imageHeight][imageWidth];
                for (int i = 0; i < imageWidth; i++) {
                    for (int j = 0; j < imageHeight; j++) {
                        for (int k = 0; k < channelCount; k++) {
                            cubeBuffer[k][j][i] = cube3[k][j][i];
                        }
                    }
                }
            }
            // just in case there are NaN's
            boolean first = true;
            float val;
            // Sets the display range from finite values only. A single NaN would otherwise make
            // every comparison false and freeze the range.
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
     * Collapses the cube onto totalChannels output channels. Each output channel k covers the
     * spectral interval ranges[2k]..ranges[2k+1]. Only the parts of that interval inside a
     * selected region add to it, each source channel weighted by the fraction of it that is
     * covered. If an exception is thrown, the method returns silently, leaving minValue/maxValue
     * and the panels as they were.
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
            // regions holds start/end channel pairs. Starts move down half a channel and ends move
            // up half, so each pair becomes channel edges: {3,5} becomes {2.5, 5.5}.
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
                int axis4 = cube2[0][0][0].length;
                int axis3 = cube2[0][0].length;
                int axis2 = cube2[0].length;
                int axis1 = cube2.length;
                imageWidth = axis4;
                imageHeight = axis3;
                channelCount = axis2;
                // new channel pixel buffer
                channelCubes = new float[totalChannels][imageHeight][imageWidth];
                for (int k = 0; k < totalChannels; k++)
                    for (int j = 0; j < imageHeight; j++)
                        for (int i = 0; i < imageWidth; i++)
                            channelCubes[k][j][i] = 0;
                // for each polarisation
                for (int ii = 0; ii < axis1; ii++)
                    // for each final channel
                    for (int k = 0; k < totalChannels; k++) {
                        lower = ranges[2 * k];
                        upper = ranges[2 * k + 1];
                        ArrayList<Double> listdata;
                        listdata = new ArrayList<Double>(0);
                        listdata.add(lower);
                        // Edges strictly inside (lower, upper) split the interval, so consecutive
                        // entries in listdata pair up as included stretches. An edge exactly equal
                        // to lower or upper is not added.
                        for (int i = 0; i < regionsD.length; i++) {
                            if (lower < regionsD[i] && regionsD[i] < upper)
                                listdata.add(regionsD[i]);
                        }
                        listdata.add(upper);
                        // An odd count only prints a message. The loop below takes size/2 pairs,
                        // so the last unpaired bound is dropped.
                        if ((listdata.size() % 2) != 0) {
                            String str = "odd selected region data!";
                            for (int j = 0; j < listdata.size(); j++)
                                str += "[" + listdata.get(j) + "]";
                            System.out.println(str);
                        }
                        // fill subregion for this final channel
                        for (int m = 0; m < listdata.size() / 2; m++) {
                            // The half-channel shift turns edges back into positions where channel
                            // n spans [n, n+1). The floor of a position is then the source channel
                            // index.
                            lower = listdata.get(2 * m).doubleValue() - 0.5;
                            upper = listdata.get(2 * m + 1).doubleValue() - 0.5;
                            // Both ends fall in one source channel, so only the covered fraction
                            // of that channel is added. For example, 2.3..2.8 adds 0.5 of channel
                            // 2.
                            if (Math.floor(lower) == Math.floor(upper)) {
                                double factor = (upper - lower);
                                int crpix = (int) lower;
                                for (int j = 0; j < imageHeight; j++) {
                                    for (int i = 0; i < imageWidth; i++)
                                        channelCubes[k][j][i] += cube2[ii][crpix][j][i] * factor;
                                }
                            } else {
                                int crval = (int) lower;
                                // The last index is clamped to the last channel, so an edge past
                                // the end of the axis never reads beyond the cube.
                                int crpix = Math.min((int) upper, axis2 - 1);
                                for (int l = crval; l <= crpix; l++) {
                                    double factor = 1;
                                    // The end channels get partial weights and the middle ones get
                                    // 1. For example, 2.3..4.6 gives channel 2 a weight of 0.7,
                                    // channel 3 a weight of 1 and channel 4 a weight of 0.6.
                                    if (l == (int) lower)
                                        factor = 1 - (lower - Math.floor(lower));
                                    else if (l == (int) upper)
                                        factor = upper - Math.floor(upper);
                                    for (int j = 0; j < imageHeight; j++) {
                                        for (int i = 0; i < imageWidth; i++)
                                            channelCubes[k][j][i] += cube2[ii][l][j][i] * factor;
                                    }
                                }
                            }
                        }
                    }
            } else if (naxis == 3) {
                int axis3 = cube3[0][0].length;
                int axis2 = cube3[0].length;
                int axis1 = cube3.length;
                imageWidth = axis3;
                imageHeight = axis2;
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
                    ArrayList<Double> listdata = new ArrayList<Double>(0);
                    // original channels bounds
                    listdata.add(lower);
                    // plus selection bounds
                    for (int i = 0; i < regionsD.length; i++) {
                        if (lower < regionsD[i] && regionsD[i] < upper)
                            listdata.add(regionsD[i]);
                    }
                    // plus upper bounds
                    listdata.add(upper);
                    if ((listdata.size() % 2) != 0) System.out.println("odd selected region data!");
                    for (int m = 0; m < listdata.size() / 2; m++) {
                        lower = listdata.get(2 * m).doubleValue() - 0.5;
                        upper = listdata.get(2 * m + 1).doubleValue() - 0.5;
                        if (Math.floor(lower) == Math.floor(upper)) {
                            double factor = upper - lower;
                            int l = (int) lower;
                            for (int j = 0; j < imageHeight; j++) {
                                for (int i = 0; i < imageWidth; i++)
                                    channelCubes[k][j][i] += cube3[l][j][i] * factor;
                            }
                        } else {
                            int crval = (int) lower;
                            int crpix = Math.min((int) upper, axis1 - 1);
                            for (int l = crval; l <= crpix; l++) {
                                double factor = 1;
                                if (l == (int) lower)
                                    factor = 1 - (lower - Math.floor(lower));
                                else if (l == (int) upper)
                                    factor = upper - Math.floor(upper);
                                for (int j = 0; j < imageHeight; j++) {
                                    for (int i = 0; i < imageWidth; i++)
                                        channelCubes[k][j][i] += cube3[l][j][i] * factor;
                                }
                            }
                        }
                    }
                }
            }
            // Same NaN-skipping range scan as in loadFitsData. If every value is NaN, minValue and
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
            for (ImagePanel panel : viewList.cells) {
                imagePanel = panel;
                // Each panel is drawn from the output channel it selects through channelOf.
                imagePanel.setImage(renderGrid(0, 0, imagePanel, channelCubes[channelOf(imagePanel)]));
                imagePanel.checkResize(false);
                imagePanel.repaint();
            }
        } catch (Exception ex) {
            return;
        }
    }


    /**
     * When dirty2 is set, every chosen file goes to a CellPanel obtained from the parent.
     * Otherwise the first file loads into this panel and the rest go to panels from the parent.
     * The parent must be a Resources, or the cast throws.
     */
    final void openFiles() {

        int returnValue;

        JFileChooser fileChooser = new JFileChooser();

        fileChooser.addChoosableFileFilter(
                new FileNameExtensionFilter("FITS Images", "fits"));
        fileChooser.setMultiSelectionEnabled(true);
        if ((returnValue = fileChooser.showOpenDialog(this)) == JFileChooser.APPROVE_OPTION) {
            File[] files = fileChooser.getSelectedFiles();
            if (dirty2) {
                for (File file : files) {
                    CellPanel canvasInstance = ((Resources) getParent()).getCellPanel();
                    canvasInstance.loadFile(file.getAbsolutePath());
                }
            } else {
                loadFile(files[0].getAbsolutePath());
                for (int i = 1; i < files.length; i++) {
                    CellPanel canvasInstance = ((Resources) getParent()).getCellPanel();
                    canvasInstance.loadFile(files[i].getAbsolutePath());
                }

            }
        }
    }

    final void exportImage2()
    {

        System.out.println("^^^Enter: exportImage()");

        int returnValue;

        JFileChooser fileChooser = new JFileChooser();

        if ((returnValue = fileChooser.showSaveDialog(this)) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            String[] fileSplit;
            String extension;
            String filename = file.getName();
            fileSplit = filename.split("\\.");
            // The extension is the text after the last dot, or the whole name if there is no dot.
            // Only "ps" (in any case) triggers an export; other choices are ignored without a
            // message.
            extension = fileSplit[fileSplit.length - 1];

            try {
                if (extension.toLowerCase().equals("ps")) {
                    exportImageAsEPSFileNew(file, this);
                }
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
            }
        }
    }

    private static void exportImageAsEPSFileNew(File file, CellPanel imagePanel){

        System.out.println("^^^Enter: exportImageAsEPSFileNew()");

        // The document is supplied as a Printable and converted by a stream service to PostScript
        // bytes. PagePrinter therefore has to be a Printable for SimpleDoc to accept it with this
        // flavor.
        DocFlavor docFormat = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        DocFlavor docFlavor = DocFlavor.BYTE_ARRAY.POSTSCRIPT;
        HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

        FileOutputStream printerOutputStream = null;
        System.out.println("^^^[0]");
        try {
            // The stream is opened before any service is looked up. If no factory is found, the
            // file is still created but left empty.
            printerOutputStream = new FileOutputStream(file.getName());
            System.out.println("^^^[1] -- file.getName() = " + file.getName());
            StreamPrintServiceFactory[] serviceFactories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(docFormat, docFlavor.getMimeType());
            if (serviceFactories != null && serviceFactories.length > 0) {
                System.out.println("^^^[2] -- serviceFactories.length = " + serviceFactories.length);
                // The first factory able to produce PostScript is used.
                StreamPrintService printService = serviceFactories[0].getPrintService(printerOutputStream);
                System.out.println("^^^[3]");
                PagePrinter psd = new PagePrinter(imagePanel);
                SimpleDoc doc = new SimpleDoc(psd, docFormat, null);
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
            // The stream is closed whether or not printing succeeded, and any error while closing
            // is ignored.
            try
            {
                if (printerOutputStream != null)
                    printerOutputStream.close();
            }
            catch (IOException ioe) {}
        }
    }// -- exportImageAsEPSFileNew

    /**
     * check FITS header for consistency with previous header
     *
     * @param imageFits FITS file whose primary header is compared
     * @return true if same else false
     */

    public final boolean matchesHeader(Fits imageFits) {
        // Only a 4-axis cube can match. Each stored field is compared with the header key it was
        // read from, using exact double equality, so any rounding difference counts as a mismatch.
        // Any exception while reading the header gives false.
        try {
            Header header = imageFits.getHDU(0).getHeader();

            // check if same
            if (this.naxis != 4) return false;
            else if (this.naxis != header.getIntValue("NAXIS")) return false;
            else if (this.axis1Length != header.getIntValue("NAXIS1")) return false;
            else if (this.axis2Length != header.getIntValue("NAXIS2")) return false;
            else if (this.axis3Length != header.getIntValue("NAXIS3")) return false;
            else if (this.channelStart != header.getDoubleValue("CRPIX1")) return false;
            else if (this.crpix2 != header.getDoubleValue("CRPIX2")) return false;
            else if (this.freqReference != header.getDoubleValue("CRPIX3")) return false;
            else if (this.refLongitude != header.getDoubleValue("CRVAL1")) return false;
            else if (this.crval2 != header.getDoubleValue("CRVAL2")) return false;
            else if (this.freqOffset != header.getDoubleValue("CRVAL3")) return false;
            else if (this.pixelIncrement1 != header.getDoubleValue("CDELT1")) return false;
            else if (this.cdelt2 != header.getDoubleValue("CDELT2")) return false;
            else if (this.freqScale != header.getDoubleValue("CDELT3")) return false;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the Stokes parameters listed along axis 4 to stokesList. It returns true only if the
     * list has more entries than before the call, and false on any exception.
     */
    public final boolean loadStokes(Fits imageFits) {

        try {
            Header header = imageFits.getHDU(0).getHeader();

            int stokesCount = header.getIntValue("NAXIS4");
            double crpix4 = header.getDoubleValue("CRPIX4");
            double crval4 = header.getDoubleValue("CRVAL4");
            double cdelt4 = header.getDoubleValue("CDELT4");

            int prev = stokesList.size();

            for(int index = 1; index <= stokesCount; ++index) {

                // FITS pixel indices start at 1, so index runs from 1 to NAXIS4. The value is
                // crval4 + cdelt4 * (index - crpix4), truncated to int. For example, CRVAL4=1,
                // CDELT4=1 and CRPIX4=1 give codes 1, 2, 3, 4.
                StokesUtil.add(stokesList, StokesUtil.fromCode((int)(crval4 + cdelt4 * ((double) index - crpix4))));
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
        String text;
        double x1, y1, x2, y2, x3, y3, x4, y4;

        try
        {
            header = fits.getHDU(0).getHeader();
            // For a TELESCOP of hst, all the WCS keys below are read from the first extension
            // instead of the primary HDU.
            if (header.getStringValue("TELESCOP").trim().toLowerCase().equals("hst")) header = fits.getHDU(1).getHeader();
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
            // The linear transform is taken in this order of preference: the CD matrix as given,
            // then the PC matrix scaled by CDELT per row, then a CROTA2 rotation converted from
            // degrees, then plain CDELT scaling with no rotation.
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
            // When LONPOLE is absent, 180 is used.
            if (header.containsKey("LONPOLE"))
                lonpole = header.getDoubleValue("LONPOLE");
            else
                lonpole = 180;
            text = header.getStringValue("CTYPE1").trim();
            // The projection code is the last dash-separated token of CTYPE1, lowercased:
            // "RA---TAN" gives "tan".
            String[] split = (text.toLowerCase()).split("-");
            projection = split[split.length - 1];

            int xsize_ = header.getIntValue("NAXIS1");
            int ysize_ = header.getIntValue("NAXIS2");

            Point2D.Double pixPos;
            // The four zero-based corner pixels of the incoming image are each mapped to sky
            // coordinates and then into this canvas's pixel space.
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

            // Each product is negative only when the bounding box straddles the open range (0,
            // W-1) on that axis, where W is the width or height. For example, with W=100, xmin=-20
            // and xmax=50 give (-20-99)*50 < 0. A box that only touches an edge gives 0 and does
            // not count as overlapping.
            if (((xmin - (imageWidth - 1)) * xmax) < 0 && ((ymin - (imageHeight - 1)) * ymax) < 0)
                return true; // images overlap
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


} // CellPanel.java
