package gartanix;

import java.awt.Component;

import javax.swing.JButton;

/**
 * The button of the action column in the search windows, serving as both renderer and editor.
 * It is built with the window that owns the table.
 */
class ButtonBase extends JButton
{
    /**
     * The window is accepted so renderer and editor are built the same way; only the label is set
     * here.
     */
    ButtonBase(final Component window) {
        super("Download");
    }
}
