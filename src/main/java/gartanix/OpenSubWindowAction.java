package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to open sub-window.
 * In this class each event is treated in context of ImageTile.
 */
final class OpenSubWindowAction implements ActionListener
{
	private ImageTile panel;
	
	
	OpenSubWindowAction(final ImageTile panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Opens a new frame on every action, passing the tile's dataset id, key, token, host and
		// parent.
		new AlmaSearchFrame(panel.datasetId, panel.key, panel.token, panel.host, panel.getParent());
	}
}
