package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to apply "a" palette to current color model.
 * In this class each event is treated in context of CellPanel.
 */
final class PaletteAAction implements ActionListener
{
	private CellPanel panel;
	
	
	PaletteAAction(final CellPanel panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Applies the "a" palette by name through the owning tile's color map.
		panel.applyColorMap("a");
	}
}
