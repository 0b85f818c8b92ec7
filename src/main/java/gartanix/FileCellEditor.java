/*
 * A button that serves as the table cell editor for the result frame's file column. Clicking it
 * runs the DownloadAction added in the constructor, which ends editing through fireEditingStopped.
 * The TableCellEditor listener handling is written out here on the inherited listenerList and
 * changeEvent.
 */
package gartanix;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

final class FileCellEditor extends ButtonBase implements TableCellEditor
{
    /**
     * Kept so that DownloadAction can reach the frame's owner grid through editor.window.owner.
     */
    final ResultSearchFrame window;
    private Object value;
    
    public FileCellEditor(final ResultSearchFrame window, final JTable table) {
        super(window);
        this.window = window;
        // A single listener serves every row; DownloadAction finds the row from
        // table.getEditingRow().
        this.addActionListener(new DownloadAction(this, window, table));
    }
    
    /**
     * Every row gets the same component. Only the value is kept, so that editing hands it back
     * unchanged; row and selection are ignored because the button looks the same in every row.
     */
    @Override
    public final Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
        this.value = value;
        return this;
    }
    
    @Override
    public final Object getCellEditorValue() {
        return this.value;
    }
    
    /**
     * Returning true lets any event, including a single click, start editing.
     */
    @Override
    public final boolean isCellEditable(final EventObject event) {
        return true;
    }
    
    @Override
    public final boolean shouldSelectCell(final EventObject event) {
        return true;
    }
    
    /**
     * Always succeeds, since editing never changes the value.
     */
    @Override
    public final boolean stopCellEditing() {
        this.fireEditingStopped();
        return true;
    }
    
    @Override
    public final void cancelCellEditing() {
        final Object[] listeners = this.listenerList.getListenerList();
        // The list holds (class, listener) pairs and is walked from the end, so the listener added
        // last is told first. One ChangeEvent is made on first need and reused.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CellEditorListener.class) {
                if (this.changeEvent == null) {
                    this.changeEvent = new ChangeEvent(this);
                }
                ((CellEditorListener)listeners[i + 1]).editingCanceled(this.changeEvent);
            }
        }
    }
    
    @Override
    public final void addCellEditorListener(final CellEditorListener l) {
        this.listenerList.add(CellEditorListener.class, l);
    }
    
    @Override
    public final void removeCellEditorListener(final CellEditorListener l) {
        this.listenerList.remove(CellEditorListener.class, l);
    }
    
    /**
     * Same walk as in cancelCellEditing, but calling editingStopped; JTable, as a listener, then
     * stores getCellEditorValue back into the cell and removes the editor. Being protected, it can
     * be called by DownloadAction in this package.
     */
    protected final void fireEditingStopped() {
        final Object[] listeners = this.listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CellEditorListener.class) {
                if (this.changeEvent == null) {
                    this.changeEvent = new ChangeEvent(this);
                }
                ((CellEditorListener)listeners[i + 1]).editingStopped(this.changeEvent);
            }
        }
    }
}
