/*
 * Moves the hovered range of a ChannelRangePanel while the mouse is dragged, keeping its width.
 * The press state that the mouse listener stored in the panel (pressX, pressedValue, mouseButton,
 * hoverRangeIndex, hoverSide) is the reference. Each drag event recomputes the grabbed edge from
 * the total displacement since the press, scaled by a per-button sensitivity. It then uses the
 * panel's clamp and set methods to keep both edges clear of neighbouring ranges and the bar ends.
 */
package gartanix;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class RangeMotionListener extends MouseMotionAdapter
{   private ChannelRangePanel panel;

    RangeMotionListener(ChannelRangePanel rangePanel)
    {   panel = rangePanel;
    }

    @Override
    public final void mouseDragged(MouseEvent e)
    {   panel.dragging = true;
        // dragging is set even when no edge is hovered, so mouseReleased still clears it.
        if (panel.hoverRangeIndex < 0) return;

        int cursorX = e.getX();

        // With marginX 25 and barWidth 200, pressedValue 0.3 is x 85. A 20-pixel left-button move
        // gives 105, a dragValue of 0.4; with finestSensitivity 0.4 it gives 93, a dragValue of
        // 0.34.
        double initialPixel = panel.denormalizeWithin(panel.pressedValue, panel.marginX, panel.barWidth);
        double draggedPixel;

        if (panel.mouseButton == MouseEvent.BUTTON2) // Middle mouse button.
            draggedPixel = initialPixel + (cursorX - panel.pressX) * panel.fineSensitivity;
        else
        {   if (panel.mouseButton == MouseEvent.BUTTON3)  // BUTTON3 is presumably the right button.
                draggedPixel = initialPixel + (cursorX - panel.pressX) * panel.finestSensitivity;
            else    // Left button and some other buttons are mapped to the same normal level.
                draggedPixel = initialPixel + (cursorX - panel.pressX) * panel.normalSensitivity;
        }           
        
        panel.dragValue = panel.normalizeWithin(draggedPixel, panel.marginX, panel.barWidth);

        // With 10 channels, 0.4 is 4.5 and snaps to channel 5.
        panel.cursorPixel = panel.snapToPixel(panel.dragValue);
        double dragPosition = panel.valueAsPosition(panel.dragValue);
        
        panel.hoverValueRange = (ValueRange)panel.valueRanges.get(panel.hoverRangeIndex);
        panel.hoverChannelRange = (ChannelBounds)panel.channelRanges.get(panel.hoverRangeIndex);
        // Either edge moves the whole range. The grabbed edge is clamped, then the opposite edge
        // one width away is clamped, which can pull the grabbed edge back. The edge written to the
        // lists is the grabbed one after both clamps.
        if (panel.hoverSide.equals("L"))
        {   // Move only while the dragged edge stays within [0, 1].
            if (dragPosition >= 0 && dragPosition <= 1)
            {   panel.rangeWidth = ((ValueRange)panel.valueRanges.get(panel.hoverRangeIndex)).getSecond() - ((ValueRange)panel.valueRanges.get(panel.hoverRangeIndex)).getFirst();
                panel.rangeWidthPx = (int)(panel.channelCount * panel.rangeWidth);

                panel.clampLeft();
                panel.setStartFromCursor();

                // Shift to the right edge and clamp it as well:
                panel.dragValue += panel.rangeWidth;
                panel.cursorPixel += panel.rangeWidthPx;

                panel.clampRight();
                panel.setEndFromCursor();
            
                // Shift back to the left edge.
                panel.dragValue -= panel.rangeWidth;
                panel.cursorPixel -= panel.rangeWidthPx;

                // These writes replace what setStartFromCursor and setEndFromCursor stored,
                // restoring the width measured at this event.
                panel.hoverValueRange.setFirst(panel.dragValue);
                panel.hoverChannelRange.setFirst(panel.cursorPixel);

                panel.hoverValueRange.setSecond(panel.dragValue + panel.rangeWidth);
                panel.hoverChannelRange.setSecond(panel.cursorPixel + panel.rangeWidthPx);
            }
        }else if (panel.hoverSide.equals("R") && dragPosition >= 0 && dragPosition <= 1)
        {   panel.rangeWidth = ((ValueRange)panel.valueRanges.get(panel.hoverRangeIndex)).getSecond() - ((ValueRange)panel.valueRanges.get(panel.hoverRangeIndex)).getFirst();
            panel.rangeWidthPx = (int)(panel.channelCount * panel.rangeWidth);

            panel.clampRight();
            panel.setEndFromCursor();

            // Shift to the left edge and clamp it as well:
            panel.dragValue -= panel.rangeWidth;
            panel.cursorPixel -= panel.rangeWidthPx;

            panel.clampLeft();
            panel.setStartFromCursor();
        
            // Shift back to the right edge.
            panel.dragValue += panel.rangeWidth;
            panel.cursorPixel += panel.rangeWidthPx;

            panel.hoverValueRange.setFirst(panel.dragValue - panel.rangeWidth);
            panel.hoverChannelRange.setFirst(panel.cursorPixel - panel.rangeWidthPx);

            panel.hoverValueRange.setSecond(panel.dragValue);
            panel.hoverChannelRange.setSecond(panel.cursorPixel);
        }

        // Repaints on every drag event, including ones that moved nothing.
        panel.repaint();
    }
}
