/*
 * Draws the coordinate decorations around an image panel: tick marks and sexagesimal labels for
 * R.A. along the bottom edge and Dec. along the left edge, or tick marks and numeric labels for a
 * spectral axis. Each sky routine takes the parent CellPanel, maps the panel's corner pixels
 * through pixelToCell and then pixelToSky to get the visible range in degrees, and picks a step
 * from a fixed ladder so that the range holds more than two steps. It then walks multiples of that
 * step and projects each one back to a pixel with skyToPixel and cellToPixel. drawSkyTicks and the
 * two label methods run the same step search separately, so labels land on major ticks only while
 * their ladders agree; the spectral ticks and labels likewise share a start value and stride.
 * Nothing is stored between calls, and drawTitle finishes each axis with a 12-point title.
 */
package gartanix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.TextAttribute;
import java.awt.font.TextMeasurer;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

/**
 * Keeps no fields, so every call recomputes its scale from the panel's current size and mapping;
 * three methods are static and three need an instance.
 */
final class AxisRenderer {
    /**
     * An instance is needed only to call drawSpectrumLabels, drawRaLabels and drawDecLabels, which
     * are not static even though they read no instance state.
     */
    AxisRenderer() {
    }

    /**
     * Draws white tick marks inside the image panel: R.A. ticks rising from its bottom row and
     * Dec. ticks reaching in from its left column, both in the panel's own pixel coordinates.
     * Major ticks are 5 px long and minor ticks 3 px.
     */
    static void drawSkyTicks(final Graphics2D g2, final ImagePanel imagePanel) 
    {
        // Both variables are reused by every R.A. and Dec. branch below; each branch sets
        // firstTick and tickPhase before its loop reads them.
        int tickPhase, firstTick;

        Color fg = Color.white;
        // The image panel's parent must be a CellPanel, since it supplies all the pixel, cell and
        // sky conversions; any other parent makes this cast throw ClassCastException.
        CellPanel cellPanel = (CellPanel) imagePanel.getParent();

        // The corners are the first and last pixels, size minus 1, so the span covers the drawn
        // area exactly, and each corner goes through cell coordinates before sky coordinates.
        Point2D.Double imageTopLeft = cellPanel.pixelToCell(new Point(0,0), imagePanel);
        Point2D.Double imageTopRight = cellPanel.pixelToCell(new Point(imagePanel.getSize().width - 1,0), imagePanel);
        Point2D.Double imageBottomLeft = cellPanel.pixelToCell(new Point(0,imagePanel.getSize().height - 1), imagePanel);
        Point2D.Double imageBottomRight = cellPanel.pixelToCell(new Point(imagePanel.getSize().width - 1,imagePanel.getSize().height - 1), imagePanel);
        Point2D.Double wcsTopLeft = cellPanel.pixelToSky(imageTopLeft);
        Point2D.Double wcsTopRight = cellPanel.pixelToSky(imageTopRight);
        Point2D.Double wcsBottomLeft = cellPanel.pixelToSky(imageBottomLeft);
        Point2D.Double wcsBottomRight = cellPanel.pixelToSky(imageBottomRight);
        // raR is the R.A. span along the bottom edge and decR the Dec. span along the left edge,
        // both in degrees. Example: bottom-left 150.5 and bottom-right 149.5 give raR = 1.0.
        double raR = Math.abs(wcsBottomLeft.x - wcsBottomRight.x);
        double decR = Math.abs(wcsTopLeft.y - wcsBottomLeft.y);
        boolean unitFound;
        // 15 degrees of R.A. make one hour, so raR = 1.0 gives raRh = 0.0667 h, raRm = 4 min and
        // raRs = 240 s, the three spans searched in turn below.
        double raRh = raR/15.0;
        double raRm = raRh*60.0;
        double raRs = raRm*60.0;
        double decRd = decR;
        double decRm = decR*60.0;
        double decRs = decRm*60.0;
        unitFound = false;
        String raUnit = "h";
        double raScale = 1.0;
        // Hour steps, largest first. The first step that fits more than twice into the span wins,
        // which puts at least two step boundaries inside the view.
        double[] raUnits = {12.0, 8.0, 6.0, 4.0, 3.0, 2.0, 1.0};
        int raMajorsPerStep = 1;
        int raTicksPerMajor = 1;
        // Example: raRh = 0.0667 passes no hour step, so the minute ladder is tried; with raRm =
        // 4, only 4/1 = 4 exceeds 2 (4/2 is exactly 2), giving a 1 m step.
        for (final double val : raUnits) {
            if ((raRh/val) > 2.0) {
                raScale = val;
                unitFound = true;
                raUnit = "h";
                break;
            }
        }
        // Reached only when the span is 2 h or less, so no hour step passes.
        if (! unitFound) {
            double[] raUnits2 = {30.0, 20.0, 10.0, 5.0, 2.0, 1.0};
            for (final double val2 : raUnits2) {
                if ((raRm/val2) > 2.0) {
                    raScale = val2;
                    unitFound = true;
                    raUnit = "m";
                    break;
                }
            }
        }
        // Seconds are searched through ever finer decades: the first pass tries 30 down to 1 s,
        // the next 3 down to 0.1 s, then 0.3 down to 0.01 s, and so on.
        if (! unitFound) {
            double pow = 1.0;
            while (! unitFound) {
                double[] raUnits3 = {30.0, 20.0, 10.0, 5.0, 2.0, 1.0};
                for (final double val3 : raUnits3) {
                    // This is raRs divided by val3/pow, tested against 2. Example: raRs = 0.5
                    // fails every step on the first pass; on the second, with pow = 10, the 2
                    // entry gives 0.5/2*10 = 2.5, so raScale = 0.2 s.
                    if ((raRs/val3)*pow > 2.0) {
                        raScale = val3/pow;
                        unitFound = true;
                        raUnit = "s";
                        break;
                    }
                }
                // pow grows after each full pass, making every later step ten times finer.
                pow = pow*10.0;
            }
        }
        // Each step is cut into raMajorsPerStep*raTicksPerMajor ticks, and every raTicksPerMajor-th tick is major. For example, a 1
        // h step with raMajorsPerStep = 3 and raTicksPerMajor = 4 gives 12 ticks (every 5 min), with a major tick every
        // 4th one (every 20 min).
        if (unitFound) {
            // Example: a 12 h step split into 2*3 = 6 ticks puts one tick every 2 h and a major
            // tick every third, every 6 h.
            if (raUnit.equals("h")) {
                if (raScale == 12.0) {
                    raMajorsPerStep = 2;
                    raTicksPerMajor = 3;
                } else if (raScale == 8.0) {
                    raMajorsPerStep = 2;
                    raTicksPerMajor = 2;
                } else if (raScale == 6.0) {
                    raMajorsPerStep = 2;
                    raTicksPerMajor = 3;
                } else if (raScale == 4.0) {
                    raMajorsPerStep = 2;
                    raTicksPerMajor = 2;
                } else if (raScale == 3.0) {
                    raMajorsPerStep = 3;
                    raTicksPerMajor = 2;
                } else if (raScale == 2.0) {
                    raMajorsPerStep = 2;
                    raTicksPerMajor = 3;
                } else if (raScale == 1.0) {
                    raMajorsPerStep = 3;
                    raTicksPerMajor = 4;
                }
            } else {
                // This branch serves both minute and second steps, matched by value alone.
                // Fractional second steps .5, .2 and .1 have their own entries, and any other
                // step, such as 3 s or 0.05 s, takes the last branch: two ticks per step, the
                // first of them major.
                if (raScale == 30.0) {
                    raMajorsPerStep = 3; raTicksPerMajor = 5;
                } else if (raScale == 20.0) {
                    raMajorsPerStep = 4; raTicksPerMajor = 5;
                } else if (raScale == 10.0) {
                    raMajorsPerStep = 2; raTicksPerMajor = 5;
                } else if (raScale == 5.0) {
                    raMajorsPerStep = 1; raTicksPerMajor = 5;
                } else if (raScale == 2.0) {
                    raMajorsPerStep = 2; raTicksPerMajor = 3;
                } else if (raScale == 1.0) {
                    raMajorsPerStep = 3; raTicksPerMajor = 4;
                } else if (raScale == .5) {
                    raMajorsPerStep = 1; raTicksPerMajor = 5;
                } else if (raScale == .2) {
                    raMajorsPerStep = 2; raTicksPerMajor = 3;
                } else if (raScale == .1) {
                    raMajorsPerStep = 3; raTicksPerMajor = 4;
                } else {
                    // Example: a 0.05 s step gets 1*2 ticks, one every 0.025 s.
                    raMajorsPerStep = 1; raTicksPerMajor = 2;
                }
            }
        }
        // unitFound is reused as the "found" flag for the Dec. search below, so it is cleared
        // first.
        unitFound = false;
        // The Dec. ladder is the same in degrees, arcminutes and arcseconds; there are no
        // hour-like steps such as 12 or 8 here.
        String decUnit = "d";
        double decScale = 1.0;
        double[] decUnits = {30.0, 20.0, 10.0, 5.0, 2.0, 1.0};
        int decMajorsPerStep = 1;
        int decTicksPerMajor = 1;
        // Example: decRd = 25 passes at 10 (2.5 > 2) after failing at 30 and 20, so the step is 10
        // degrees.
        for (final double val4 : decUnits) {
            if ((decRd/val4) > 2.0) {
                decScale = val4;
                unitFound = true;
                decUnit = "d";
                break;
            }
        }
        if (! unitFound) {
            double[] decUnits2 = {30.0, 20.0, 10.0, 5.0, 2.0, 1.0};
            for (final double val5 : decUnits2) {
                if ((decRm/val5) > 2.0) {
                    decScale = val5;
                    unitFound = true;
                    decUnit = "m";
                    break;
                }
            }
        }
        double pow = 1.0;
        if (! unitFound) {
            pow = 1.0;
            // Same decade search as for R.A.: pow multiplies by 10 after each unsuccessful pass
            // over the ladder.
            while (! unitFound) {
                double[] decUnits3 = {30.0, 20.0, 10.0, 5.0, 2.0, 1.0};
                for (final double val6 : decUnits3) {
                    if ((decRs/val6)*pow > 2.0) {
                        decScale = val6/pow;
                        unitFound = true;
                        decUnit = "s";
                        break;
                    }
                }
                pow *= 10.0;
            }
        }
        // Dec. uses the same per-step tick split as R.A.: decMajorsPerStep*decTicksPerMajor ticks per step, with a major
        // tick every decTicksPerMajor-th one.
        if (unitFound) {
            // Example: a 10 degree step split into 2*5 = 10 ticks gives a tick every degree and a
            // major tick every 5 degrees.
            if (decUnit.equals("d")) {
                if (decScale == 30.0) {
                    decMajorsPerStep = 3; decTicksPerMajor = 5;
                } else if (decScale == 20.0) {
                    decMajorsPerStep = 4; decTicksPerMajor = 5;
                } else if (decScale == 10.0) {
                    decMajorsPerStep = 2; decTicksPerMajor = 5;
                } else if (decScale == 5.0) {
                    decMajorsPerStep = 1; decTicksPerMajor = 5;
                } else if (decScale == 3.0) {
                    decMajorsPerStep = 3; decTicksPerMajor = 2;
                } else if (decScale == 2.0) {
                    decMajorsPerStep = 2; decTicksPerMajor = 3;
                } else if (decScale == 1.0) {
                    decMajorsPerStep = 3; decTicksPerMajor = 4;
                }
            } else {
                // Arcminute and arcsecond steps share these entries. A fractional arcsecond step
                // such as 0.5, or a 3 arcsecond step from the second search pass, matches none of
                // them and keeps 1 and 1: one tick per step, every one of them major.
                if (decScale == 30.0) {
                    decMajorsPerStep = 3; decTicksPerMajor = 5;
                } else if (decScale == 20.0) {
                    decMajorsPerStep = 4; decTicksPerMajor = 5;
                } else if (decScale == 10.0) {
                    decMajorsPerStep = 2; decTicksPerMajor = 5;
                } else if (decScale == 5.0) {
                    decMajorsPerStep = 1; decTicksPerMajor = 5;
                } else if (decScale == 2.0) {
                    decMajorsPerStep = 2; decTicksPerMajor = 3;
                } else if (decScale == 1.0) {
                    decMajorsPerStep = 3; decTicksPerMajor = 4;
                }
            }
        }

        // The Dec. range is read on the left edge and the R.A. range on the bottom edge; the other
        // two corners play no part in the walks below.
        double topDec = wcsTopLeft.y;
        double bottomDec = wcsBottomLeft.y;
        double leftRa = wcsBottomLeft.x;
        double rightRa = wcsBottomRight.x;
        // If the right-edge R.A. is negative, both edges move up by a full 360 degrees. Because
        // the loops walk upward from rightRa to leftRa, the two values must stay in the same turn.
        if (rightRa < 0.0) { leftRa += 360.0; rightRa += 360.0; }
        // Baseline of the ticks along the bottom edge of the image.
        int baseY = imagePanel.height - 1;
        // The three R.A. branches differ only in the unit used to count ticks: hours, minutes or
        // seconds of time.
        if (raUnit.equals("h")) {
            // firstTick counts tick spacings from zero up to the first tick at or past the right
            // edge. Because it is counted from zero, major ticks stay on whole multiples of
            // raScale no matter where the view starts.
            firstTick = (int) Math.ceil(rightRa/15.0/raScale*raMajorsPerStep*raTicksPerMajor);
            if (firstTick >= 0) {
                // tickPhase is the position of that first tick within its group of raTicksPerMajor ticks; 0 means
                // major. For negative firstTick the phase is taken from the magnitude, for example
                // firstTick = -7 with raTicksPerMajor = 4 gives 4 - 3 = 1.
                tickPhase  = firstTick%raTicksPerMajor;
            } else {
                tickPhase  = raTicksPerMajor - (-firstTick)%raTicksPerMajor;
            }
            // When -firstTick is an exact multiple, the line above yields raTicksPerMajor itself. This folds it
            // back to 0.
            if (tickPhase >= raTicksPerMajor) { tickPhase = tickPhase%raTicksPerMajor; }
            // Converts the tick count back to degrees. Example: rightRa = 150.2, a 1 h step and
            // 3*4 = 12 ticks per step: 150.2/15*12 = 120.16, so firstTick = 121, ra = 15*121/12 =
            // 151.25 degrees (10h05m), and tickPhase = 121 % 4 = 1, a minor tick.
            double ra = 15.0*(firstTick*raScale/raMajorsPerStep/raTicksPerMajor);
            // Walks from the right edge toward the left-edge R.A. leftRa, since R.A. grows to the
            // left here.
            while (ra < leftRa) {
                Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(ra, bottomDec)), imagePanel);
                g2.setPaint(fg);
                // A phase of 0 marks a major tick of 5 px; every other phase gives a 3 px minor
                // tick.
                int h = 5;
                if (tickPhase > 0) {
                    h = 3;
                }
                // Only the x of the projected point is used; each tick is drawn straight up from
                // the bottom row baseY.
                g2.draw(new Line2D.Double(tickPt.x, baseY, tickPt.x, baseY - h));
                // One tick spacing in degrees: a 1 h step over 12 ticks advances ra by 15/12 =
                // 1.25 degrees.
                ra += (raScale*15.0)/raMajorsPerStep/raTicksPerMajor;
                // The phase wraps at raTicksPerMajor, so every raTicksPerMajor-th tick from the
                // first major one is drawn long.
                if (++tickPhase == raTicksPerMajor) {
                    tickPhase = 0;
                }
            }
        } else if (raUnit.equals("m")) {
            // Same walk as the hour branch, with R.A. counted in minutes: degrees/15*60. Example:
            // rightRa = 150.0, a 1 m step and 12 ticks per step give firstTick = 600*12 = 7200,
            // tickPhase 0, and ra back at 150.0.
            firstTick = (int) Math.ceil(rightRa/15.0*60.0/raScale*raMajorsPerStep*raTicksPerMajor);
            if (firstTick >= 0) {
                tickPhase  = firstTick%raTicksPerMajor;
            } else {
                tickPhase  = raTicksPerMajor - (-firstTick)%raTicksPerMajor;
            }
            if (tickPhase >= raTicksPerMajor) { tickPhase = tickPhase%raTicksPerMajor; }
            // Converts minutes back to degrees; the tick spacing is raScale/60/(ticks per step)
            // hours.
            double ra = 15.0*(firstTick*(raScale/60.0/raMajorsPerStep/raTicksPerMajor));
            while (ra < leftRa) {
                Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(ra, bottomDec)), imagePanel);
                g2.setPaint(fg);
                int h = 5;
                if (tickPhase > 0) {
                    h = 3;
                }
                Line2D.Double line = new Line2D.Double(tickPt.x, baseY, tickPt.x, baseY - h);
                g2.draw(line);
                // Example: a 1 m step over 12 ticks advances ra by 15/60/12, about 0.0208 degrees,
                // which is 5 s of time.
                ra += (raScale*15.0)/60.0/raMajorsPerStep/raTicksPerMajor;
                if (++tickPhase == raTicksPerMajor) {
                    tickPhase = 0;
                }
            }
        } else if (raUnit.equals("s")) {
            // Seconds branch: degrees/15*3600 gives seconds of time, and raScale may be fractional
            // here, such as 0.2 s.
            firstTick = (int) Math.ceil(rightRa/15.0*60.0*60.0/raScale*raMajorsPerStep*raTicksPerMajor);
            if (firstTick >= 0) {
                tickPhase  = firstTick%raTicksPerMajor;
            } else {
                tickPhase  = raTicksPerMajor - (-firstTick)%raTicksPerMajor;
            }
            if (tickPhase >= raTicksPerMajor) { tickPhase = tickPhase%raTicksPerMajor; }
            // Converts the tick count back to degrees through hours, dividing the seconds by 3600.
            double ra = 15.0*(firstTick*(raScale/60.0/60.0/raMajorsPerStep/raTicksPerMajor));
            while (ra < leftRa) {
                Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(ra, bottomDec)), imagePanel);
                g2.setPaint(fg);
                int h = 5;
                if (tickPhase > 0) {
                    h = 3;
                }
                g2.draw(new Line2D.Double(tickPt.x, baseY, tickPt.x, baseY - h));
                ra += (raScale*15.0)/60.0/60.0/raMajorsPerStep/raTicksPerMajor;
                if (++tickPhase == raTicksPerMajor) {
                    tickPhase = 0;
                }
            }
        }
        // The Dec. branches mirror the R.A. ones, with degrees, arcminutes or arcseconds as the
        // counting unit.
        if (decUnit.equals("d")) {
            // For Dec., the walk runs from the bottom-edge value bottomDec up to the top-edge value
            // topDec. Ticks are drawn from x = 0 to the right.
            firstTick = (int) Math.ceil(bottomDec/decScale*decMajorsPerStep*decTicksPerMajor);
            if (firstTick >= 0) {
                tickPhase  = firstTick%decTicksPerMajor;
            } else {
                // Example: bottomDec = -12.3, a 5 degree step and 1*5 ticks: firstTick =
                // ceil(-12.3) = -12 and tickPhase = 5 - 12 % 5 = 3, so the ticks at -12 and -11
                // are minor and the one at -10 is major.
                tickPhase  = decTicksPerMajor - (-firstTick)%decTicksPerMajor;
            }
            if (tickPhase >= decTicksPerMajor) { tickPhase = tickPhase%decTicksPerMajor; }
            // Converts the tick count back to degrees; in the example above, -12*5/1/5 = -12.0.
            double decd = firstTick*decScale/decMajorsPerStep/decTicksPerMajor;
            while (decd < topDec) {
                // The projection uses the left-edge R.A. leftRa so that only its y is needed.
                Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(leftRa, decd)), imagePanel);
                g2.setPaint(fg);
                // The same 5 px major and 3 px minor lengths as on the R.A. axis, drawn
                // horizontally here.
                int l = 5;
                if (tickPhase > 0) {
                    l = 3;
                }
                // Only the projected y is used; every Dec. tick starts at column 0 of the image
                // panel.
                g2.draw(new Line2D.Double(0.0, tickPt.y, l, tickPt.y));
                // One tick spacing in degrees: a 10 degree step over 2*5 ticks advances decd by 1.
                decd += decScale/decMajorsPerStep/decTicksPerMajor;
                if (++tickPhase == decTicksPerMajor) {
                    tickPhase = 0;
                }
            }
        } else if (decUnit.equals("m")) {
            // Arcminute branch: bottomDec*60 counts arcminutes, and the value is divided back by
            // 60 to get degrees.
            firstTick = (int) Math.ceil(bottomDec*60.0/decScale*decMajorsPerStep*decTicksPerMajor);
            if (firstTick >= 0) {
                tickPhase  = firstTick%decTicksPerMajor;
            } else {
                tickPhase  = decTicksPerMajor - (-firstTick)%decTicksPerMajor;
            }
            if (tickPhase >= decTicksPerMajor) { tickPhase = tickPhase%decTicksPerMajor; }
            double decd = firstTick*(decScale/60.0/decMajorsPerStep/decTicksPerMajor);
            while (decd < topDec) {
                Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(leftRa, decd)), imagePanel);
                g2.setPaint(fg);
                int l = 5;
                if (tickPhase > 0) {
                    l = 3;
                }
                g2.draw(new Line2D.Double(0.0, tickPt.y, l, tickPt.y));
                decd += decScale/60.0/decMajorsPerStep/decTicksPerMajor;
                if (++tickPhase == decTicksPerMajor) {
                    tickPhase = 0;
                }
            }
        } else if (decUnit.equals("s")) {
            // Arcsecond branch: bottomDec*3600 counts arcseconds; fractional steps such as 0.5
            // arcsec are allowed.
            firstTick = (int) Math.ceil(bottomDec*60.0*60.0/decScale*decMajorsPerStep*decTicksPerMajor);
            if (firstTick >= 0) {
                tickPhase  = firstTick%decTicksPerMajor;
            } else {
                tickPhase  = decTicksPerMajor - (-firstTick)%decTicksPerMajor;
            }
            if (tickPhase >= decTicksPerMajor) {tickPhase = tickPhase%decTicksPerMajor;}
            // Converts back to degrees; with a 0.5 arcsec step and 1 tick per step the spacing is
            // 0.5/3600 degrees.
            double decd = firstTick*(decScale/60.0/60.0/decMajorsPerStep/decTicksPerMajor);
            while (decd < topDec) {
                Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(leftRa, decd)), imagePanel);
                g2.setPaint(fg);
                int l = 5;
                if (tickPhase > 0) {
                    l = 3;
                }
                g2.draw(new Line2D.Double(0.0, tickPt.y, l, tickPt.y));
                decd += decScale/60.0/60.0/decMajorsPerStep/decTicksPerMajor;
                if (++tickPhase == decTicksPerMajor) {
                    tickPhase = 0;
                }
            }
        }
    }

    /**
     * Draws the spectral-axis ticks along the bottom row of the image panel. The parent's
     * isSpecPanel() chooses frequency mode, read from specSource, or wavelength mode, read from
     * the CellPanel's own header values. Both use the linear mapping value = crval3 + (pixel -
     * crpix3)*cdelt3, with the first pixel numbered 1.
     */
    static void drawSpectralTicks(final Graphics2D g2, final ImagePanel imagePanel) 
    {
        // ic counts every candidate value, drawn or not, so that major ticks keep a fixed place in
        // the sequence.
        int ic;

        // Set once, since every tick in both modes is white.
        g2.setPaint(Color.white);
        if (((CellPanel) imagePanel.getParent()).isSpecPanel()) {
            CellPanel p = ((CellPanel) imagePanel.getParent());
            // fL and fH are the values at pixels 1 and nz, converted from Hz to GHz.
            double fL = p.specSource.crval3 + (1.0-p.specSource.crpix3)*p.specSource.cdelt3;
            // fH is the value at pixel nz, the last spectral pixel.
            double fH = p.specSource.crval3 + (p.specSource.nz-p.specSource.crpix3)*p.specSource.cdelt3;
            fL /= 1e9;
            fH /= 1e9;
            // The loop counts down from ceil(fL) to floor(fH), so ticks cover the band between
            // them when frequency falls as pixel index grows (negative cdelt3). Example: fL =
            // 115.4 and fH = 114.6 GHz give 41 candidates, 116.00 down to 114.00.
            double fStart = Math.ceil(fL);
            double fEnd = Math.floor(fH);
            ic = 0;
            double y1 = imagePanel.height - 1;
            // Steps down in 0.05 GHz from ceil(fL) to floor(fH). Every 4th tick (0.2 GHz) is
            // major, matching the labels that drawSpectrumLabels puts on ic % 4 == 0.
            for (double freqGHz = fStart; freqGHz >= fEnd; freqGHz = freqGHz - 0.05) {
                // Converted back to Hz because crval3 and cdelt3 are in Hz.
                double freqHz = freqGHz*1e9;
                // This is the inverse of the pixel-to-value mapping. Ticks outside pixels [1,
                // nz) are skipped.
                double freqPx = (freqHz - p.specSource.crval3)/p.specSource.cdelt3 + p.specSource.crpix3;
                // Candidates outside pixels 1 to just below nz are skipped but still counted in
                // ic.
                if ((1.0 <= freqPx) && (freqPx < p.specSource.nz)) {
                    // ic % 4 == 0 marks every 0.2 GHz from the integer start fStart as major.
                    double tickLength = (ic % 4) == 0 ? 5.0 : 3.0;
                    // Pixel 1 maps to x = 0 and pixel nz to the full panel width. Example: nz =
                    // 101 and freqPx = 51 give x3 = 0.5*width.
                    double x3 = (freqPx - 1)/(p.specSource.nz - 1)*imagePanel.getSize().width;
                    g2.draw(new Line2D.Double(x3, y1, x3, y1-tickLength));
                }
                ic = ic + 1;
            }
        } else {
            // Wavelength mode uses the CellPanel's own crval3, crpix3 and cdelt3, with
            // linedata.length as the pixel count.
            CellPanel p = ((CellPanel) imagePanel.getParent());
            double wL100A = p.crval3 + (1.0 -p.crpix3)*p.cdelt3;
            double wR100A = p.crval3 + (p.linedata.length - p.crpix3)*p.cdelt3;
            // Dividing by 100 makes the loop below count in hundreds of the crval3 unit, so a 0.1
            // stride is 10 units.
            wL100A /= 100.0;
            wR100A /= 100.0;
            System.out.println("wlL100A, R100A = "+wL100A+", "+wR100A);
            // Unlike frequency, wavelength is walked upward, from floor of the first pixel's value
            // to ceil of the last, and values past either end are skipped.
            double wStart = Math.floor(wL100A);
            double wEnd = Math.ceil(wR100A);
            ic = 0;
            double y1 = imagePanel.height - 1;
            System.out.println("wl100AStart, End = "+wStart+", "+wEnd);
            for (double wl = wStart; wl <= wEnd; wl = wl + 0.1) {
                double wl100A = wl;
                // Inverse of the linear mapping. Example: crval3 = 6500, crpix3 = 1, cdelt3 = 2
                // and 101 pixels give a range of 65.00 to 67.00; wl = 65.1 gives wPx = (6510 -
                // 6500)/2 + 1 = 6.
                double wPx = (wl100A*100.0 - p.crval3)/p.cdelt3 + p.crpix3;
                System.out.println("wl100A, pix = "+wl100A+", "+wPx);
                if ((1.0 <= wPx) && (wPx < p.linedata.length)) {
                    System.out.println("   INSIDE********");
                    // Every fifth candidate, each 0.5 of a hundred units (50 units of crval3),
                    // gets a long tick.
                    double tickLength = (ic % 5) == 0 ? 5.0 : 3.0;
                    // Same pixel-to-x scaling as in frequency mode; the example above gives x3 =
                    // 5/100 of the width.
                    double x3 = (wPx - 1)/(p.linedata.length - 1)*imagePanel.getSize().width;
                    g2.draw(new Line2D.Double(x3, y1, x3, y1-tickLength));
                }
                // Counted whether or not the tick was drawn, which keeps the major ticks on whole
                // multiples of 0.5 from wStart.
                ic = ic + 1;
            }
        }
    }

    /**
     * Writes the numeric spectral labels below the image panel and then the axis title. Positions
     * add imagePanel.x and imagePanel.y, so g2 must use the coordinates in which the image panel
     * sits at that offset, while the tick methods draw relative to the panel's own origin.
     */
    final void drawSpectrumLabels(final Graphics2D g2, final ImagePanel imagePanel)
    {
        int ic;

        Color fg = Color.white;
        if (((CellPanel) imagePanel.getParent()).isSpecPanel()) {
            // One decimal place: 115.0 prints as 115.0 and 5.0 as " 5.0".
            String ticFmt = "%4.1f";
            CellPanel p = ((CellPanel) imagePanel.getParent());
            double fL = p.specSource.crval3 + (1.0-p.specSource.crpix3)*p.specSource.cdelt3;  // Frequency at the left most spectrum pixel.
            double fH = p.specSource.crval3 + (p.specSource.nz - p.specSource.crpix3)*p.specSource.cdelt3;
            fL /= 1e9;
            fH /= 1e9;
            double freqGHz = 0.0;
            double freqHz = 0.0;

            ic = 0;
            // Starts from the same ceil(fL), steps by the same 0.05 and labels on the same ic % 4
            // == 0 test as drawSpectralTicks, so each label sits on a major tick.
            freqGHz = Math.ceil(fL);
            double freqGHzEnd = Math.floor(fH);
            while (freqGHz >= freqGHzEnd) {
                freqHz = freqGHz*1e9;
                double freqPx = (freqHz - p.specSource.crval3)/p.specSource.cdelt3 + p.specSource.crpix3;
                if ((1.0 <= freqPx) && (freqPx < p.specSource.nz)) {
                    // The same pixel-to-x scaling as the ticks, taken from pixel 1 to nz across
                    // the panel width.
                    double x2 = (freqPx- 1)/(p.specSource.nz -1)*imagePanel.getSize().width;
                    g2.setPaint(fg);
                    if ((ic%4) == 0) {
                        // Formatting to one decimal hides any round-off left by the repeated 0.05
                        // subtractions.
                        AttributedString labelText = new AttributedString(String.format(ticFmt,freqGHz));
                        AttributedCharacterIterator labelIter = labelText.getIterator();
                        TextMeasurer measurer = new TextMeasurer(labelIter, g2.getFontRenderContext());
                        // The width is measured with g2's font render context and the default
                        // font, and half of it is subtracted to center the label on the tick.
                        float labelWidth = measurer.getAdvanceBetween(labelIter.getBeginIndex(), labelIter.getEndIndex());
                        // The baseline sits 15 px below the bottom edge of the image panel.
                        g2.drawString(labelIter, imagePanel.x + (int)x2 - (int)labelWidth/2, imagePanel.y + imagePanel.height + 15);
                    }
                }
                ic = ic + 1;
                // Descends in 0.05 GHz steps, matching the tick loop, so ic stays in step with it.
                freqGHz = freqGHz-.05;
            }

            // Axis title, centered between the margins of the spectrum panel.
            String titleSpectrum = String.format("%s", "Frequency (GHz)");
            AttributedString spectTitleS = new AttributedString(titleSpectrum);
            AttributedCharacterIterator spectTitleI = spectTitleS.getIterator();
            TextMeasurer tmSpectTitle = new TextMeasurer(spectTitleI, g2.getFontRenderContext());
            float widthSpectTitle = tmSpectTitle.getAdvanceBetween(spectTitleI.getBeginIndex(), spectTitleI.getEndIndex());
            // Centers the title between the margins of the spectrum panel. Example: width 600 with
            // margins 80 and 20 gives 80 + 500/2 = 330, minus half the title width.
            int wSpectTitleLabel = p.specSource.viewList.marginLeft + (p.specSource.width - p.specSource.viewList.marginLeft - p.specSource.viewList.marginRight)/2-(int)widthSpectTitle/2;
            // The title baseline is set 40 px below the line at height - marginBottom.
            int hSpectTitleLabel = p.specSource.height - p.specSource.viewList.marginBottom;
            drawTitle(wSpectTitleLabel, hSpectTitleLabel+40, 0.0, spectTitleS, g2);
        } else {
            // Integer labels: the value in hundreds is multiplied by 100 before printing.
            String ticFmt = "%4d";
            CellPanel p = ((CellPanel) imagePanel.getParent());
            double wwL = p.crval3 + (1.0 -p.crpix3)*p.cdelt3;        //  Wavelength at the left most spectrum pixel.
            double waH = p.crval3 + (p.linedata.length - p.crpix3)*p.cdelt3;
            wwL /= 100.0;
            waH /= 100.0;
            double wl100A = 0.0;

            ic = 0;
            // Same floor start, ceil end and 0.1 stride as the wavelength ticks, so ic matches
            // drawSpectralTicks.
            wl100A = Math.floor(wwL);
            double wl100AEnd2 = Math.ceil(waH);

            while (wl100A <= wl100AEnd2) {
                double wch = wl100A*100.0;  // 100 * Wavelength in Angstroms.

                // Same inverse mapping as the ticks; the example crval3 = 6500, cdelt3 = 2 puts
                // 65.5 at pixel 26.
                double wPx = (wch - p.crval3)/p.cdelt3 + p.crpix3;
                System.out.println("*!*!*!*!*!**!*!*!*!*!**!*!*!**!");
                System.out.println("wl100A, pix = "+wl100A+", "+wPx);
                if ((1.0 <= wPx) && (wPx < p.linedata.length)) {
                    double x2 = (wPx - 1)/(p.linedata.length -1)*imagePanel.getSize().width;
                    g2.setPaint(fg);
                    // Every fifth candidate, matching the long ticks, gets a label.
                    if ((ic%5) == 0) {
                        System.out.println("#######IN#########    wl100A, pix = "+wl100A+", "+wPx);
                        // The 0.01 added before truncation lifts values that repeated 0.1
                        // additions leave just below a step: 65.4999999 becomes 6550 rather than
                        // 6549.
                        AttributedString labelText = new AttributedString(String.format(ticFmt,(int)((wl100A+0.01)*100.0)));
                        AttributedCharacterIterator labelIter = labelText.getIterator();
                        TextMeasurer measurer = new TextMeasurer(labelIter, g2.getFontRenderContext());
                        float labelWidth = measurer.getAdvanceBetween(labelIter.getBeginIndex(), labelIter.getEndIndex());
                        // Same 15 px drop and centering as the frequency labels.
                        g2.drawString(labelIter, imagePanel.x + (int)x2 - (int)labelWidth/2, imagePanel.y + imagePanel.height + 15);
                    }
                }
                ic = ic + 1;
                // Ascends in 0.1 steps to keep ic in step with the tick loop.
                wl100A = wl100A+.1;
            }

            // Axis title, centered between the margins of the cell panel.
            String titleSpectrum = String.format("%s", "Wavelength (A)");
            AttributedString spectTitleS = new AttributedString(titleSpectrum);
            AttributedCharacterIterator spectTitleI = spectTitleS.getIterator();
            TextMeasurer tmSpectTitle = new TextMeasurer(spectTitleI, g2.getFontRenderContext());
            float widthSpectTitle = tmSpectTitle.getAdvanceBetween(spectTitleI.getBeginIndex(), spectTitleI.getEndIndex());
            // Centers the title between the cell panel's own margins, since wavelength data
            // belongs to this panel rather than to specSource.
            int wSpectTitleLabel = p.viewList.marginLeft + (p.width - p.viewList.marginLeft - p.viewList.marginRight)/2-(int)widthSpectTitle/2;
            int hSpectTitleLabel = p.height - p.viewList.marginBottom;
            drawTitle(wSpectTitleLabel, hSpectTitleLabel+40, 0.0, spectTitleS, g2);
        }
    }

    /**
     * Writes R.A. labels below the image panel, one per step boundary; drawSkyTicks gives each of
     * those boundaries a major tick. Labels read as hours, hours and minutes, or hours, minutes
     * and seconds with a fractional part, depending on the step found.
     */
    final void drawRaLabels (final Graphics2D g2, final ImagePanel imagePanel)
    {
        int tI, tIbase;
        
        Color fg = Color.white;
        CellPanel cellPanel = (CellPanel) imagePanel.getParent();
        
        Point2D.Double imageTopLeft = cellPanel.pixelToCell(new Point(0,0), imagePanel);
        Point2D.Double imageTopRight = cellPanel.pixelToCell(new Point(imagePanel.getSize().width - 1,0), imagePanel);
        Point2D.Double imageBottomLeft = cellPanel.pixelToCell(new Point(0,imagePanel.getSize().height - 1), imagePanel);
        Point2D.Double imageBottomRight = cellPanel.pixelToCell(new Point(imagePanel.getSize().width - 1,imagePanel.getSize().height - 1), imagePanel);
        Point2D.Double wcsTopLeft = cellPanel.pixelToSky(imageTopLeft);
        Point2D.Double wcsTopRight = cellPanel.pixelToSky(imageTopRight);
        Point2D.Double wcsBottomLeft = cellPanel.pixelToSky(imageBottomLeft);
        Point2D.Double wcsBottomRight = cellPanel.pixelToSky(imageBottomRight);
        // Only the R.A. span is needed here; the step search below repeats the one in
        // drawSkyTicks.
        double raR = Math.abs(wcsBottomLeft.x - wcsBottomRight.x);
        boolean raUnitFound;
        double raRh = raR/15.0;
        double raRm = raRh*60.0;
        double raRs = raRm*60.0;
        double raScale = 1.0;
        double[] raUnits = {12.0, 8.0, 6.0, 4.0, 3.0, 2.0, 1.0};
        String raUnit = "h";
        raUnitFound = false;
        // Example: a span of 40 degrees, 2.67 h, passes at the 1 h step only (2.67/2 is 1.33), so
        // labels fall every hour.
        for (final double val : raUnits) {
            if ((raRh/val) > 2.0) {
                raScale = val;
                raUnitFound = true;
                raUnit = "h";
                break;
            }
        }
        // Minute steps, used when no hour step fits.
        if (! raUnitFound) {
            double[] raUnits2 = {30.0, 20.0, 10.0, 5.0, 2.0, 1.0};
            for (final double val2 : raUnits2) {
                if ((raRm/val2) > 2.0) {
                    raScale = val2;
                    raUnitFound = true;
                    raUnit = "m";
                    break;
                }
            }
        }
        // Same decade search over seconds as in drawSkyTicks.
        if (! raUnitFound) {
            double pow = 1.0;
            while (! raUnitFound) {
                double[] raUnits3 = {30.0, 20.0, 10.0, 5.0, 2.0, 1.0};
                for (final double val3 : raUnits3) {
                    if ((raRs/val3)*pow > 2.0) {
                        raScale = val3/pow;
                        raUnitFound = true;
                        raUnit = "s";
                        break;
                    }
                }
                pow = pow*10.0;
            }
        }
        // With an angle of 0, sinT = 0 and cosT = 1, so both transforms are pure vertical shifts.
        // The digit font moves down 8 px and the unit font moves up 8 px. Combined with yDash = -8
        // in the draw call, the digits sit at +15 and the letters sit 16 px higher.
        double sinT = Math.sin(0.0);
        double cosT = Math.cos(0.0);
        double xDash = -sinT*8.0;
        double yDash = -cosT*8.0;
        double[] t2 = { cosT, -sinT, sinT, cosT, -xDash, -yDash };
        double[] t3 = { cosT, -sinT, sinT, cosT, xDash, yDash };
        // Digits are 12 point and unit letters 8 point; each font carries the shift set by the
        // transforms above.
        Font digitFont = new Font("aerial", Font.PLAIN, 12);
        AffineTransform a1 = new AffineTransform(t2);
        digitFont = digitFont.deriveFont(a1);
        // The smaller font is used for the h, m and s letters.
        Font unitFont = new Font("aerial", Font.PLAIN, 8);
        AffineTransform a2 = new AffineTransform(t3);
        unitFont = unitFont.deriveFont(a2);         
        double topDec = wcsTopLeft.y;
        double bottomDec = wcsBottomLeft.y;
        double leftRa = wcsBottomLeft.x;
        double rightRa = wcsBottomRight.x;
        // The same 360 degree shift as in drawSkyTicks, keeping both edges in one turn for the
        // upward walk.
        if (rightRa < 0.0) { leftRa += 360.0; rightRa += 360.0; }
        if (raUnit.equals("h")) {
            // Rounds the right-edge hour up to a multiple of the step. ra is the same hour in
            // degrees, kept before the display value wraps at 24.
            tI = (int) Math.round(Math.ceil(rightRa/15.0/raScale)*raScale);
            // Example: rightRa = 150.2 with a 2 h step: 150.2/15/2 = 5.007, rounded up to 6 and
            // times 2, gives tI = 12 and ra = 180 degrees, labelled 12h.
            double ra = tI*15.0;
            // Example: rightRa = 350 with a 1 h step rounds up to 24, so ra = 360 while the label
            // reads 0h.
            if (tI >= 24) tI = tI - 24;
            while (ra < leftRa) {
                // "%2dh" yields three characters: two digits at indices 0 and 1, and the letter at
                // index 2, which the font ranges below rely on.
                String label = String.format("%2dh",tI);
                AttributedString labelText = new AttributedString(label);
                labelText.addAttribute(TextAttribute.FONT, digitFont, 0, 2);
                labelText.addAttribute(TextAttribute.FONT, unitFont, 2, 3);
                AttributedCharacterIterator labelIter = labelText.getIterator();
                TextMeasurer measurer = new TextMeasurer(labelIter, g2.getFontRenderContext());
                float labelWidth = measurer.getAdvanceBetween(labelIter.getBeginIndex(), labelIter.getEndIndex());
                // Only the projected x is used, to center the label over its tick.
                Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(ra, bottomDec)), imagePanel);
                g2.setPaint(fg);                
                // The label is centered on the tick and its baseline set by yDash and the font
                // shifts described above.
                g2.drawString(labelIter, imagePanel.x + tickPt.x - (int)labelWidth/2, imagePanel.y + imagePanel.height + 15+(int)yDash);
                // ra and the displayed hour advance together, ra in degrees and tI in whole hours.
                ra += raScale*15.0;
                // The hour wraps at 24 after each step, just as it did for the first label.
                tI = tI + (int) Math.round(raScale);
                if (tI >= 24) tI = tI - 24;
            }
        } else if (raUnit.equals("m")) {
            // Splits the right edge into whole hours tIh and leftover minutes tIm. Example:
            // rightRa = 150.3 gives 10.02 h, so tIh = 10 and tIm = 1.2; a 5 m step rounds up to tI
            // = 5, ra = 15*(10 + 5/60) = 151.25 degrees, labelled 10h05m.
            int tIh = (int) (rightRa/15.0);
            double tIm = 60*(rightRa/15.0 - tIh);
            tI = (int) Math.round(Math.ceil(tIm/raScale)*raScale);
            double ra = 15.0*(tIh + tI/60.0);
            // Carries a rounded-up 60 m into the hour: tIm = 57.3 with a 5 m step gives 60, shown
            // as the next hour and 00m. ra was computed before the carry, so it is already
            // correct.
            if (tI >= 60) { tIh = ++tIh; tI = tI - 60; }
            if (tIh >= 24) tIh = tIh - 24;
            while (ra < leftRa) {
                // Six characters: digits at 0 and 1, h at 2, digits at 3 and 4, m at 5, matching
                // the font ranges below.
                String label = String.format("%2dh%02dm",tIh,tI);
                AttributedString labelText = new AttributedString(label);
                labelText.addAttribute(TextAttribute.FONT, digitFont, 0, 2);
                labelText.addAttribute(TextAttribute.FONT, unitFont, 2, 3);
                labelText.addAttribute(TextAttribute.FONT, digitFont, 3, 5);
                labelText.addAttribute(TextAttribute.FONT, unitFont, 5, 6);
                AttributedCharacterIterator labelIter = labelText.getIterator();
                TextMeasurer measurer = new TextMeasurer(labelIter, g2.getFontRenderContext());
                float labelWidth = measurer.getAdvanceBetween(labelIter.getBeginIndex(), labelIter.getEndIndex());
                Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(ra, bottomDec)), imagePanel);
                g2.setPaint(fg);
                g2.drawString(labelIter, imagePanel.x + tickPt.x - (int)labelWidth/2, imagePanel.y + imagePanel.height + 15+(int)yDash);
                // One step in degrees: raScale minutes times 15/60.
                ra += raScale*15.0/60.0;
                // Minute steps are whole numbers, so rounding keeps tI exact; the carries below
                // wrap minutes into hours and hours at 24.
                tI = tI + (int) Math.round(raScale);
                if (tI >= 60) { tIh = ++tIh; tI = tI - 60; }
                if (tIh >= 24) tIh = tIh - 24;              
            }
        } else if (raUnit.equals("s")) {
            // Splits the right edge into hours, whole minutes and seconds. Example: rightRa =
            // 150.3 gives tIh = 10, tIm = 1 and tIs = 12.
            int tIh = (int) (rightRa/15.0);
            int tIm  = (int) (60*(rightRa/15.0 - tIh));
            double tIs = 60*(60*(rightRa/15.0 - tIh) - tIm);
            // Whole-second steps are labelled with integers; finer steps go to the branch below
            // that adds a fractional part.
            if (raScale >= 1.0) {
                tIbase = (int) Math.ceil(tIs/raScale);
                tI = (int) Math.round(tIbase*raScale + 0);
                // Example continued: a 10 s step rounds 12 s up to 20, so ra = 15*(10 + (1 +
                // 20/60)/60) and the label reads 10h01m20s.
                double ra = 15.0*(tIh + (tIm + tI/60.0)/60.0);
                // Carries run from seconds to minutes to hours, so a rounded-up 60 s can ripple up
                // to the hour.
                if (tI >= 60) { tIm = ++tIm; tI = tI - 60; }
                if (tIm >= 60) { tIh = ++tIh; tIm = tIm - 60; }
                if (tIh >= 24) tIh = tIh - 24;
                while (ra < leftRa) {
                    // Nine characters, split into digits and unit letters by the six font ranges
                    // below.
                    String label = String.format("%2dh%02dm%02ds",tIh,tIm,tI);
                    AttributedString labelText = new AttributedString(label);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 0, 2);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 2, 3);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 3, 5);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 5, 6);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 6, 8);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 8, 9);                   
                    AttributedCharacterIterator labelIter = labelText.getIterator();
                    TextMeasurer measurer = new TextMeasurer(labelIter, g2.getFontRenderContext());
                    float labelWidth = measurer.getAdvanceBetween(labelIter.getBeginIndex(), labelIter.getEndIndex());
                    Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(ra, bottomDec)), imagePanel);
                    g2.setPaint(fg);
                    g2.drawString(labelIter, imagePanel.x + tickPt.x - (int)labelWidth/2, imagePanel.y + imagePanel.height + 15+(int)yDash);
                    // One step in degrees: raScale seconds times 15/3600.
                    ra += raScale*15.0/60.0/60.0;
                    tI = tI + (int) Math.round(raScale + 0);
                    if (tI >= 60) { tIm = ++tIm; tI = tI - 60; }
                    if (tIm >= 60) { tIh = ++tIh; tIm = tIm - 60; }
                    if (tIh >= 24) tIh = tIh - 24;
                }
            } else {
                // seconds holds the exact unrounded value. tIi is its whole part and tIfr its fraction
                // in units of the last shown digit.
                tIbase = (int) Math.ceil(tIs/raScale);
                double seconds = tIbase*raScale;
                double ra = 15.0*(tIh + (tIm + seconds/60.0)/60.0);
                int tIi = (int) seconds;
                // tIf is the number of fraction digits and tImod is 10 to that power. Example: a
                // 0.2 s step needs 1 digit (tImod 10), a 0.05 s step needs 2 (tImod 100). Steps
                // below 0.000001 keep the defaults of 1 and 10.
                int tIf = 1;
                int tImod = 10;
                if (raScale >= .1) {
                    tIf = 1; tImod = 10;
                } else if (raScale >= .01) {
                    tIf = 2; tImod = 100;
                } else if (raScale >= .001) {
                    tIf = 3; tImod = 1000;
                } else if (raScale >= .0001) {
                    tIf = 4; tImod = 10000;
                } else if (raScale >= .00001) {
                    tIf = 5; tImod = 100000;
                } else if (raScale >= .000001) {
                    tIf = 6; tImod = 1000000;
                }
                // Fractional part of the seconds, in units of the last shown digit.
                int tIfr = (int) Math.round((seconds - tIi)/Math.pow(10,-(tIf)));
                // A fraction that rounds up to tImod carries into the seconds. Example: seconds =
                // 12.96 with one digit gives 9.6, which rounds to 10, so tIi becomes 13 and tIfr
                // 0.
                if (tIfr >= tImod) { tIi = ++tIi; tIfr = tIfr - tImod; }
                // seconds loses 60 along with tIi, so seconds - tIi still gives the fraction in
                // the steps that follow.
                if (tIi >= 60) { tIm = ++tIm; tIi = tIi - 60; seconds -= 60; }
                if (tIm >= 60) { tIh = ++tIh; tIm = tIm - 60; }
                if (tIh >= 24) { tIh = tIh - 24; }
                String tD = "";
                int tZml = 0;
                // tZml is the number of leading zeros in the fraction. Example: with tIf = 2 and
                // tIfr = 5, log10(5) floors to 0, so one zero is added and the label ends in .05;
                // for tIfr = 0, tIf - 1 zeros come before the 0.
                if (tIfr > 0) {
                    tZml = tIf - 1 - (int) Math.floor(Math.log10(tIfr));
                } else {
                    tZml = tIf - 1;
                }
                for (int j=0;j<tZml;j++)
                    tD = tD+"0";
                while (ra < leftRa) {
                    // The label ends with a dot, tZml zeros and tIfr, so the fraction always shows
                    // exactly tIf digits.
                    String label = String.format("%2dh%02dm%02ds.%s%d",tIh,tIm,tIi,tD,tIfr);
                    AttributedString labelText = new AttributedString(label);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 0, 2);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 2, 3);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 3, 5);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 5, 6);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 6, 8);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 8, 9);
                    // Index 9 is the dot; with it, the tIf fraction digits that follow, through
                    // index 9 + tIf, get the digit font.
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 9, 8+tIf+2);                     
                    AttributedCharacterIterator labelIter = labelText.getIterator();
                    TextMeasurer measurer = new TextMeasurer(labelIter, g2.getFontRenderContext());
                    float labelWidth = measurer.getAdvanceBetween(labelIter.getBeginIndex(), labelIter.getEndIndex());
                    Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(ra, bottomDec)), imagePanel);
                    g2.setPaint(fg);
                    g2.drawString(labelIter, imagePanel.x + tickPt.x - (int)labelWidth/2, imagePanel.y + imagePanel.height + 15+(int)yDash);
                    // ra and seconds advance by the same step, one in degrees and one in seconds
                    // of time.
                    ra += raScale*15.0/60.0/60.0;
                    seconds += raScale;
                    // The fraction is recomputed from seconds on each step instead of being
                    // accumulated, so rounding does not build up across labels.
                    tIfr = (int) Math.round((seconds - tIi)/Math.pow(10,-(tIf)));
                    // The same carry chain as before the loop: the fraction into seconds, seconds
                    // into minutes, minutes into hours, and hours wrap at 24.
                    if (tIfr >= tImod) { tIi = ++tIi; tIfr = tIfr - tImod; }
                    if (tIi >= 60) { tIm = ++tIm; tIi = tIi - 60; seconds -= 60; }
                    if (tIm >= 60) { tIh = ++tIh; tIm = tIm - 60; }
                    if (tIh >= 24) { tIh = tIh - 24; }
                    // The leading zeros are rebuilt for the next label from its new fraction.
                    tD = "";
                    if (tIfr > 0) {
                        tZml = tIf - 1 - (int) Math.floor(Math.log10(tIfr));
                    } else {
                        tZml = tIf - 1; 
                    }
                    for (int j=0;j<tZml;j++)
                        tD = tD+"0";                                    
                }
            }
        }                                                                           
    
        // The R.A. title is centered between the cell panel's margins, 40 px below the line at
        // height - marginBottom.
        String title = String.format("%s", "R.A. (J2000)");
        AttributedString rATitleS = new AttributedString(title);
        AttributedCharacterIterator rATitleI = rATitleS.getIterator();
        TextMeasurer tmRATitle = new TextMeasurer(rATitleI, g2.getFontRenderContext());
        float widthRATitle = tmRATitle.getAdvanceBetween(rATitleI.getBeginIndex(), rATitleI.getEndIndex());
        int wRATitleLabel = cellPanel.viewList.marginLeft + (cellPanel.width - cellPanel.viewList.marginLeft - cellPanel.viewList.marginRight)/2-(int)widthRATitle/2;
        int hRATitleLabel = cellPanel.height - cellPanel.viewList.marginBottom;
        // drawTitle puts its font onto rATitleS itself before drawing.
        drawTitle(wRATitleLabel, hRATitleLabel+40, 0.0, rATitleS, g2);
    }

    /**
     * Writes Dec. labels to the left of the image panel, right-aligned 2 px before its left edge.
     * The value is kept as a sign flag plus unsigned degree, minute, second and fraction counters,
     * so the walk upward through negative values shrinks the magnitude until it crosses zero.
     */
    final void drawDecLabels(final Graphics2D g2, final ImagePanel imagePanel)
    {
        int tI;
        
        Color fg = Color.white;
        CellPanel cellPanel = (CellPanel) imagePanel.getParent();
        
        Point2D.Double imageTopLeft = cellPanel.pixelToCell(new Point(0,0), imagePanel);
        Point2D.Double imageTopRight = cellPanel.pixelToCell(new Point(imagePanel.getSize().width - 1,0), imagePanel);
        Point2D.Double imageBottomLeft = cellPanel.pixelToCell(new Point(0,imagePanel.getSize().height - 1), imagePanel);
        Point2D.Double imageBottomRight = cellPanel.pixelToCell(new Point(imagePanel.getSize().width - 1,imagePanel.getSize().height - 1), imagePanel);
        Point2D.Double wcsTopLeft = cellPanel.pixelToSky(imageTopLeft);
        Point2D.Double wcsTopRight = cellPanel.pixelToSky(imageTopRight);
        Point2D.Double wcsBottomLeft = cellPanel.pixelToSky(imageBottomLeft);
        Point2D.Double wcsBottomRight = cellPanel.pixelToSky(imageBottomRight);
        // Only the Dec. span along the left edge drives the step search, which repeats the one in
        // drawSkyTicks.
        double decR = Math.abs(wcsTopLeft.y - wcsBottomLeft.y);
        boolean decUnitFound;
        double decRd = decR;
        double decRm = decR*60.0;
        double decRs = decRm*60.0;
        double decScale = 1.0;
        // Degree steps largest first; as for R.A., the first one that fits more than twice wins.
        double[] decUnits = {30.0, 20.0, 10.0, 5.0, 2.0, 1.0};
        String decUnit = "d";
        decUnitFound = false;
        for (final double val : decUnits) {
            if ((decRd/val) > 2.0) {
                decScale = val;
                decUnitFound = true;
                decUnit = "d";
                break;
            }
        }
        if (! decUnitFound) {
            double[] decUnits2 = {30.0, 20.0, 10.0, 5.0, 2.0, 1.0};
            for (final double val2 : decUnits2) {
                if ((decRm/val2) > 2.0) {
                    decScale = val2;
                    decUnitFound = true;
                    decUnit = "m";
                    break;
                }
            }
        }
        if (! decUnitFound) {
            double pow = 1.0;
            while (! decUnitFound) {
                double[] decUnits3 = {30.0, 20.0, 10.0, 5.0, 2.0, 1.0};
                for (final double val3 : decUnits3) {
                    if ((decRs/val3)*pow > 2.0) {
                        decScale = val3/pow;
                        decUnitFound = true;
                        decUnit = "s";
                        break;
                    }
                }
                pow = pow*10.0;
            }
        }
        double sinT = Math.sin(0.0);
        double cosT = Math.cos(0.0);
        double xDash = -sinT*8.0;
        double yDash = -cosT*8.0;
        double[] t2 = { cosT, -sinT, sinT, cosT, -xDash, -yDash };
        double[] t3 = { cosT, -sinT, sinT, cosT, xDash, yDash };
        Font digitFont = new Font("aerial", Font.PLAIN, 12);
        AffineTransform a1 = new AffineTransform(t2);
        digitFont = digitFont.deriveFont(a1);
        Font unitFont = new Font("aerial", Font.PLAIN, 8);
        AffineTransform a2 = new AffineTransform(t3);
        unitFont = unitFont.deriveFont(a2);         
        double topDec = wcsTopLeft.y;
        double bottomDec = wcsBottomLeft.y;
        double leftRa = wcsBottomLeft.x;
        double rightRa = wcsBottomRight.x;
        // Only leftRa is used below, as the R.A. at which each Dec. value is projected.
        if (rightRa < 0.0) { leftRa += 360.0; }
        if (decUnit.equals("d")) {
            // First multiple of the step at or above the bottom edge. Example: bottomDec = -12.3
            // with a 5 degree step gives ceil(-2.46) = -2, so dec = -10, labelled -10d.
            double dec = Math.ceil(bottomDec/decScale)*decScale;
            tI = (int) Math.round(dec);
            int tIa = Math.abs(tI);
            while (dec < topDec) {
                String s;
                // Zero gets a blank sign, so every label keeps the same four characters: sign, two
                // digits and d.
                if (tI == 0L) { s = " "; }
                else if (tI > 0) { s = "+"; }
                else { s = "-"; }
                String label = String.format("%s%2dd",s,tIa);
                AttributedString labelText = new AttributedString(label);
                // The sign and digits (indices 0 to 2) use the digit font and the d at index 3
                // uses the unit font.
                labelText.addAttribute(TextAttribute.FONT, digitFont, 0, 3);
                labelText.addAttribute(TextAttribute.FONT, unitFont, 3, 4);
                AttributedCharacterIterator labelIter = labelText.getIterator();
                TextMeasurer measurer = new TextMeasurer(labelIter, g2.getFontRenderContext());
                float labelWidth = measurer.getAdvanceBetween(labelIter.getBeginIndex(), labelIter.getEndIndex());
                Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(leftRa, dec)), imagePanel);
                g2.setPaint(fg);
                // Right-aligned: the label ends 2 px left of the image, and its baseline sits 6 px
                // below the projected point.
                g2.drawString(labelIter, imagePanel.x - (int)labelWidth - 2, imagePanel.y + tickPt.y + 6);
                dec += decScale;
                // Degree steps are whole, so tI moves by the rounded step and its magnitude is
                // recomputed for the next label.
                tI = tI + (int) Math.round(decScale);
                tIa = Math.abs(tI);
            }
        } else if (decUnit.equals("m")) {
            // First multiple of the arcminute step at or above the bottom edge, turned back into
            // degrees.
            double dec = Math.ceil(bottomDec*60.0/decScale)*(decScale/60.0);
            int tIdeg = (int) Math.floor(Math.abs(dec));
            int tIarcm;
            String s;
            boolean tISign;
            // tISign true means the magnitude grows as dec rises (zero and positive values); false
            // means it shrinks toward zero.
            if (dec > 0.0) {
                tISign = true;
                // Positive case, rounded up. Example: bottomDec = 12.27 with a 10 m step gives
                // tIdeg = 12 and ceil(0.27*60/10)*10 = 20, labelled +12d20m.
                tIarcm = (int) (Math.ceil((Math.abs(bottomDec) - tIdeg)*60.0/decScale)*decScale);
                if (tIarcm >= 60) { tIdeg = ++tIdeg; tIarcm = tIarcm - 60; }
            } else {
                tISign = false;
                // Negative case, rounded down, because moving up toward zero shrinks the
                // magnitude. Example: bottomDec = -12.27 with a 10 m step gives dec = -12.1667,
                // tIdeg = 12 and floor(1.62)*10 = 10, labelled -12d10m.
                tIarcm = (int) (Math.floor((Math.abs(bottomDec) - tIdeg)*60.0/decScale)*decScale);
                // A negative minute count borrows a degree, or flips to the positive side when no
                // degrees are left.
                if (tIarcm < 0L) {
                    if (tIdeg == 0L) {
                        tIarcm = -tIarcm;
                        tISign = true;
                        if (tIarcm >= 60) { tIdeg = ++tIdeg; tIarcm = tIarcm - 60; }
                    } else {
                        tIdeg = --tIdeg;
                        tIarcm = tIarcm + 60;
                    }
                }
                // Exact zero is treated as positive so that the next step counts upward.
                if (tIdeg == 0L && tIarcm == 0L) { tISign = true; }
            }
                                                                        
            while (dec < topDec) {
                // The sign character follows dec itself; only zero gets a blank.
                if (tIdeg == 0L && tIarcm == 0L) { s = " "; }
                else if (dec >= 0) { s = "+"; }
                else { s = "-"; }
                // Seven characters: sign and digits, d, two minute digits, m.
                String label = String.format("%s%2dd%02dm",s,tIdeg,tIarcm);
                AttributedString labelText = new AttributedString(label);
                labelText.addAttribute(TextAttribute.FONT, digitFont, 0, 3);
                labelText.addAttribute(TextAttribute.FONT, unitFont, 3, 4);
                labelText.addAttribute(TextAttribute.FONT, digitFont, 4, 6);
                labelText.addAttribute(TextAttribute.FONT, unitFont, 6, 7);
                AttributedCharacterIterator labelIter = labelText.getIterator();
                TextMeasurer measurer = new TextMeasurer(labelIter, g2.getFontRenderContext());
                float labelWidth = measurer.getAdvanceBetween(labelIter.getBeginIndex(), labelIter.getEndIndex());
                Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(leftRa, dec)), imagePanel);
                g2.setPaint(fg);
                g2.drawString(labelIter, imagePanel.x - (int)labelWidth - 2, imagePanel.y + tickPt.y + 6);
                // Moves the magnitude one step: up on the positive side, down on the negative
                // side.
                if (tISign) {
                    tIarcm += (int) Math.round(decScale);
                    if (tIarcm >= 60L) { tIdeg = ++tIdeg; tIarcm = tIarcm - 60; }
                } else {
                    // Example: from -12d00m a 10 m step gives -10, which borrows a degree to make
                    // -11d50m. From -0d10m it gives 0 at zero degrees, which turns tISign true, so
                    // the next label is " 0d00m" and the one after +0d10m.
                    tIarcm -= (int) Math.round(decScale);
                    if (tIarcm < 0L) {
                        if (tIdeg == 0L) {
                            tIarcm = -tIarcm;
                            tISign = true;
                            if (tIarcm >= 60) { tIdeg = ++tIdeg; tIarcm = tIarcm - 60; }
                        } else {
                            tIdeg = --tIdeg;
                            tIarcm = tIarcm + 60;
                        }
                    }
                    if (tIdeg == 0L && tIarcm == 0L) { tISign = true; }
                }
                // dec advances in degrees alongside the counters and stops the loop at topDec.
                dec += decScale/60.0;
            }
        } else if (decUnit.equals("s")) {
            // First multiple of the arcsecond step at or above the bottom edge, in degrees.
            double dec = Math.ceil(bottomDec*60.0*60.0/decScale)*(decScale/60.0/60.0);
            int tIdeg = (int) Math.floor(Math.abs(dec));
            int tIm = 0;
            int tIs = 0;
            int tIfr = 0;
            String s;
            boolean tISign = dec > 0.0 ? true : false;
            int tIf = 0;
            // Fraction digits come from the step: 0.2 gives floor(log10) = -1, so 1 digit and
            // tImod = 10; 0.05 gives -2, so 2 digits and tImod = 100; whole steps get none.
            if (decScale < 1.0) { tIf = Math.abs((int) Math.floor(Math.log10(decScale))); }
            int tImod = 1;
            for (int j=0;j<tIf;j++)
            tImod  = tImod*10;
            if (tISign) {
                // Positive case. Example: bottomDec = 0.5034 with a 2 arcsec step: 1812.24/2
                // rounds up to 907, so x = 1814, tIm = 30 and tIs = 14, labelled +0d30m14s.
                double x = Math.ceil((Math.abs(bottomDec) - tIdeg)*60.0*60.0/decScale)*decScale;
                tIm = (int) (x/60.0);
                tIs = (int) x - tIm*60;
                if (tIf > 0) {
                    // The fraction is what remains of x after whole seconds, scaled to tIf digits
                    // and rounded; a result of tImod carries into the seconds.
                    tIfr = (int) Math.round((x - tIm*60 - tIs)*tImod);
                    if (tIfr >= tImod) { tIs = ++tIs; tIfr -= tImod; }
                }
                if (tIs >= 60) { tIm = ++tIm; tIs -= 60; }
                if (tIm >= 60) { tIdeg = ++tIdeg; tIm -= 60; }
            } else {
                // Negative case, rounded down for the same reason as the arcminute branch.
                double x = Math.floor((Math.abs(bottomDec) - tIdeg)*60.0*60.0/decScale)*decScale;
                tIm = (int) (x/60.0);
                tIs = (int) x - tIm*60;
                if (tIf > 0) {
                    tIfr = (int) Math.round((x - tIm*60 - tIs)*tImod);
                    // Each negative field borrows from the field above it, or flips to the
                    // positive side when every higher field is zero.
                    if (tIfr < 0L) {
                        if (tIdeg == 0L && tIm == 0L && tIs == 0L) {
                            tIfr = -tIfr;
                            tISign = true;
                            if (tIfr >= tImod) { tIs = ++tIs; tIfr = tIfr - tImod; } 
                        } else {
                            tIs -= 1;
                            tIfr += tImod;
                        }
                    }
                }
                if (tIs < 0L) {
                    if (tIdeg == 0L && tIm == 0L) {
                        tIs = -tIs;
                        tISign = true;
                        if (tIs >= 60L) { tIm = ++tIm; tIs = tIs - 60; }
                    } else {
                        tIm -= 1;
                        tIs += 60;
                    }
                }
                if (tIm < 0L) {
                    if (tIdeg == 0L) {
                        tIm = -tIm;
                        tISign = true;
                        if (tIm >= 60L) { tIdeg = ++tIdeg; tIm -= 60; }
                    } else { 
                        tIdeg -= 1;
                        tIm += 60;
                    } 
                }                   
                // Exact zero, including the fraction when there is one, counts as positive.
                if (tIf == 0L) {
                    if (tIdeg == 0L && tIm == 0L && tIs == 0L) { tISign = true; }
                } else {
                    if (tIdeg == 0L && tIm == 0L && tIs == 0L && tIfr == 0L) { tISign = true; }
                }                   
            }
            while (dec < topDec) {
                // Whole-second steps get integer labels; finer steps add a dot and a zero-padded
                // fraction.
                if (decScale >= 1.0) {
                    // A zero value gets a blank sign; otherwise the sign follows the true value dec,
                    // not tISign.
                    if (tIdeg == 0 && tIm == 0L && tIs == 0L) {s = " ";} else if (dec >= 0) {s = "+";} else {s = "-";}
                    // Ten characters: sign and digits, d, minutes, m, seconds, s; the font ranges
                    // below follow these indices.
                    String label = String.format("%s%2dd%02dm%02ds",s,tIdeg,tIm,tIs);              
                    AttributedString labelText = new AttributedString(label);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 0, 3);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 3, 4);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 4, 6);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 6, 7);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 7, 9);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 9, 10);
                    AttributedCharacterIterator labelIter = labelText.getIterator();
                    TextMeasurer measurer = new TextMeasurer(labelIter, g2.getFontRenderContext());
                    float labelWidth = measurer.getAdvanceBetween(labelIter.getBeginIndex(), labelIter.getEndIndex());
                    Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(leftRa, dec)), imagePanel);
                    g2.setPaint(fg);
                    // These labels sit 2 px above the projected point, unlike the degree and
                    // arcminute labels, which sit 6 px below.
                    g2.drawString(labelIter, imagePanel.x - (int)labelWidth - 2, imagePanel.y + tickPt.y - 2);
                } else {
                    if (tIdeg == 0 && tIm == 0L && tIs == 0L && tIfr == 0L) {s = " ";} else if (dec >= 0) {s = "+";} else {s = "-";}
                    // The format is built so the fraction is zero-padded to tIf digits: tIf = 2
                    // gives "%02d", so 5 prints as 05.
                    String label = String.format("%s%2dd%02dm%02ds.%0"+tIf+"d",s,tIdeg,tIm,tIs,tIfr);
                    AttributedString labelText = new AttributedString(label);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 0, 3);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 3, 4);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 4, 6);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 6, 7);
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 7, 9);
                    labelText.addAttribute(TextAttribute.FONT, unitFont, 9, 10);
                    // The dot at index 10 and the tIf fraction digits after it use the digit font.
                    labelText.addAttribute(TextAttribute.FONT, digitFont, 10, 10+tIf+1);
                    AttributedCharacterIterator labelIter = labelText.getIterator();
                    TextMeasurer measurer = new TextMeasurer(labelIter, g2.getFontRenderContext());
                    float labelWidth = measurer.getAdvanceBetween(labelIter.getBeginIndex(), labelIter.getEndIndex());
                    Point tickPt = cellPanel.cellToPixel(cellPanel.skyToPixel(new Point2D.Double(leftRa, dec)), imagePanel);
                    g2.setPaint(fg);
                    g2.drawString(labelIter, imagePanel.x - (int)labelWidth - 2, imagePanel.y + tickPt.y - 2);                                             
                }
                // Moves the counters one step, as in the arcminute branch, with an extra fraction
                // field.
                if (tISign) {
                    if (tIf == 0) {                     
                        tIs += (int) Math.round(decScale);
                    } else {
                        // Fractional steps are added in units of the last digit: a 0.2 step with
                        // tImod 10 adds 2.
                        tIfr += (int) Math.round(decScale*tImod);
                        if (tIfr >= tImod) { tIs = ++tIs; tIfr -= tImod; }
                    }
                    if (tIs >= 60L) { tIm = ++tIm; tIs = tIs - 60; }
                    if (tIm >= 60L) { tIdeg = ++tIdeg; tIm -= 60; }
                } else {
                    if (tIf == 0) {
                        tIs -= (int) Math.round(decScale);
                    } else {
                        // Subtracting a fraction step can go below zero and borrow a second, or
                        // flip the sign when the whole value was zero.
                        tIfr -= (int) Math.round(decScale*tImod);
                        if (tIfr < 0L) {
                            if (tIdeg == 0L && tIm == 0L && tIs == 0L) {
                                tIfr = -tIfr;
                                tISign = true;
                                if (tIfr >= tImod) { tIs = ++tIs; tIfr -= tImod; } 
                            } else {
                                tIs -= 1;
                                tIfr += tImod;
                            }
                        }
                    }
                    if (tIs < 0L) {
                        if (tIdeg == 0L && tIm == 0L) {
                            tIs = -tIs;
                            tISign = true;
                            if (tIs >= 60) { tIm = ++tIm; tIs -= 60; }
                        } else {
                            tIm -= 1;
                            tIs += 60;
                        }
                    }
                    if (tIm < 0L) {
                        if (tIdeg == 0L) {
                            tIm = -tIm;
                            tISign = true;
                            if (tIm >= 60L) { tIdeg = ++tIdeg; tIm = tIm - 60; }
                        } else {
                            tIdeg -= 1;
                            tIm += 60;
                        }
                    }                                   
                    if (tIf == 0L) {
                        if (tIdeg == 0L && tIm == 0L && tIs == 0L) { tISign = true; }
                    } else {
                        if (tIdeg == 0L && tIm == 0L && tIs == 0L && tIfr == 0L) { tISign = true; }
                    }
                }
                // dec advances in degrees alongside the counters and ends the loop at topDec.
                dec += decScale/60.0/60.0;
            }
        }                                                                       
    
        String title = String.format("%s", "Dec. (J2000)");
        AttributedString decTitleS = new AttributedString(title);
        AttributedCharacterIterator decTitleI = decTitleS.getIterator();
        TextMeasurer tmDecTitle = new TextMeasurer(decTitleI, g2.getFontRenderContext());
        float widthDecTitle = tmDecTitle.getAdvanceBetween(decTitleI.getBeginIndex(), decTitleI.getEndIndex());
        // The Dec. title is not centered; its baseline starts 75 px left of marginLeft and 5 px
        // above marginTop.
        drawTitle(cellPanel.viewList.marginLeft - 75, cellPanel.viewList.marginTop - 5, 0.0, decTitleS, g2);               
    }

    /**
     * Applies a 12-point font over the whole of aStr, which changes the caller's string, and draws
     * it with its baseline starting at (x, y).
     */
    static void drawTitle(final int x, final int y, final double angle, final AttributedString aStr, final Graphics2D g2) {
        double sinT = Math.sin(0.0);
        double cosT = Math.cos(0.0);

        // Built from a zero angle with no offset, this transform is the identity, so the title is
        // drawn horizontally.
        double[] t = { cosT, -sinT, sinT, cosT, -0.0, -0.0 };
        Font font = new Font("aerial", Font.PLAIN, 12);
        AffineTransform a = new AffineTransform(t);
        font = font.deriveFont(a);
        AttributedCharacterIterator aStrI = aStr.getIterator();
        // The font covers every character from 0 to the string's end, replacing any font set
        // earlier on that range.
        aStr.addAttribute(TextAttribute.FONT, font, 0, aStrI.getEndIndex());
        g2.drawString(aStrI, x, y);
    }
}
