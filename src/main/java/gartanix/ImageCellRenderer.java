package gartanix;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer that draws every cell with this single component, whatever the cell value.
 */
final class ImageCellRenderer extends ButtonBase implements TableCellRenderer {
	
	// @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
	/**
	 * Custom renderer: always returns itself.
	 * @param table the <code>JTable</code>
	 * @param value the value to assign to the cell at <code>[row, column]</code>
	 * @param isSelected true if cell is selected
	 * @param hasFocus true if cell has focus
	 * @param row the row of the cell to render
	 * @param column the column of the cell to render
	 * @return - this object
	 */
	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return this;
	}
	
	public ImageCellRenderer(AlmaSearchFrame mainFrame) {
		super(mainFrame);
        // This name lets lookups that use the standard table renderer name match this component.
        setName("Table.cellRenderer");
	}
	
	
}
