package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to set scale mode to sqrt.
 * In this class each event is treated in context of CellPanel.
 */
final class SqrtScaleAction implements ActionListener
{
	private CellPanel panel;
	
	
	SqrtScaleAction(final CellPanel panel)
	{
		this.panel= panel;
	}
	
    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Square-root scale is set by name with no extra factor.
		panel.setKind("sqrt");
	}
}
