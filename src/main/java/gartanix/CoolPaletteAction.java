package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to apply cool palette to current color model.
 * In this class each event is treated in context of CellPanel.
 */
final class CoolPaletteAction implements ActionListener
{
	private CellPanel panel;
	
	
	CoolPaletteAction(final CellPanel panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Applies the cool palette by name through the owning tile; nothing else here changes.
		panel.applyColorMap("cool");
	}
}
