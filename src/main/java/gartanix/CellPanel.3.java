package gartanix;
import javax.swing.JPanel;

import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;

/**
 * Swing panel that reads a FITS cube and shows a flipbook, channel map, moment maps or peak map.
 * It can link to PV, PVC and spectrum panels.
 */
final class CellPanel extends JPanel {

	int gridSize;
	int cellCount;
	int cellsY;
	int cellsX;
	int cellSpacing;

	PageModel viewList;

	boolean mousePressedR;

	String filePath;

	private boolean pendingRedraw2;
	private boolean mapValid;
	private boolean locked;
	private boolean dragging;
	private int dragMode;
	private double dragStartX;
	private double dragStartY;

	private float momentThreshold;
	private float minValues[];
	private float maxValues[];
	private float lowerBound;
	private float maxPeak;

	float[][] fluxData;
	float[][] dispersionMap;
	float[][] errorData;
	float[][] fluxValues;

	int[][] pixelCounts;

	int cursorX;
	int cursorY;
	int cursorChannel;

	int naxis;

	float[][] currentPlane;

	private float[][][] cubeBuffer;

	private int imageWidth;
	private int imageHeight;

	private double offsetX2;
	private double offsetY2;

	int channelCount = 1;

	float minValue;
	float maxValue;
	float scale;

	double refLongitude;
	double freqOffset;
	double freqScale;
	double freqReference;

	private double restFrequency;

	private CellPanel linkedPanel = null;       // source CellPanel for PV diagram
	CellPanel cubeView = null;           // back-reference: PV diagram -> cube panel
	double beamMajor;            // beam major axis
	double beamMinor;            // beam minor axis

	private CellPanel pvcSourcePanel = null;   // source PV panel (back-reference from PVC panel)
	CellPanel pvcPanel = null;           // PVC diagram sub-panel
	CellPanel specSourcePanel = null;    // source cube/PV panel for spectrum view
	CellPanel fixedView = null;           // back-reference: spectrum sub-panel -> source

	private void buildSigmaMoment0(int percentile[], double clipLevel) {
		String platform;
		Fits fits;

		try {
			cubeBuffer = null;
			platform = "normal";
			// Views are rebuilt before setViewType and computeMoments, because computeMoments
			// reads the first cell's size.
			rebuildViews(platform, 1);
			this.setViewType("momentmap-1");
			// A new Fits is opened from filePath on every build. Nothing is read from it until
			// computeMoments runs.
			fits = new Fits(filePath);
			computeMoments(fits, 1, percentile, clipLevel, "sigma");
			// The slider gets the clip level in hundredths, so 1.5 becomes 150.
			configureSlider(1, (int) (clipLevel * 100.0));
			updateControlVisibility();
			buildMenu();
		} catch (Exception lException) {
		}
	}

	public final void showSigmaMoment1() {
		int theRow[];

		// While dragging is set, the cached threshold and value ranges survive, so switching maps
		// keeps the same clip.
		if (!dragging) {
			mapValid = false;
			locked = false;
		}

		theRow = new int[2];
		theRow[0] = 0;
		theRow[1] = Integer.MAX_VALUE;

		buildSigmaMoment1(theRow, 1.5);
	}

	private void buildSigmaMoment1(int percentile[], double clipLevel) {
		String lLabel;
		Fits lHduList1;

		try {
			cubeBuffer = null;
			lLabel = "normal";
			rebuildViews(lLabel, 1);
			this.setViewType("momentmap-2");
			lHduList1 = new Fits(filePath);
			computeMoments(lHduList1, 2, percentile, clipLevel, "sigma");
			configureSlider(2, (int) (clipLevel * 100.0));
			updateControlVisibility();

			buildMenu();
		} catch (Exception exception3) {
		}
	}

	public final void showSigmaPeakMap() {
		int tCRow[];

		if (!dragging) {
			mapValid = false;
			locked = false;
		}

		tCRow = new int[2];
		tCRow[0] = 0;
		tCRow[1] = Integer.MAX_VALUE;
		buildSigmaPeakMap(tCRow, 1.5);
	}

	private void buildSigmaPeakMap(int percentile[], double clipLevel) {
		String lTMode;
		Fits lHduList;

		try {
			cubeBuffer = null;
			lTMode = "normal";
			rebuildViews(lTMode, 1);
			this.setViewType("momentmap-t");
			lHduList = new Fits(filePath);
			computeMoments(lHduList, -1, percentile, clipLevel, "sigma");
			configureSlider(-1, (int) (clipLevel * 100.0));
			updateControlVisibility();
			buildMenu();
		} catch (Exception exception6) {
		}
	}

	public final void showFlipbook() {
		try {
			cubeBuffer = null;
			String lTile = "normal";
			this.rebuildViews(lTile, 1);
			this.setViewType("flipbook");
			Fits lHduList = new Fits(filePath);
			this.loadFitsData(lHduList);
			this.showPlane(0);
			this.updateControlVisibility();
			this.buildMenu();
		} catch (final Exception lException) {
		}
	}

	public final void selectChannel(int channelIndex) {
		showPlane(channelIndex);
	}

	public final void showChannelMap(int gridRows) {
		int lGridSize[];

		lGridSize = new int[2];
		lGridSize[0] = 1;
		lGridSize[1] = Integer.MAX_VALUE;

		buildChannelMap(lGridSize, 9);
	}

	private void buildChannelMap(int gridSize[], int gridRows) {
		String lMode;
		Fits lHduList;

		try {
			cubeBuffer = null;
			lMode = "normal";
			rebuildViews(lMode, gridRows);
			this.setViewType("channelmap");
			lHduList = new Fits(filePath);
			this.collapseRegions(lHduList, gridRows, gridSize);
			this.updateControlVisibility();
			this.buildMenu();
		} catch (Exception exception2) {
		}
	}

	// === PV diagram helpers ===

	public final boolean hasPvSource() {
		// A link counts only while the other panel still shows a matching view type, so a reused
		// panel drops out on its own.
		return (linkedPanel != null
				&& linkedPanel.viewList.viewType.startsWith("pv-"));
	}

	public final boolean isPvPanel() {
		// A PV panel needs both its own "pv-" type and a back-reference to the cube it was cut
		// from.
		return (viewList.viewType.startsWith("pv-")
				&& cubeView != null);
	}

	// === PVC diagram helpers ===

	public final boolean hasPvcSource() {
		return (pvcSourcePanel != null
				&& pvcSourcePanel.viewList.viewType.startsWith("pvc-"));
	}

	public final boolean isPvcPanel() {
		return (viewList.viewType.startsWith("pvc-")
				&& pvcPanel != null);
	}

	public final boolean hasSpecSource() {
		return (specSourcePanel != null
				&& specSourcePanel.viewList.viewType.startsWith("spec"));
	}

	public final boolean isSpecPanel() {
		return (viewList.viewType.startsWith("spec")
				&& fixedView != null);
	}

	/**
	 * Builds one map into the first grid cell. moment 0 is integrated flux, 1 is
	 * intensity-weighted velocity, 2 is velocity width, and -1 is peak brightness temperature.
	 * percentile holds pairs of 1-based inclusive channel bounds, read two at a time. Exceptions
	 * are swallowed, so a failure mid-way keeps whatever fields were already set.
	 */
	private void computeMoments(Fits fitsFile, int moment, int percentile[], double clipLevel, String tString) {
		try {
			// Open the Cube file
			Header header1 = fitsFile.getHDU(0).getHeader();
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

			GridCell cell;
			cell = (GridCell) this.viewList.cells.get(0);

			// delta X
			int deltaX = cell.width;
			int deltaY = cell.height;

			// to center the image
			int finalX;
			// Centres a crop of the cell size on the image. For example, axis1size 1000 and a
			// 400-wide cell give offset 300. A cell at least as wide as the axis gives offset 0
			// and the full width.
			if (deltaX < axis1size) {
				finalX = (axis1size - deltaX) / 2;
			} else
				finalX = 0;

			int finalY;
			if (deltaY < axis2size) {
				finalY = (axis2size - deltaY) / 2;
			} else
				finalY = 0;

			offsetX2 = finalX;
			offsetY2 = finalY;

			// The crop is the cell size when it fits inside the axis, otherwise the whole axis.
			if ((finalX + deltaX) < axis1size)
				this.imageWidth = deltaX;
			else
				this.imageWidth = axis1size;

			if ((finalY + deltaY) < axis2size)
				this.imageHeight = deltaY;
			else
				this.imageHeight = axis2size;

			this.channelCount = axis3size;

			Runtime.getRuntime().maxMemory();
			Runtime.getRuntime().totalMemory();
			Runtime.getRuntime().freeMemory();

			// First pass, run once per panel because pendingRedraw2 stays true afterwards. It
			// walks the whole image in tiles the size of the cell and collects, over pixels with
			// any valid sample, the range of integrated flux, its sum, its sum of squares and the
			// pixel count.
			if (!pendingRedraw2) {
				int iii = 0;
				dragStartX = 0.0;
				dragStartY = 0.0;

				// Tile counts round up, so the last tile can be narrower. For example, axis1size
				// 1000 and imageWidth 400 give 3 tiles of width 400, 400 and 200.
				int xx = (int) Math.ceil((double) axis1size / this.imageWidth);
				int yy = (int) Math.ceil((double) axis2size / this.imageHeight);
				int yoff = 0;

				System.out.println("axis1size,imageX,nreadXW = " + axis1size + ", " + this.imageWidth + ", " + xx);
				System.out.println("axis2size,imageY,nreadYW = " + axis2size + ", " + this.imageHeight + ", " + yy);

				// corresponding to y
				for (int y1 = 0; y1 < yy; y1++) {
					// nx counts rows (axis 2) and ny counts columns (axis 1). The tile size arrays
					// list nx before ny.
					int nx = Math.min(this.imageHeight, axis2size - yoff);
					int xoff = 0;

					// corresponding to x
					for (int x1 = 0; x1 < xx; x1++) {
						int ny = Math.min(this.imageWidth, axis1size - xoff);

						float[] flux = new float[ny * nx];
						boolean[] Flag = new boolean[ny * nx];
						for (int iv = 0; iv < ny * nx; iv++) {
							flux[iv] = 0.0f;
							Flag[iv] = false;
						}

						for (int y = 0; y < percentile.length; y = y + 2)
							for (int z = percentile[y] - 1; z <= percentile[y + 1] - 1; z++) {
								for (int stokes = 0; stokes < axis4size; stokes++) {
									float[] dum = new float[this.imageWidth * this.imageHeight];
									if (naxis == 4) {
										// Tiler origin and size run slowest axis first (stokes,
										// channel, y, x), the reverse of the NAXISn order.
										int[] organize = new int[] { stokes, z, yoff, xoff };
										int[] organize2 = new int[] { 1, 1, nx, ny };

										dum = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(organize, organize2);
									} else if (naxis == 3) {
										int[] organize = new int[] { z, yoff, xoff };
										int[] organize2 = new int[] { 1, nx, ny };

										dum = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(organize, organize2);
									}
									for (int iv = 0; iv < ny * nx; iv++)
										if (!Float.isNaN(dum[iv])) {
											flux[iv] = flux[iv] + dum[iv];
											Flag[iv] = true;
										}
								}
							}

						for (int iv = 0; iv < ny * nx; iv++)
							if (Flag[iv]) {
								if (iii != 0) {
									if (minValues[0] > flux[iv])
										minValues[0] = flux[iv];
									if (maxValues[0] < flux[iv])
										maxValues[0] = flux[iv];
								} else {
									minValues[0] = flux[iv];
									maxValues[0] = flux[iv];
									iii = 1;
								}
								dragStartX = dragStartX + flux[iv];
								dragStartY = dragStartY + (double) flux[iv] * flux[iv];
								dragMode++;
							}

						xoff = xoff + ny;
					}

					yoff = yoff + nx;
				}

				// dragStartX becomes the mean and dragStartY the mean square of integrated flux
				// over the counted pixels.
				dragStartX = dragStartX / dragMode;
				dragStartY = dragStartY / dragMode;
				pendingRedraw2 = true;
			}

			if (moment != 0 && !mapValid) {
				if (tString.equals("sigma")) {
					// Sigma clipping sets the threshold to mean + clipLevel * stddev, with
					// variance = E[x²] - E[x]². For example, mean 2 and mean square 13 give stddev
					// 3, so clip 1.5 gives 6.5. A negative variance from rounding falls back to
					// the raw clipLevel.
					double var9 = dragStartY - dragStartX * dragStartX;
					if (var9 >= 0.0D) {
						var9 = Math.sqrt(var9);
						momentThreshold = (float) (dragStartX + clipLevel * var9);
					} else {
						momentThreshold = (float) clipLevel;
					}
				} else {
					momentThreshold = (float) clipLevel;
				}

				System.out.println("updating moment0 threshold to " + momentThreshold + "...");

				mapValid = true;
			}

			// Second pass, also over the whole image. It fixes the display ranges for moments 1
			// and 2 and for the peak map, using only pixels whose integrated flux reaches the
			// threshold. It runs again only after locked is cleared.
			if (!locked) {
				int iii = 0;

				int xx = (int) Math.ceil((double) axis1size / this.imageWidth);
				int yy = (int) Math.ceil((double) axis2size / this.imageHeight);
				int yoff = 0;

				for (int y1 = 0; y1 < yy; y1++) {
					int nx = Math.min(this.imageHeight, axis2size - yoff);
					int xoff = 0;

					for (int x1 = 0; x1 < xx; x1++) {
						int ny = Math.min(this.imageWidth, axis1size - xoff);

						float[][] flux2 = new float[3][ny * nx];
						float[] flux = new float[ny * nx];
						float[] v2 = new float[ny * nx];
						boolean[] Flag = new boolean[ny * nx];
						int[] nFlux = new int[ny * nx];
						for (int barLength = 0; barLength < 3; barLength++) {
							for (int j = 0; j < ny * nx; j++) {
								flux2[barLength][j] = 0.0f;
							}
						}
						for (int iv = 0; iv < ny * nx; iv++) {
							flux[iv] = 0.0f;
							// Starts at -Float.MAX_VALUE so the first sample always becomes the
							// running maximum.
							v2[iv] = -3.40282347e+38f;
							Flag[iv] = false;
							nFlux[iv] = 0;
						}

						// integrated flux per pixel, used for thresholding
						for (int y = 0; y < percentile.length; y = y + 2) {
							for (int z = percentile[y] - 1; z <= percentile[y + 1] - 1; z++) {
								for (int stokes = 0; stokes < axis4size; stokes++) {
									float[] dum = new float[this.imageWidth * this.imageHeight];
									if (naxis == 4) {
										int[] organize = new int[] { stokes, z, yoff, xoff };
										int[] organize2 = new int[] { 1, 1, nx, ny };

										dum = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(organize, organize2);
									} else if (naxis == 3) {
										int[] organize = new int[] { z, yoff, xoff };
										int[] organize2 = new int[] { 1, nx, ny };

										dum = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(organize, organize2);
									}
									for (int iv = 0; iv < ny * nx; iv++) {
										if (!Float.isNaN(dum[iv])) {
											flux[iv] = flux[iv] + dum[iv];
										}
									}
								}
							}
						}

						for (int y = 0; y < percentile.length; y = y + 2) {
							for (int z = percentile[y] - 1; z <= percentile[y + 1] - 1; z++) {
								float freq = (float) (freqOffset + freqScale * (z - freqReference));

								for (int stokes = 0; stokes < axis4size; stokes++) {
									float[] dum = new float[this.imageWidth * this.imageHeight];

									if (naxis == 4) {
										int[] organize = new int[] { stokes, z, yoff, xoff };
										int[] organize2 = new int[] { 1, 1, nx, ny };

										dum = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(organize, organize2);
									} else if (naxis == 3) {
										int[] organize = new int[] { z, yoff, xoff };
										int[] organize2 = new int[] { 1, nx, ny };

										dum = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(organize, organize2);
									}

									for (int iv = 0; iv < ny * nx; iv++) {
										// Only non-negative samples enter the weighted sums, while
										// the threshold test uses the integrated flux from the
										// loop above.
										if (!Float.isNaN(dum[iv]) && dum[iv] >= 0.0 && flux[iv] >= momentThreshold) {
											flux2[0][iv] = flux2[0][iv] + dum[iv];
											flux2[1][iv] = flux2[1][iv] + dum[iv] * freq;
											flux2[2][iv] = flux2[2][iv] + dum[iv] * freq * freq;
											v2[iv] = Math.max(v2[iv], dum[iv]);
											Flag[iv] = true;
											nFlux[iv]++;
										}
									}
								}
							}
						}

						for (int iv = 0; iv < ny * nx; iv++) {
							if ((nFlux[iv] > 0) && (flux[iv] >= momentThreshold)) {
								// Dividing every sum by nFlux cancels in the ratios, so flux2[1]
								// ends up as the weighted mean frequency sum(I*f)/sum(I). flux2[2]
								// becomes E_w[f²] minus the squared mean.
								flux2[0][iv] = flux2[0][iv] / nFlux[iv];
								flux2[1][iv] = flux2[1][iv] / nFlux[iv];
								flux2[1][iv] = flux2[1][iv] / flux2[0][iv];
								flux2[2][iv] = flux2[2][iv] / nFlux[iv];
								flux2[2][iv] = flux2[2][iv] / flux2[0][iv];
								flux2[2][iv] = flux2[2][iv] - flux2[1][iv] * flux2[1][iv];
								double meanFreq = flux2[1][iv];
								double dopvel = relativisticVelocity(meanFreq, restFrequency);
								flux2[1][iv] = (float) dopvel;
								if (!(flux2[2][iv] < 0.0)) {
									double sigma = Math.sqrt(flux2[2][iv]);
									// The width is the mean of the velocity offsets at mean ±
									// sigma, because the frequency-to-velocity conversion is not
									// linear.
									double dopvelErr2 = Math.abs(relativisticVelocity(meanFreq + sigma, restFrequency) - dopvel);
									double dopvelErr1 = Math.abs(relativisticVelocity(meanFreq - sigma, restFrequency) - dopvel);
									flux2[2][iv] = (float) ((dopvelErr2 + dopvelErr1) * 0.5D);
								}

								if (flux[iv] >= momentThreshold) {
									if (iii != 0) {
										for (int barLength = 1; barLength < 3; barLength++) {
											if (minValues[barLength] > flux2[barLength][iv]) {
												minValues[barLength] = flux2[barLength][iv];
											}
											if (maxValues[barLength] < flux2[barLength][iv]) {
												maxValues[barLength] = flux2[barLength][iv];
											}
										}
										if (lowerBound > v2[iv]) {
											lowerBound = v2[iv];
										}
										if (maxPeak < v2[iv]) {
											maxPeak = v2[iv];
										}
									} else {
										for (int barLength = 1; barLength < 3; barLength++) {
											minValues[barLength] = flux2[barLength][iv];
											maxValues[barLength] = flux2[barLength][iv];
										}
										lowerBound = v2[iv];
										maxPeak = v2[iv];
										iii = 1;
									}
								}
							} else {
								for (int barLength = 0; barLength < 3; barLength++) {
									flux2[barLength][iv] = Float.NaN;
								}
							}
						}

						xoff = xoff + ny;
					}
					yoff = yoff + nx;
				}

				locked = true;
			}

			// Pixels that never get a value below stay NaN, which covers those under the threshold
			// or with no valid samples.
			for (int x2 = 0; x2 < this.imageHeight; ++x2)
				for (int y = 0; y < this.imageWidth; ++y)
					currentPlane[x2][y] = Float.NaN;

			if (moment >= 0) {
				System.out.println("generating image...");
				float[][][] flux2 = new float[3][this.imageHeight][this.imageWidth];
				int[][] nFlux = new int[this.imageHeight][this.imageWidth];
				for (int barLength = 0; barLength < 3; barLength++)
					for (int x2 = 0; x2 < this.imageHeight; ++x2)
						for (int y = 0; y < this.imageWidth; ++y)
							flux2[barLength][x2][y] = 0.0f;

				for (int y = 0; y < this.imageHeight; ++y)
					for (int x2 = 0; x2 < this.imageWidth; ++x2)
						nFlux[y][x2] = 0;

				// Display pass over just the centred crop at finalX, finalY. Unlike the range
				// pass, it keeps negative samples.
				for (int y = 0; y < percentile.length; y = y + 2)
					for (int z = percentile[y] - 1; z <= percentile[y + 1] - 1; z++) {
						float freq = (float) (freqOffset + freqScale * (z - freqReference));
						for (int stokes = 0; stokes < axis4size; stokes++) {
							float[] dum = new float[this.imageWidth * this.imageHeight];
							if (naxis == 4) {
								int[] organize = new int[] { stokes, z, finalY, finalX };
								int[] organize2 = new int[] { 1, 1, this.imageHeight, this.imageWidth };

								dum = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(organize, organize2);
							} else if (naxis == 3) {
								int[] organize = new int[] { z, finalY, finalX };
								int[] organize2 = new int[] { 1, this.imageHeight, this.imageWidth };

								dum = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(organize, organize2);
							}

							int pixel = 0;
							for (int row = 0; row < this.imageHeight; ++row)
								for (int x2 = 0; x2 < this.imageWidth; ++x2) {
									if (!Float.isNaN(dum[pixel])) {
										flux2[0][row][x2] = flux2[0][row][x2] + dum[pixel];
										flux2[1][row][x2] = flux2[1][row][x2]
												+ dum[pixel] * freq;
										flux2[2][row][x2] = flux2[2][row][x2]
												+ dum[pixel] * freq * freq;
										nFlux[row][x2]++;
									}
									pixel++;
								}
						}
					}

				for (int x2 = 0; x2 < this.imageHeight; ++x2)
					for (int y = 0; y < this.imageWidth; ++y)
						if (!(Float.isNaN(flux2[0][x2][y])) && nFlux[x2][y] != 0) {
							// Moment 0 shows the integrated sum with no threshold. Moments 1 and 2
							// need the sum to reach momentThreshold.
							if (moment == 0)
								currentPlane[x2][y] = flux2[0][x2][y];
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
								if (flux2[2][x2][y] < 0.0)
									flux2[2][x2][y] = Float.NaN;
								else {
									double sigma = Math.sqrt(flux2[2][x2][y]);
									double dopvelErr2 = Math.abs(relativisticVelocity(meanFreq + sigma, restFrequency) - dopvel);
									double dopvelErr1 = Math.abs(relativisticVelocity(meanFreq - sigma, restFrequency) - dopvel);
									flux2[2][x2][y] = (float) ((dopvelErr2 + dopvelErr1) * 0.5D);
								}
								currentPlane[x2][y] = flux2[moment][x2][y];
							}
						}

				minValue = minValues[moment];
				maxValue = maxValues[moment];
			} else if (moment == -1) {
				System.out.println("generating image...");
				float[][] flux2 = new float[this.imageHeight][this.imageWidth];
				int[][] nFlux = new int[this.imageHeight][this.imageWidth];
				float[][] fMax = new float[this.imageHeight][this.imageWidth];
				float[][] MpArray = new float[this.imageHeight][this.imageWidth];
				for (int x2 = 0; x2 < this.imageHeight; ++x2)
					for (int y = 0; y < this.imageWidth; ++y) {
						flux2[x2][y] = 0.0f;
						nFlux[x2][y] = 0;
						fMax[x2][y] = -3.40282347e+38f;
						MpArray[x2][y] = Float.NaN;
					}
				for (int y = 0; y < percentile.length; y = y + 2)
					for (int z = percentile[y] - 1; z <= percentile[y + 1] - 1; z++) {
						float freq = (float) (freqOffset + freqScale * (z - freqReference));
						for (int stokes = 0; stokes < axis4size; stokes++) {
							float[] dum = new float[this.imageWidth * this.imageHeight];
							if (naxis == 4) {
								int[] organize = new int[] { stokes, z, finalY, finalX };
								int[] organize2 = new int[] { 1, 1, this.imageHeight, this.imageWidth };

								dum = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(organize, organize2);
							} else if (naxis == 3) {
								int[] organize = new int[] { z, finalY, finalX };
								int[] organize2 = new int[] { 1, this.imageHeight, this.imageWidth };

								dum = (float[]) ((ImageHDU) fitsFile.getHDU(0)).getTiler().getTile(organize, organize2);
							}
							int pixel = 0;
							for (int row = 0; row < this.imageHeight; ++row)
								for (int x2 = 0; x2 < this.imageWidth; ++x2) {
									if (!Float.isNaN(dum[pixel])) {
										flux2[row][x2] = flux2[row][x2] + dum[pixel];
										if (fMax[row][x2] < dum[pixel]) {
											// Records the frequency of the brightest channel, used
											// as ν in the temperature formula below.
											MpArray[row][x2] = freq;
											fMax[row][x2] = dum[pixel];
										}
										nFlux[row][x2]++;
									}
									pixel++;
								}
						}
					}
				for (int x2 = 0; x2 < this.imageHeight; ++x2)
					for (int y = 0; y < this.imageWidth; ++y) {
						if (!(Float.isNaN(flux2[x2][y])) && nFlux[x2][y] != 0) {
							float peakFlux = fMax[x2][y];
							float Mp = MpArray[x2][y];
							double dopvelErr1;

							// peak flux converted to a brightness temperature with the Planck relation
							if (!(Double.isNaN(beamMajor))
									&& !(Double.isNaN(beamMinor))) {
								// A zero beam axis would divide by zero, so the pixel is set to
								// NaN instead.
								if (beamMajor == 0.0 || beamMinor == 0.0)
									dopvelErr1 = Double.NaN;
								else {
									double intensity = 1e-26 * peakFlux * 3.75479e10
											/ beamMajor / beamMinor;
									double nu = Mp;

									// Inverse Planck law: T = hν / (k ln(1 + 2hν³ / (c² I))), with
									// h, k and c in SI units.
									dopvelErr1 = nu
											* 6.62606896e-34
											/ (1.3806504e-23 * Math
													.log(1.0 + nu * 1.325213792e-33
															* nu * nu
															/ 2.99792458e+8
															/ 2.99792458e+8
															/ intensity));
								}
							} else
								dopvelErr1 = Double.NaN;

							fMax[x2][y] = (float) dopvelErr1;

							if (flux2[x2][y] >= momentThreshold)
								currentPlane[x2][y] = fMax[x2][y];
						}
					}

				// The display range comes from the peak values found in the range pass.
				minValue = lowerBound;
				maxValue = maxPeak;
			}

			// Once a non-zero moment has been built, the show methods stop clearing mapValid and
			// locked. Later builds then reuse the same threshold and ranges.
			if (moment != 0 && !dragging) {
				dragging = true;
			}

			cell.setImage(this.renderGrid(0, 0, cell, currentPlane));
			cell.setDirty(false);

			this.repaint();
		} catch (Exception exception) {
		}
	}
}
