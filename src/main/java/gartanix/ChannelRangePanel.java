/*
 * Draws a set of ranges as coloured bars along a horizontal baseline and holds the state that the
 * mouse listeners use to hover over and drag them. Each range is stored twice: in channelRanges as
 * a first and last integer channel, and in valueRanges as fractions of [0, 1]. Index k of both
 * lists describes the same range. The conversion methods map between channel numbers, fractions
 * and on-screen x. paintComponent turns the lists into bars, edge tags, a caption and a tooltip.
 * The clamp and set methods let the drag listener move one range without crossing its neighbours
 * or the ends of the bar.
 */
package gartanix;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.round;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JPanel;

class ChannelRangePanel extends JPanel
{
    // The greatest channel number:
    int channelCount;

    /**
     * The constructor seeds each list with one range, and firstChannelStart and the hover code
     * read index 0.
     */
    ArrayList valueRanges;
    ArrayList channelRanges;    
    // ^ The value range in the widget locally, and the pixel range in widget globally.

    int mouseButton;                // Maintained only when a mouse function is performed.
    /**
     * X of the mouse press; drag displacement is measured from here, not from the previous drag
     * event.
     */
    int pressX;
    /**
     * Width of the hovered range in whole channels, (int)(channelCount * rangeWidth), truncated
     * toward zero.
     */
    int rangeWidthPx;
    double rangeWidth;
    /**
     * Value of the grabbed edge at press time: the range's first value for side "L", its second
     * for "R".
     */
    double pressedValue;
    /**
     * Tentative value of the edge being placed, as a fraction; the clamp methods may overwrite it.
     */
    double dragValue;
    /**
     * Holds the channel number the drag snapped to, as returned by snapToPixel, not a screen x.
     */
    int cursorPixel;
    /**
     * x is a range index and y is 0 for its left edge or 1 for its right; (-1, -1) means no edge.
     */
    Point hoverPoint;

/**
 * Keeps the start of the hovered range (cursorPixel, dragValue) right of the previous range, or of
 * the bar's left end for range 0. With 10 channels, snapNormalizedToPixel(0) is round(0.5) = 1,
 * whose left edge is 0, so leftEdge drops to 0 and the first allowed channel is 1. Behind a range
 * ending at channel 4, the start cannot go below 5. In channel mode dragValue becomes the centre
 * of the clamped channel. Needs a valid hoverRangeIndex.
 */
final void clampLeft()
{   int leftEdge = snapNormalizedToPixel(0);
    if (channelEdgePosition(leftEdge, "left") == 0) --leftEdge;

    double lowerValue;
    int lowerChannel;
    if (hoverRangeIndex > 0)
    {   lowerValue = max(((ValueRange)valueRanges.get(hoverRangeIndex - 1)).getSecond(), 0 + 0.0);
        lowerChannel = max(((ChannelBounds)channelRanges.get(hoverRangeIndex - 1)).getSecond(), leftEdge );
    }else
    {   lowerValue = max(0, 0 + 0.0);
        lowerChannel = max(0, leftEdge );
    }

    // Strictly greater, so a range never shares a channel with its left neighbour.
    if (cursorPixel <= lowerChannel) cursorPixel = lowerChannel + 1;

    if (displayMode.equals("channel"))
        dragValue = channelToPosition(cursorPixel, "center");
    else if (dragValue <= lowerValue) dragValue = lowerValue;
}

/**
 * Mirror of clampLeft for the end edge. snapNormalizedToPixel(1) is channelCount + 1, so
 * cursorPixel ends at most at channelCount and at least one below the next range's first channel.
 * In value mode only the upper bound is enforced.
 */
final void clampRight()
{   double upperValue;
    int upperChannel;
    if (hoverRangeIndex < valueRanges.size() - 1)
    {   upperValue = min(((ValueRange)valueRanges.get(hoverRangeIndex + 1)).getFirst(), 1 + 0.0);
        upperChannel = min(((ChannelBounds)channelRanges.get(hoverRangeIndex + 1)).getFirst(), snapNormalizedToPixel(1) );
    }else
    {   upperValue = min(1, 1 + 0.0);
        upperChannel = min(channelCount + 1, snapNormalizedToPixel(1) );
    }

    if (cursorPixel >= upperChannel) cursorPixel = upperChannel - 1;

    if (displayMode.equals("channel"))
        dragValue = channelToPosition(cursorPixel, "center");
    else if (dragValue >= upperValue) dragValue = upperValue;
}

/**
 * Writes the clamped cursor into the hovered range's start in both representations;
 * hoverChannelRange and hoverValueRange must already point at entries of the two lists.
 */
final void setStartFromCursor()
{   hoverChannelRange.setFirst(cursorPixel);
    hoverValueRange.setFirst(dragValue);
}

final void setEndFromCursor()
{   hoverChannelRange.setSecond(cursorPixel);
    hoverValueRange.setSecond(dragValue);
}

/**
 * The constructor always adds one range, so index 0 exists.
 */
final int firstChannelStart()
{   return ((ChannelBounds)channelRanges.get(0)).getFirst();
}

    /**
     * channelCount is assigned first because the seed range's value bounds come from it: channel 1
     * becomes [0, 1/channelCount]. The label lists must exist before paintComponent, which clears
     * and refills them. Both listeners receive this panel and share its fields for hover, press
     * and drag state.
     */
    ChannelRangePanel(int channelCount0, String[] labels, Dimension panelInnerSize, int insetWidth, int insetHeight)
    {   channelCount = channelCount0;

        channelRanges = new ArrayList(0);
        valueRanges = new ArrayList(0);
        labelTexts = new ArrayList(0);
        labelStatus = new ArrayList(0);
        labelPositions = new ArrayList(0);

        channelRanges.add(new ChannelBounds(1, 1));
        valueRanges.add(new ValueRange(channelToPosition(1, "left"), channelToPosition(1, "right")));

        setLabels(labels);

        // Set up the panel that shows a range and allows for interactive editing.
        setInsetBounds(insetWidth, insetHeight, panelInnerSize);
        setBackground(backgroundColor);
        setFocusable(true);

        addMouseListener(new RangeMouseListener(this));
        addMouseMotionListener(new RangeMotionListener(this));
    }

    /**
     * Only stores the count: existing ranges keep their bounds, and the sensitivities follow at
     * the next paint.
     */
    public final void setChannelCount(int channelCount0)
    {   channelCount = channelCount0;
    }

    /**
     * Order is full, medium, short; paintComponent falls back through them when the caption is too
     * wide. The length check runs only with assertions enabled.
     */
    public final void setLabels(String[] labels)
    {   assert labels.length == 3;
        fullLabel = labels[0];
        mediumLabel = labels[1];
        shortLabel = labels[2];
    }


// ==== Various Transformations and Conversions ====

    private double pixelToValue(double pixelIndex)
    {   return (pixelIndex - 0.5) / channelCount;
    }

    /**
     * Only the first letter is checked, case-insensitively. "l…" gives (c − 1)/channelCount, "r…"
     * gives c/channelCount, and anything else gives the centre (c − 0.5)/channelCount. With 10
     * channels, channel 3 gives 0.2, 0.3 and 0.25.
     */
    final double channelToPosition(int channelIndex, String leftOrRight)
    {   if (leftOrRight.toLowerCase().startsWith("l"))
            return pixelToValue(channelIndex - 0.5);
        else if (leftOrRight.toLowerCase().startsWith("r"))
            return pixelToValue(channelIndex + 0.5);
        else return pixelToValue(channelIndex);
    }

    /**
     * Identity mapping, so values and positions are the same number throughout.
     */
    final double valueAsPosition(double value)
    {   return value;
    } 

    final double channelEdgePosition(int index, String side)
    {   return valueAsPosition(channelToPosition(index, side));
    }

    /**
     * Inverse of pixelToValue: with 10 channels, 0.25 maps to 3.0, the centre of channel 3, and
     * 0.2 maps to 2.5.
     */
    private double positionToPixel(double position)
    {   return position * channelCount + 0.5;
    }
    
    final double normalizedToPixel(double normalized)
    {   return positionToPixel(valueAsPosition(normalized));
    }
    
    /**
     * Math.round rounds half up, so an exact boundary goes to the higher channel: 0.2 with 10
     * channels is 2.5 and snaps to 3.
     */
    final int snapToPixel(double position)
    {   return (int) round(positionToPixel(position));
    }

    private int snapNormalizedToPixel(double normalized)
    {   return (int) round(normalizedToPixel(normalized));
    }
    
    /**
     * With start 25 and range 200, x 125 gives 0.5 and x 25 gives 0. An x outside the span gives a
     * result below 0 or above 1, which the listeners check or clamp.
     */
    final double normalizeWithin(double value, int start, int range)
    {   // Map a coordinate to a real in [0, 1):
        // Works only when the span is entirely within [0, 1).
        return (value - start) / range + 0.0;
    }

    /**
     * Inverse of normalizeWithin: 0.5 with start 25 and range 200 gives 125.
     */
    final double denormalizeWithin(double normalized, int start, int range) 
    {   return start + normalized * range;
    }

    /**
     * Shrinks by twice each inset and places the panel at the inset offset: 300×60 with insets 5
     * and 4 gives 290×52 at (5, 4). Equal preferred, minimum and maximum sizes keep layouts from
     * resizing it.
     */
    public final void setInsetBounds(int insetWidth, int insetHeight, Dimension innerSize)
    {   innerSize = new Dimension(innerSize.width - (insetWidth << 1), innerSize.height - (insetHeight << 1));
        setPreferredSize(innerSize);        
        setMinimumSize(innerSize);
        setMaximumSize(innerSize);
        setBounds(insetWidth, insetHeight, innerSize.width, innerSize.height);
    }

    // Drag sensitivities: normal for the left button, fine for the middle one, finest for the right one.
    double normalSensitivity = 1, fineSensitivity = 1.0 / 3, finestSensitivity = 0.1;

    /**
     * Set by the mouse listener; -1 makes press and drag return without effect.
     */
    int hoverRangeIndex;
    /**
     * Range painted in activeRangeColor; shift-press sets it and release resets it to -1.
     */
    int anchorIndex = -1;
    String hoverSide;
    ChannelBounds hoverChannelRange;
    ValueRange hoverValueRange;

    /**
     * Exactly "channel" draws and clamps by channels; any other string uses valueRanges directly.
     */
    String displayMode = "channel";

    boolean hovered = false;
    boolean dragging = false;

    private double originOffset = 0;

// ==== Look and feel ====

    private int minGap = 8;

    int marginX = 25;
    /**
     * Recomputed on every paint and read by the listeners to convert mouse x, so it is 0 until the
     * first paint.
     */
    int barWidth;

    private int baselineHalfHeight = 1;     // Bigger value (such as 2) makes the line thicker (above *and* below).
    private int rangeHalfHeight = 3;        // Bigger value makes the indicator a fatter rectangle (above *and* below).

    private int baselineY;                  // Vertical position of the base line.

    private String fullLabel = "";          // Descriptive label.
    private String mediumLabel = "";        // Shorter label.
    private String shortLabel = "";         // Shortest label.
    private String unit = "";
    private String tooltipText = null;      // Tooltip to show when mouse entered the panel.

    /**
     * Rebuilt on every paint with two entries per range, start then end, so entries 2k and 2k + 1
     * belong to range k.
     */
    private ArrayList labelTexts;           // Strings from which labels are generated.
    private ArrayList labelStatus;          // Enables or disables the display of labels.
    private ArrayList labelPositions;       // Label plotting coordinates.

    private Color backgroundColor = Color.BLACK;
    private Color selectedBackgroundColor = new Color(50, 50, 128);
    private Color baselineColor = Color.GRAY;
    private Color rangeColor = new Color(51, 204, 153);
    private Color activeRangeColor = new Color(173, 255, 47);
    private Color captionColor = Color.lightGray;
    private Color textColor = Color.WHITE;

    @Override
    public void paintComponent(Graphics g)
    {   barWidth = getSize().width - 2 * marginX;
        // The baseline sits rangeHalfHeight above the bottom, so the bars fit inside the panel.
        baselineY = getSize().height - rangeHalfHeight;

        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;

        // Set overall background color:
        if (dragging || hovered)
            g2d.setBackground(selectedBackgroundColor);
        else
            g2d.setBackground(backgroundColor);

        // clearRect fills with the background colour chosen just above.
        g2d.clearRect(0, 0, getSize().width, getSize().height);  // clears entire rect

        // Draw horizontal base line:
        g2d.setPaint(baselineColor);
        g2d.fill(new Rectangle2D.Double(marginX, baselineY - baselineHalfHeight, barWidth, 2 * baselineHalfHeight));

        g2d.setFont(new Font("aerial", Font.PLAIN, 10));
        FontMetrics fontMetrics = g2d.getFontMetrics(); //  determine the width and height of the text

        labelTexts.clear();
        labelStatus.clear();
        labelPositions.clear();

        double position0, position1;
        double normalized0, normalized1;

        double barLeft, barRight;
        int aChannel, bChannel;

        // Expected sum of label widths:
        int labelWidthSum = 0;

        // Each branch adds exactly two texts per range, so the label index math below stays
        // aligned.
        for (int rangeIndex = 0; rangeIndex < valueRanges.size(); rangeIndex++)
        {   if (displayMode.equals("channel"))
            {   aChannel = ((ChannelBounds)channelRanges.get(rangeIndex)).getFirst();
                bChannel = ((ChannelBounds)channelRanges.get(rangeIndex)).getSecond();

                position0 = channelToPosition(aChannel, "left");
                position1 = channelToPosition(bChannel, "right");

                labelTexts.add(Integer.toString(aChannel));
                labelTexts.add(Integer.toString(bChannel));
            }else
            {   position0 = ((ValueRange)valueRanges.get(rangeIndex)).getFirst();
                position1 = ((ValueRange)valueRanges.get(rangeIndex)).getSecond();

                labelTexts.add(Double.toString(position0));
                labelTexts.add(Double.toString(position1));
            }

            // A range lying entirely outside [0, 1] is neither drawn nor labelled:
            if (position1 < 0 || position0 > 1)
            {   labelStatus.add(false);
                labelStatus.add(false);
                labelPositions.add(null);
                labelPositions.add(null);
                continue;
            }

            // Clip the drawn part to [0, 1]; the labels still show the unclipped bounds.
            normalized0 = max(position0, 0);
            normalized1 = min(position1, 1);

            barLeft = normalized0 * barWidth + marginX;
            barRight = normalized1 * barWidth + marginX;

            // Pull the right end in by a pixel unless the range reaches the upper edge.
            if (position1 < 1) barRight -= 1;

            if (rangeIndex == anchorIndex)
                g2d.setPaint(activeRangeColor);
            else
                g2d.setPaint(rangeColor);

            // The width barRight − barLeft + 1 covers both end pixels: with barWidth 200 and [0.2,
            // 0.3], barLeft is 65, barRight is 84 and the width is 20.
            g2d.fill(new Rectangle2D.Double(barLeft, baselineY - rangeHalfHeight, barRight - barLeft + 1, 2 * rangeHalfHeight));

            // Tags:
            g2d.setPaint(textColor);

            int labelSpan;
            String labelString;

            // Left edge tag:
            int pixel0;
            // The start tag is shown only when the start lies inside the bar. It begins at the bar
            // start but is moved left so it stays before the right margin.
            if (position0 >= 0)
            {   labelString = (String)labelTexts.get(labelTexts.size() - 2);
                labelSpan = labelString.length();
                labelSpan = fontMetrics.stringWidth(labelString) - labelSpan;
                pixel0 = min(getSize().width - marginX - labelSpan, (int)barLeft);
                labelWidthSum += labelSpan;
                labelStatus.add(true);
                labelPositions.add(pixel0);
            }else
            {   labelStatus.add(false);
                labelPositions.add(null);
            }
    
            // Right edge tag:
            int pixel1;
            if (position1 <= 1)
            {   labelString = (String)labelTexts.get(labelTexts.size() - 1);
                labelSpan = labelString.length();
                labelSpan = fontMetrics.stringWidth(labelString) - labelSpan;
                // The end tag is shifted left from the bar end, but never past the left margin.
                pixel1 = max(marginX, (int)barRight - labelSpan);
                labelWidthSum += labelSpan;
                labelStatus.add(true);
                labelPositions.add(pixel1);
            }else
            {   labelStatus.add(false);
                labelPositions.add(null);
            }
        }

        // Label and Caption:
        g2d.setPaint(captionColor);
        String caption = unit == "" ? "" : " (";
        caption = caption + unit + (unit == "" ? "" : ") ");
        String captionText = fullLabel + caption;
        // Fall back from the full to the medium to the short label, and drop the caption if even
        // that is wider than the bar.
        if (fontMetrics.stringWidth(captionText) > barWidth)
        {   captionText = mediumLabel + caption;
            if (fontMetrics.stringWidth(captionText) > barWidth)
            {   captionText = shortLabel + caption;
                if (fontMetrics.stringWidth(captionText) > barWidth) captionText = "";
            }
        }

        int labelY = baselineY - rangeHalfHeight - 11;
        // The caption is also dropped when there are not 11 pixels of room above labelY.
        if (labelY - 11 < 0) captionText = "";
        g2d.drawString(captionText, marginX, labelY - 1);

        // A hidden caption moves the full label into the tooltip.
        if (captionText.equals(""))
            tooltipText = fullLabel;
        else
            tooltipText = null;

        // Draw each range's start label, centred over the range, if there is space:
        if (labelWidthSum <= barWidth)
        {   if (labelY >= 0)
            {   Integer positionSum;
                // Steps over ranges two entries at a time and skips ranges with a hidden tag. The
                // start text goes at the integer midpoint of the two tag positions, so 65 and 80
                // give 72.
                for (int labelIndex = 0; labelIndex < labelTexts.size(); labelIndex += 2)
                {   if (labelPositions.get(labelIndex) == null || labelPositions.get(labelIndex + 1) == null) continue;
                    positionSum = (((Integer)labelPositions.get(labelIndex))).intValue() + (((Integer)labelPositions.get(labelIndex + 1))).intValue();
                    positionSum /= 2;
                    if (((Boolean)labelStatus.get(labelIndex)).booleanValue() && positionSum != null)
                        g2d.drawString((String)labelTexts.get(labelIndex), positionSum.intValue(), baselineY - rangeHalfHeight - 1);
                }
                if (tooltipText != null)
                    tooltipText += "(" + unit + ")";
            }else
            {   // Display the range bounds in the tooltip instead:
                if (tooltipText != null) tooltipText += "(" + unit + ") - ";
                for (int labelIndex = 0; labelIndex < labelTexts.size(); labelIndex += 2)
                {   tooltipText += "[" + labelTexts.get(labelIndex) + ":" + labelTexts.get(labelIndex + 1) + "]";
                    if (labelIndex < labelTexts.size() - 2) tooltipText += ", ";
                }
            }
        }else
        {   boolean captionInTooltip = true;
            // With the caption shown, the tooltip carries only the range list, and the unit is
            // appended at the end.
            if (tooltipText == null)
            {   tooltipText = "";
                captionInTooltip = false;
            }else
                tooltipText += "(" + unit + ") - ";
                
            for (int labelIndex = 0; labelIndex < labelTexts.size(); labelIndex += 2)
            {   tooltipText += "[" + labelTexts.get(labelIndex) + ":" + labelTexts.get(labelIndex + 1) + "]";
                if (labelIndex < labelTexts.size() - 2) tooltipText += ", ";
            }
            if (!captionInTooltip) tooltipText += " " + unit;
        }

        setToolTipText(tooltipText);

        // Adjust mouse sensitivity according to rendered range panel size.
        finestSensitivity = Math.min(1, (double)barWidth / channelCount / 5);
        fineSensitivity = Math.sqrt(finestSensitivity);
    }
}
