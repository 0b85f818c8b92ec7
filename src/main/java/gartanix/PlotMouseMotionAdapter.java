package gartanix;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;

/**
 * Listener to respond mouse motion events generated on 'CellPanel'.
 * In this class each mouse event is treated in context of CellPanel.
 */
final class PlotMouseMotionAdapter extends MouseMotionAdapter
{
	private CellPanel panel;
	
	
	PlotMouseMotionAdapter(final CellPanel panel) { super(); this.panel= panel; }

	/** overrided method */
	public final void mouseDragged(final MouseEvent me)
    {
		// Dragging on the moment source updates the spectrum markers as the selection changes.
		// Drags anywhere else are passed to the parent grid.
		if(me.getSource() == panel.momentSource)
		{
            // mouse dragged in spectrum source component
			if(panel.hasSpecPanel())
			{
				final int[] selected= panel.momentSource.getChannels();
				panel.specPanel.halfMarkers.clear();
				for(int i= 0; i < selected.length; i++)
					panel.specPanel.halfMarkers.add(new Point2D.Double(selected[i], 0));
				panel.specPanel.repaint();
			}
		} 
		else
		{
            // mouse dragged in other parts
            final Component parent= panel.getParent();
            if(parent != null) parent.dispatchEvent(me);
        }
    }
}
