package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to apply green palette to current color model.
 * In this class each event is treated in context of CellPanel.
 */
final class GreenPaletteAction implements ActionListener
{
	private CellPanel panel;
	
	
	GreenPaletteAction(final CellPanel panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Applies the green palette by name through the owning tile; nothing else changes.
		panel.applyColorMap("green");
	}
}
