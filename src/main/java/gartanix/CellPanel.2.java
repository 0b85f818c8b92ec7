package gartanix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import javax.swing.JPanel;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealVector;

final class CellPanel extends JPanel {
	
	boolean dirty;
	ViewList viewList;
	double phi0;
	
	int bandWidth;
	
	private ArrayList<Point2D.Double> guidePoints;
	private ArrayList<Point> cellCache;
	ArrayList<Point> guideBandPoints;
	Point cursorPoint;
	
	CellPanel cubeView = null;
	private CellPanel pvcSourcePanel = null;
	
	private float[][][][] cube2;
	private boolean firstRender2 = true;
	
	int naxis;
	
	private ArrayList<Point2D.Double> controlPoints;
	private ArrayList<Point2D.Double> curvePoints;
	Point cursorPoint2;
	
	String fixedMode = "none";
 	
	private ArrayList<Point2D.Double> bookmarks;
	
	Point offset;
	
	int zPosition, zCutOutCenter;
	int naxis3;
	
	static void printBanner() {
		System.out.println("%%%%%%%% drawImageOnSpecMaster() %%%%%%%%%%%%%%");
	}

	final void drawSelectionBox(Graphics2D g2D, GridCell gridCell) {
		// Expects at least one bookmark. With one, the opposite corner follows offset; with two,
		// the box is fixed.
		Point point2 = toScreen(bookmarks.get(0), gridCell);
		Point2D.Double point2D = new Point2D.Double();
		if (bookmarks.size() == 1) {
			point2D = toImageCoords(offset, gridCell);
		} else if (bookmarks.size() == 2) {
			point2D = bookmarks.get(1);
		}
		Point point = toScreen(point2D, gridCell);
		g2D.setPaint(new Color(0.0f, 1.0f, 1.0f, 0.4f));
		// min and abs let the box be dragged in any direction.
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
	
	final void drawSpline(Graphics2D g2D, GridCell gridCell) {
		g2D.setPaint(Color.YELLOW);
		// With one point, the line goes to cursorPoint2, which is used as screen coordinates
		// without conversion.
		if (controlPoints.size() == 1) {
			Point point = toScreen(controlPoints.get(0), gridCell);
			Point point2 = cursorPoint2;
			g2D.draw(new Line2D.Double(point.getX(), point.getY(),
				point2.getX(), point2.getY())
			);
		} else if (controlPoints.size() >= 2) {
			boolean polar = false;
			// The comparison is exact: any cursor position other than exactly the last control
			// point extends the curve.
			if (controlPoints.get(controlPoints.size() - 1).getX() != toImageCoords(cursorPoint2, gridCell).getX() 
				|| controlPoints.get(controlPoints.size() - 1).getY() != toImageCoords(cursorPoint2, gridCell).getY()) {
				polar = true;
			}
			
			boolean thin = false;
			// Thin mode applies only while the cursor is off the last control point.
			if (fixedMode.equals("thin") && polar) {
				thin = true;
			}
			
			// Two points with the cursor on the last one need no system, so a straight line is
			// drawn.
			if (controlPoints.size() == 2 && !polar) {
				Point point = toScreen(controlPoints.get(0), gridCell);
				Point point2 = toScreen(controlPoints.get(1), gridCell);
				g2D.draw(new Line2D.Double(point.getX(), point.getY(),
					point2.getX(), point2.getY())
				);
				return;
			}
			
			// Natural cubic spline with unit spacing between points. Only the interior second
			// derivatives are unknown, and the two end ones are zero. With n control points that
			// gives n-2 unknowns; in thin mode the cursor is one more end point. Example: (0,0),
			// (1,1), (2,0) give the 1x1 system 4M = 6(0 - 2 + 0) in y, so M = -3.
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
				matrixB0x[i] = 6.0 * (controlPoints.get(i + 2).getX() - 2.0 * controlPoints.get(i + 1).getX() + controlPoints.get(i).getX());
				matrixB0y[i] = 6.0 * (controlPoints.get(i + 2).getY() - 2.0 * controlPoints.get(i + 1).getY() + controlPoints.get(i).getY());
			}
			// Last row: in thin mode the cursor acts as the final control point
			if (thin) {
				matrixB0x[matrixSize - 1] = 6.0 * (toImageCoords(cursorPoint2, gridCell).getX() - 2.0 * controlPoints.get(matrixSize).getX() + controlPoints.get(matrixSize - 1).getX());
				matrixB0y[matrixSize - 1] = 6.0 * (toImageCoords(cursorPoint2, gridCell).getY() - 2.0 * controlPoints.get(matrixSize).getY() + controlPoints.get(matrixSize - 1).getY());
			} else {
				matrixB0x[matrixSize - 1] = 6.0 * (controlPoints.get(matrixSize + 1).getX() - 2.0 * controlPoints.get(matrixSize).getX() + controlPoints.get(matrixSize - 1).getX());
				matrixB0y[matrixSize - 1] = 6.0 * (controlPoints.get(matrixSize + 1).getY() - 2.0 * controlPoints.get(matrixSize).getY() + controlPoints.get(matrixSize - 1).getY());
			}
			RealVector matrixBx = new ArrayRealVector(matrixB0x, false);
			RealVector matrixBy = new ArrayRealVector(matrixB0y, false);
			RealVector matrixXx = lUDecompositionSolver.solve(matrixBx);
			RealVector matrixXy = lUDecompositionSolver.solve(matrixBy);
			// Cubic coefficients of each segment
			int nextSize = matrixSize + 1;
			double[] splineACoeffx = new double[nextSize];
			double[] splineACoeffy = new double[nextSize];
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
				// The second derivative at the far end is zero, so c subtracts M/3 here instead of
				// (2M_i + M_{i+1})/6.
				splineCCoeffx[nextSize - 1] = toImageCoords(cursorPoint2, gridCell).getX() - controlPoints.get(nextSize - 1).getX() - (matrixXx.getEntry(nextSize - 2) / 3.0);
				splineCCoeffy[nextSize - 1] = toImageCoords(cursorPoint2, gridCell).getY() - controlPoints.get(nextSize - 1).getY() - (matrixXy.getEntry(nextSize - 2) / 3.0);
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

			double step = 0.01;
			curvePoints.clear();
			for (int j = 0; j < nextSize; j++) {
				// u stops at 0.99 so that joins are not sampled twice. The end point at u = 1 is
				// appended once after the loop, giving 100 * segments + 1 points.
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
			
			for (int i = 1; i < curvePoints.size(); i++) {
				Point point = toScreen(curvePoints.get(i - 1), gridCell);
				Point point2 = toScreen(curvePoints.get(i), gridCell);
				g2D.draw(new Line2D.Double(point.getX(), point.getY(), point2.getX(), point2.getY()));
			}
				
		}
	}

	final void updateSpecImage(GridCell gridCell) {
		int imagePSize;
		// With fewer than two curve points the earlier image is left unchanged.
		if ((imagePSize = curvePoints.size()) < 2) {
			return;
		}
		System.out.println("[0] -- imagePSize = " + imagePSize);

		int imageVSize = cube2[0].length;
		float[][] pvImage = new float[imagePSize][imageVSize];
	
		System.out.println("[1] -- imageVSize = " + imageVSize);
		
		if (naxis == 4) {
			for (int j = 0; j < imagePSize; j++) {
				for (int i = 0; i < cube2[0].length; i++) {
					double temp = 0;
					boolean isNaNTemp = true;
					// Sums over the first cube index for each path sample and channel, and skips
					// NaN samples. A cell stays NaN only when every sample is NaN.
					for (int k = 0; k < cube2.length; k++) {
						double cubeValue;
						if (!Double.isNaN(cubeValue = sampleCube(curvePoints.get(j).getX(), curvePoints.get(j).getY(), i, k))) {
							isNaNTemp = false;
							temp = temp + cubeValue;
						}
					}
					if (isNaNTemp) {
						pvImage[j][i] = Float.NaN;
					} else {
						pvImage[j][i] = (float) temp;
					}
				}
			}
		} else if (naxis == 3) {
			
		}
		System.out.println("[2]");
		// NaN means no value seen yet, and the first non-NaN pixel sets both limits. If the whole
		// image is NaN, both limits stay NaN and become the display range.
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
        
		float pvMax = (float) vMaxPV;
		float pvMin = (float) vMinPV;
		
		// The source panel gets a single plane indexed [position][velocity], so imageVSize is
		// passed where imagePSize might be expected and the other way round.
		pvcSourcePanel.currentPlane = new float[1][1];
		pvcSourcePanel.cube = new float[1][imagePSize][imageVSize];
		pvcSourcePanel.cube[0] = pvImage;
		// scale holds the minimum and scale2 the maximum, in the order renderScaled receives them
		// below.
		pvcSourcePanel.scale2 = pvMax; pvcSourcePanel.scale = pvMin;
        
		System.out.println("[3]");
		GridCell specViewList0 = (GridCell) pvcSourcePanel.viewList.cells.get(0);      
        System.out.println("[4]");

		specViewList0.setImage(pvcSourcePanel.renderScaled(0, 0, imageVSize, imagePSize, specViewList0, pvcSourcePanel.cube[0], pvcSourcePanel.scale, pvcSourcePanel.scale2));
        System.out.println("[5]");
		// The zoom is copied only on the first render, so later zoom changes on the spectrum view
		// are kept.
		if (firstRender2) {
			specViewList0.scale = gridCell.scale;
			firstRender2 = false;
		}
        System.out.println("[6]");
		specViewList0.refresh();
        System.out.println("[7]");
	}

	final void drawGuides(Graphics2D g2D, GridCell gridCell) {
		if (guidePoints.size() == 1) {
			// With one guide point, a line runs to the cursor. With two, the band reaches the
			// cursor; with three, the third point fixes the band. The Dimension is the last cube
			// index by the one before it.
			cellCache = buildSegment(guidePoints.get(0), toImageCoords(cursorPoint, gridCell), new Dimension(cube2[0][0][0].length, cube2[0][0].length));
			Point point = toDisplay(cellCache.get(0), gridCell);
			Point point2 = toDisplay(cellCache.get(1), gridCell);
			g2D.setPaint(Color.RED);
			g2D.draw(new Line2D.Double(point.getX(), point.getY(),
				point2.getX(), point2.getY()));
		} else if (guidePoints.size() >= 2) {
			Point2D.Double point2D = guidePoints.get(0);
			Point2D.Double point2D2 = guidePoints.get(1);
			Point2D.Double point2D3 = new Point2D.Double();
			if (guidePoints.size() == 2) {
				point2D3 = toImageCoords(cursorPoint, gridCell);
			} else if (guidePoints.size() == 3) {
				point2D3 = guidePoints.get(2);
			}
			cellCache = buildSegment(point2D, point2D2, new Dimension(cube2[0][0][0].length, cube2[0][0].length));
			Point point = toDisplay(cellCache.get(0), gridCell);
			Point point2 = toDisplay(cellCache.get(1), gridCell);
			g2D.setPaint(Color.RED);
			g2D.draw(new Line2D.Double(point.x, point.y, point2.x, point2.y));
			guideBandPoints = buildRegion(point2D, point2D2, point2D3,
				new Dimension(cube2[0][0][0].length, cube2[0][0].length));
			g2D.setPaint(new Color(1.0f, 0.0f, 0.0f, 0.4f));
			Polygon polygon = new Polygon();
			Point point3 = toDisplay(guideBandPoints.get(0), gridCell);
			Point point4 = toDisplay(guideBandPoints.get(1), gridCell);
			Point point5 = toDisplay(guideBandPoints.get(2), gridCell);
			Point point6 = toDisplay(guideBandPoints.get(3), gridCell);
			polygon.addPoint(point3.x, point3.y);
			polygon.addPoint(point4.x, point4.y);
			polygon.addPoint(point5.x, point5.y);
			polygon.addPoint(point6.x, point6.y);
			g2D.fillPolygon(polygon);
		}
	}

	final void drawGuideBand(Graphics2D g2D, GridCell gridCell) {
		// The band is drawn only in the PV cell, as a vertical strip centred on the cell.
		if (gridCell == viewList.pvCell) {
			double xMid = 0.5 * gridCell.getSize().width;
			if (cubeView.guidePoints.size() > 0) {
				g2D.setPaint(Color.RED);
				g2D.draw(new Line2D.Double(xMid, 0.0, xMid, gridCell.getSize().height));
			}
			if (cubeView.guidePoints.size() >= 2) {
				Point2D.Double point2D = cubeView.guidePoints.get(0);
				Point2D.Double point2D2 = cubeView.guidePoints.get(1);
				Point2D.Double point2D3 = new Point2D.Double();
				if (cubeView.guidePoints.size() == 2) {
					point2D3 = cubeView.cursorImagePoint;
				} else if (cubeView.guidePoints.size() == 3) {
					point2D3 = cubeView.guidePoints.get(2);
				}
				// Distance of the third point from the line through the first two
				double a = point2D2.y - point2D.y;
				double b = point2D.x - point2D2.x;
				double c = point2D2.x * point2D.y
					- point2D.x * point2D2.y;
				double xOffset = Math.abs(a * point2D3.x + b * point2D3.y + c) / Math.hypot(a, b)
					* gridCell.scale;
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
}
