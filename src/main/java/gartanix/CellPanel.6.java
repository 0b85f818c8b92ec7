package gartanix;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel that shows one dataset through its grid cells. It holds the data planes and cubes, the
 * celestial reference values used for pixel/sky conversion, and the marker lists with their
 * drawing state.
 */
final class CellPanel extends JPanel {
   ArrayList availableStokes;
   private ArrayList bookmarks;
   private int sparseMarkerIndex;
   int channelIndex;
   int channelCount = 1;
   int gridSize;
   float[][][] channelCubes;
   int frameIndex;
   double channelStart;
   private double crval2;
   private double cdelt2;
   private double crpix2;
   double freqOffset;
   float contrast;
   float scale3;
   float[] axisValues;
   int binSize;
   int sliceIndex;
   int axisCount;
   private float[][] gradX;
   private float[][] gradY;
   float[][] fluxData;
   float[][] errorData;
   float[][][] cube;
   private ArrayList controlPoints;
   private int fixedMarkerIndex;
   String filePath;
   float[][] currentPlane;
   int naxis;
   int cellCount;
   private int imageWidth;
   private int imageHeight;
   private int imageWidth2;
   private int imageHeight2;
   private ArrayList guidePoints;
   private int thinMarkerIndex;
   float minValue;
   float maxValue;
   boolean dirty;
   private JLabel positionLabel;
   JLabel infoLabel;
   PageModel viewList;
   PolarisationProduct aggregateMode;
   boolean thinDrawn = false;
   String sparseMode = "none";
   boolean sparseDrawn = false;
   boolean sparseVisible = false;
   boolean sparseSolid = false;
   boolean sparseDashed = false;
   boolean fullDrawn = false;
   boolean fullSolid = false;
   boolean fullVisible = false;
   boolean fullDashed = false;
   CellPanel cubeView = null;
   boolean fixedDrawn = false;
   boolean fixedVisible = false;
   boolean fixedSolid = false;
   boolean fixedDashed = false;
   CellPanel pvcPanel = null;
   double refLongitude;
   double pixelIncrement1;
   private double lonPole;
   private double cd11;
   private double cd12;
   private double cd21;
   private double cd22;
   private double offsetX;
   private double offsetY;
   boolean pendingRefresh = false;
   boolean pendingRedraw = false;
   boolean pendingUpdate = false;
   CellPanel fixedView = null;
   private String brightnessUnit = "";
   private String projection;
   String roiShape = "none";
   String fixedMode = "none";
   ArrayList halfMarkers;
   String fullMode = "none";
   boolean overlayFlag = false;

   /**
    * Returns half the direction of the gradient (gradX, gradY) in degrees, within (-90, 90]. This
    * equals half of atan2(gradY, gradX). The result is NaN when either component is NaN or both
    * are zero.
    */
   private float gradientAngle(int col, int row) {
      float value = Float.NaN;

      if (!Float.isNaN(gradX[row][col]) && !Float.isNaN(gradY[row][col])) {
         // The axis cases avoid dividing by zero in atan: a zero gradX gives ±45 and a zero gradY
         // gives 0 or 90.
         if (gradX[row][col] == 0.0D) {
            if (gradY[row][col] < 0.0D)
               return -45.0F;
            else if (gradY[row][col] > 0.0D)
               return 45.0F;
            else
               return Float.NaN;
         } else if (gradY[row][col] == 0.0D) {
            if (gradX[row][col] < 0.0D)
               return 90.0F;
            else if (gradX[row][col] > 0.0D)
               return 0.0F;
         } else {
            // E.g. gradX = -1 and gradY = 1: atan gives -45, half of that is -22.5, and the
            // quadrant shift below makes it 67.5, which is half of 135.
            value = (float)(0.5D * Math.toDegrees(Math.atan(gradY[row][col] / gradX[row][col])));
            if (gradX[row][col] < 0.0D) {
               if (gradY[row][col] > 0.0D)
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

   private BufferedImage renderData(int x, int y, GridCell grid) {
      return renderGrid(0, 0, grid, currentPlane);
   }

   private BufferedImage renderGrid(int x, int y, GridCell grid, float[][] data) {
      return renderRegion(x, y, imageWidth, imageHeight, grid, data);
   }

   final BufferedImage renderRegion(int x, int y, int width, int height, GridCell grid, float[][] data) {
      return renderScaled(x, y, width, height, grid, data, minValue, maxValue);
   }

   /**
    * Row 0 of data is drawn on the bottom line of the image, so the picture is flipped vertically.
    * data must hold at least height rows of width values.
    */
   final BufferedImage renderScaled(int x, int y, int width, int height, GridCell grid, float[][] data, float minVal, float maxVal) {
      int xOffset = x;
      int yOffset = y;
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            image.setRGB(col, height - 1 - row, grid.colorMap.colorFor(data[row][col], minVal, maxVal, (double)xOffset, (double)yOffset, grid.interpolation, grid.ratio));
         }
      }

      if (overlayFlag) {
         image.createGraphics();
      }

      if (availableStokes.contains(PolarisationProduct.LPolInt) || availableStokes.contains(PolarisationProduct.LPolInt2)) {
         ;
      }

      boolean savedOverlay = overlayFlag;
      return image;
   }

   /**
    * Each pixel adds the int colour from the blue map of currentPlane (scaled by
    * minValue..maxValue) to the one from the yellow map of overlayData (scaled by minVal..maxVal).
    * A NaN on either plane contributes black.
    */
   private BufferedImage renderOverlay(float[][] overlayData, float minVal, float maxVal, GridCell grid) {
      BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);

      int blueColor;
      int yellowColor;
      for(int row = 0; row < imageHeight; ++row) {
         for(int col = 0; col < imageWidth; ++col) {
            if (Float.isNaN(currentPlane[row][col]))
               blueColor = Color.black.getRGB();
            else
               blueColor = ((ColorMap) Resources.colorMaps.get("blue")).colorFor(currentPlane[row][col], minValue, maxValue, 0.0D, 0.0D, grid.interpolation, grid.ratio);

            if (Float.isNaN(overlayData[row][col]))
               yellowColor = Color.black.getRGB();
            else
               yellowColor = ((ColorMap) Resources.colorMaps.get("yellow")).colorFor(overlayData[row][col], minVal, maxVal, 0.0D, 0.0D, grid.interpolation, grid.ratio);

            image.setRGB(col, imageHeight - 1 - row, blueColor + yellowColor);
         }
      }

      return image;
   }

   /**
    * The name is lowercased before lookup, and every cell also has its pan reset to zero.
    */
   final void applyColorMap(String name) {
      String normalized = name.toLowerCase();
      ColorMap map = (ColorMap) Resources.colorMaps.get(normalized);
      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.colorMap = map;
         grid.panX = 0.0D;
         grid.panY = 0.0D;
         grid.repaint();
      }

   }

   final void setKind(String kind) {
      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.interpolation = kind;
         grid.repaint();
      }

   }

   final void setKindScaled(String kind, double ratio) {
      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.interpolation = kind;
         grid.ratio = 100.0D;
         grid.repaint();
      }

   }

   final void applyZoom(double factor, boolean preserveAnchor) {
      // pv views keep pvGrid outside the cells list, so each broadcast to the cells handles it
      // separately first.
      if (viewList.viewType.startsWith("pv-")) {
         viewList.pvGrid.zoom(2.0D, preserveAnchor);
      }

      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.zoom(2.0D, preserveAnchor);
      }

   }

   final void panTo(Point point) {
      if (viewList.viewType.startsWith("pv-")) {
         viewList.pvGrid.startDrag(point);
      }

      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.startDrag(point);
      }

   }

   final void panAll(Point point) {
      if (viewList.viewType.startsWith("pv-")) {
         // The pv grid gets false for the first flag, while image cells get true, true.
         viewList.pvGrid.updateDrag(point, false, true);
      }

      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.updateDrag(point, true, true);
      }

   }

   final void resetAll() {
      if (viewList.viewType.startsWith("pv-")) {
         viewList.pvGrid.endDrag();
      }

      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.endDrag();
      }

   }

   final void moveAll(Point point) {
      // A horizontal pv grid is recentred with false, true and a vertical one with true, false.
      // Image cells always get true, true.
      if (viewList.viewType.equals("pv-horizontal")) {
         viewList.pvGrid.centerOnAxes(point, false, true);
      } else if (viewList.viewType.equals("pv-vertical")) {
         viewList.pvGrid.centerOnAxes(point, true, false);
      }

      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.centerOnAxes(point, true, true);
      }

   }

   final void refitAll() {
      if (viewList.viewType.equals("pv-horizontal")) {
         viewList.pvGrid.centerImageAxes(false, true);
         ((CellPanel)viewList.pvGrid.getParent()).repaint();
      } else if (viewList.viewType.equals("pv-vertical")) {
         viewList.pvGrid.centerImageAxes(true, false);
         ((CellPanel)viewList.pvGrid.getParent()).repaint();
      }

      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.centerImage();
      }

   }

   final void updateAll() {
      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.startPan();
      }

   }

   final void markAll(Point point) {
      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.panTo(point);
      }

   }

   final void clearAll() {
      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.endPan();
      }

   }

   final void resetViewAll() {
      Iterator iterator = viewList.cells.iterator();

      while(iterator.hasNext()) {
         GridCell grid = (GridCell)iterator.next();
         grid.resetPan();
      }

   }

   /**
    * Degrees in, zero-based pixel out. The offsets from the reference are the SIN direction
    * cosines, scaled to degrees by 180/π (57.2957...). They are then mapped through the inverse of
    * the CD matrix. At the reference sky position both offsets are 0, so the result is
    * (channelStart - 1, crpix2 - 1).
    */
   final Point2D.Double skyToPixel(Point2D.Double sky) {
      double raRadians = sky.x / 180.0D * 3.141592653589793D;
      double decRadians = sky.y / 180.0D * 3.141592653589793D;
      double raVolatile = refLongitude / 180.0D * 3.141592653589793D;
      double decVolatile = crval2 / 180.0D * 3.141592653589793D;
      double diffLon = 57.29577951308232D * Math.cos(decRadians) * Math.sin(raRadians - raVolatile);
      double diffLat = 57.29577951308232D * (Math.sin(decRadians) * Math.cos(decVolatile) - Math.cos(raRadians - raVolatile) * Math.cos(decRadians) * Math.sin(decVolatile));
      // A singular CD matrix gives a zero determinant, and the pixel coordinates become
      // non-finite.
      double delta = cd11 * cd22 - cd12 * cd21;
      double xPixel = (cd22 * diffLon - cd12 * diffLat) / delta + channelStart - 1.0D;
      double yPixel = (-cd21 * diffLon + cd11 * diffLat) / delta + crpix2 - 1.0D;
      return new Point2D.Double(xPixel, yPixel);
   }

   /**
    * RA is not wrapped here, so longitudes may fall outside 0..360.
    */
   final Point2D.Double pixelToSky(Point2D.Double pixel) {
      return transformPoint(pixel, false);
   }

   private Point2D.Double transformPoint(Point2D.Double coord, boolean normalizeRa) {
      return projectPixel(coord, normalizeRa, cd11, cd12, cd21, cd22, channelStart, crpix2, refLongitude, crval2, pixelIncrement1, cdelt2, lonPole, projection);
   }

   // Zero-based pixel to sky coordinates for the SIN, STG and TAN projections; other projections use a linear scale.
   private static Point2D.Double projectPixel(Point2D.Double coord, boolean normalizeRa, double cd11, double cd12, double cd21, double cd22, double crPix1, double crPix2, double crVal1, double crVal2, double cdelt1, double cdelt2, double longPole, String projType) {
      double raLonValue;
      double decLatValue;
      // Adds 1 to turn zero-based pixels into the one-based convention of crPix1 and crPix2.
      Point2D.Double pixelPair = new Point2D.Double(coord.x + 1.0D, coord.y + 1.0D);
      // The exact reference pixel is handled on its own because it gives radius 0. The divisions
      // below would then yield infinity and NaN instead of the reference sky position.
      if (pixelPair.x == crPix1 && pixelPair.y == crPix2) {
         raLonValue = crVal1;
         decLatValue = crVal2;
      } else {
         double x = cd11 * (pixelPair.x - crPix1) + cd12 * (pixelPair.y - crPix2);
         double y = cd21 * (pixelPair.x - crPix1) + cd22 * (pixelPair.y - crPix2);
         double radius = Math.hypot(x, y);
         // r is the reciprocal of the native radius in radians. The CD matrix yields degrees, so a
         // radius of 1 degree gives r = 180/π ≈ 57.3.
         double r = 180.0D / (radius * 3.141592653589793D);
         double gamma = Math.sin(crVal2 * 3.141592653589793D / 180.0D);
         double delta = Math.cos(crVal2 * 3.141592653589793D / 180.0D);
         double cosPhi = x / radius;
         double sinPhi = y * -1.0D / radius;
         double cosTheta = Math.sin(longPole * 3.141592653589793D / 180.0D);
         double sinTheta = Math.cos(longPole * 3.141592653589793D / 180.0D);
         double rotX = cosPhi * sinTheta - sinPhi * cosTheta;
         double rotY = sinPhi * sinTheta + cosPhi * cosTheta;
         double a = 0.0D;
         double b = 0.0D;
         boolean supported = true;
         // a and b are the sine and cosine of the native latitude for each projection. projType
         // must be non-null and already lower case, since "SIN" falls through to the linear
         // branch.
         if (projType.equals("sin")) {
            // For SIN, a point farther than 180/π degrees from the reference gives r < 1 and a
            // negative square root, so both output coordinates become NaN.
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
            double c = gamma * a + delta * b * rotY;
            double d = Math.sqrt(1.0D - c * c);
            double M = -1.0D * b * rotX;
            double g = delta * a - gamma * b * rotY;
            decLatValue = Math.asin(c) * 180.0D / 3.141592653589793D;
            // asin covers only -90..90 degrees, so a negative g moves the longitude into the other
            // half of the circle.
            raLonValue = Math.asin(M / d) * 180.0D / 3.141592653589793D;
            if (g < 0.0D) {
               raLonValue = 180.0D - raLonValue;
            }

            // The result is not wrapped here. Callers that pass normalizeRa get one wrap into
            // 0..360.
            raLonValue += crVal1;
         } else {
            // Unsupported projections ignore the CD matrix and longPole, and scale each axis
            // linearly by its own cdelt.
            raLonValue = crVal1 + cdelt1 * (pixelPair.x - crPix1);
            decLatValue = crVal2 + cdelt2 * (pixelPair.y - crPix2);
         }
      }

      if (normalizeRa) {
         // Only one turn is added or removed, e.g. 365 becomes 5 and -10 becomes 350. Values
         // beyond one extra turn stay out of range.
         if (raLonValue >= 360.0D) {
            raLonValue -= 360.0D;
         } else if (raLonValue < 0.0D) {
            raLonValue += 360.0D;
         }
      }

      return new Point2D.Double(raLonValue, decLatValue);
   }

   final void updatePositionLabel(Point pixelPoint, GridCell grid) {
      Point2D.Double location = pointToSky(pixelPoint, grid);
      int x = (int)Math.round(location.x);
      int y = (int)Math.round(location.y);
      // Row is one-based for display, and x is shown as x + 1 likewise.
      int screenY = y + 1;

      if (isPvPanel()) {
         if (grid == viewList.pvGrid) {
            imageWidth = cubeView.currentPlane[0].length;
            imageHeight = cubeView.currentPlane.length;
         } else {
            imageWidth = cube[0][0].length;
            imageHeight = cube[0].length;
         }

         y = screenY - 1;
      }

      String valueText;
      // Bounds are checked against imageWidth2 and imageHeight2 before offsetX and offsetY are
      // subtracted to form the array index.
      if (x >= 0 && x < imageWidth2 && y >= 0 && y < imageHeight2) {
         double pixelValue;
         if (isPvPanel()) {
            if (grid == viewList.pvGrid) {
               pixelValue = cubeView.currentPlane[y - (int)offsetY][x - (int)offsetX];
            } else {
               pixelValue = cube[0][y - (int)offsetY][x - (int)offsetX];
            }
         } else if (viewList.cells.size() > 1) {
            // With several cells, each cell's value comes from its own entry in channelCubes,
            // chosen by the cell's index.
            pixelValue = channelCubes[gridIndex(grid)][y - (int)offsetY][x - (int)offsetX];
         } else {
            pixelValue = (double)currentPlane[y - (int)offsetY][x - (int)offsetX];
         }

         if (Double.isNaN(pixelValue)) {
            valueText = "NaN";
         } else if (viewList.viewType.equals("momentmap-1")) {
            // Casting to long truncates toward zero at three decimals, e.g. 1.23456 becomes 1.234
            // and -1.23456 becomes -1.234.
            valueText = (long)(pixelValue * 1000.0D) / 1000.0D + " km/s";
         } else if (viewList.viewType.equals("momentmap-2")) {
            valueText = (long)(pixelValue * 1000.0D) / 1000.0D + " km/s";
         } else if (viewList.viewType.equals("momentmap-t")) {
            valueText = (long)(pixelValue * 1000.0D) / 1000.0D + " K";
         } else if (aggregateMode != PolarisationProduct.LPolAng && aggregateMode != PolarisationProduct.LPolAng2) {
            if (aggregateMode == PolarisationProduct.LPolDeg || aggregateMode == PolarisationProduct.LPolDeg2 || aggregateMode == PolarisationProduct.CPolDeg || aggregateMode == PolarisationProduct.TPolDeg || aggregateMode == PolarisationProduct.TPolDeg2) {
               // Fractions are shown as percent truncated to two decimals, e.g. 0.123456 becomes
               // 12.34.
               pixelValue = (double)((long)(pixelValue * 100.0D * 100.0D)) / 100.0D;
               valueText = pixelValue + " %";
            } else {
               // Values keep six decimals. Only Jy/beam and counts/s get a unit, matched
               // case-insensitively; any other unit shows none.
               pixelValue = (long)(pixelValue * 1000000.0D) / 1000000.0D;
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
            // Angles keep two decimals.
            pixelValue = (double)((long)(pixelValue * 100.0D)) / 100.0D;
            valueText = pixelValue + " deg";
         }
      } else {
         valueText = "(outside the image)";
      }

      if (isPvPanel()) {
         // When the pointer is over the pv grid itself, the label is left unchanged.
         if (grid != viewList.pvGrid) {
            // Channel maps to frequency linearly: freqOffset plus freqScale per one-based channel
            // counted from freqReference.
            double frequencyHz = cubeView.freqOffset + cubeView.freqScale * (location.x + 1.0D - cubeView.freqReference);
            // Hz becomes GHz truncated to three decimals, e.g. 1420405752 Hz shows as 1.42.
            double frequencyGhz = (double)((int)(frequencyHz / 1.0E9D * 1000.0D)) / 1000.0D;
            double velocity = (double)((int)(relativisticVelocity(frequencyHz, cubeView.restFrequency) * 10.0D)) / 10.0D;
            positionLabel.setText("<html><font face='serif' color='#888888'>Position:</font> " + (x + 1) + ", " + screenY + " (pix)   " + frequencyGhz + "GHz" + " ( " + velocity + "km/s)" + "<br><font face='serif' color='#888888'>Value:</font> " + valueText);
         }
      } else {
         // normalizeRa is true, so RA lies in 0..360 before the conversion to hours.
         location = transformPoint(location, true);
         double raValue = location.x;
         double decValue = location.y;
         // There are 15 degrees per hour. Each part is truncated rather than rounded, so seconds
         // never reach 60; e.g. RA 97.5 gives 06:30:00.0.
         int raHour = (int)(raValue / 15.0D);
         int raMinute = (int)(60.0D * (raValue / 15.0D - (double)raHour));
         double raSecond = (double)((int)(60.0D * (60.0D * (raValue / 15.0D - (double)raHour) - (double)raMinute) * 10.0D)) / 10.0D;
         String sign = "";
         // The sign is kept apart from the magnitude, so -0.5 shows as -00:30:00.0 rather than
         // losing its sign in a zero degree field.
         if (decValue >= 0.0D) {
            sign = "+";
         } else {
            sign = "-";
         }

         int decDeg = (int)Math.abs(decValue);
         int decMin = (int)(60.0D * (Math.abs(decValue) - (double)decDeg));
         double decSec = (double)((int)(60.0D * (60.0D * (Math.abs(decValue) - (double)decDeg) - (double)decMin) * 10.0D)) / 10.0D;
         String raTime = String.format("%02d:%02d:%04.1f", raHour, raMinute, raSecond);
         String decAngle = String.format("%s%02d:%02d:%04.1f", sign, decDeg, decMin, decSec);
         String skyCoord = raTime + ", " + decAngle;
         positionLabel.setText("<html><font face='serif' color='#888888'>Position:</font> " + (x + 1) + ", " + screenY + " (pix)   " + skyCoord + " (J2000)" + "<br><font face='serif' color='#888888'>Value:</font> " + valueText);
      }

   }

   private void setViewMode(String viewMode) {
      rebuildViews(viewMode, 1);
   }

   /**
    * Needs at least one cell. The first cell's zoom, offsets, size, colour map, interpolation and
    * ratio are saved. Then every cell is removed, the grid is rebuilt and the saved state is
    * copied onto each new cell.
    */
   private void rebuildViews(String viewMode, int columns) {
      if (isPvPanel()) {
         this.cubeView.disposeCubeView();
         this.cubeView = null;
      }

      if (isPvcPanel()) {
         this.pvcPanel.disposePvcPanel();
         this.pvcPanel = null;
      }

      if (isSpecPanel()) {
         this.fixedView.disposeFixedView();
         this.fixedView = null;
      }

      CellPanel cellPanel = this;
      double zoomValue = ((GridCell)cellPanel.viewList.cells.get(0)).zoom;
      GridCell pvGridValue = cellPanel.viewList.pvGrid;
      double offsetXValue = ((GridCell)cellPanel.viewList.cells.get(0)).offsetX;
      double offsetYValue = ((GridCell)cellPanel.viewList.cells.get(0)).offsetY;
      GridCell pvGrid = cellPanel.viewList.pvGrid;
      int lastWidth = ((GridCell)cellPanel.viewList.cells.get(0)).getWidth();
      int lastHeight = ((GridCell)cellPanel.viewList.cells.get(0)).getHeight();
      ColorMap colorMap = ((GridCell)cellPanel.viewList.cells.get(0)).colorMap;
      String interpolation = ((GridCell)cellPanel.viewList.cells.get(0)).interpolation;
      double ratio = ((GridCell)cellPanel.viewList.cells.get(0)).ratio;

      GridCell gridCopy;
      // The remove runs in the update clause, after each next().
      for(Iterator iterator = cellPanel.viewList.cells.iterator(); iterator.hasNext(); cellPanel.remove(gridCopy)) {
         gridCopy = (GridCell)iterator.next();
      }

      // The pv grid is not in cells, so it is removed on its own.
      if (cellPanel.viewList.viewName.startsWith("pv-")) {
         cellPanel.remove(cellPanel.viewList.pvGrid);
         cellPanel.viewList.pvGrid = null;
      }

      cellPanel.viewList.cells.clear();
      // buildGrid must assign a new viewList, because the loop below reads it.
      cellPanel.viewList = null;
      buildGrid(viewMode, columns);
      Iterator iterator = cellPanel.viewList.cells.iterator();

      while(iterator.hasNext()) {
         gridCopy = (GridCell)iterator.next();
         gridCopy.zoom = zoomValue;
         gridCopy.offsetX = offsetXValue;
         gridCopy.offsetY = offsetYValue;
         gridCopy.lastWidth = lastWidth;
         gridCopy.lastHeight = lastHeight;
         gridCopy.colorMap = colorMap;
         gridCopy.interpolation = interpolation;
         gridCopy.ratio = ratio;
      }

   }

   private void setViewType(String viewName) {
      // Stored trimmed and lower case, so exact comparisons such as "pv-horizontal" match input
      // with surrounding spaces or any case.
      viewList.viewType = viewName.trim().toLowerCase();
   }

   /**
    * Holds at most two points, taken on the first cell; a third point starts a new pair.
    */
   final void addPoint2(Point point) {
      System.out.println("@@@@@@@@@@@ [1] ###########");
      if (halfMarkers.size() == 2) {
         halfMarkers.clear();
      }

      System.out.println("@@@@@@@@@@@ [2] ###########");
      halfMarkers.add(toSkyPoint(point, (GridCell)viewList.cells.get(0)));
      System.out.println("@@@@@@@@@@@ [3] ###########");
   }

   /**
    * Keeps at most two points, all from one cell. A third point, or a point on a different cell,
    * starts over.
    */
   final void addSparseMarker(Point point, int channelIndex) {
      if (bookmarks.size() == 2) {
         bookmarks.clear();
      } else if (bookmarks.size() > 0 && channelIndex != sparseMarkerIndex) {
         bookmarks.clear();
      }

      bookmarks.add(pointToSky(point, (GridCell)viewList.cells.get(channelIndex)));
      sparseMarkerIndex = channelIndex;
   }

   /**
    * In "fixed" mode each point replaces the last one. Otherwise points accumulate as long as they
    * stay on one cell.
    */
   final void addFixedMarker(Point point, int channelIndex) {
      if (fixedMode.equals("fixed")) {
         controlPoints.clear();
      } else if (controlPoints.size() > 0 && channelIndex != fixedMarkerIndex) {
         controlPoints.clear();
      }

      controlPoints.add(pointToSky(point, (GridCell)viewList.cells.get(channelIndex)));
      fixedMarkerIndex = channelIndex;
   }

   /**
    * Keeps up to three points from one cell. A fourth point, or a point on another cell, starts
    * over.
    */
   final void addThinMarker(Point point, int channelIndex) {
      if (guidePoints.size() == 3) {
         guidePoints.clear();
      } else if (guidePoints.size() > 0 && channelIndex != thinMarkerIndex) {
         guidePoints.clear();
      }

      guidePoints.add(pointToSky(point, (GridCell)viewList.cells.get(channelIndex)));
      thinMarkerIndex = channelIndex;
   }

   /**
    * Counts above two leave the state unchanged.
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

   final void updateSparseState() {
      if (bookmarks.size() == 0) {
         sparseMode = "single";
         sparseDrawn = false;
         sparseVisible = true;
         sparseSolid = false;
         sparseDashed = true;
      } else if (bookmarks.size() == 1) {
         sparseMode = "sparse";
         sparseDrawn = true;
         sparseVisible = true;
         sparseSolid = true;
         sparseDashed = true;
      } else if (bookmarks.size() == 2) {
         sparseMode = "full";
         sparseDrawn = true;
         sparseVisible = true;
         sparseSolid = false;
         sparseDashed = false;
      }

   }

   /**
    * Any stored point yields "fixed" when spectrumContext is set and "thin" otherwise.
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
    * One point keeps all three pending flags set, two points clear pendingUpdate, and three also
    * clear pendingRedraw. Above three, nothing changes.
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
}
