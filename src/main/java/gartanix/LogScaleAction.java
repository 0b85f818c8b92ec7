package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to set scale mode to log.
 * In this class each event is treated in context of CellPanel.
 */
final class LogScaleAction implements ActionListener
{
	private CellPanel panel;
	
	
	LogScaleAction(final CellPanel panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Unlike the other scale kinds, log scale is set together with a base of 100.0.
		panel.setKindScaled("log", 100.0);
	}
}
