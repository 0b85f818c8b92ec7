package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to set scale mode to 'linear'.
 * In this class each event is treated in context of CellPanel.
 */
final class LinearScaleAction implements ActionListener
{
	private CellPanel panel;

	
	LinearScaleAction(final CellPanel panel)
	{
		this.panel= panel;
	}
	
    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Linear scale is set by name with no extra factor.
		panel.setKind("linear");
	}
}
