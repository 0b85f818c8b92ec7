package gartanix;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Works out which range edge the mouse is on when it enters the panel, and captures the drag start
 * on press.
 */
final class RangeMouseListener extends MouseAdapter
{   private ChannelRangePanel panel;

    RangeMouseListener(ChannelRangePanel rangePanel)
    {   panel = rangePanel;
    }

    /**
     * Results go into hoverPoint: x is the range index or -1 for none, y is 0 for the left edge
     * and 1 for the right.
     */
    @Override
    public final void mouseEntered(MouseEvent e)
    {   // Find the range edge under the mouse, unless a drag is in progress.
        if (!panel.dragging)
        {   int px = e.getX();
            Point hoverPoint = new Point();
            int lastIndex = panel.valueRanges.size() - 1;
            // Clamped to [0, 1] so positions in the margins count as the bar ends.
            double plotX = panel.normalizeWithin(px, panel.marginX, panel.barWidth);
            if (plotX < 0) plotX = 0;
            if (plotX > 1) plotX = 1;
            if (panel.displayMode.equals("channel"))
            {   double pixelIndex = panel.normalizedToPixel(plotX);
                // Midpoints of the first and last ranges split the bar into before-first, between
                // and after-last.
                double pixelMid0 = (((ChannelBounds)panel.channelRanges.get(0)).getFirst() + ((ChannelBounds)panel.channelRanges.get(0)).getSecond()) / 2.0;
                double pixelMid1 = (((ChannelBounds)panel.channelRanges.get(lastIndex)).getFirst() + ((ChannelBounds)panel.channelRanges.get(lastIndex)).getSecond()) / 2.0;
                // Left of the first range's middle: take its left edge if it lies in [0, 1]; its
                // right edge if the left is below 0; nothing if it lies wholly past 1.
                if (pixelIndex < pixelMid0)
                {   if (panel.channelEdgePosition(((ChannelBounds)panel.channelRanges.get(0)).getFirst(), "left") > 1)
                    {   hoverPoint.x = -1;
                        hoverPoint.y = -1;
                    }else if (panel.channelEdgePosition(((ChannelBounds)panel.channelRanges.get(0)).getFirst(), "left") >= 0)
                    {   hoverPoint.x = 0;
                        hoverPoint.y = 0;
                    }else
                    {   hoverPoint.x = 0;
                        hoverPoint.y = 1;
                    }
                }else if (pixelIndex < pixelMid1)
                {   int channel0, channel1;
                    int channel2, channel3;
                    double pos0, pos1, pos2, pos3, threshold;
                    int hoverIndex = 0;
                    boolean found = false;  // True if we found a range whose mid-point is greater than mouse pixel.
                    // Walks neighbouring pairs; between range k's end and range k+1's start the
                    // nearer gap edge wins, and an edge out of view switches to the other edge of
                    // the same range.
                    while (hoverIndex < lastIndex)
                    {   channel0 = ((ChannelBounds)panel.channelRanges.get(hoverIndex)).getFirst();            // First channel of range 0
                        channel1 = ((ChannelBounds)panel.channelRanges.get(hoverIndex)).getSecond();              // Last channel of range 0
                        channel2 = ((ChannelBounds)panel.channelRanges.get(hoverIndex + 1)).getFirst();          // First channel of range 1
                        channel3 = ((ChannelBounds)panel.channelRanges.get(hoverIndex + 1)).getSecond();            // Last channel of range 1
                        pos0 = panel.channelEdgePosition(channel0, "left");   // Left edge of range 0
                        pos1 = panel.channelEdgePosition(channel1, "right");  // Right edge of range 0
                        pos2 = panel.channelEdgePosition(channel2, "left");     // Left edge of range 1
                        pos3 = panel.channelEdgePosition(channel3, "right");    // Right edge of range 1                   
                        // A pair with one range spanning the whole visible area gives no edge to
                        // pick, so the search stops and hoverPoint becomes -1.
                        if ((pos1 < 0 && pos2 > 1) || (pos2 < 0 && pos3 > 1))
                        {   // No space for cursor in either range.
                            // Special case 1.
                            break;
                        }
                        // The midpoint of the gap, in channels, between range k's last and range
                        // k+1's first channel.
                        threshold = (channel1 + channel2) / 2.0;
                        double middle2 = ((ChannelBounds)panel.channelRanges.get(hoverIndex + 1)).average();  // Mid position of range 1.
                        if (pixelIndex < threshold)
                        {   if (pos1 < 0)
                            {   // All beyond left edge of range 0:
                                hoverPoint.x = hoverIndex + 1;  // LEFT of hoverIndex 1
                                hoverPoint.y =  0;
                            }else if (pos1 <= 1)
                            {   // pos 1 is in between range 0 and right edge of range 0:
                                hoverPoint.x = hoverIndex;
                                hoverPoint.y = 1;
                            }else
                            {   // All beyond right edge of range 0:
                                hoverPoint.x = hoverIndex;
                                hoverPoint.y = 0;
                            }
                            found = true;
                            break;
                        }else if (pixelIndex < middle2)
                        {   if (pos2 > 1)
                            {   // All beyond right edge of range 0:
                                hoverPoint.x = hoverIndex;
                                hoverPoint.y = 1;
                            }else if (pos2 >= 0)
                            {   // pos 2 is in between range 1 and left edge of range 1:
                                hoverPoint.x = hoverIndex + 1;
                                hoverPoint.y = 0;
                            }else
                            {   // All beyond left edge of range 1:
                                hoverPoint.x = hoverIndex + 1;
                                hoverPoint.y = 1;
                            }
                            found = true;
                            break;
                        }
                        hoverIndex++;
                    }

                    if (!found)
                    {   hoverPoint.x = -1;
                        hoverPoint.y = -1;
                    }
                }else // We have already dealt with the case of pixelIndex < pixelMid0, so the remaining cases are:
                {   if (panel.channelEdgePosition(((ChannelBounds)panel.channelRanges.get(lastIndex)).getSecond(), "right") < 0)
                    {   // All beyond left edge of range 0:
                        hoverPoint.x = -1;
                        hoverPoint.y = -1;
                    }else if (panel.channelEdgePosition(((ChannelBounds)panel.channelRanges.get(lastIndex)).getSecond(), "right") <= 1)
                    {   // Pixel 1 is in between range 0 and right edge of range 0:
                        hoverPoint.x = lastIndex;
                        hoverPoint.y = 1;
                    }else
                    {   // All beyond right edge of range 0:
                        hoverPoint.x = lastIndex;
                        hoverPoint.y = 0;
                    }
                }
            }else
            {   if ((plotX + 0.0) < ((ValueRange)panel.valueRanges.get(0)).average())
                {   if (((ValueRange)panel.valueRanges.get(0)).getFirst() > 1)
                    {   hoverPoint.x = -1;
                        hoverPoint.y = -1;
                    }else if (((ValueRange)panel.valueRanges.get(0)).getFirst() >= 0)
                    {   hoverPoint.x = 0;
                        hoverPoint.y = 0;
                    }else
                    {   hoverPoint.x = 0;
                        hoverPoint.y = 1;
                    }
                }else if ((plotX + 0.0) < ((ValueRange)panel.valueRanges.get(lastIndex)).average())
                {   double pos0, pos1, pos2, pos3, threshold;
                    int hoverIndex = 0;
                    boolean found = false;  // It will be true if we find a range whose mid-point is greater than mouse x.
                    while (hoverIndex < lastIndex)
                    {   pos0 = ((ValueRange)panel.valueRanges.get(hoverIndex)).getFirst();
                        pos1 = ((ValueRange)panel.valueRanges.get(hoverIndex)).getSecond();
                        pos2 = ((ValueRange)panel.valueRanges.get(hoverIndex + 1)).getFirst();
                        pos3 = ((ValueRange)panel.valueRanges.get(hoverIndex + 1)).getSecond();

                        // Special case 1.
                        if ((pos1 < 0 && pos2 > 1) || (pos2 < 0 && pos3 > 1))
                            break;

                        threshold = (pos1 + pos2) / 2.0;
                        double middle2 = ((ValueRange)panel.valueRanges.get(hoverIndex + 1)).average();  // Mid position of range 1.
                        if (plotX < threshold)
                        {   if (pos1 < 0)
                            {   // All beyond left edge of range 0:
                                hoverPoint.x = hoverIndex + 1;  // LEFT of hoverIndex 1
                                hoverPoint.y =  0;
                            }else if (pos1 <= 1)
                            {   // pos 1 is in between range 0 and right edge of range 0:
                                hoverPoint.x = hoverIndex;
                                hoverPoint.y = 1;
                            }else
                            {   // All beyond right edge of range 0:
                                hoverPoint.x = hoverIndex;
                                hoverPoint.y = 0;
                            }
                            found = true;
                            break;
                        }else if (plotX < middle2)
                        {   if (pos2 > 1)
                            {   // All beyond right edge of range 0:
                                hoverPoint.x = hoverIndex;
                                hoverPoint.y = 1;
                            }else if (pos2 >= 0)
                            {   // pos 2 is in between range 1 and left edge of range 1:
                                hoverPoint.x = hoverIndex + 1;
                                hoverPoint.y = 0;
                            }else
                            {   // All beyond left edge of range 1:
                                hoverPoint.x = hoverIndex + 1;
                                hoverPoint.y = 1;
                            }
                            found = true;
                            break;
                        }                       
                        hoverIndex++;
                    }

                    if (!found)
                    {   hoverPoint.x = -1;
                        hoverPoint.y = -1;
                    }
                }else // We have already dealt with the case of plotX below the first mid-point, so the remaining cases are:
                {   if (((ValueRange)panel.valueRanges.get(lastIndex)).getSecond() < 0)
                    {   // All beyond left edge of range 0:
                        hoverPoint.x = -1;
                        hoverPoint.y = -1;
                    }else if (((ValueRange)panel.valueRanges.get(lastIndex)).getSecond() <= 1)
                    {   // Pixel 1 is in between range 0 and right edge of range 0:
                        hoverPoint.x = lastIndex;
                        hoverPoint.y = 1;
                    }else
                    {   // All beyond right edge of range 0:
                        hoverPoint.x = lastIndex;
                        hoverPoint.y = 0;
                    }
                }
            }

            panel.hoverPoint = hoverPoint;

            // Unpack information pointed to by the coordinates of hoverPoint:
            panel.hoverRangeIndex = panel.hoverPoint.x;
            // Any y other than 0 counts as the right edge.
            panel.hoverSide = (panel.hoverPoint.y == 0) ? "L" : "R";

            // With no edge found the previous hover ranges stay, but hoverRangeIndex becomes -1,
            // which blocks press and drag.
            if (panel.hoverRangeIndex >= 0)
            {   panel.hoverChannelRange = (ChannelBounds)panel.channelRanges.get(panel.hoverRangeIndex);
                panel.hoverValueRange = (ValueRange)panel.valueRanges.get(panel.hoverRangeIndex);
            }
        }
        
        panel.hovered = true;
        panel.repaint();

        Component parent = panel.getParent();
        // Passes the event on so the container also sees mouse activity.
        if (parent != null) parent.dispatchEvent(e);        
    }

    @Override
    public final void mouseExited(MouseEvent e)
    {   panel.hovered = false;
        if (!panel.dragging) panel.repaint();

        Component parent = panel.getParent();
        if (parent != null) parent.dispatchEvent(e);
    }

    /**
     * The press records the grabbed edge value, the range width and the button; width in channels
     * is truncated, so 0.25 over 10 channels gives 2.
     */
    @Override
    public final void mousePressed(MouseEvent e)
    {   if (panel.hoverRangeIndex < 0) return;
        // Shift-click highlights the hovered range.
        if (e.isShiftDown()) panel.anchorIndex = panel.hoverRangeIndex;

        panel.pressX = e.getX();
        panel.pressedValue = panel.hoverSide.equals("L") ?
        ((ValueRange)panel.valueRanges.get(panel.hoverRangeIndex)).getFirst() :
        ((ValueRange)panel.valueRanges.get(panel.hoverRangeIndex)).getSecond();

        panel.rangeWidth = ((ValueRange)panel.valueRanges.get(panel.hoverRangeIndex)).getSecond() - ((ValueRange)panel.valueRanges.get(panel.hoverRangeIndex)).getFirst();
        panel.rangeWidthPx = (int)(panel.channelCount * panel.rangeWidth);
        panel.mouseButton = e.getButton();
    }

    @Override
    public final void mouseReleased(MouseEvent e)
    {   if (!panel.dragging) return;

        panel.dragging = false;

        panel.anchorIndex = -1;  // De-highlight the range indicator.
        if (!panel.hovered) panel.repaint();

        Component parent = panel.getParent();
        if (parent != null) parent.dispatchEvent(e);
    }
}
