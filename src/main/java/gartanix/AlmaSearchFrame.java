/*
 * Queries the JVO ALMA TAP service for cube records with a given dataset id inside a sky circle.
 * It parses the XML reply into twelve parallel lists, one per column, and shows them in a table
 * whose last column gets a custom renderer and editor. The constructor works in a fixed order: it
 * reads the FIELD list first to map field names to cell positions, then splits each TR into the
 * lists, then turns the lists into table rows. Finally it packs the frame, titles it from the
 * first row and shows it. downloadFile is a separate static helper that saves one URL to a local
 * file.
 */
package gartanix;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

final class AlmaSearchFrame extends JFrame
{
    private JPanel mainPanel;
    private JPanel tablePanel;
    private JPanel buttonPanel;
    /**
     * These twelve lists run in parallel and are indexed by row: entry j of each list comes from
     * the same TR. They hold the text of TD cells, except fileSizes, which holds the formatted
     * strings built below.
     */
    private ArrayList ids;
    private ArrayList dataIds;
    private ArrayList naxis1Values;
    private ArrayList naxis2Values;
    private ArrayList naxis3Values;
    private ArrayList naxis4Values;
    private ArrayList scale1Values;
    private ArrayList scale2Values;
    private ArrayList scale3Values;
    private ArrayList scale4Values;
    private ArrayList fileSizes;
    private ArrayList accessRefs;
    /**
     * Taken from the TITLE cell of the first row only; it stays null when no row is read.
     */
    private String title;
    /**
     * dataIdColumn matches the "Data ID" column at index 1. buttonColumn is the last, unnamed
     * column at index 11, which holds the access reference.
     */
    static int dataIdColumn = 1;
    static int buttonColumn = 11;
    Component parent;
    
    /**
     * Streams the response body to fileName and returns whether all of it arrived. Redirects are
     * not followed, so a redirect leaves nothing to read. An error, or a body shorter than its
     * stated length, is printed, deletes the partial file and returns false.
     */
    public static boolean downloadFile(final String address, final String fileName) {
        try {
            final HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(address).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.connect();
            final InputStream inputStream = httpURLConnection.getInputStream();
            // The body is copied in 1024-byte chunks until read returns -1 at the end of the
            // stream.
            final byte[] buffer = new byte[1024];
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(fileName);
                int read;
                // Counts the bytes written, for the length check after the loop.
                long total = 0L;
                while ((read = inputStream.read(buffer)) >= 0) {
                    fileOutputStream.write(buffer, 0, read);
                    total += read;
                }
                // The stream is closed before the length check, so the file on disk is complete
                // either way; closing it again in the catch below does nothing on an already
                // closed FileOutputStream.
                fileOutputStream.close();
                // a connection that closes early ends the stream without an error
                if (total < httpURLConnection.getContentLengthLong()) {
                    // getContentLengthLong returns -1 when no length is stated, so this only fires
                    // against a stated length. Example: with 2048 bytes stated and 1500 read, it
                    // throws, the file is deleted and the method returns false.
                    throw new IOException("download cut short after " + total + " of " + httpURLConnection.getContentLengthLong() + " bytes");
                }
            }
            catch (Exception ex) {
                // Disconnects, removes the partial file and rethrows, so the outer handlers print
                // the exception and return false. If the FileOutputStream constructor itself
                // failed, fileOutputStream is still null and nothing is deleted.
                httpURLConnection.disconnect();
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    }
                    catch (IOException closeEx) {}
                    new File(fileName).delete();
                }
                throw ex;
            }
            catch (Throwable t) {
                // Only Errors reach this branch. The stream is closed but the file stays, and the
                // Error leaves downloadFile, since the outer handlers catch only Exception.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    }
                    catch (IOException closeEx) {}
                }
                throw t;
            }
            // Reached only when the whole body was written and the length check passed.
            httpURLConnection.disconnect();
            return true;
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        catch (ProtocolException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Builds and shows the frame in one pass, running the network request and the parse in the
     * calling thread before anything is shown. Any failure is printed, and the table then shows
     * whatever complete rows were read, possibly none.
     */
    AlmaSearchFrame(final String datasetId, final double ra, final double dec, final double radius, final Component parent) {
        this.parent = parent;
        this.mainPanel = new JPanel();
        this.mainPanel.setLayout(new BoxLayout(this.mainPanel, BoxLayout.Y_AXIS));
        this.mainPanel.setPreferredSize(new Dimension(1000, 500));
        this.getContentPane().add(this.mainPanel);
        this.tablePanel = new JPanel();
        final Dimension preferredSize = new Dimension();
        preferredSize.width = 1000;
        preferredSize.height = 420;
        // Preferred, minimum and maximum are the same 1000x420 size, so the vertical BoxLayout
        // cannot stretch or shrink the table panel.
        this.tablePanel.setPreferredSize(preferredSize);
        this.tablePanel.setMinimumSize(preferredSize);
        this.tablePanel.setMaximumSize(preferredSize);
        this.ids = new ArrayList();
        this.dataIds = new ArrayList();
        this.naxis1Values = new ArrayList();
        this.naxis2Values = new ArrayList();
        this.naxis3Values = new ArrayList();
        this.naxis4Values = new ArrayList();
        this.scale1Values = new ArrayList();
        this.scale2Values = new ArrayList();
        this.scale3Values = new ArrayList();
        this.scale4Values = new ArrayList();
        this.fileSizes = new ArrayList();
        this.accessRefs = new ArrayList();
        // one entry a row goes to each list
        final ArrayList[] lists = { this.ids, this.dataIds, this.naxis1Values, this.naxis2Values, this.naxis3Values, this.naxis4Values, this.scale1Values, this.scale2Values, this.scale3Values, this.scale4Values, this.fileSizes, this.accessRefs };
        try {
            // single quotes in the id are doubled so they stay inside the ADQL string literal; the
            // query is URL-encoded as one parameter value
            final String query = "http://jvo.nao.ac.jp/skynode/do/tap/alma/sync?REQUEST=queryData&QUERY=" + URLEncoder.encode("SELECT * FROM cube WHERE dataset_id='" + String.valueOf(datasetId).replace("'", "''") + "'" + " AND " + "Region('Circle " + ra + " " + dec + " " + radius + "')", "UTF-8");
            // the response is parsed without resolving external entities
            final SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // openStream performs the GET, and the whole reply is parsed into memory before any
            // row is read. getChild returns null for a missing RESOURCE or TABLE, so the chained
            // call then throws and the catch runs with no rows.
            final Element rootElement = builder.build(new URL(query).openStream()).getRootElement();
            // Every child is looked up in the root element's own namespace, so the reply's
            // elements must share it.
            final Namespace namespace = rootElement.getNamespace();
            final Element tableElement = rootElement.getChild("RESOURCE", namespace).getChild("TABLE", namespace);
            // Maps a field name to its 1-based cell position. The position is parsed from the
            // FIELD's ID attribute after dropping its first character, so an ID of "c7" maps to 7.
            final HashMap<Object, Integer> fieldColumns = new HashMap<Object, Integer>();
            for (final Element field : tableElement.getChildren("FIELD", namespace)) {
                // A missing ID or a non-numeric remainder throws here, before any row is read. If
                // two FIELDs share a name, the later one wins.
                final int index = Integer.parseInt((field.getAttributeValue("ID")).substring(1));
                final String name = field.getAttributeValue("name");
                fieldColumns.put(name, index);
            }
            final Iterator<Element> rows = tableElement.getChild("DATA", namespace).getChild("TABLEDATA", namespace).getChildren("TR", namespace).iterator();
            // Rows are counted from 1. The count limits the title lookup to the first row and
            // names the row in the short-row error.
            int row = 1;
            while (rows.hasNext()) {
                final Iterator<Element> cells = rows.next().getChildren("TD", namespace).iterator();
                // i is the 1-based position of the TD within its TR and is compared with the
                // numbers in fieldColumns, so cells must follow the FIELD positions.
                int i = 1;
                while (cells.hasNext()) {
                    final Element cell = cells.next();
                    // fieldColumns.get unboxes its result. If a listed field is missing, this throws,
                    // parsing stops, and the rows read in full so far are kept.
                    if (row == 1 && i != fieldColumns.get("DATASET_ID")) {
                        // Later rows skip this block without looking up DATASET_ID, TITLE or
                        // TELESCOPE.
                        if (i == fieldColumns.get("TITLE")) {
                            this.title = cell.getText();
                        }
                        else if (i == fieldColumns.get("TELESCOPE")) {
                            cell.getText();
                        }
                    }
                    // Position 1 always goes to ids, whatever field it is, and it is tested before
                    // the named fields, so a named field at position 1 lands only in ids. Each
                    // cell goes to at most one list, and positions with no name listed here are
                    // ignored.
                    if (i == 1) {
                        this.ids.add(cell.getText());
                    }
                    else if (i == fieldColumns.get("DATA_ID")) {
                        this.dataIds.add(cell.getText());
                    }
                    else if (i == fieldColumns.get("NAXIS1")) {
                        this.naxis1Values.add(cell.getText());
                    }
                    else if (i == fieldColumns.get("NAXIS2")) {
                        this.naxis2Values.add(cell.getText());
                    }
                    else if (i == fieldColumns.get("NAXIS3")) {
                        this.naxis3Values.add(cell.getText());
                    }
                    else if (i == fieldColumns.get("NAXIS4")) {
                        this.naxis4Values.add(cell.getText());
                    }
                    else if (i == fieldColumns.get("SCALE1")) {
                        this.scale1Values.add(cell.getText());
                    }
                    else if (i == fieldColumns.get("SCALE2")) {
                        this.scale2Values.add(cell.getText());
                    }
                    else if (i == fieldColumns.get("SCALE3")) {
                        this.scale3Values.add(cell.getText());
                    }
                    else if (i == fieldColumns.get("SCALE4")) {
                        this.scale4Values.add(cell.getText());
                    }
                    else if (i == fieldColumns.get("FILE_SIZE")) {
                        // The value is divided by 1024 while it stays above 1024, at most four
                        // times, and the unit follows each step. Example: 5000000 becomes 4882.81
                        // kB, then 4.77 MB, stored as "  4.77 MB". Anything above 1024 TB stays in
                        // TB. A non-numeric size throws NumberFormatException and ends the parse.
                        double size = Double.parseDouble(cell.getText());
                        String unit = "Bytes";
                        if (size > 1024.0) {
                            size /= 1024.0;
                            unit = "kB";
                            if (size > 1024.0) {
                                size /= 1024.0;
                                unit = "MB";
                                if (size > 1024.0) {
                                    size /= 1024.0;
                                    unit = "GB";
                                    if (size > 1024.0) {
                                        size /= 1024.0;
                                        unit = "TB";
                                    }
                                }
                            }
                            this.fileSizes.add(String.format("%6.2f %s", size, unit));
                        }
                        else {
                            // Only sizes up to 1024 reach here, since the test is strictly
                            // greater; exactly 1024 shows as "1024 Bytes". The cast truncates, so
                            // 1023.9 shows as 1023, and %3d pads to three characters, so 7 becomes
                            // "  7 Bytes".
                            this.fileSizes.add(String.format("%3d %s", (int)size, unit));
                        }
                    }
                    else if (i == fieldColumns.get("ACCESS_REF")) {
                        this.accessRefs.add(cell.getText());
                    }
                    // i advances for every TD, whether or not it matched a field.
                    ++i;
                }
                // a row that lacks a field ends the parsing like any other error
                for (final ArrayList list : lists) {
                    // Each list gains at most one entry per row, and ids always gains one at
                    // position 1. A TR with fewer TDs than the highest field position therefore
                    // leaves some list one short of ids.
                    if (list.size() != this.ids.size()) {
                        throw new IOException("row " + row + " lacks a field");
                    }
                }
                ++row;
            }
        }
        catch (Exception ex) {
            // A network failure, an XML problem, a missing field, a bad number or a short row all
            // end reading here.
            ex.printStackTrace();
            // the entries of a row cut short are dropped
            int rows = this.ids.size();
            for (final ArrayList list : lists) {
                rows = Math.min(rows, list.size());
            }
            for (final ArrayList list : lists) {
                while (list.size() > rows) {
                    list.remove(rows);
                }
            }
        }
        // The lists are read in step by index; after the parsing they all hold the same rows.
        final Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        // Each row is built in the same order as columnNames below, which puts accessRefs at index
        // 11, the buttonColumn.
        for (int j = 0; j < this.ids.size(); ++j) {
            final Vector<Object> rowData = new Vector<Object>();
            rowData.add(this.ids.get(j));
            rowData.add(this.dataIds.get(j));
            rowData.add(this.naxis1Values.get(j));
            rowData.add(this.naxis2Values.get(j));
            rowData.add(this.naxis3Values.get(j));
            rowData.add(this.naxis4Values.get(j));
            rowData.add(this.scale1Values.get(j));
            rowData.add(this.scale2Values.get(j));
            rowData.add(this.scale3Values.get(j));
            rowData.add(this.scale4Values.get(j));
            rowData.add(this.fileSizes.get(j));
            rowData.add(this.accessRefs.get(j));
            data.add(rowData);
        }
        final Vector<String> columnNames = new Vector<String>();
        columnNames.add("ID");
        columnNames.add("Data ID");
        columnNames.add("NAXIS 1");
        columnNames.add("NAXIS 2");
        columnNames.add("NAXIS 3");
        columnNames.add("NAXIS 4");
        columnNames.add("Scale 1");
        columnNames.add("Scale 2");
        columnNames.add("Scale 3");
        columnNames.add("Scale 4");
        columnNames.add("File Size");
        // The access-reference column has no header text.
        columnNames.add("");
        // JTable built from two Vectors uses a DefaultTableModel, whose cells are all editable.
        // Only column 11 gets a custom editor; the other columns use the default editors.
        final JTable table = new JTable(data, columnNames);
        final TableColumn column = table.getColumnModel().getColumn(AlmaSearchFrame.buttonColumn);
        column.setCellRenderer(new ImageCellRenderer(this));
        column.setCellEditor(new ImageCellEditor(this, table));
        // Equal minimum and maximum widths pin the column at 80 pixels.
        column.setMinWidth(80);
        column.setMaxWidth(80);
        column.setResizable(false);
        final JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(980, 400));
        this.tablePanel.add(scrollPane);
        this.mainPanel.add(this.tablePanel);
        this.buttonPanel = new JPanel();
        final Dimension buttonPanelSize = new Dimension();
        buttonPanelSize.width = 1;
        buttonPanelSize.height = 50;
        this.buttonPanel.setPreferredSize(buttonPanelSize);
        this.buttonPanel.setMinimumSize(buttonPanelSize);
        this.buttonPanel.setMaximumSize(buttonPanelSize);
        // pack sizes the frame from the preferred sizes above. The title is set after parsing so
        // that it can use the first row's TITLE, and it reads "Search for null ALMA Data in JVO"
        // when no row was read.
        this.pack();
        this.setTitle("Search for " + this.title + " ALMA Data in JVO");
        this.setVisible(true);
    }
}
