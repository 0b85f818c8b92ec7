package gartanix;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;

/**
  * A panel showing one loaded FITS file, with a title label on top.
  */
final class ImageTile extends JPanel
{
    int dragMode;
    int dragStartX;
    int dragStartY;
    int dragEndX;
    int dragEndY;
    boolean dragging;
  //
  // GUI components.
  //
  private JLabel title_label;
    ViewList viewList;
    boolean is_updated;
    private boolean is_cube;
    String file_path;
    private float[][] stokes1_map;
    private float[][] stokes2_map, stokes3_map, stokes4_map;
    private float[][] polangle2_map, polint2_map;

    // binned polarization angle
    float[][] polangle_smap;
    // binned intensity-weighted angle, intensity and degree
    float[][] polangle_wmap;
    float[][] polint_smap;
    float[][] poldeg_smap;
    // number of pixels summed into each bin
    int[][] polangle_cmap;
    private int[][] polint_cmap1, polint_cmap2;
    int binxs;
    int binys;
    int binsize;

    float thresh;
    private float poldeg_thresh;

    private float[][][][] cube2;
    private float[][][] cube3;
    private float[][] image2d;
    float[] linedata;
    int natype;

    private int rwidth2, rheight2;
    float[][] currentPlane;
    private int rwidth, rheight;
    private double xskip, yskip;
    private int gvDataElements;

    float lev_min2, lev_max2, lev_min, lev_max;
    float lev_mid;
    private int nx, ny, nz;

    private String ctype1, ctype3;
    double xcrval, xcdelt, xcrpix;
    private double ycrval, ycdelt, ycrpix;
    double zcrval, zcdelt, zcrpix;
    private double crval4, cdelt4, crpix4;

    // for converting sky-pos --> pixel-pos
    private double a11, a12, a21, a22;
    private double lonpole;

    double dregion_half_size;
    // to display center position of the entire data.
    double dregionSX, dregionSY;
    // rest frequency of this data (V) in Hz
    private double v0;
    private String bunit = "";
    private String projection;
    String frame_id = "";

    ImageOptions b_panel;
    JSlider slider;
    LegendPanel legendPanel;
    PolarisationProduct view_pol;

    private String vunit = "frequency.ghz";

    double bmaj, bmin, bpa;
    private ArrayList sps;
    // available polarizations in this cube, obtained from crval4 etc.
    ArrayList availableStokes;
    private boolean initStokes1 = false;
    private boolean initStokes2 = false;
    private boolean initStokes3 = false;
    private boolean initStokes4 = false;
    private boolean initPolAngle = false;
    private boolean initPolIntInten = false;

    /**
     * Reads a FITS file and fills the WCS fields and current plane, then sets display levels and
     * redraws the cells. Out-of-memory errors and other exceptions are printed, and fields set
     * before the failure stay set.
     */
    public final void loadFile(String fitsfile)
    {
      try {
        setViewMode("normal");

        // title bar.
        ((Test)getParent().getParent().getParent().getParent().getParent().getParent()).setTitle(fitsfile + " - Gartanix");

        int width = 0;
        int afn = 0, atype = 0, nbyte = 0;
        Fits f = new Fits(fitsfile);
        this.file_path = fitsfile;
        Header header = f.getHDU(0).getHeader();
        int isHST = 0, isChandra = 0, spill = 0;

        header.getIntValue("J_BINF1");
        header.getIntValue("J_BINF2");
        header.getIntValue("J_BINF3");
        header.getIntValue("J_BINF4");

      String telescop = "";
        if(header.containsKey("TELESCOP")) {
          // TELESCOP is stored trimmed whatever it holds. Only "hst", in any case, marks the file
          // as HST here.
          if((telescop=header.getStringValue("TELESCOP").trim()).toLowerCase().equals("hst")) {
            isHST = 1;
          }
        }

        int naxis1, naxis2;
        // For HST files the axis count and sizes come from HDU 1, the same HDU whose data is
        // loaded later.
        if(isHST != 0) {
          natype = f.getHDU(1).getHeader().getIntValue("NAXIS");
          naxis1 = f.getHDU(1).getHeader().getIntValue("NAXIS1");
          naxis2 = f.getHDU(1).getHeader().getIntValue("NAXIS2");
        }
        else {
          natype = header.getIntValue("NAXIS");
          naxis1     = header.getIntValue("NAXIS1");
          naxis2     = header.getIntValue("NAXIS2");
        }
        rwidth2 = naxis1;
        rheight2 = naxis2;

        // Exits before any data is read, after the view mode and window title have already
        // changed.
        if(natype >= 5) {
          System.out.println("The dimension of data must be less than or equal to 4.");
          return;
        }

        // Three or four axes mean a cube, which opens as moment map 0.
        if(natype >= 3) {
          is_cube  = true;
          setViewType("momentmap-0");
        }
        else if(natype == 2) {
          is_cube  = false;
          setViewType("2ddata");
        }
        else {
          is_cube  = false;
          setViewType("1ddata");
        }

        long datasize = 0L; // (B)
        if(natype == 2) {
          // float size = 4byte * width*height
          datasize = (long)(naxis1*naxis2*4.0*3.5); // factor 3.5 is muliplied to be in con-
                                                     // servative side.
        }
        else if(natype >= 3) {
          long tmplong = 1L;
          for(int axi=3; axi<=natype; axi++) {
            String keystr = "NAXIS"+Integer.toString(axi);
            tmplong *= (long)(header.getIntValue(keystr));
          }
          // Planes from axes 3 and up are added to the 3.5 factor: 512x512x100 gives 262144 × 4 ×
          // 103.5 = 108,527,616 bytes.
          datasize = (long)(naxis1*naxis2*4.0*(3.5 + tmplong));
        }

        // Heap still obtainable, computed as max − total + free. Loading needs three times the
        // size estimate; otherwise only a central cutout is read.
        long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
            + Runtime.getRuntime().freeMemory();
        if(availableMemory < datasize*3L) {
          System.out.println("Too large data.");
          // read only the central region, as large as the first cell.
          System.out.println("...but try to read its central region...");
					// The fallback needs three times the same estimate for one cell-sized plane;
					// failing that, loading stops.
					if(availableMemory < (long)(((ImagePanel)viewList.cells.get(0)).width*((ImagePanel)viewList.cells.get(0)).height*4.0*3.5)*3L) {
						System.out.println("...even a central portion of the image cannot be loaded.");
            return;
          }
          // spill is consulted only in the 4-axis and 2-axis branches.
          spill = 1;
        }

        String instrume = "";
        // INSTRUME wins over FRAMEID. A recognised FRAMEID prefix also replaces the telescope
        // name.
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

        if(header.containsKey("BMAJ") && header.containsKey("BMIN")) {
          // Beam axes are converted from degrees to arcseconds and are set only when both keys
          // exist; otherwise earlier values remain.
          bmaj = header.getDoubleValue("BMAJ") * 3600.0;
          bmin = header.getDoubleValue("BMIN") * 3600.0;
        }
        if(header.containsKey("BPA"))
          bpa  = header.getDoubleValue("BPA");

        // OBJECT, ANTENNA, FILTER
        String filter = "", object = "";

        if (telescop.toLowerCase().equals("chandra"))
        	isChandra = 1;
        // Filter and target are read from the primary header first. After that, header points at
        // HDU 1, so every WCS, cube and BUNIT key below comes from the extension.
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

        if (telescop.toLowerCase().equals("alma")) {
        	// CRVAL3 is converted from Hz to GHz. 230 GHz gives Band 6; frequencies in the gaps
        	// leave the filter unchanged.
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
        title_label.setText(title_text);

         if(header.containsKey("FRAMEID"))
           frame_id = header.getStringValue("FRAMEID").split("_")[0];
         else
           frame_id = "";

        // Default reference pixel is the 1-based centre rounded up: 100 or 101 pixels both give
        // 51.
        xcrpix = Math.ceil((1.0 + naxis1)/2);
        if(header.containsKey("CRPIX1"))
          xcrpix = header.getDoubleValue("CRPIX1"); // center ref pixel (in pixel-value)

        ycrpix = Math.ceil((1.0 + naxis2)/2);
        if(header.containsKey("CRPIX2"))
          ycrpix = header.getDoubleValue("CRPIX2"); // center ref pixel (in pixel-value)

        xcrval = 0.0;
        if(header.containsKey("CRVAL1"))
          xcrval = header.getDoubleValue("CRVAL1"); // center ref pixel (in sky-coord)

        ycrval = 0.0;
        if(header.containsKey("CRVAL2"))
          ycrval = header.getDoubleValue("CRVAL2"); // center ref pixel (in sky-coord)

        xcdelt = 1.0;
        if(header.containsKey("CDELT1"))
          xcdelt = header.getDoubleValue("CDELT1");

        ycdelt = 1.0;
        if(header.containsKey("CDELT2"))
          ycdelt = header.getDoubleValue("CDELT2");

        // Half the data diagonal in world units. 100x100 pixels of 0.001 give hypot(0.1, 0.1) / 2
        // ≈ 0.0707. Negative CDELT makes no difference.
        dregion_half_size = Math.hypot(naxis1 * xcdelt, naxis2 * ycdelt) / 2.0;

        // The pixel-to-sky matrix is taken from CDi_j, else from PC00i00j,
        // else from CROTA2, else no rotation is assumed.
        if(header.containsKey("CD1_1")) {
          a11 = header.getDoubleValue("CD1_1");
          a12 = header.getDoubleValue("CD1_2");
          a21 = header.getDoubleValue("CD2_1");
          a22 = header.getDoubleValue("CD2_2");
        }
        else if(header.containsKey("PC001001")) { // If PCi_js are found...
          a11 = header.getDoubleValue("PC001001") * xcdelt;
          a12 = header.getDoubleValue("PC001002") * xcdelt;
          a21 = header.getDoubleValue("PC002001") * ycdelt;
          a22 = header.getDoubleValue("PC002002") * ycdelt;
        }
        else if(header.containsKey("CROTA2")) { // use CROTA (= CROTA2)
          // CROTA2 is in degrees; sin and cos need radians.
          double crota2 = header.getDoubleValue("CROTA2") * Math.PI/180.0;
          double sin = Math.sin(crota2), cos = Math.cos(crota2);
          a11 = cos  * xcdelt;
          a12 = sin  * -1.0 * ycdelt; // -1 multipled is legitimate?
          a21 = sin  * xcdelt;
          a22 = cos  * ycdelt;
        }
        else { // ordinary case without any rotation...
          a11 = xcdelt;
          a12 = 0.0;
          a21 = 0.0;
          a22 = ycdelt;
        }

        if(header.containsKey("LONPOLE"))
        	lonpole = header.getDoubleValue("LONPOLE");
        else
        	lonpole = 180.0;

        // sky position of the center of the entire data.
        Point2D.Double tmpptd = transformPoint(new Point2D.Double((1.0+naxis1)/2.0, (1.0+naxis2)/2.0), true);
        dregionSX = tmpptd.x;
        dregionSY = tmpptd.y;

        ctype1 = "";
        if(header.containsKey("CTYPE1"))
          ctype1 = header.getStringValue("CTYPE1").trim();

        if(header.containsKey("CTYPE2"))
          header.getStringValue("CTYPE2").trim();

        // Projection is the last hyphen-separated token: "RA---TAN" gives "tan", and an empty
        // CTYPE1 gives "".
        String[] prjarr = ctype1.toLowerCase().split("-");
        projection = prjarr[prjarr.length - 1];

        if(is_cube == true) { // for 3- or 4-D cube

          nx = naxis1;
          ny = naxis2;

        	nz = 1;
        	if(header.containsKey("NAXIS3"))
        		nz = header.getIntValue("NAXIS3");

        	// the reference (z-)pixel (initialized to one)
        	zcrpix = 1.0;
        	if(header.containsKey("CRPIX3"))
        		zcrpix = (double)(header.getDoubleValue("CRPIX3"));

        	zcrval = 0.0;
        	if(header.containsKey("CRVAL3"))
        		zcrval = (double)(header.getDoubleValue("CRVAL3"));

        	zcdelt = 1.0;
        	if(header.containsKey("CDELT3"))
        		zcdelt = (double)(header.getDoubleValue("CDELT3"));

          ctype3 = "";
          if(header.containsKey("CTYPE3"))
          	ctype3 = header.getStringValue("CTYPE3").trim();
          else if(header.containsKey("CALIFAID"))
            ctype3 = "WAVELENGTH";

          // FREQ with RESTFRQ shows velocities about that frequency, and FREQ without it shows
          // GHz. VELO* means km/s, and CALIFAID means Ångström. Any other axis keeps the unit
          // already set.
          if(ctype3.equals("FREQ")) {
            if(header.containsKey("RESTFRQ")) {
              v0 = header.getDoubleValue("RESTFRQ");
              vunit = "velocity.km/s";
            }
            else {
            	v0 = 0.0;
            	vunit = "frequency.ghz";
            }
          }
          else if(ctype3.startsWith("VELO")) {
          	v0 = 0.0;
          	vunit = "velocity.km/s";
          }
          else if(header.containsKey("CALIFAID")) {
            v0 = 0.0;
            vunit = "wavelength.A";
          }

          if(natype == 4) {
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
        	bunit = header.getStringValue("BUNIT").trim();

        if(natype == 4) {
          int naxis4 = header.getIntValue("NAXIS4");

          for(int i=1; i<=naxis4; i++) {
            // Stokes code of plane i (1-based) from the fourth WCS axis, truncated to int. With
            // CRVAL4 1, CDELT4 1, CRPIX4 1, planes 1..4 give codes 1..4. addIfAbsent keeps each
            // code once.
            int p = (int)(crval4 + cdelt4*(i-crpix4));
            Palette.addIfAbsent(sps, Palette.findByCode(p));
          }
          System.out.println("stokesList = " + sps);

          availableStokes = Palette.filterApplicable(sps);
          for(int i=0; i<availableStokes.size(); i++) {
              System.out.println("pol =-= " + ((PolarisationProduct)availableStokes.get(i)).getLabel());
          }

          // A product already chosen is kept. Otherwise the first available one is used, which
          // needs availableStokes to be non-empty.
          if(view_pol == PolarisationProduct.UNDEFINED) {
          	view_pol = (PolarisationProduct)availableStokes.get(0);
          System.out.println("$%% " + view_pol.getLabel() + " select changed. @@@###");
          }
          else
            System.out.println("$$$ " + view_pol.getLabel() + " selected. @@@###");

            legendPanel.setText(view_pol.getLabel());
        	legendPanel.setMarkerVisible(availableStokes.size() > 1 || availableStokes.contains(PolarisationProduct.LPolAng2));

          // On spill these fixed values replace every WCS value read from the header, so
          // coordinates shown for a spilled cube do not come from the file.
          if(spill == 1) {
            // fixed WCS values used when only the central region is read
            xcrval = 180.4706612974;
            xcdelt = -3.6111111e-05;
            xcrpix = 251.0;
            ycrval = -18.86747777778;
            ycdelt = 3.6111111e-05;
            ycrpix = 251.0;
            zcrval = 3.44411848482E11;
            zcdelt = -1.153451265271E07;
            zcrpix = 1.0;
            crval4 = 1.0;
            crpix4 = 1.0;
            cdelt4 = 1.0;
            v0 = 3.45796E11;

            int CELLWIDTH = ((ImagePanel)viewList.cells.get(0)).width;
            int CELLHEIGHT = ((ImagePanel)viewList.cells.get(0)).height;
            int xstart, ystart, view_width, view_height;

            // note: xstart and ystart are 0-index
            xstart = 0;
            if(CELLWIDTH < naxis1) {
              // The cutout is centred: a 2000-pixel axis with a 500-pixel cell starts at 750.
              xstart = (naxis1-CELLWIDTH) / 2;
            }

            ystart = 0;
            if(CELLHEIGHT < naxis2) {
              ystart = (naxis2-CELLHEIGHT) / 2;
            }
            xskip = xstart;
            yskip = ystart;

            view_width  = CELLWIDTH;
            // When the cutout reaches the edge the full axis is used: a 400-pixel axis with a
            // 500-pixel cell gives start 0 and width 400.
            if(xstart + view_width >= naxis1)
              view_width = naxis1;

            view_height = CELLHEIGHT;
            if(ystart + view_height >= naxis2)
              view_height = naxis2;

            rwidth = view_width;
            rheight = view_height;

            final long maxDataLengthForPerPixel = availableMemory/rwidth/rheight/4L/10L; // 4: bytes per float
            int view_z_width = header.getIntValue("NAXIS3");
            int nstokes = header.getIntValue("NAXIS4");
            int nplanes = view_z_width;
            // planes are read one at a time
            int read_z_width = 1;

              System.out.println("[availableMemory = " + availableMemory + "]");
              System.out.println("[imageXSize = " + rwidth + "]");
              System.out.println("[imageYSize = " + rheight + "]");
              System.out.println("[maxDataLengthForPerPixel = " + maxDataLengthForPerPixel + "]");
              System.out.println("[readZWidth = " + 1 + "]");

              setChannelCount(view_z_width);
                  // In the spill case currentPlane is the sum over every channel of every Stokes
                  // plane, not a single product.
                  currentPlane = new float[rheight][rwidth];
                  for(int y=0; y<rheight; y++) {
                    for(int x=0; x<rwidth; x++) {
                      currentPlane[y][x] = 0.0f;
                    }
                  }

                  // all planes of all stokes parameters are summed up.
                  for(int we1=0; we1 < nstokes; we1++) {
                    int z1 = 0;
                    for(int plane=0; plane<nplanes; plane++) {
                      // read_z_width stays 1; the min keeps the last read inside the channel axis.
                      read_z_width = Math.min(read_z_width, view_z_width - z1);
                      int[] readDimArray = new int[4];
                      // Tile corner is given in reverse FITS axis order: stokes, channel, y, x.
                      // The returned array is row-major with x fastest, as the copy loop below
                      // expects.
                      readDimArray[0] = we1;
                      readDimArray[1] = z1;
                      readDimArray[2] = ystart;
                      readDimArray[3] = xstart;

                      float[] planeData = (float[])((ImageHDU)f.getHDU(0)).getTiler().getTile(
                          readDimArray, new int[] {1, read_z_width, rheight, rwidth});

                      int doffset = 0;
                        for(int i=0; i<read_z_width; i++) {
                          for(int j=0; j<rheight; j++) {
                            for(int k=0; k<rwidth; k++) {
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
          cube2 = (float[][][][])f.getHDU(0).getKernel();
          width = cube2[0][0][0].length;
          int height = cube2[0][0].length;
          int nchan = cube2[0].length;
          int npol = cube2.length;

          setChannelCount(nchan);
          rwidth = width;
          rheight = height;

          for(int i=1; i<=npol; i++) {
            int p = (int)(crval4 + cdelt4*(i-crpix4));

            StokesType pol = Palette.findByCode(p);
            if(initStokes1 == false && pol == StokesType.I) {
                stokes1_map = new float[rheight][rwidth];
                initStokes1 = true;
            }
            else if(initStokes2 == false && pol == StokesType.Q) {
                stokes2_map = new float[rheight][rwidth];
                initStokes2 = true;
            }
            else if(initStokes3 == false && pol == StokesType.U) {
                stokes3_map = new float[rheight][rwidth];
                initStokes3 = true;
            }
            else if(initStokes4 == false && pol == StokesType.V) {
                stokes4_map = new float[rheight][rwidth];
                initStokes4 = true;
            }
            else if (initPolAngle == false && pol == StokesType.POLA) {
              polangle2_map = new float[rheight][rwidth];
              initPolAngle = true;
            }
            else if (initPolIntInten == false && pol == StokesType.POLI) {
              polint2_map = new float[rheight][rwidth];
              initPolIntInten = true;
            }
          }

          System.out.println("@@@ " + view_pol.getLabel() + " selected. @@@###");
          currentPlane = new float[rheight][rwidth];
          int ax = 0;
          for(int y=0; y<height; y++) {
            for(int x=0; x<width; x++) {
              for(int i=0; i<npol; i++) {
                // Channel values are summed, not averaged. A pixel whose channels are all NaN
                // becomes NaN. lev_min and lev_max span every finite value of every product.
                float ave = 0.0f;
                boolean ok = false;
                for(int k=0; k<nchan; k++) {
                  if(!Float.isNaN(cube2[i][k][y][x])) {
                    if(ax == 0) {
                      lev_max = cube2[i][k][y][x];
                      lev_min = cube2[i][k][y][x];
                      ax = 1;
                    }
                    else {
                      if(lev_max < cube2[i][k][y][x])
                        lev_max = cube2[i][k][y][x];
                      if(cube2[i][k][y][x] < lev_min)
                        lev_min = cube2[i][k][y][x];
                    }
                    ok = true;
                    ave += cube2[i][k][y][x];
                  }
                }
                // Same code formula as above; i is 0-based here, hence i+1.
                int p = (int)(crval4 + cdelt4*(i+1-crpix4));
                StokesType pol = Palette.findByCode(p);
                if(pol == StokesType.I) {
                    stokes1_map[y][x] = ok ? ave : Float.NaN;
                }
                else if(pol == StokesType.Q) {
                    stokes2_map[y][x] = ok ? ave : Float.NaN;
                }
                else if(pol == StokesType.U) {
                    stokes3_map[y][x] = ok ? ave : Float.NaN;
                }
                else if(pol == StokesType.V) {
                    stokes4_map[y][x] = ok ? ave : Float.NaN;
                }
                else if(pol == StokesType.POLA) {
                    polangle2_map[y][x] = ok ? ave : Float.NaN;
                }
                else if(pol == StokesType.POLI) {
                    polint2_map[y][x] = ok ? ave : Float.NaN;
                }
              }
              // The displayed plane is taken from the selected product. Degree products are NaN
              // wherever I ≤ 0.
              if(view_pol == PolarisationProduct.I) {
          		currentPlane[y][x] = stokes1_map[y][x];
              }
              else if(view_pol == PolarisationProduct.Q) {
          		currentPlane[y][x] = stokes2_map[y][x];
              }
              else if(view_pol == PolarisationProduct.U) {
          		currentPlane[y][x] = stokes3_map[y][x];
              }
              else if(view_pol == PolarisationProduct.V) {
          		currentPlane[y][x] = stokes4_map[y][x];
              }
              else if(view_pol == PolarisationProduct.LPolAng) {
                currentPlane[y][x] = gradientAngle(x, y);
              }
              else if(view_pol == PolarisationProduct.LPolAng2) {
                currentPlane[y][x] = polangle2_map[y][x];
              }
              else if(view_pol == PolarisationProduct.LPolInt) {
                currentPlane[y][x] = (float)(Math.hypot(stokes2_map[y][x], stokes3_map[y][x]));
              }
              else if(view_pol == PolarisationProduct.LPolInt2) {
                currentPlane[y][x] = polint2_map[y][x];
              }
              else if(view_pol == PolarisationProduct.LPolDeg) {
                if(stokes1_map[y][x] <= 0)
                    currentPlane[y][x] = Float.NaN;
                else
                    currentPlane[y][x] = (float)(Math.hypot(stokes2_map[y][x], stokes3_map[y][x])) / stokes1_map[y][x];
              }
              else if(view_pol == PolarisationProduct.LPolDeg2) {
                if(stokes1_map[y][x] <= 0)
                    currentPlane[y][x] = Float.NaN;
                else
                    currentPlane[y][x] = polint2_map[y][x] / stokes1_map[y][x];
              }
              else if(view_pol == PolarisationProduct.CPolDeg) {
                if(stokes1_map[y][x] <= 0)
                    currentPlane[y][x] = Float.NaN;
                else
                    currentPlane[y][x] = stokes4_map[y][x] / stokes1_map[y][x];
              }
              else if(view_pol == PolarisationProduct.TPolInt) {
                currentPlane[y][x] = (float)(Math.hypot(Math.hypot(stokes2_map[y][x], stokes3_map[y][x]), stokes4_map[y][x]));
              }
              else if(view_pol == PolarisationProduct.TPolInt2) {
                currentPlane[y][x] = (float)(Math.hypot(polint2_map[y][x], stokes4_map[y][x]));
              }
              else if(view_pol == PolarisationProduct.TPolDeg) {
                if(stokes1_map[y][x] <= 0)
                    currentPlane[y][x] = Float.NaN;
                else
                    currentPlane[y][x] = (float)(Math.hypot(Math.hypot(stokes2_map[y][x], stokes3_map[y][x]), stokes4_map[y][x])) / stokes1_map[y][x];
              }
              else if(view_pol == PolarisationProduct.TPolDeg2) {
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

					// the bin size is derived from the beam size (BMAJ, BMIN).
					binsize = (int)(Math.abs(Math.sqrt(Math.PI/2.0 * bmaj * 0.5*bmin) / 3600.0 / xcdelt));
          // Pixels past the last full bin are dropped: width 100 with binsize 8 gives 12 bins and
          // leaves 4 columns out.
          binxs = width / binsize;
          binys = height / binsize;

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
	                float ave = 0.0f;
	                if(availableStokes.contains(PolarisationProduct.LPolAng2))
	                	ave = polangle2_map[y][x];
	                else if(availableStokes.contains(PolarisationProduct.LPolAng))
	                	ave = gradientAngle(x, y);

									if(!Float.isNaN(ave)) {
										int ys = y / binsize;
										int xs = x / binsize;
										if(xs < binxs && ys < binys) {
                    polangle_smap[ys][xs] += ave;
                  polangle_cmap[ys][xs] ++;
                }
              }
            }
          }
          for(int y=0; y<binys; y++)
            for(int x=0; x<binxs; x++)
              if(polangle_cmap[y][x] != 0)
                	polangle_smap[y][x] /= (float)(polangle_cmap[y][x]);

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

              // The weight comes from LPolInt2 when present, else from Q and U. With LPolInt but
              // no Q or U, the weight and degree are 1, so the weighted angle becomes a plain
              // mean.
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
              		polint = 1.0f;
              		poldeg = 1.0f;
              	}
              }
            	if (!Float.isNaN(polint)) {
	              float ave = 0.0f;
	              if(availableStokes.contains(PolarisationProduct.LPolAng2))
	              	ave = polangle2_map[y][x];
	              else if(availableStokes.contains(PolarisationProduct.LPolAng))
	              	ave = gradientAngle(x, y);

	              if(!Float.isNaN(ave)) {
	                int ys = y / binsize;
	                int xs = x / binsize;
	                if(xs < binxs && ys < binys) {
	                	// Intensity-weighted angle sum, divided by the total weight below. Angles
	                	// 10 and 30 with weights 1 and 3 give (10 + 90) / 4 = 25.
	                	polangle_wmap[ys][xs] += polint * ave;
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
						peak_int = -10.0f;
            sum_int = sumsq_int = 0.0f;
            peak_deg = -10.0f;
            sum_deg = sumsq_deg = 0.0f;
            // Statistics cover only the central half of the bin grid in each direction: 20 bin
            // rows give rows 5 to 14.
            for(int y=(int)(binys*0.25); y<(int)(binys*0.75); y++) {
              for(int x=(int)(binxs*0.25); x<(int)(binxs*0.75); x++) {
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
            float mean_int = sum_int / (binxs*binys);
            // Clip level is mean plus two sigma, with sigma from the mean of squares: mean 1 and
            // mean square 5 give sigma 2 and a level of 5.
            thresh = mean_int + 2.0f*(float)(Math.sqrt(sumsq_int/(binxs*binys) - mean_int*mean_int));
            float mean_deg = sum_deg / (binxs*binys);
            poldeg_thresh = mean_deg + 2.0f*(float)(Math.sqrt(sumsq_deg/(binxs*binys) - mean_deg*mean_deg));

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
            // Both thresholds are made relative to the peak, so they compare directly with the
            // normalised maps below.
            thresh /= max_int;
            poldeg_thresh /= max_deg;
            for(int y=0; y<binys; y++) {
              for(int x=0; x<binxs; x++) {
                // Bins are normalised to the peak above the clip level. Bins that are zero or
                // negative become 0.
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
        else if(natype == 3) {
          // 3-D data: each pixel is the sum over channels, NaN when every channel is NaN. Levels
          // span all finite cube values.
          cube3 = (float[][][])f.getHDU(0).getKernel();
          width = cube3[0][0].length;
          int height = cube3[0].length;
          int nchan = cube3.length;

          setChannelCount(nchan);
          rwidth = width;
          rheight = height;
          currentPlane = new float[rheight][rwidth];

          boolean ax = false;
          for(int y=0; y<height; y++) {
            for(int x=0; x<width; x++) {
              boolean ok = false;
              float ave = 0.0f;
              for(int z=0; z<nchan; z++) {
                if(!Float.isNaN(cube3[z][y][x])) {
                  if(ax) {
                    if(lev_max < cube3[z][y][x])
                      lev_max = cube3[z][y][x];
                    if(cube3[z][y][x] < lev_min)
                      lev_min = cube3[z][y][x];
                  } else {
                    lev_max = cube3[z][y][x];
                    lev_min = cube3[z][y][x];
                    ax = true;
                  }
                  ok = true;
                  ave += cube3[z][y][x];
                }
              }
              currentPlane[y][x] = ok ? ave : Float.NaN;
            }
          }
        }
        else if(natype == 2) {
          if(spill == 1) {
						int CELLWIDTH = ((ImagePanel)viewList.cells.get(0)).width;
            int CELLHEIGHT = ((ImagePanel)viewList.cells.get(0)).height;
            int xstart, ystart, view_width, view_height;

            xstart = 0;
            if(CELLWIDTH < naxis1) {
              xstart = (naxis1-CELLWIDTH) / 2;
            }

            ystart = 0;
            if(CELLHEIGHT < naxis2) {
              ystart = (naxis2-CELLHEIGHT) / 2;
            }
            xskip = xstart;
            yskip = ystart;

            view_width  = CELLWIDTH;
            if(xstart + view_width >= naxis1)
              view_width = naxis1;

            view_height = CELLHEIGHT;
            if(ystart + view_height >= naxis2)
              view_height = naxis2;

            image2d = new float[view_height][view_width];
            // getTile("dimskip" array, "dim" array)
						float[] tmpData2 = (float[])((ImageHDU)f.getHDU(0)).getTiler().getTile(
								new int[] {ystart, xstart},
								new int[] {view_height, view_width});
						int doffset = 0;
						for(int j=0; j<view_height; j++) {
								for(int i=0; i<view_width; i++) {
											image2d[j][i] = tmpData2[doffset];
											doffset ++;
								}
						}
          }
          else {
            // Chandra images are read as int and copied into floats.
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
              image2d = (float[][])f.getHDU(1).getKernel();
            else
              image2d = (float[][])f.getHDU(0).getKernel();
          }

          width = image2d[0].length;
          int height = image2d.length;
          // pixels equal to IGNRVAL are masked.
          int ymax = header.getIntValue("IGNRVAL");

          rwidth = width;
          rheight = height;
          // currentPlane aliases image2d, so the IGNRVAL masking below writes NaN into image2d
          // itself.
          currentPlane = image2d;
          for(int y=0; y<height; y++)
            for(int x=0; x<width; x++) {
              if(image2d[y][x] == ymax)
                currentPlane[y][x] = Float.NaN;
              else
                currentPlane[y][x] = image2d[y][x];
            }
        }
        else {
          linedata = (float[])f.getHDU(0).getKernel();
          width = linedata.length;

          // pixels equal to IGNRVAL are masked.
          int ymax = header.getIntValue("IGNRVAL");

          rwidth = width;
          for(int x=0; x<width; x++)
            if(linedata[x] == ymax)
              linedata[x] = Float.NaN;
        }
        is_updated = true;

        if(natype >= 2) {
          int ax = 0;
          gvDataElements = 0;
          if(view_pol != PolarisationProduct.LPolDeg && view_pol != PolarisationProduct.LPolDeg2) {
            // Display levels come from the central 70% of each axis: 15% to 85%. The degree
            // products use a fixed 0..1 range instead.
            for(int y=(int)(rheight*0.15); y<(int)(rheight*0.85); y++)  {
              for(int x=(int)(rwidth*0.15); x<(int)(rwidth*0.85); x++) {
                float ztmp = currentPlane[y][x];
                if(!Float.isNaN(ztmp)) {
                  if(ax == 0) {
                    lev_min2 = ztmp;
                    lev_max2 = ztmp;
                    ax = 1;
                  }
                  else {
                    if(lev_min2 > ztmp)
                      lev_min2 = ztmp;
                    if(lev_max2 < ztmp)
                      lev_max2 = ztmp;
                  }
                  gvDataElements ++;
                }
              }
            }
          }
          else {
          	lev_min2 = 0.0f;
          	lev_max2 = 1.0f;
          }

          // for HST and Spitzer images, the levels are estimated statistically
          // by a linear fit to the sorted pixel values with iterative 3-sigma clipping.
          if(isHST != 0
              || telescop.toLowerCase().equals("spitzer")) {
            ArrayList<Float> ylh_lin = new ArrayList<>();

            for(int y=0; y<rheight; y++) {
              for(int x=0; x<rwidth; x++) {
                float ztmp = currentPlane[y][x];
                if(!Float.isNaN(ztmp)) {
                  int accept = 0;
                  // Each finite pixel is kept with probability 1000/gvDataElements, giving about
                  // 1000 samples. Under the degree products gvDataElements stays 0, so every
                  // finite pixel is kept.
                  if(gvDataElements <= 1000)
                    accept = 1;
                  else if(Math.random() < 1000.0/gvDataElements) // sample about 1000 pixels
                    accept = 1;
                  if(accept == 1) {
                    ylh_lin.add(ztmp);
                  }
                }
              }
            }

            Collections.sort(ylh_lin);
            int number = ylh_lin.size();

            // 0-based median index. 5 samples give 2. 6 samples give 2.5, so entries 2 and 3 are
            // averaged. With no finite pixels the list is empty, the lookup throws, and the
            // generic catch prints it.
            final double index_mdunj = 0.5*(number-1); // 0-indexed median position
            double yl_mdun;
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
              double mulf = 0.0, mulg = 0.0;
              for(int i=0; i<number; i++) {
                if(clip_mask[i] == true) {
                  double deltaj = i - index_mdunj;
                  mulf += deltaj*(ylh_lin.get(i).floatValue() - yl_mdun);
                  mulg += deltaj*deltaj;
                }
              }
              // Least-squares slope of the sorted values about the median point: alpha = Σ d·(y −
              // median) / Σ d², with d the distance from the median index. Only unclipped samples
              // count.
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
              double variance = sumsq/real_number;
              double sigma = Math.sqrt(variance);
              // Every sample is tested again on each pass, so a value clipped earlier comes back
              // if it now lies within 3 sigma of the new line.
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
              // Clipping stops when nothing changed, when fewer than half the samples remain, or
              // when the slope is not positive. The last two cases fall back to the first-pass
              // slope.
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
            // Fitted line at the first and last sorted positions. The display range adds one span
            // on each side: ends 10 and 20 give levels 0 to 30.
            double yl_lower = alpha*(0 - index_mdunj) + yl_mdun;
            double yl_upper = alpha*(number-1 - index_mdunj) + yl_mdun;

            lev_min2 = (float)yl_lower - (float)(yl_upper-yl_lower);
            lev_max2 = (float)yl_upper + (float)(yl_upper-yl_lower);
          }

          // Every cell is redrawn. With at most one product, zoom resets to 1 and the image is
          // centred; otherwise only the legend repaints.
          for(ImagePanel c : (ArrayList<ImagePanel>)viewList.cells) {
            c.setImage(renderData(0, 0, c));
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
        else if(natype == 1) {
          int ax = 0;
          for(int x=0; x<width; x++) {
            final float ztmp = linedata[x];
            if(!Float.isNaN(ztmp)) {
              if(ax == 0) {
                lev_min2 = ztmp;
                lev_max2 = ztmp;
                ax = 1;
              }
              else {
                if(lev_min2 > ztmp)
                  lev_min2 = ztmp;
                if(lev_max2 < ztmp)
                  lev_max2 = ztmp;
              }
            }
          }

          for(ImagePanel c : (ArrayList<ImagePanel>)viewList.cells) {
            // 1-D data gets a 10x10 placeholder image in each cell.
            c.setImage(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB));
            c.zoom = 1.0;
            c.repaint();
          }
        }

        updateControlVisibility();
        buildMenu();
      }
			catch(OutOfMemoryError me) {
          System.out.println("Too big data...");
      }
			catch(Exception ef) {
            ef.printStackTrace();
      }

        // Printed after success, error or early failure alike.
        long availableMemory3 = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
            + Runtime.getRuntime().freeMemory();
        System.out.println("[availableMemory = " + availableMemory3 + "]");
		} // loadFile
}
