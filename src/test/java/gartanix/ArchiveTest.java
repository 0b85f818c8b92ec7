/*
 * Runs the archive search windows end to end against an HttpServer created for each test. start
 * writes two small FITS cubes and serves VOTABLE answers whose rows point back at those files. It
 * sends the application's http traffic to that server by setting the proxy properties before it
 * builds the frame, and stop undoes each of these steps. Tests set the failing, shortRow and
 * cutShort flags, and the handler reads them on every request, so a flag shapes all later queries
 * and downloads. search, click and find work on the event thread through invokeAndWait.
 */
package gartanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.BufferedDataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive search windows against a local server reached through the JVM's http proxy settings:
 * the server answers each query with a VOTABLE built from two FITS files of the test and serves them;
 * the cutout services give the first file (moircs) and the second (spcam).
 */
public class ArchiveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * DATA_ID of rows 0 and 1; a row's download is expected in user.dir as that id plus .fits,
     * which stop deletes.
     */
    private static final String[] IDS = {"gxarchtest-a", "gxarchtest-b"};
    private HttpServer server;
    private String oldHost, oldPort;
    /**
     * failing turns every query into an empty 500 answer, shortRow drops the ACCESS_REF cell of
     * row 1, and cutShort declares 100 more bytes than a /files/ download sends.
     */
    private boolean failing, shortRow, cutShort;
    /**
     * Decoded query strings of each /sync request, in arrival order; a Vector because the server's
     * handler thread adds while the test thread reads.
     */
    private final Vector<String> queries = new Vector<String>();
    /**
     * files[r] is the content served at /files/r and counted in row r's FILE_SIZE.
     */
    private File[] files;

    /** Writes an 8x8xnz cube with RA/Dec SIN axes, a FREQ axis and FRAMEID ds1_x. */
    static File writeCube(File f, int nz) throws Exception {
        float[][][] d = new float[nz][8][8];
        // Values x + y + z make the planes differ, e.g. d[2][1][3] = 3 + 1 + 2 = 6.
        for (int z = 0; z < nz; z++) for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) d[z][y][x] = x + y + z;
        // The image HDU and its axis sizes are taken from the shape of the array.
        BasicHDU hdu = FitsFactory.hduFactory(d);
        Header h = hdu.getHeader();
        h.addValue("CTYPE1", "RA---SIN", ""); h.addValue("CRVAL1", 83.8, ""); h.addValue("CDELT1", -1e-4, ""); h.addValue("CRPIX1", 4.0, "");
        h.addValue("CTYPE2", "DEC--SIN", ""); h.addValue("CRVAL2", -5.4, ""); h.addValue("CDELT2", 1e-4, ""); h.addValue("CRPIX2", 4.0, "");
        h.addValue("CTYPE3", "FREQ", ""); h.addValue("CRVAL3", 345e9, ""); h.addValue("CDELT3", 1e6, ""); h.addValue("CRPIX3", 1.0, "");
        h.addValue("FRAMEID", "ds1_x", "");
        Fits fits = new Fits();
        fits.addHDU(hdu);
        fits.write(new BufferedDataOutputStream(new FileOutputStream(f)));
        return f;
    }

    @Before
    public void start() throws Exception {
        // Three and two channels, so the files differ in length and each alma row's NAXIS3 of 3 -
        // r matches its file.
        files = new File[] {writeCube(tmp.newFile(), 3), writeCube(tmp.newFile(), 2)};
        // Port 0 takes a free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // ACCESS_REF values point back at this server, so a row's download is answered by the
        // /files/ branch below.
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            boolean alma = path.equals("/skynode/do/tap/alma/sync");
            // Only paths ending in /sync are recorded, so file downloads never count toward
            // queries.
            if (path.endsWith("/sync")) queries.add(URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8"));
            // With failing set, body stays null and the response below becomes a 500.
            if ((alma || path.matches("/skynode/do/tap/(moircs|spcam)/sync")) && !failing) {
                StringBuilder s = new StringBuilder("<VOTABLE xmlns=\"http://www.ivoa.net/xml/VOTable/v1.3\"><RESOURCE><TABLE>");
                // Cube answers carry NAXIS3, NAXIS4 and their scales, while image answers carry
                // INSTRUMENT and BAND_NAME with two axes.
                String[] names = alma ? new String[] {"ID", "DATASET_ID", "TITLE", "TELESCOPE", "DATA_ID", "NAXIS1", "NAXIS2", "NAXIS3", "NAXIS4",
                        "SCALE1", "SCALE2", "SCALE3", "SCALE4", "FILE_SIZE", "ACCESS_REF"}
                        : new String[] {"ID", "DATA_ID", "TITLE", "INSTRUMENT", "BAND_NAME", "NAXIS1", "NAXIS2", "SCALE1", "SCALE2", "FILE_SIZE", "ACCESS_REF"};
                // Field IDs c1, c2, ... follow names in order, so the TD cells below must come in
                // the same order.
                for (int i = 0; i < names.length; i++) s.append("<FIELD ID=\"c" + (i + 1) + "\" name=\"" + names[i] + "\"/>");
                s.append("<DATA><TABLEDATA>");
                // Rows per service: alma sends r = 0 and 1, moircs only r = 0 and spcam only r =
                // 1, so a cutout search over both services yields one row from each.
                for (int r = path.contains("spcam") ? 1 : 0; r < (path.contains("moircs") ? 1 : 2); r++) {
                    // For r = 1 an alma row reads 2, ds1, T, ALMA, gxarchtest-b, 8, 8, 2, 1, the
                    // four scales, then files[1].length().
                    s.append("<TR><TD>" + (r + 1) + "</TD>" + (alma ? "<TD>ds1</TD><TD>T</TD><TD>ALMA</TD><TD>" + IDS[r] + "</TD><TD>8</TD><TD>8</TD><TD>"
                            + (3 - r) + "</TD><TD>1</TD><TD>-1e-4</TD><TD>1e-4</TD><TD>1e6</TD><TD>0</TD><TD>"
                            : "<TD>" + IDS[r] + "</TD><TD>T</TD><TD>MOIRCS</TD><TD>Ks</TD><TD>8</TD><TD>8</TD><TD>-1e-4</TD><TD>1e-4</TD><TD>")
                            + files[r].length() + "</TD>");
                    // a short row lacks its last field
                    s.append(shortRow && r == 1 ? "</TR>" : "<TD>" + base + r + "</TD></TR>");
                }
                body = s.append("</TABLEDATA></DATA></TABLE></RESOURCE></VOTABLE>").toString().getBytes("UTF-8");
            } else if (path.startsWith("/files/")) {
                // substring(7) strips "/files/" and leaves the row index, so /files/1 serves
                // files[1].
                body = Files.readAllBytes(files[Integer.parseInt(path.substring(7))].toPath());
            }
            // a download cut short: the stated length is longer than what is sent before the connection closes
            ex.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length + (cutShort && path.startsWith("/files/") ? 100 : 0));
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The previous proxy settings are kept so that stop can restore them, or clear them when
        // none were set.
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // gartanix.Test is written in full because org.junit.Test is imported; its one argument
        // loads files[0] as the grid's first tile, which search reads.
        SwingUtilities.invokeAndWait(() -> new gartanix.Test(new String[] {files[0].getPath()}));
    }

    @After
    public void stop() throws Exception {
        // stop(0) closes at once without waiting for exchanges in progress.
        server.stop(0);
        if (oldHost == null) System.clearProperty("http.proxyHost"); else System.setProperty("http.proxyHost", oldHost);
        if (oldPort == null) System.clearProperty("http.proxyPort"); else System.setProperty("http.proxyPort", oldPort);
        // Removes the download of either row from the working directory, whether or not the test
        // saved one.
        for (String id : IDS) new File(System.getProperty("user.dir"), id + ".fits").delete();
        // Disposing every window keeps the next test's search from finding a table left by this
        // one.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    /** Clicks the tile menu's item that opens a window of the given class and returns the window's table. */
    private JTable search(String item, Class<?> frame) throws Exception {
        // The tile built from files[0] at start.
        final CellPanel tile = (CellPanel) gartanix.Test.grid.grid.items.get(0);
        final JTable[] table = new JTable[1];
        SwingUtilities.invokeAndWait(() -> {
            // Matching by prefix accepts the start of a longer label; the click and the window
            // scan share one event-thread task, so the table must be present when doClick returns,
            // the last visible window of the class wins, and null comes back when there is none.
            for (Component c : tile.contextMenu.getComponents())
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(item)) ((JMenuItem) c).doClick();
            for (Window w : Window.getWindows())
                if (frame.isInstance(w) && w.isVisible()) table[0] = find((Container) w);
        });
        return table[0];
    }

    private JTable search() throws Exception { return search("Search for Variations", AlmaSearchFrame.class); }

    private JTable cutouts() throws Exception { return search("Image Cutout", ResultSearchFrame.class); }

    /** Clicks the button of a row's last cell. */
    private static void click(JTable table, int row) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Editing the last column installs its cell editor, whose component is the row's
            // button.
            table.editCellAt(row, table.getColumnCount() - 1);
            ((JButton) table.getEditorComponent()).doClick();
        });
    }

    private static JTable find(Container c) {
        for (Component k : c.getComponents()) {
            // Depth-first, so a nested JTable is returned before later siblings are looked at.
            JTable t = k instanceof JTable ? (JTable) k : k instanceof Container ? find((Container) k) : null;
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void searchListsTheServersRows() throws Exception {
        JTable table = search();
        assertEquals(2, table.getRowCount());
        // Column 1 holds each row's DATA_ID, in the order the server sent the rows.
        assertEquals("gxarchtest-b", table.getValueAt(1, 1));
        assertEquals("2", table.getValueAt(1, 4));
        // FILE_SIZE in bytes appears as kilobytes with two decimals; the expected text uses the
        // same format, so no file size has to be written into the test.
        assertEquals(String.format("%6.2f kB", files[0].length() / 1024.0), table.getValueAt(0, 10));
        // the query reaches the server whole
        assertTrue(queries.get(0), queries.get(0).matches("REQUEST=queryData&QUERY=SELECT \\* FROM cube WHERE dataset_id='ds1' AND Region\\('Circle \\S+ \\S+ \\S+'\\)"));
    }

    @Test
    public void cutoutSearchListsTheRowsOfBothServices() throws Exception {
        JTable table = cutouts();
        assertEquals(2, table.getRowCount());
        assertEquals("gxarchtest-b", table.getValueAt(1, 1));
        // One query per cutout service, moircs and spcam, and each answers one row.
        assertEquals(2, queries.size());
        for (String q : queries)
            assertTrue(q, q.matches("REQUEST=queryData&QUERY=SELECT \\* FROM image_cutout WHERE Region\\('Circle \\S+ \\S+ \\S+'\\)"));
    }

    @Test
    public void aShortRowEndsEachListAfterTheRowsBeforeIt() throws Exception {
        // Row 1 of every answer is short: the alma list keeps only row 0, and the cutout list
        // loses the spcam row but keeps moircs row 0.
        shortRow = true;
        JTable alma = search(), cutout = cutouts();
        assertEquals(1, alma.getRowCount());
        assertEquals(1, cutout.getRowCount());
        assertEquals(IDS[0], cutout.getValueAt(0, 1));
    }

    @Test
    public void rowButtonSavesTheFileAndLoadsItIntoANewTile() throws Exception {
        final JTable table = search();
        // Column 11 holds ACCESS_REF, which is base + "1" for this row.
        final String ref = (String) table.getValueAt(1, 11);
        // The file is read as soon as click returns, so the save has to finish within the button's
        // action.
        click(table, 1);
        File saved = new File(System.getProperty("user.dir"), "gxarchtest-b.fits");
        // Byte for byte the same as the file that was served.
        assertArrayEquals(Files.readAllBytes(files[1].toPath()), Files.readAllBytes(saved.toPath()));
        // A second tile, loaded from the saved file under its bare name.
        assertEquals(2, gartanix.Test.grid.grid.items.size());
        CellPanel tile = (CellPanel) gartanix.Test.grid.grid.items.get(1);
        assertTrue(tile.loaded);
        assertEquals("gxarchtest-b.fits", tile.filePath);
        // the cell keeps its address, so the row can be clicked again
        assertSame(ref, table.getValueAt(1, 11));
    }

    @Test
    public void cutDownloadLeavesNoFileAndNoNewTile() throws Exception {
        // Both downloads are cut: row 1 of the alma list and the spcam row of the cutout list,
        // which both serve files[1].
        cutShort = true;
        click(search(), 1);
        click(cutouts(), 1);
        assertFalse(new File(System.getProperty("user.dir"), "gxarchtest-b.fits").exists());
        // Only the tile made at start remains.
        assertEquals(1, gartanix.Test.grid.grid.items.size());
    }

    @Test
    public void failedRequestGivesAnEmptyTable() throws Exception {
        // The 500 answer still leaves a window with a table, which has no rows.
        failing = true;
        assertEquals(0, search().getRowCount());
    }
}
