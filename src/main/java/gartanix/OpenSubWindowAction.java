package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to open sub-window.
 * In this class each event is treated in context of CellPanel.
 */
final class OpenSubWindowAction implements ActionListener
{
	private CellPanel panel;
	
	
	OpenSubWindowAction(final CellPanel panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Opens a new frame on every action, passing the tile's dataset id, centre RA and Dec,
		// radius and parent.
		new AlmaSearchFrame(panel.datasetId, panel.dregionSX, panel.dregionSY, panel.dregion_half_size, panel.getParent());
	}
}
