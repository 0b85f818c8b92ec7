/*
 * Draws and edits a horizontal slider that holds one or more ordered ranges, each stored twice in
 * parallel lists: as a channel pair in channels and as a unit-scale pair (0..1) in valueRanges.
 * Positions move between three coordinates: channel numbers 1..maxChannel, unit values where
 * channel c spans (c-1)/maxChannel..c/maxChannel, and view positions 0..1 across the track, set by
 * zoomLevel and panOffset. pickChannel turns a screen x into a selected range edge, and the clamp
 * and cursor-setting methods then move that edge between its neighbours. The insert, remove, pan
 * and zoom methods change the lists and the view. paintComponent lays out the track, grips and
 * arrows that the hit tests read, so those tests reflect the last paint.
 */
package gartanix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Most fields and methods are package-private, so the handler classes in this package that the
 * constructor registers can reach them.
 */
class SliderView extends JPanel {

	/*
	 * values associated with a channel
	 */
	double dragValue;
	/**
	 * channelValue is the cursor's channel number and dragValue its unit-scale value; clampLower
	 * and clampUpper keep channelValue strictly between the neighbouring ranges' channels, and in
	 * channel mode they reset dragValue to that channel's center.
	 */
	int channelValue;


	/*
	 * instance variables 
	 */

	private Point hit;

	/**
	 * The conversions divide by it, so a value of zero gives infinite or NaN positions.
	 */
	int maxChannel; // the maximum possible channel
	
	/**
	 * Index of the selected range in channels and valueRanges, or -1 when pickChannel found no
	 * edge; the clamps read the ranges at selectedIndex-1 and selectedIndex+1.
	 */
	int selectedIndex;
	/**
	 * Range painted in highlightColor on the track and on the overview bar; -1 matches no range.
	 */
	int highlightIndex = -1;
	/**
	 * Selected edge: "L" for a range's first bound, "R" for its second.
	 */
	String side;

	double pressedValue;
	double rangeWidth;

	/**
	 * Compared with MouseEvent.BUTTON2 and BUTTON3 in stepSize.
	 */
	int mouseButton;
	// step sizes selected by mouseButton
	double unitScale = 1.0, sqrtScale = 0.3333333333333333, linearScale = 0.1;

	int pressX;
	int rangeWidthPx;

	/**
	 * Selected entries of the two lists, refreshed whenever selectedIndex changes to a valid
	 * index; setStartFromCursor and setEndFromCursor write through them.
	 */
	ChannelBounds selectedChannel;
	ValueRange selectedRange;
	// channels and valueRanges are kept in parallel
	ArrayList channels;
	ArrayList valueRanges;

	/**
	 * Magnification is 2^zoomLevel; zoomOut stops at 0, and zoomIn sets no upper bound.
	 */
	int zoomLevel = 0;
	/**
	 * Set to 2^zoomLevel at the end of each paint and used there only for linearScale.
	 */
	private double zoomFactor = 1;

	/**
	 * Unit value shown at the left end of the track.
	 */
	double panOffset = 0;
	/**
	 * Width of the unit scale shown on the track; zoomIn and zoomOut keep it equal to
	 * 1/2^zoomLevel, for example 0.25 at level 2.
	 */
	double viewFraction = 1;

	boolean pushOppositeEdge = true;
	/**
	 * "channel" edits whole channels; any other value switches the pick, clamp and paint code to
	 * the unit values in valueRanges.
	 */
	private String mode = "channel";
	boolean showPointer = false, dragging = false, hovered = false, showGrips = false;
	/**
	 * Which zoom grips are drawn, set by updateGripVisibility.
	 */
	boolean leftTopShown = false, leftBottomShown = false, rightTopShown = false, rightBottomShown = false;
	/**
	 * Which pan arrows are drawn, set by updateArrowVisibility; the arrow hit tests also require
	 * these flags.
	 */
	boolean leftArrowShown = false, leftMidShown = false, rightArrowShown = false, rightMidShown = false;
	/**
	 * Corner positions are recomputed in each paintComponent from trackX and trackW; the sizes are
	 * fixed at 8 pixels.
	 */
	private int leftGripX, rightGripX, gripTopY, gripBottomY,  gripW = 8,gripH = 8;
	private int leftArrowX, rightArrowX, arrowY,  arrowW = 8,arrowH = 8;
	private int leftMidX, rightMidX, midY, midW = 8,midH = arrowH;
	/**
	 * The track is inset by the same amount on the right, so trackW is the width minus 2*trackX.
	 */
	int trackX = 25;
	private int barX = 25;
	int trackW;
	private int barW;
	/**
	 * markerHalf is half the height of the range markers on the track, and trackHalf half the
	 * thickness of the track line.
	 */
	private int  markerHalf = 3, trackHalf = 1; ;
	private double barHalf = 0.5; ;
	private double  selectionHalf = 1.5; ;
	/**
	 * Grips and arrows sit gripGap pixels outside the track, mid arrows midGap (12) pixels out,
	 * and both arrow kinds start 5 pixels above the track line.
	 */
	private int trackY, barY, gripGap = 2, gripPad = 2, arrowGap = gripGap, arrowOffsetY = -5, midGap = arrowGap+arrowW+2, midOffsetY = arrowOffsetY;
	private int pointerW = 7, pointerH = 9;
	private int extraOffset = 0;
	private String longLabel = "", mediumLabel = "", shortLabel = "", unit = "";
	private String tooltip = null;
	/**
	 * Rebuilt on each paint with two entries per range, first edge then second: the label text,
	 * whether it is drawn, and its x (null when hidden).
	 */
	private ArrayList labelTexts, labelShown,  labelX;
	private Color backgroundColor = Color.black, selectedBackground = new Color(50, 50, 128), trackColor = Color.gray, barColor = new Color(51, 204, 153);
	private Color highlightColor = new Color(173, 255, 47), textColor = Color.lightGray, labelColor = Color.white, viewFrameColor = Color.white, viewGuideColor = Color.lightGray;
	private Color gripLine = Color.black;
	/**
	 * Current fills of the grips and arrows, switched between the idle and hover colors by
	 * updateHoverColors.
	 */
	Color gripFill, lowerGripFill,gripIdle = new Color(153, 153, 255),  gripHover = Color.orange, leftArrowFill, midLeftArrowFill, midRightArrowFill,  rightArrowFill; 
	Color arrowIdle = new Color(102, 153, 255) , arrowHover = Color.orange;

	public final void setMaxChannel(final int maxChannelNum) {
		maxChannel = maxChannelNum;
	}

	/**
	 * Maps a channel coordinate to the unit scale and is the inverse of scaleToPixel: with
	 * maxChannel 10, 3.0 gives 0.25 and 0.5 gives 0.
	 */
	private double pixelToScale(final double channelPixel) {
		return (channelPixel - 0.5) / maxChannel;
	}

	/**
	 * Edge names are matched by their first letter, ignoring case, and anything else gives the
	 * center. With maxChannel 10, channel 3 gives 0.2 for the left edge, 0.3 for the right and
	 * 0.25 for the center, so channel 1 starts at 0 and channel maxChannel ends at 1.
	 */
	final double channelToValue(final int channelNum, final String edge) {
		double pos;
		if (edge.toLowerCase().startsWith("l")) {
			pos = pixelToScale(channelNum - 0.5);
		} else if (edge.toLowerCase().startsWith("r")) {
			pos = pixelToScale(channelNum + 0.5);
		} else {
			pos = pixelToScale(channelNum);
		}
		return pos;
	}

	/**
	 * Unit value to track position: with zoomLevel 1 and panOffset 0.25, value 0.5 maps to 0.5 and
	 * value 0.25 to 0; results outside 0..1 lie off the track.
	 */
	final double scaleToView(final double value) {
		return Math.pow(2, zoomLevel) * (value - panOffset);
	}

	private double channelToView(final int channelNum, final String edge) {
		return scaleToView(channelToValue(channelNum, edge));
	}

	/**
	 * Unit value to channel coordinate, so a channel's center lands on its whole number.
	 */
	private double scaleToPixel(final double value) {
		return value * maxChannel + 0.5;
	}

	/**
	 * Track position to fractional channel coordinate; at zoom 0 with no pan, 0 gives 0.5 and 1
	 * gives maxChannel+0.5.
	 */
	private double viewToPixel(final double relOffset) {
		return scaleToPixel(viewToUnit(relOffset));
	}
	
	/**
	 * Math.round rounds half up, so a value on the boundary between two channels picks the higher
	 * one: with maxChannel 10, 0.2 gives round(2.5) = 3.
	 */
	final int scaleToPixelRounded(final double scaleValue) {
		return (int) Math.round(scaleToPixel(scaleValue));
	}

	private int viewToPixelRounded(final double relOffset) {
		return (int)Math.round(viewToPixel(relOffset));
	}

	/**
	 * Inverse of scaleToView.
	 */
	private double viewToUnit(final double pos) {
		return pos / Math.pow(2, zoomLevel) + panOffset;
	}
	
	/**
	 * Screen x to unit value, given the track's left offset and its length in pixels.
	 */
	final double pixelToValue(final double pixel, final int offset, final int trackLength) {
		return viewToUnit((pixel - offset) / trackLength);
	}

	/**
	 * Unit value to screen x along a track that starts at offset; inverse of pixelToValue.
	 */
	final double scaleToTrack(final double scaleValue,  final int offset, final int trackLength) {
		final double pos = scaleToView(scaleValue);
		return offset + pos * trackLength;
	}
	
	/**
	 * Keeps the cursor after the previous range and inside the view: channelValue must end above
	 * lowerLimit, which makes channel c reachable only when its left edge is at or right of the
	 * view start.
	 */
	final void clampLower() {
		int lowerLimit = viewToPixelRounded(0);
		// Rounding half up turns a channel whose left edge sits exactly on the view start into
		// lowerLimit itself, which the test below would exclude; stepping back keeps it. With
		// maxChannel 10 and no zoom, round(0.5) = 1 and channel 1's left edge is at view 0, so
		// lowerLimit becomes 0 and channel 1 stays reachable.
		if(channelToView(lowerLimit, "left") == 0) {
			lowerLimit--;
		}
		double lowerValue;
		// For the first range the floor is channel 0 and value 0; otherwise it is the previous
		// range's end. In value mode the cursor may equal that range's second value, but in
		// channel mode it must be at least one channel past its last channel.
		if (selectedIndex > 0) {
			lowerValue = Math.max(((ValueRange)valueRanges.get(selectedIndex-1)).getSecond(), viewToUnit(0));
			lowerLimit = Math.max(((ChannelBounds)channels.get(selectedIndex-1)).getSecond(), lowerLimit);  
		} else {
			lowerValue = Math.max(0, viewToUnit(0));
			lowerLimit = Math.max(0, lowerLimit);  
		}
		// Only raises the channel; a channel above every limit is left for clampUpper.
		if (channelValue <= lowerLimit ) {
			channelValue =  lowerLimit+1;
		}
		
		// In channel mode, dragValue is always recomputed from the clamped channel, so dragValue and
		// channelValue cannot disagree. In value mode only dragValue is clamped.
		if(mode.equals("channel")) {
			dragValue = channelToValue(channelValue, "center");
			return;
		}
		if (dragValue <= lowerValue) {
			dragValue = lowerValue;
		}		
	}

	/**
	 * Mirror of clampLower for the next range and the view end; here rounding half up already
	 * gives the right bound, so a channel is reachable only if its right edge is at or left of the
	 * view end. With maxChannel 10 and no zoom, viewToPixelRounded(1) is round(10.5) = 11, so
	 * channel 10 is the highest.
	 */
	final void clampUpper() {
		int upperLimit;
		double upperValue;
		// The last range is bounded by channel maxChannel and value 1 instead of by a neighbour.
		if (selectedIndex < valueRanges.size() - 1) {
			upperValue = Math.min(((ValueRange)valueRanges.get(selectedIndex+1)).getFirst(), viewToUnit(1));
			upperLimit = Math.min(((ChannelBounds)channels.get(selectedIndex+1)).getFirst(), viewToPixelRounded(1));
		} else {
			upperValue = Math.min( 1, viewToUnit(1));
			upperLimit = Math.min(maxChannel + 1, viewToPixelRounded(1));
		}
		if (channelValue >= upperLimit) {
			channelValue = upperLimit - 1;
		}
		
		if(mode.equals("channel")) {
			dragValue = channelToValue(channelValue, "center");
			return;
		}
		if (dragValue >= upperValue) {
			dragValue = upperValue;
		}		
	}



	/**
	 * In channel mode this snaps dragValue to the center of the nearest channel.
	 */
	final void snapValueToChannel() {
		// With maxChannel 10, dragValue 0.27 becomes channel coordinate 3.2, rounds to channel 3
		// and snaps to 0.25; in value mode dragValue is left as it is.
		if(mode.equals("channel")) {
			dragValue=channelToValue(scaleToPixelRounded(dragValue), "center");			
		}
	}
	/**
	 * Copies the cursor into the selected range's start in both lists; selectedChannel and
	 * selectedRange must already be set by pickChannel or an edge selector.
	 */
	final void setStartFromCursor() {
		selectedChannel.setFirst(channelValue);
		selectedRange.setFirst(dragValue);
	}
	/**
	 * Same as setStartFromCursor, for the range's end.
	 */
	final void setEndFromCursor() {
		selectedChannel.setSecond(channelValue);
		selectedRange.setSecond(dragValue);
	}
	
	/**
	 * Flattens the channel pairs: ranges [1,4] and [7,10] give {1, 4, 7, 10}, so the length is
	 * twice the range count.
	 */
	final int[] channelPairs() {
		final int[] pairs = new int[channels.size() << 1];
		for(int i = 0; i < channels.size(); i++) {
			pairs[2*i] = ((ChannelBounds)channels.get(i)).getFirst();
			pairs[2*i + 1] = ((ChannelBounds)channels.get(i)).getSecond();
		}
		return pairs;
		
	}

	// upper grips (zoom in), left or right of the track
	boolean isOnTopGrip(final Point point) {
		// Tests both the left and the right grip square whatever the shown flags are;
		// updateHoverColors checks the flags before calling. The coordinates come from the last
		// paintComponent.
		return (point.x >= leftGripX && point.x < leftGripX + gripW || point.x >= rightGripX && point.x < rightGripX + gripW)
				&& point.y >= gripTopY && point.y < gripTopY + gripH;
	}

	// lower grips (zoom out), left or right of the track
	boolean isOnBottomGrip(final Point point) {
		// Same squares as the top grips, moved down to gripBottomY.
		return (point.x >= leftGripX && point.x < leftGripX + gripW || point.x >= rightGripX && point.x < rightGripX + gripW)
				&& point.y >= gripBottomY && point.y < gripBottomY + gripH;
	}

	/**
	 * Each arrow test returns false while its arrow is hidden, so a hidden arrow never reports a
	 * hit.
	 */
	boolean isOnLeftArrow(final Point point) {
		return leftArrowShown && point.x >= leftArrowX && point.x < leftArrowX + arrowW && point.y >= arrowY && point.y < arrowY + arrowH;
	}

	boolean isOnLeftMidArrow(final Point point) {
		return leftMidShown && point.x >= leftMidX && point.x < leftMidX + midW && point.y >= midY && point.y < midY + midH;
	}

	boolean isOnRightArrow(final Point point) {
		return rightArrowShown && point.x >= rightArrowX && point.x < rightArrowX + arrowW && point.y >= arrowY && point.y < arrowY + arrowH;
	}

	boolean isOnRightMidArrow(final Point point) {
		return rightMidShown && point.x >= rightMidX && point.x < rightMidX + midW && point.y >= midY && point.y < midY + midH;
	}
	
	/**
	 * Chooses the range edge to edit for a screen x and stores it in selectedIndex and side. The
	 * pointer is compared with range middles: before the first range's middle or after the last
	 * range's middle it picks an outer edge, and otherwise it scans neighbouring pairs. An edge
	 * outside the view gives way to the range's other edge, to a neighbour's edge, or to no edge
	 * (-1).
	 */
	void pickChannel(final int xPos) {
		// hit.x is the range index (-1 for none), hit.y is 0 for the left and 1 for the right edge
		final Point hit = new Point();

		// lastIndex is the index of the last range. Channel 0 is read unguarded, so at least one
		// range must exist, which removeChannel keeps true.
		final int lastIndex = valueRanges.size()-1;
		// relative position on the track, clamped to [0,1]
		double x = (xPos - trackX) / (double)trackW;
		// Clicks left or right of the track count as its ends; with trackX 25 and trackW 200, xPos
		// 75 gives x = 0.25.
		if (x < 0) {
			x = 0;
		}
		if (x > 1) {
			x = 1;
		}
		//when mode is channel
		if(mode.equals("channel")) {
			double channelPixel;
			
			// Continuing the example with maxChannel 10, no zoom and one range [1,10]: 0.25*10+0.5
			// = 3.0 is below the range middle 5.5, and channel 1's left edge is at view 0, so the
			// left edge of range 0 is picked.
			channelPixel = viewToPixel(x);
			//the requested channel lies before the middle of the first range
			if(channelPixel < (((ChannelBounds)channels.get(0)).getFirst() + ((ChannelBounds)channels.get(0)).getSecond()) / 2.0 ) {
				//the left edge of the first range is right of the track, out of bounds
				if(channelToView(((ChannelBounds)channels.get(0)).getFirst(), "left") > 1) {
					hit.x = -1; hit.y = -1;
				}
				else if(channelToView(((ChannelBounds)channels.get(0)).getFirst(), "left") >= 0) { 
					hit.x = 0; hit.y = 0; 
				}
				else {		
					hit.x = 0; hit.y = 1; 
				}
				// the requested channel lies at or after the middle of the last range
			} else if(channelPixel >= (((ChannelBounds)channels.get(lastIndex)).getFirst() + ((ChannelBounds)channels.get(lastIndex)).getSecond()) / 2.0) {
				//right edge of the last range is left of the track, out of bounds
				if(channelToView(((ChannelBounds)channels.get(lastIndex)).getSecond(), "right") < 0) {
					hit.x = -1; hit.y = -1;
				}
				else if(channelToView(((ChannelBounds)channels.get(lastIndex)).getSecond(), "right") <= 1) { 
					hit.x = lastIndex; hit.y = 1; 
				}
				else {		
					hit.x = lastIndex; hit.y = 0; 
				}
			} else {
				//others cases are bracketed by two ranges
				boolean found = false;
				// Walks adjacent pairs until the pointer lies before the gap middle between ranges
				// i and i+1 or before the middle of range i+1; a pointer further right moves on to
				// the next pair.
				for(int i = 0; i<lastIndex; i++) {
					final int iLeft = ((ChannelBounds)channels.get(i)).getFirst();
					final int iRight = ((ChannelBounds)channels.get(i)).getSecond();;
					final int i1Left = ((ChannelBounds)channels.get(i+1)).getFirst();
					final int i1Right = ((ChannelBounds)channels.get(i+1)).getSecond();
					double i0ViewLeftExtent, i0ViewRightExtent, i1ViewLeftExtent, i1ViewRightExtent;
					{
						i0ViewLeftExtent = channelToView(iLeft, "left");
						i0ViewRightExtent = channelToView(iRight, "right");
						i1ViewLeftExtent = channelToView(i1Left, "left");
						i1ViewRightExtent = channelToView(i1Right, "right");
					}
					// No edge is picked when the gap between i and i+1 covers the whole view or
					// range i+1 covers it, since neither candidate edge is visible then.
					if((i0ViewRightExtent < 0 && i1ViewLeftExtent > 1) ||
							(i1ViewLeftExtent < 0 && i1ViewRightExtent > 1)) {
						//a range spans past both ends of the track
						hit.x = hit.y = -1;							
						break;
					}
					else {
						// gapMiddle and nextMiddle are channel coordinates, like channelPixel.
						double gapMiddle = ((iRight + i1Left)/2.0);
						double nextMiddle = ((ChannelBounds)channels.get(i+1)).average();
						//in the left side
						if(channelPixel < gapMiddle) {
							// Left of the gap middle, range i's right edge is preferred; if it
							// lies left of the view, range i+1's left edge is taken, and if it
							// lies right of the view, range i's left edge.
							if(i0ViewRightExtent < 0) {
								hit.x = i + 1; hit.y = 0;
								found = true; break;
							}
							//greater than 0
							else { 
								//extent is at most 1
								if(i0ViewRightExtent <= 1) { 
									hit.x = i; hit.y = 1; 
									found = true; break;
								}
								else {		
									hit.x = i; hit.y = 0; 
									found = true; break;
								}								
							}
						} 
						//not in the left side
						else {	
							//proposed value is less than the center of the next range
							if(channelPixel < nextMiddle) {
								// Between the gap middle and range i+1's middle, range i+1's left
								// edge is preferred, falling back to range i's right edge when it
								// lies right of the view, or to range i+1's right edge when it
								// lies left of it.
								if(i1ViewLeftExtent > 1) {
									hit.x = i; hit.y = 1;
									found = true; break;
								}
								else if(i1ViewLeftExtent >= 0) {
									hit.x = i+1; hit.y = 0;
									found = true; break;
								}
								else {
									hit.x = i+1; hit.y = 1;
									found = true; break;
								}
							}
						}
					}
				}
				// Also reached after the whole-view break above, which leaves found false.
				if(!found) {
					hit.x = hit.y = -1;
				}
			}
			//in value mode	
		} else {
			
			//gets proposed value
			double proposedValue;
			// Value mode repeats the same decisions on unit values and uses the stored range
			// bounds as edges instead of channel edges.
			proposedValue = viewToUnit(x);					
			
			if(proposedValue < ((ValueRange)valueRanges.get(0)).average()) {
				//left of or intersects the first range
				final double valueViewLeftExtent = scaleToView(((ValueRange)valueRanges.get(0)).getFirst());
				if(valueViewLeftExtent > 1) {
					hit.x = -1; hit.y = -1;
				}
				else if(valueViewLeftExtent >= 0) {
					hit.x = 0; hit.y = 0; 
				}else { //extends to the left of the track
					hit.x = 0;
					hit.y = 1;
				}
			} else if(proposedValue >= ((ValueRange)valueRanges.get(lastIndex)).average()) {
				final double valueViewRightExtent = scaleToView(((ValueRange)valueRanges.get(lastIndex)).getSecond());
				//right edge of the last range is left of the track, out of bounds
				if(valueViewRightExtent < 0) {
					hit.x = -1; hit.y = -1;
				}
				else if(valueViewRightExtent <= 1) { 
					hit.x = lastIndex; hit.y = 1; 
				} else { //extends to the right of the track
					hit.x = lastIndex; hit.y = 0;
				}
			} else {
				boolean found = false;
				for(int i = 0; i<lastIndex; i++) {
					final double iLeft = ((ValueRange)valueRanges.get(i)).getFirst();
					final double iRight = ((ValueRange)valueRanges.get(i)).getSecond();
					final double i1Left = ((ValueRange)valueRanges.get(i+1)).getFirst();
					final double i1Right = ((ValueRange)valueRanges.get(i+1)).getSecond();
					double i0ViewLeftExtent, i0ViewRightExtent, i1ViewLeftExtent, i1ViewRightExtent;
					{
						i0ViewLeftExtent = scaleToView(iLeft);
						i0ViewRightExtent = scaleToView(iRight);
						i1ViewLeftExtent = scaleToView(i1Left);
						i1ViewRightExtent = scaleToView(i1Right);
					}
					if((i0ViewRightExtent < 0 && i1ViewLeftExtent > 1) ||
							(i1ViewLeftExtent < 0 && i1ViewRightExtent > 1)) {
						//a range spans past both ends of the track
						hit.x = hit.y = -1;							
						break;
					} else {
						double gapMiddle = ((iRight + i1Left)/2.0);
						double nextMiddle = ((ValueRange)valueRanges.get(i+1)).average();
						//in the left side
						if(proposedValue < gapMiddle){ 
							if(i0ViewRightExtent < 0) {
								hit.x = i + 1; hit.y = 0;
								found = true; break;
							}
							//greater than 0
							else if(i0ViewRightExtent <= 1) { 
								hit.x = i; hit.y = 1; 
								found = true; break;
							}
							else {		
								hit.x = i; hit.y = 0; 
								found = true; break;
							}
						} 
						//not in the left side
						else {	
							if(proposedValue < nextMiddle) {
								if(i1ViewLeftExtent > 1) {
									hit.x = i; hit.y = 1;
									found = true; break;
								}
								else if(i1ViewLeftExtent >= 0) {
									hit.x = i+1; hit.y = 0;
									found = true; break;
								}
								else {
									hit.x = i+1; hit.y = 1;
									found = true; break;
								}
							}
						}
					}
				}
				if(!found) {
					hit.x = hit.y = -1;
				}
			}
		}
		// A hit.y of -1 (no edge) also yields side "R"; when selectedIndex is -1, the previous
		// selectedChannel and selectedRange stay in place.
		this.hit = hit;
		selectedIndex = hit.x;
		side = hit.y == 0? "L": "R";
		if(selectedIndex >= 0) { 
			selectedChannel = (ChannelBounds)channels.get(selectedIndex);
			selectedRange = (ValueRange)valueRanges.get(selectedIndex);
		}
	}

	/**
	 * Adds a range in the free channels beside the given edge: left of range 0, right of the last
	 * range, or between position and its neighbour on that side. The new range takes the middle
	 * third of a gap at least 3 channels wide, and the whole gap otherwise; an empty gap adds
	 * nothing. A gap 4..12 (9 wide) gives start 7 and end 9, and both lists get the entry at the
	 * same index.
	 */
	final void insertChannel(final int position, final String side) {
		//test insertion on outer sides			
		int newIndex = 0, start = 1, end = maxChannel;
		boolean atEnd = false;
		if (position == 0 && side.equals("L")) {
			newIndex = 0;
			start = 1;
			end = ((ChannelBounds)channels.get(0)).getFirst() - 1;
		} else if (position == channels.size()-1 && side.equals("R")) {
			// With a single range, position 0 with side "R" lands here, and with side "L" in the
			// branch above.
			start = ((ChannelBounds)channels.get(channels.size() - 1)).getSecond() + 1;
			end = maxChannel;
			atEnd = true;
		} else {
			if (side.equals("L")) {
				newIndex = position;
				start = ((ChannelBounds)channels.get(position - 1)).getSecond() + 1;
				end = ((ChannelBounds)channels.get(position)).getFirst() - 1;
			} else if (side.equals("R")) {
				newIndex = position + 1;
				start = ((ChannelBounds)channels.get(position)).getSecond() + 1;
				end = ((ChannelBounds)channels.get(position + 1)).getFirst() - 1;
			}
		}
		final int gapWidth = end - start + 1;
		if (gapWidth <= 0) {
			return;
		}
		// Uses integer division: a gap 4 wide loses 1 channel at each end, leaving 2.
		if (gapWidth >= 3) {
			start += gapWidth / 3;
			end -= gapWidth / 3;
		}
		if (atEnd) {
			channels.add(new ChannelBounds(start, end));
			// The value range comes from the new channels, from the left edge of start to the
			// right edge of end.
			valueRanges.add(new ValueRange(channelToValue(start, "left"), channelToValue(end, "right")));
		} else {
			channels.add(newIndex, new ChannelBounds(start, end));
			valueRanges.add(newIndex, new ValueRange(channelToValue(start, "left"), channelToValue(end, "right")));
		}
	}

	
	/**
	 * At least one range always remains, which pickChannel relies on when it reads range 0.
	 */
	void removeChannel(final int position) {
		if (channels.size() > 1) {
			//can't remove the last channel and valueRange 
			channels.remove(position);
			valueRanges.remove(position);	
		}		
	}

	/**
	 * Shrinks sliderSize by pad on the left and right and by gap on the top and bottom, then
	 * places the panel at (pad, gap): 300x60 with pad 10 and gap 5 gives 280x50 at (10, 5).
	 */
	public final void setSliderBounds(final int pad, final int gap, final Dimension sliderSize) {
		final Dimension outerSize = new Dimension(sliderSize.width - 2 * pad, sliderSize.height - 2 * gap);
		setPreferredSize(outerSize);
		setMinimumSize(outerSize);
		setMaximumSize(outerSize);
		setBounds(pad, gap, outerSize.width, outerSize.height);
	}

	/**
	 * Starts with one range covering every channel, 1..channelCount, which is the whole unit scale
	 * 0..1.
	 */
	SliderView(final int channelCount, final String[] labels, final Dimension sliderSize, final int pad, final int gap) {	
		// The two lists must keep the same length and order, because every method indexes them
		// together.
		channels = new ArrayList(0);
		valueRanges = new ArrayList(0);		
		maxChannel = channelCount;
		gripFill =  lowerGripFill = gripIdle;
		leftArrowFill = midLeftArrowFill = midRightArrowFill = rightArrowFill = arrowIdle;		

		channels.add(new ChannelBounds(1, maxChannel));
		valueRanges.add(new ValueRange(channelToValue(1, "left"), channelToValue(maxChannel, "right")));

		labelTexts = new ArrayList(0);
		labelShown = new ArrayList(0);
		labelX = new ArrayList(0);

		// labels holds the long, medium and short descriptions, tried in that order when painting;
		// the assert runs only with assertions enabled, and fewer than 3 entries would throw on
		// the indexing below.
		assert labels.length == 3;
		longLabel = labels[0];
		mediumLabel = labels[1];
		shortLabel = labels[2];

		setSliderBounds(pad, gap, sliderSize);
		setBackground(backgroundColor);
		setFocusable(true);
		// setFocusable(true) lets the panel take keyboard focus, so the key handler can receive
		// key events.
		addKeyListener(new SliderKeyHandler(this));   
		addMouseListener(new SliderMouseHandler(this));
		addMouseMotionListener(new SliderMouseMotionHandler(this));
	}

	// moves the selection to the previous edge, wrapping around to the last range
	void selectPreviousEdge() {
		// From a left edge this moves to the right edge of the previous range; with 3 ranges, (0,
		// L) goes to (2, R).
		if (side.equals("R")) {
			side = "L";
		} else {
			side = "R";
			if (selectedIndex <= 0) {
				selectedIndex = channels.size() - 1;
			} else {
				selectedIndex--;
			}
		}
		if (selectedIndex >= 0) {
			selectedChannel = (ChannelBounds)channels.get(selectedIndex);
			selectedRange = (ValueRange)valueRanges.get(selectedIndex);
		}
	}

	// moves the selection to the next edge, wrapping around to the first range
	void selectNextEdge() {
		// From a right edge this moves to the left edge of the next range; with 3 ranges, (2, R)
		// goes to (0, L).
		if (side.equals("L")) {
			side = "R";
		} else {
			side = "L";
			if (selectedIndex >= channels.size() - 1) {
				selectedIndex = 0;
			} else {
				selectedIndex++;
			}
		}
		if (selectedIndex >= 0) {
			selectedChannel = (ChannelBounds)channels.get(selectedIndex);
			selectedRange = (ValueRange)valueRanges.get(selectedIndex);
		}
	}

	// inserts a range beside the selected edge and reselects at that edge's position
	void insertAtSelection() {
		// The screen x of the selected edge's channel center is taken before the insert, because
		// indices shift afterwards; pickChannel at that x then reselects an edge near the same
		// spot. The "C" edge gives the channel center, and selectedIndex must be valid.
		final int index = selectedIndex;
		final String edge = side;
		int xPos;
		if (edge == "L") {
			xPos = (int)scaleToTrack(channelToValue(((ChannelBounds)channels.get(index)).getFirst(), "C"), trackX, trackW);
		} else {
			xPos = (int)scaleToTrack(channelToValue(((ChannelBounds)channels.get(index)).getSecond(), "C"), trackX, trackW);
		}
		insertChannel(index, edge);
		pickChannel(xPos);
	}

	// removes the selected range and reselects at the selected edge's position
	void removeAtSelection() {
		// Works like insertAtSelection; when only one range is left, nothing is removed and the
		// same spot is picked again.
		final int index = selectedIndex;
		final String edge = side;
		int xPos;
		if (edge == "L") {
			xPos = (int)scaleToTrack(channelToValue(((ChannelBounds)channels.get(index)).getFirst(), "C"), trackX, trackW);
		} else {
			xPos = (int)scaleToTrack(channelToValue(((ChannelBounds)channels.get(index)).getSecond(), "C"), trackX, trackW);
		}
		removeChannel(index);
		pickChannel(xPos);
	}

	void panToStart() {
		panOffset = 0;
	}

	void panToEnd() {
		panOffset = 1 - viewFraction;
	}

	void panLeft() {
		// Moves by half the visible width, never below 0: with viewFraction 0.25 the offset drops
		// by 0.125.
		panOffset -= viewFraction / 2;
		if (panOffset < 0) {
			panOffset = 0;
		}
	}

	void panRight() {
		panOffset += viewFraction / 2;
		// Keeps the view's right end at or before 1.
		if (panOffset + viewFraction > 1) {
			panOffset = 1 - viewFraction;
		}
	}

	void zoomIn() {
		// Shifts the start by a quarter of the old width before halving the width, so the center
		// stays put: offset 0 and width 1 become 0.25 and 0.5, still centered on 0.5.
		panOffset += viewFraction / 4;
		zoomLevel++;
		viewFraction /= 2;
	}

	void zoomOut() {
		if (zoomLevel > 0) {
			// Moves the start back by half the old width before doubling the width, which keeps
			// the center, then clamps so the doubled view lies within 0..1; offset 0.25 and width
			// 0.5 give 0 and 1.
			panOffset -= viewFraction / 2;
			if (panOffset < 0) {
				panOffset = 0;
			} else if (panOffset + viewFraction * 2 > 1) {
				panOffset -= panOffset + viewFraction * 2 - 1;
			}
			zoomLevel--;
			viewFraction *= 2;
		}
	}

	// shows the grips on the side of the panel the pointer is on
	void updateGripVisibility(final int xPos) {
		// The zoom-in grip shows on the pointer's half of the panel, and the zoom-out grip shows
		// there only when zoomed in.
		final boolean leftHalf = xPos < getSize().width / 2;
		leftTopShown = leftHalf;
		leftBottomShown = leftHalf && zoomLevel > 0;
		rightTopShown = !leftHalf;
		rightBottomShown = !leftHalf && zoomLevel > 0;
	}

	// shows the pan arrows only where the view can still move
	void updateArrowVisibility() {
		// Single arrows show while the view can move at all in that direction, and mid arrows only
		// when more than half a view remains: with viewFraction 0.25, offset 0.1 shows the left
		// arrow but not the left mid arrow (0.1 <= 0.125). panToEnd and panRight set the offset to
		// exactly 1 - viewFraction, which atEnd tests with ==.
		final boolean atStart = panOffset == 0;
		final boolean nearStart = panOffset <= viewFraction / 2;
		final boolean atEnd = panOffset == 1 - viewFraction;
		final boolean nearEnd = panOffset >= 1 - viewFraction * 3 / 2;
		leftArrowShown = !atStart;
		leftMidShown = !nearStart;
		rightArrowShown = !atEnd;
		rightMidShown = !nearEnd;
	}

	void updateHoverColors(final Point point) {
		// Hidden controls keep their last fill; only shown ones switch between hover and idle.
		if (leftTopShown || rightTopShown) {
			if (isOnTopGrip(point)) {
				gripFill = gripHover;
			} else {
				gripFill = gripIdle;
			}
		}
		if (leftBottomShown || rightBottomShown) {
			if (isOnBottomGrip(point)) {
				lowerGripFill = gripHover;
			} else {
				lowerGripFill = gripIdle;
			}
		}
		if (leftArrowShown) {
			if (isOnLeftArrow(point)) {
				leftArrowFill = arrowHover;
			} else {
				leftArrowFill = arrowIdle;
			}
		}
		if (leftMidShown) {
			if (isOnLeftMidArrow(point)) {
				midLeftArrowFill = arrowHover;
			} else {
				midLeftArrowFill = arrowIdle;
			}
		}
		if (rightArrowShown) {
			if (isOnRightArrow(point)) {
				rightArrowFill = arrowHover;
			} else {
				rightArrowFill = arrowIdle;
			}
		}
		if (rightMidShown) {
			if (isOnRightMidArrow(point)) {
				midRightArrowFill = arrowHover;
				return;
			}
			midRightArrowFill = arrowIdle;
		}
	}

	/**
	 * mouseButton BUTTON2 selects the square-root step and BUTTON3 the linear step; any other
	 * button gives a step of 1.
	 */
	double stepSize() {
		// unitScale is 1, while sqrtScale and linearScale are recomputed at the end of each paint,
		// so before the first paint they hold 1/3 and 0.1.
		double step = unitScale;
		if (mouseButton == MouseEvent.BUTTON2) {
			step = sqrtScale;
		} else if (mouseButton == MouseEvent.BUTTON3) {
			step = linearScale;
		}
		return step;
	}

	@Override
			public void paintComponent(final Graphics g) {

		// Layout is redone from the current size on every paint, and the hit tests and pickChannel
		// read these values. A width of 250 and a height of 50 give trackW 200, trackY 25 and barY
		// min(39, 47) = 39.
		trackW = getSize().width  - 2*trackX;
		barW = getSize().width  - 2*barX;
		trackY = getSize().height/2; 
		barY = Math.min(trackY+markerHalf + pointerH + 2, getSize().height-(int)selectionHalf-2);
		// Beside each track end, the zoom-in grip, the arrow and the zoom-out grip stack in one
		// 8-pixel column (the left one starts at trackX-10): the grip from trackY-13, the arrow
		// from trackY-5 and the lower grip from trackY+5. The mid arrows sit 10 pixels further
		// out.
		leftGripX = trackX- gripGap-gripW;
		rightGripX = trackX+trackW+gripGap;
		gripTopY = trackY-markerHalf-gripPad-gripH;
		gripBottomY = trackY+markerHalf+gripPad;
		leftArrowX = trackX- arrowGap-arrowW;
		rightArrowX = trackX+trackW+arrowGap;
		arrowY = trackY+arrowOffsetY;
		leftMidX = trackX- midGap-midW;
		rightMidX = trackX+trackW+midGap;
		midY = trackY+midOffsetY;

		super.paintComponent(g);
		final Graphics2D g2d = (Graphics2D) g;

		// The selectedBackground color marks the slider as hovered or being dragged.
		if (hovered || dragging) {
			g2d.setBackground(selectedBackground);
		} else {
			g2d.setBackground(backgroundColor);
			
		}
		g2d.clearRect(0, 0,  getSize().width, getSize().height);
		g2d.setPaint(trackColor);
		g2d.fill(new Rectangle2D.Double(trackX, trackY-trackHalf, trackW,  2*trackHalf)); 
		// The overview bar below the track shows the whole scale and appears only when zoomed in.
		if(zoomLevel > 0) {				
			g2d.fill(new Rectangle2D.Double(barX, barY-barHalf, barW,  2*barHalf));			
		}	

		g2d.setFont(new Font("aerial", Font.PLAIN, 10));
		final FontMetrics fm = g2d.getFontMetrics();

		int textW = 0;
		labelTexts.clear();
		labelShown.clear();
		labelX.clear();
		// Each range adds two entries to each label list, even when hidden, so label index 2*i is
		// range i's first edge and 2*i+1 its second.
		for (int rangeIndex=0; rangeIndex<valueRanges.size(); rangeIndex++) {
			int channel1 = 1, channel2 = 1;
			double value1 = 0, value2 = 0;
			// Channel mode labels the ranges with channel numbers and draws their channel edges;
			// value mode labels them with the stored values.
			if(mode.equals("channel")) {				
				channel1 = ((ChannelBounds)channels.get(rangeIndex)).getFirst();
				channel2 = ((ChannelBounds)channels.get(rangeIndex)).getSecond();
				value1 = channelToValue(channel1, "left");
				value2 = channelToValue(channel2, "right");
				labelTexts.add(Integer.toString(channel1));
				labelTexts.add(Integer.toString(channel2));

			} else {
				value1 = ((ValueRange)valueRanges.get(rangeIndex)).getFirst();
				value2 = ((ValueRange)valueRanges.get(rangeIndex)).getSecond();
				labelTexts.add(Double.toString(value1));
				labelTexts.add(Double.toString(value2));
			}
			
			double viewLeftExtent = scaleToView(value1);
			double viewRightExtent = scaleToView(value2);
			double currentLeftViewExtent = viewLeftExtent;
			double currentRightViewExtent = viewRightExtent;
			if(zoomLevel > 0) {
				// the overview bar shows the whole scale, unzoomed
				double barLeft = barX + value1 * barW;
				
				double barRight = barX + value2 * barW;
				// Trimmed by one pixel under the same view-edge test as the track marker below.
				if(viewRightExtent < 1) {
					barRight--;
				}
				if(rangeIndex == highlightIndex) {
					g2d.setPaint(highlightColor);
				} else {
					g2d.setPaint(barColor);
				}
				g2d.fill(new Rectangle2D.Double(barLeft,  barY-selectionHalf, barRight-barLeft+1,  2*selectionHalf)); 
				
			} 	
			
			// A range entirely outside the view gets no track marker and no labels.
			if(viewRightExtent < 0 || viewLeftExtent > 1) {
				//hidden
				labelShown.add(false);
				labelShown.add(false);		

				labelX.add(null);
				labelX.add(null);
				//out of range
				continue;
			}
		
			currentLeftViewExtent = Math.max(viewLeftExtent, 0);
			double leftPos = trackX + currentLeftViewExtent * trackW;
			currentRightViewExtent = Math.min(viewRightExtent, 1);
			double rightPos = trackX + currentRightViewExtent * trackW;
			// A range that ends inside the view stops one pixel short so it does not overlap a
			// range that starts where it ends: with trackX 25 and trackW 200, view extent
			// 0.25..0.5 gives leftPos 75, rightPos 124 and a 50-pixel marker, and a range from 0.5
			// starts at 125.
			if(viewRightExtent < 1) {
				rightPos--;
			}
			if(rangeIndex == highlightIndex) {
				g2d.setPaint(highlightColor);
			} else {
				g2d.setPaint(barColor);
			}
			g2d.fill(new Rectangle2D.Double(leftPos,  trackY-markerHalf, rightPos-leftPos+1,  2*markerHalf)); 
			g2d.setPaint(labelColor);
			
			// Labels are drawn only for edges inside the view; the left label starts at its edge
			// but is pulled left so it ends by width - trackX.
			if(viewLeftExtent >= 0) {
				final String lblText = (String) labelTexts.get(labelTexts.size() - 2);
				final int lLength = lblText.length();
				// labelWidth is the text width less one pixel per character.
				final int labelWidth = fm.stringWidth(lblText) - lLength;
				final int leftLabelX = Math.min(getSize().width - trackX - labelWidth, (int) leftPos);
				// textW sums the widths of the labels to be drawn and decides below whether they
				// fit on the track.
				textW +=  labelWidth;
				//visible
				labelShown.add(true);		
				labelX.add(leftLabelX);
			} else {
				labelShown.add(false);
				labelX.add(null);
			}
			if(viewRightExtent <= 1) {				
				final String rblText = (String) labelTexts.get(labelTexts.size() - 1);
				final int rLength = rblText.length();
				final int labelWidth = fm.stringWidth(rblText) - rLength;
				// The right label ends at its edge but never starts left of trackX.
				final int rightLabelX = Math.max(trackX, (int) rightPos - labelWidth);
				textW += labelWidth;
				//visible
				labelShown.add(true);
				labelX.add(rightLabelX);
			} else {
				labelShown.add(false);
				labelX.add(null);
			}			
		}


		g2d.setPaint(textColor);
		String typeDescr = unit == ""? "": " (" + unit + ") ";
		// Falls back from the long label to the medium and then the short one, and drops the
		// description entirely when none fits in trackW.
		String descr = longLabel + typeDescr ;
		if (fm.stringWidth(descr) > trackW) {
			descr = mediumLabel + typeDescr;
			if (fm.stringWidth(descr) > trackW) {
				descr = shortLabel + typeDescr;
				if (fm.stringWidth(descr) > trackW) {
					descr = "";
				}
			}
		}

		// The text baseline sits above the markers, and the description is dropped when another 11
		// pixels do not fit above it; trackY 25 gives y 11, and 11-11 = 0, so it is kept.
		int y = trackY - markerHalf - 11;
		if (y - 11 < 0) {
			descr = "";
		}
		g2d.drawString(descr, trackX, y - 1);

		// A dropped description moves the long label into the tooltip.
		if(descr.equals("")) {
			tooltip = longLabel;
		} else {
			tooltip =  null;
		}

		// Labels too wide for the track are not drawn, and the tooltip lists every range as
		// [first:second] instead; with ranges [1,4] and [7,10] and the description shown, it reads
		// "[1:4], [7:10]" followed by a space and the unit.
		if(textW > trackW){
			boolean unitAfter = false;
			if(tooltip == null) {
				tooltip = "";
				unitAfter = true;
			} else  {
				tooltip = tooltip + "("+unit+") - ";				
			}
			for(int index = 0; index < labelTexts.size(); index+=2) {
				final String text = (String) labelTexts.get(index);	
				final String text2 = (String) labelTexts.get(index + 1);
				tooltip += "["+text + ":" + text2 +"]";
				if(index < labelTexts.size() - 2) {
					tooltip += ", ";
				}
			}
			if(unitAfter) {
				tooltip = tooltip + " " + unit;
			}
		}		
		else if(y >= 0) {			
			// Here the labels fit in both width and height, so they are drawn just above the
			// markers, and the unit is added to a tooltip that holds the long label.
			for(int index = 0; index < labelTexts.size(); index++) {
				final Integer lx = (Integer) labelX.get(index);								
				final boolean shown = (Boolean)labelShown.get(index);
				if(shown && lx != null) {				
					g2d.drawString((String) labelTexts.get(index), lx, trackY - markerHalf - 1);
				}
			}	
			if(tooltip!=null) {				
				tooltip += "(" + unit + ")";
			}
		}
		else {
			// Here y < 0, so the y - 11 < 0 test already dropped the description and the tooltip
			// starts from longLabel; the label list goes into the tooltip instead of the panel.
			if(tooltip!=null) {				
				tooltip += "(" + unit + ") - ";
			}
			for(int index = 0; index < labelTexts.size(); index+=2) {
				final String text = (String) labelTexts.get(index);
				final String text2 = (String) labelTexts.get(index + 1);
				tooltip += "["+text + ":" + text2 +"]";
				if(index < labelTexts.size() - 2) {
					tooltip += ", ";
				}
			}
		}

		setToolTipText(tooltip);

		// A 1-on, 1-off dash for the guide lines that link the overview frame to the track ends.
		final float dash1[] = {1.0f, 1f};
		final BasicStroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 3.0f, dash1, 0.0f);
		BasicStroke solidStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 3.0f);
		BasicStroke thickSolidStroke = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 3.0f);

		if(zoomLevel > 0) {
			// visible part of the scale, marked on the overview bar
			int zoomLeftEdge = (int)(barX + panOffset * barW);
			// With barX 25, barW 200, offset 0.25 and viewFraction 0.5, the frame runs from x 75
			// to 175.
			int zoomRightEdge = (int)(barX + (panOffset + viewFraction) * barW);
			g2d.setPaint(viewFrameColor);
			g2d.drawRect(zoomLeftEdge, barY - (int)(selectionHalf), zoomRightEdge - zoomLeftEdge, (int)(2 * selectionHalf));
			g2d.setStroke(dashedStroke);		
			g2d.setPaint(viewGuideColor);		
			g2d.drawLine(zoomLeftEdge, barY  - (int)(selectionHalf) - 2, trackX, trackY+markerHalf);		
			g2d.drawLine(zoomRightEdge, barY  - (int)(selectionHalf) - 2, trackX + trackW, trackY+markerHalf);
		}

		if(showPointer) {
			// The pointer marks the selected edge and needs side and the selected range set, as
			// pickChannel and the edge selectors do.
			double value;
			if(mode.equals("channel")) {
				if(side.equals("L")) {
					value = channelToValue(selectedChannel.getFirst(), "left");
				} else {
					value = channelToValue(selectedChannel.getSecond(), "right");
				}
			}
			else {
				if(side.equals("L")) {
					value = selectedRange.getFirst();
				} else {
					value = selectedRange.getSecond();
				}
			}			
			double viewPos = scaleToView(value);
			// Drawn only when that edge lies in the view, as a triangle hanging below the markers
			// with its tip on the edge.
			if(viewPos >= 0 && viewPos <= 1) {
				int x =(int)scaleToTrack(value, trackX, trackW);

				int[] xi = {x, x - pointerW/2, x + pointerW/2};
				int[] yi = {trackY+markerHalf, trackY+markerHalf + pointerH, trackY+markerHalf + pointerH};
				g2d.setPaint(highlightColor);
				g2d.fillPolygon(xi, yi, 3);
			}
		}

		if(showGrips) {
			g2d.setStroke(thickSolidStroke);	
			// Zoom-in grips carry a plus sign and zoom-out grips a minus sign.
			if(leftTopShown) {
				final int cx = leftGripX + gripW/2;
				final int cy = gripTopY + gripH/2;
				g2d.setPaint(gripFill);
				g2d.fill(new Rectangle2D.Double(leftGripX, gripTopY, gripW, gripH));
				g2d.setPaint(gripLine);
				g2d.draw(new Line2D.Double(leftGripX+1, cy,leftGripX+gripW-1, cy));   
				g2d.draw(new Line2D.Double(cx, gripTopY+1,cx, gripTopY+gripH-1));
			}
			if(leftBottomShown) {
				final int cy = gripBottomY + gripH/2;
				g2d.setPaint(lowerGripFill);
				g2d.fill(new Rectangle2D.Double(leftGripX, gripBottomY, gripW, gripH));
				g2d.setPaint(gripLine);
				g2d.draw(new Line2D.Double(leftGripX+1, cy, leftGripX+gripW-1, cy));   
			}
			if(rightTopShown) {
				final int cx = rightGripX + gripW/2;
				final int cy = gripTopY + gripH/2;
				g2d.setPaint(gripFill);
				g2d.fill(new Rectangle2D.Double(rightGripX, gripTopY, gripW, gripH));
				g2d.setPaint(gripLine);
				g2d.draw(new Line2D.Double(rightGripX+1, cy, rightGripX+gripW-1, cy));   
				g2d.draw(new Line2D.Double(cx, gripTopY+1, cx, gripTopY+gripH-1));
			}
			if(rightBottomShown) {
				final int cy = gripBottomY + gripH/2;
				g2d.setPaint(lowerGripFill);
				g2d.fill(new Rectangle2D.Double(rightGripX, gripBottomY, gripW, gripH));
				g2d.setPaint(gripLine);
				g2d.draw(new Line2D.Double(rightGripX+1, cy, rightGripX+gripW-1, cy));   
			}
			g2d.setStroke(solidStroke);		
			if(leftArrowShown) {
				int[] xi = {leftArrowX+arrowW, leftArrowX, leftArrowX+arrowW};
				int[] yi = {arrowY, arrowY+arrowH/2, arrowY+arrowH};
				g2d.setPaint(leftArrowFill);
				g2d.fillPolygon(xi, yi, 3);	
			}
			// The mid arrow is two triangles, the second shifted half a width outward, with a bar
			// at the outer tip.
			if(leftMidShown) {
				int[] xi = {leftMidX+midW, leftMidX+midW/2, leftMidX+midW};
				int[] yi = {midY, midY+midH/2, midY+midH};
				g2d.setPaint(midLeftArrowFill);
				g2d.fillPolygon(xi, yi, 3);
				for(int i=0; i<xi.length; i++) {
					xi[i]-=midW/2;
				}
				g2d.fillPolygon(xi, yi, 3);
				g2d.draw(new Line2D.Double(xi[1], yi[0],xi[1], yi[2]));
			}
			if(rightArrowShown) {
				int[] xi = {rightArrowX, rightArrowX+arrowW, rightArrowX};
				int[] yi = {arrowY, arrowY+arrowH/2, arrowY+arrowH};
				g2d.setPaint(rightArrowFill);
				g2d.fillPolygon(xi, yi, 3);
			}
			if(rightMidShown) {
				int[] xi = {rightMidX, rightMidX+midW/2, rightMidX};
				int[] yi = {midY, midY+midH/2, midY+midH};
				g2d.setPaint(midRightArrowFill);
				g2d.fillPolygon(xi, yi, 3);
				for(int i=0; i<xi.length; i++) {
					xi[i]+=midW/2;
				}
				g2d.fillPolygon(xi, yi, 3);				
				g2d.draw(new Line2D.Double(xi[1], yi[0],xi[1], yi[2]));
			}
		}
		// The step sizes follow the painted width and zoom: trackW 200 at zoom 0 with maxChannel
		// 1000 gives linearScale 0.04 and sqrtScale 0.2, and linearScale is capped at 1.
		zoomFactor = Math.pow(2, zoomLevel);		
		linearScale = Math.min(1,  trackW * zoomFactor / maxChannel / 5);	
		sqrtScale = Math.sqrt(linearScale);
	}
	
	
}
