package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to apply yellow palette to current color model.
 * In this class each event is treated in context of CellPanel.
 */
final class YellowPaletteAction implements ActionListener
{
	private CellPanel panel;
	
	
	YellowPaletteAction(final CellPanel panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Applies the yellow palette by name through the owning tile; nothing else changes.
		panel.applyColorMap("yellow");
	}
}
