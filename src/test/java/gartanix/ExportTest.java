/*
 * Checks that the tile menu's Export writes a PostScript page to the file picked in its save
 * dialog. `export` loads a cube from the command line and clicks Export. It then polls the visible
 * windows until the dialog shows up, sets the target file, approves it, and drains the event queue
 * so the write has finished. Afterwards `close` disposes every window so the next test starts from
 * none.
 */
package gartanix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tile menu's Export, with the file named in its save dialog. */
public class ExportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    /** Loads a cube from the command line, clicks Export and approves the dialog with the given file. */
    private void export(File target) throws Exception {
        final File cube = ArchiveTest.writeCube(tmp.newFile(), 3);
        SwingUtilities.invokeAndWait(() -> new gartanix.Test(new String[] {cube.getPath()}));
        final CellPanel tile = (CellPanel) gartanix.Test.grid.grid.items.get(0);
        // Queued with invokeLater rather than invokeAndWait, so the test thread is free to poll
        // for the dialog the click opens.
        SwingUtilities.invokeLater(() -> {
            for (Component c : tile.contextMenu.getComponents())
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Export")) ((JMenuItem) c).doClick();
        });
        final JFileChooser[] chooser = new JFileChooser[1];
        // Polls for about ten seconds (100 tries, 100 ms apart). If no dialog appears,
        // `chooser[0]` stays null and the next step throws.
        for (int i = 0; i < 100 && chooser[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isVisible())
                        chooser[0] = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
            });
        }
        SwingUtilities.invokeAndWait(() -> { chooser[0].setSelectedFile(target); chooser[0].approveSelection(); });
        // the export runs on the event thread once the dialog returns
        SwingUtilities.invokeAndWait(() -> {});
    }

    @Test
    public void exportWritesThePageIntoTheChosenFolder() throws Exception {
        File ps = new File(tmp.newFolder(), "page.ps");
        export(ps);
        // ISO-8859-1 maps every byte to one char, so the binary image data in the page decodes
        // without error.
        String text = new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%!PS-Adobe"));
        assertTrue(text.contains("%%Page: 1 1"));
        // the tile's image is drawn onto the page
        assertTrue(text.contains("colorimage"));
    }

    @Test
    public void otherExtensionWritesNothing() throws Exception {
        File png = new File(tmp.newFolder(), "page.png");
        export(png);
        assertFalse(png.exists());
    }
}
