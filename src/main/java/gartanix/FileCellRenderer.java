/*
 * Draws every cell of its column with this same button, ignoring value, selection and focus, so
 * all rows look alike.
 */
package gartanix;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

final class FileCellRenderer extends ButtonBase implements TableCellRenderer
{
    public FileCellRenderer(final ResultSearchFrame window) {
        super(window);
        this.setName("Table.cellRenderer");
    }
    
    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        return this;
    }
}
