package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JTable;

final class DownloadAction implements ActionListener
{
    private JTable table;
    private FileCellEditor editor;
    
    DownloadAction(final FileCellEditor editor, final ResultSearchFrame resultSearchFrame, final JTable table) {
        this.editor = editor;
        this.table = table;
    }
    
    /**
     * This reads the URL and the data id from the row being edited. If no cell is being edited,
     * getEditingRow returns -1 and getValueAt will fail.
     */
    @Override
    public final void actionPerformed(final ActionEvent event) {
        final int editingRow = this.table.getEditingRow();
        final String url = this.table.getValueAt(editingRow, ResultSearchFrame.actionColumnIndex).toString();
        final String dataId = this.table.getValueAt(editingRow, ResultSearchFrame.dataIdColumnIndex).toString();
        // The file name comes from table data, so it must resolve inside the working directory. If
        // it does not, the edit is only closed and nothing is downloaded.
        if (!isInWorkingDirectory(dataId + ".fits")) {
            this.editor.fireEditingStopped();
            return;
        }
        // The download is synchronous and runs on the event thread. Editing stops only after the
        // download returns; a failed download loads nothing.
        final boolean saved = ResultSearchFrame.downloadFile(url, dataId + ".fits");
        this.editor.fireEditingStopped();
        if (!saved) {
            return;
        }
        try {
            CellPanel tile;
            // The file is loaded into the first available tile. If there is none, a tile is added
            // and the last item in the grid is used. A failure here is printed.
            if ((tile = ((ImageGridPanel)this.editor.window.owner).grid.findEmptyTile()) == null) {
                ((ImageGridPanel)this.editor.window.owner).addTile();
                tile = (CellPanel)((ImageGridPanel)this.editor.window.owner).grid.items.get(((ImageGridPanel)this.editor.window.owner).grid.items.size() - 1);
            }
            tile.loadFile(dataId + ".fits");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * This returns true only when the canonical path lies strictly below the canonical working
     * directory. "../x.fits" fails, and so does a name that resolves to the directory itself. An
     * I/O error counts as outside.
     */
    private static boolean isInWorkingDirectory(final String fileName) {
        try {
            final File base = new File("").getCanonicalFile();
            final File target = new File(fileName).getCanonicalFile();
            return target.toPath().startsWith(base.toPath()) && !target.equals(base);
        }
        catch (IOException ex) {
            return false;
        }
    }
}
