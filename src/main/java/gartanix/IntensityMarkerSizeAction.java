package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to scale size of markers in context of value.
 * In this class each event is treated in context of CellPanel.
 */
final class IntensityMarkerSizeAction implements ActionListener
{
	private CellPanel panel;
	
	
	IntensityMarkerSizeAction(final CellPanel panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		panel.scaleMode= MarkerSizeMode.Intensity;
		// The mode is set before reloading, so the reload from filePath sizes markers by
		// intensity.
		panel.loadFile(panel.filePath);
	}
}
