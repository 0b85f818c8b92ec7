package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to scale size of markers by no value.
 * In this class each event is treated in context of CellPanel.
 */
final class ConstantMarkerSizeAction implements ActionListener
{
	private CellPanel panel;
	
	
	ConstantMarkerSizeAction(final CellPanel panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		panel.scaleMode= MarkerSizeMode.Constant;
		// The mode is set before reloading, so the reload from filePath uses constant marker
		// sizes.
		panel.loadFile(panel.filePath);
	}
}
