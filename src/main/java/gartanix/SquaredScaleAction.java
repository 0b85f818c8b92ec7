package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to set scale mode to 'squared'.
 * In this class each event is treated in context of CellPanel.
 */
final class SquaredScaleAction implements ActionListener
{ 
	private CellPanel panel;
	
	
	SquaredScaleAction(final CellPanel panel)
	{
		this.panel= panel;
	}
	
    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Squared scale is set by name with no extra factor.
		panel.setKind("squared");
	}
}
