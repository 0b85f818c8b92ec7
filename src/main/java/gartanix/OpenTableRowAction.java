package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;

/**
 * Handles a click on an editor cell: downloads the row's file, then shows it in a tile.
 */
final class OpenTableRowAction implements ActionListener {
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		int editingRow = table.getEditingRow();
		// Reads the row being edited, so this only works while the table is editing a cell.
		String url = table.getValueAt(editingRow, AlmaSearchFrame.buttonColumn).toString();
		String fileName = table.getValueAt(editingRow, AlmaSearchFrame.dataIdColumn).toString();
		
		// The file is saved as the name column's value with ".fits" added, and the tile loads that
		// same name once the whole file has arrived.
		boolean saved = AlmaSearchFrame.downloadFile(url, fileName + ".fits");
		
		// After downloading, stop editing this cell:
		editor.fireEditingStopped();
		if (!saved) return;
		
		CellPanel tile;
		try {
			// With no empty tile left, a new tile is added and the last one in the list is used.
			if ((tile = ((ImageGridPanel) editor.window.parent).grid.findEmptyTile()) == null) {
				((ImageGridPanel) editor.window.parent).addTile();
				tile = (CellPanel) ((ImageGridPanel) editor.window.parent).grid.items.get(((ImageGridPanel) editor.window.parent).grid.items.size() - 1);
			}
			
			tile.loadFile(fileName + ".fits");
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	OpenTableRowAction(ImageCellEditor editor, AlmaSearchFrame mainFrame, JTable table) {
		this.editor = editor;
		this.table = table;
	}
	
	private ImageCellEditor editor;
	private JTable table;
	
}
