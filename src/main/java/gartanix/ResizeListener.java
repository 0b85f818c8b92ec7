/*
 * When the watched component changes size, recomputes the grid layout and then lays the tiles out
 * again.
 */
package gartanix;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ResizeListener extends ComponentAdapter
{
    ResizeListener(final Test test) {}
    
    @Override
    public final void componentResized(final ComponentEvent componentEvent) {
        Test.grid.updateLayout();
        Test.grid.layoutTiles();
    }
}
