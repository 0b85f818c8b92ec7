/*
 * A panel marking one resize direction. The constructor works out which axes the direction resizes
 * and attaches the two listeners that set its cursor and forward its mouse events.
 */
package gartanix;

import java.awt.Graphics;

import javax.swing.JPanel;

final class ResizeHandle extends JPanel
{
    boolean resizesX;
    boolean resizesY;
    String direction;
    
    ResizeHandle(final String direction) {
        this.direction = direction.toUpperCase();
        // Example: "ne" becomes "NE" and sets both flags, while "w" sets only resizesX.
        this.resizesX = (this.direction.indexOf("W") >= 0 || this.direction.indexOf("E") >= 0);
        this.resizesY = (this.direction.indexOf("N") >= 0 || this.direction.indexOf("S") >= 0);
        this.addMouseListener(new HandleMouseListener(this));
        this.addMouseMotionListener(new HandleMotionListener(this));
    }
    
    @Override
    public final void paintComponent(final Graphics graphics) {
        super.paintComponent(graphics);
        this.setOpaque(false);
    }
}
