/*
 * Keeps a PolarisationLabel's hovered flag in step with the mouse and repaints the label. Enter,
 * exit and click events are then passed on to the label's parent container, so the parent also
 * receives them.
 */
package gartanix;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LabelMouseAdapter extends MouseAdapter
{
	private PolarisationLabel label;

	
	LabelMouseAdapter(final PolarisationLabel label)
	{
		super();
		this.label= label;
	}

	/** overrided method */
	public final void mouseEntered(final MouseEvent me)
    {
		label.hovered= true;
		label.repaint();

		forwardEvent(me);
    }

	/** overrided method */
	public final void mouseExited(final MouseEvent me)
    {
		label.hovered= false;
		label.repaint();

		forwardEvent(me);
    }

	/** overrided method */
	public final void mouseClicked(final MouseEvent me)
    {
		forwardEvent(me);
		label.repaint();
    }


	private void forwardEvent(final MouseEvent me)
	{
		Component parent= null;
		// A label with no parent yet drops the event.
		if((parent= label.getParent()) != null) parent.dispatchEvent(me);
	}
}
