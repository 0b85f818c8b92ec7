package gartanix;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor that is itself the editing component; clicking it downloads the row's file and
 * loads it into a tile.
 */
final class ImageCellEditor extends ButtonBase implements TableCellEditor {
	
	public ImageCellEditor(AlmaSearchFrame mainFrame, JTable table) {
		super(mainFrame);
		window = mainFrame;
		
		// Every click on the editor runs the row action, which reads the row being edited from the
		// table.
		addActionListener(new OpenTableRowAction(this, mainFrame, table));
	}
	
	@Override
	public final Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column) {
		// The same instance serves every cell; only the value of the cell being edited is kept.
		this.value = value;
		return this;
	}
	
	// @see javax.swing.CellEditor#getCellEditorValue()
	/**
	 * Returns the value contained in the editor.
	 * @return the value contained in the editor
	 */
	@Override
	public final Object getCellEditorValue() {
		return value;
	}
	
	// @see javax.swing.CellEditor#isCellEditable(EventObject)
	@Override
	public final boolean isCellEditable(EventObject e) {
		return true;
	}
	
	// @see javax.swing.CellEditor#shouldSelectCell(EventObject)
	@Override
	public final boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}
	
	// @see javax.swing.CellEditor#stopCellEditing()
	@Override
	public final boolean stopCellEditing() {
		// Listeners are told first, so the table ends editing before this call returns true.
		fireEditingStopped();
		return true;
	}
	
	// @see javax.swing.CellEditor#cancelCellEditing()
	@Override
	public final void cancelCellEditing() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i=listeners.length-2; i>=0; i-=2) {
			// The listener array alternates class and listener, hence the step of two from the
			// end.
			if (listeners[i] == CellEditorListener.class) {
				if(changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
			}
		}
	}
	
	// @see javax.swing.CellEditor#addCellEditorListener(CellEditorListener)
	@Override
	public final void addCellEditorListener(CellEditorListener l) {
		listenerList.add(CellEditorListener.class, l);
	}
	
	// @see javax.swing.CellEditor#removeCellEditorListener(CellEditorListener)
	@Override
	public final void removeCellEditorListener(CellEditorListener l) {
		listenerList.remove(CellEditorListener.class, l);
	}
	
	/**
	 * Notifies all listeners that have registered interest for
	 * notification on this event type.  The event instance
	 * is created lazily.
	 *
	 * @see EventListenerList
	 */
	protected final void fireEditingStopped() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i=listeners.length-2; i>=0; i-=2) {
			if(listeners[i] == CellEditorListener.class) {
				// One ChangeEvent is created on first use and reused for every later notification.
				if(changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
			}
		}
	}
	
	final AlmaSearchFrame window;
	private Object value;
	
}
