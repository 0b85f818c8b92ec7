package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to apply "b" palette to current color model.
 * In this class each event is treated in context of CellPanel.
 */
final class PaletteBAction implements ActionListener
{
	private CellPanel panel;
	
	
	PaletteBAction(final CellPanel panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		// Applies the "b" palette by name through the owning tile's color map.
		panel.applyColorMap("b");
	}
}
