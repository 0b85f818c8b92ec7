/*
 * Drag listener that sends each new screen position of the cursor to its ImageGridPanel: to
 * moveDragged while dragging is on, otherwise to resizeDragged while either resizing flag is on,
 * and it ignores the event when neither mode is on.
 */
package gartanix;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class GridMouseMotionHandler extends MouseMotionAdapter {
	
	@Override
	public final void mouseDragged(MouseEvent e) {
		if (panel.dragging) {
			panel.moveDragged(e.getLocationOnScreen());
		} else if (panel.resizingX || panel.resizingY) {
			// Both the axis flags and the grip flags are passed, so resizeDragged knows which
			// edges follow the cursor.
			panel.resizeDragged(e.getLocationOnScreen(), 
					            panel.resizingX, panel.gripLeft,
					            panel.resizingY, panel.gripTop);
		} else return;
	}
	
	GridMouseMotionHandler(ImageGridPanel panel) {
		super();
		this.panel = panel;
	}
	
	private ImageGridPanel panel;
}
