/*
 * Maps a scalar value to a colour through three piecewise-linear curves, one per RGB channel,
 * chosen by palette name in the constructor. Callers set lowerBound and upperBound. colorAt then
 * normalises a value into a position from 0 to 1, and interpolateColor evaluates each curve at
 * that position. The class also carries static helpers unrelated to colour: looking up a
 * StokesType by integer code, adding a type to a list without duplicates, and choosing the
 * polarisation products that the available Stokes parameters allow.
 */
package gartanix;

import java.awt.Color;
import java.util.ArrayList;

class Palette {
  /**
   * Builds the three curves from a fixed table keyed by paletteName. Each knot is a pair
   * (position, intensity), both from 0 to 1, with positions ascending. A name that matches no
   * branch leaves every curve empty, so interpolateColor returns black for every value. Every
   * branch sets cycles to 1.
   */
  Palette(String paletteName) {
    name = paletteName;
    redCurve = new PointSeries(this);
    greenCurve = new PointSeries(this);
    blueCurve = new PointSeries(this);
    
    // The empty name, rainbow and default share one seven-knot table. For example, at position 0.5
    // it gives red 0.6, green 1 and blue 0.3.
    if (name.equals("") || name.equals("rainbow") || name.equals("default")) {
      cycles = 1;
      
      redCurve.add(0,     0);
      redCurve.add(0.17,  0);
      redCurve.add(0.33,  0);
      redCurve.add(0.5,   0.6);
      redCurve.add(0.67,  1);
      redCurve.add(0.83,  1);
      redCurve.add(1,     1);
  
      greenCurve.add(0,     0);
      greenCurve.add(0.17,  0);
      greenCurve.add(0.33,  1);
      greenCurve.add(0.5,   1);
      greenCurve.add(0.67,  1);
      greenCurve.add(0.83,  0.6);
      greenCurve.add(1,     0);
  
      blueCurve.add(0,     0.3);
      blueCurve.add(0.17,  0.8);
      blueCurve.add(0.33,  1);
      blueCurve.add(0.5,   0.3);
      blueCurve.add(0.67,  0);
      blueCurve.add(0.83,  0);
      blueCurve.add(1,     0);
      
    } else if (name.equals("pmroy")) {
      cycles = 1;
      
      redCurve.add(0,    0.2);
      redCurve.add(1,    1);
      
      greenCurve.add(0,    0);
      greenCurve.add(0.5,  0);
      greenCurve.add(1,    1);
      
      blueCurve.add(0,    0.6);
      blueCurve.add(1,    0.2);
      
    } else if (name.equals("gray") || name.equals("grey")) {
      cycles = 1;
      
      redCurve.add(0,    0);
      redCurve.add(1,    1);
      
      greenCurve.add(0,    0);
      greenCurve.add(1,    1);
      
      blueCurve.add(0,    0);
      blueCurve.add(1,    1);
  
    } else if (name.equals("red")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 1);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 0);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 0);
      
    } else if (name.equals("orange")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 1);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 0.6);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 0);
      
    } else if (name.equals("yellow")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 1);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 1);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 0);
      
    } else if (name.equals("chartreuse")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 0.7);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 1);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 0);
      
    } else if (name.equals("green")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 0);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 1);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 0);
      
    } else if (name.equals("turquoise")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 0);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 1);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 0.5);
      
    } else if (name.equals("cyan")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 0);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 1);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 1);
      
    } else if (name.equals("skyblue")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 0);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 0.5);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 1);
      
    } else if (name.equals("blue")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 0);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 0);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 1);
      
    } else if (name.equals("violet")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 0.5);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 0);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 1);
      
    } else if (name.equals("magenta")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 1);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 0);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 1);
      
    } else if (name.equals("crimson")) {
      cycles = 1;
      
      redCurve.add(0, 0);
      redCurve.add(1, 1);
      
      greenCurve.add(0, 0);
      greenCurve.add(1, 0);
      
      blueCurve.add(0, 0);
      blueCurve.add(1, 0.5);
      
    } else if (name.equals("bb")) {
      cycles = 1;
      
      redCurve.add(0,    0);
      redCurve.add(0.5,  1);
      redCurve.add(1,    1);

      greenCurve.add(0,    0);
      greenCurve.add(0.25, 0);
      greenCurve.add(0.75, 1);
      greenCurve.add(1,    1);
      
      blueCurve.add(0,    0);
      blueCurve.add(0.5,  0);
      blueCurve.add(1,    1);
      
    } else if (name.equals("he")) {
      cycles = 1;
      
      redCurve.add(0,    0);
      redCurve.add(1.0/64, 0.5);
      redCurve.add(1.0/4,  0.5);
      redCurve.add(1.0/2,  0.73);
      redCurve.add(1,    1);
      
      greenCurve.add(0,    0);
      greenCurve.add(1.0/16, 0);
      greenCurve.add(1.0/8,  0.5);
      greenCurve.add(1.0/4,  0.75);
      greenCurve.add(1.0/2,  0.76);
      greenCurve.add(1,      1);
      
      blueCurve.add(0,      0);
      blueCurve.add(1.0/64, 0.125);
      blueCurve.add(1.0/32, 0.4);
      blueCurve.add(1.0/16, 0.6);
      blueCurve.add(1.0/4,  0.25);
      blueCurve.add(1,      1);
      
    } else if (name.equals("i8")) {
      cycles = 1;
      
      redCurve.add(0,     0);
      redCurve.add(0.499, 0);
      redCurve.add(0.5,   1);
      redCurve.add(1  ,   1);
      
      greenCurve.add(0,      0);
      greenCurve.add(0.124,  0);
      greenCurve.add(0.125,  1);
      greenCurve.add(0.249,  1);
      greenCurve.add(0.25,   0);
      greenCurve.add(0.374,  0);
      greenCurve.add(0.375,  1);
      greenCurve.add(0.499,  1);
      greenCurve.add(0.5,    0);
      greenCurve.add(0.624,  0);
      greenCurve.add(0.625,  1);
      greenCurve.add(0.749,  1);
      greenCurve.add(0.75,   0);
      greenCurve.add(0.874,  0);
      greenCurve.add(0.875,  1);
      greenCurve.add(1,      1);
      
      blueCurve.add(0,      0);
      blueCurve.add(0.249,  0);
      blueCurve.add(0.25,   1);
      blueCurve.add(0.499,  1);
      blueCurve.add(0.5,    0);
      blueCurve.add(0.749,  0);
      blueCurve.add(0.75,   1);
      blueCurve.add(1  ,    1);   
      
    } else if (name.equals("cool")) {
      cycles = 1;
      
      redCurve.add(0,      0);
      redCurve.add(0.5,    0.07);
      redCurve.add(0.8,    0.1);
      redCurve.add(0.9,    0.3);
      redCurve.add(1,      1);
      
      greenCurve.add(0,      0);
      greenCurve.add(0.5,    0.07);
      greenCurve.add(0.8,    0.1);
      greenCurve.add(1,      1);
      
      blueCurve.add(0,       0);
      blueCurve.add(0.5,     0.8);
      blueCurve.add(1  ,     1);
      
    } else if (name.equals("a")) {
      cycles = 1;
      
      redCurve.add(0,     0);
      redCurve.add(0.25,  0);
      redCurve.add(0.5,   1);
      redCurve.add(1  ,   1);
      
      greenCurve.add(0,     0);
      greenCurve.add(0.25,  1);
      greenCurve.add(0.5,   0);
      greenCurve.add(0.75,  0);
      greenCurve.add(1,     1);
      
      blueCurve.add(0,      0);
      blueCurve.add(0.125,  0);
      blueCurve.add(0.5,    1);
      blueCurve.add(0.75,   0);
      blueCurve.add(1,      0);
      
    } else if (name.equals("b")) {
      cycles = 1;
      
      redCurve.add(0,     0);
      redCurve.add(0.25,  0);
      redCurve.add(0.5,   1);
      redCurve.add(1  ,   1);
      
      greenCurve.add(0,     0);
      greenCurve.add(0.5,   0);
      greenCurve.add(0.75,  1);
      greenCurve.add(1,     1);
      
      blueCurve.add(0,     0);
      blueCurve.add(0.25,  1);
      blueCurve.add(0.5,   0);
      blueCurve.add(0.75,  0);
      blueCurve.add(1  ,   1);
      
    }
  }
  
  // returns the color for the given value on this palette
  // NaN values get a fixed dark blue-grey color
  final Color colorAt(double value) {
    // The NaN test must come before the bound tests. Every comparison with NaN is false, so NaN
    // would otherwise reach interpolateColor, match no segment and come out black.
    if (Double.isNaN(value)) return new Color(0x1E, 0x1E, 0x3C);
    
    // Values outside the bounds are clamped to the end colours. If lowerBound equals upperBound,
    // every non-NaN value is caught by one of these two tests, so the division below never divides
    // by zero.
    if (value <= lowerBound) return interpolateColor(0);
    // Using >= rather than > matters here. A value equal to upperBound would otherwise give pos 1,
    // which the wrap below turns into 0, producing the bottom colour instead of the top one.
    if (value >= upperBound) return interpolateColor(1);
    
    // Example: with bounds 0 and 10, value 2.5 gives 0.25 times cycles, which is 0.25 while cycles
    // is 1.
    double pos = (value - lowerBound) / (upperBound - lowerBound) * cycles;
    // Keeps only the fractional part, so a cycles value above 1 would repeat the curves across the
    // range. With cycles 1 and a value strictly inside the bounds, pos is already between 0 and 1
    // and this leaves it unchanged.
    pos = pos - Math.floor(pos);
    return interpolateColor(pos);

  } //end colorAt
  
  /**
   * Evaluates each channel at pos by finding the first segment between knot i and knot i + 1 that
   * contains pos, then blending the two intensities by distance. Example: default red between
   * knots (0.33, 0) and (0.5, 0.6) at pos 0.4 gives (0 * 0.1 + 0.6 * 0.07) / 0.17, about 0.247. A
   * channel whose curve is empty keeps its starting value of 0.
   */
  private Color interpolateColor(double pos)
  {
    float red = 0;
    float green = 0;
    float blue = 0;

    for (int i = 0; i < redCurve.xValues.size(); i++) {
      // At a shared knot the earlier segment matches first. Both segments give that knot's own
      // intensity there, so the choice does not change the colour.
      if (pos >= redCurve.xValues.get(i) && pos <= redCurve.xValues.get(i + 1)) {
        red = (float)((redCurve.yValues.get(i)     * (redCurve.xValues.get(i + 1) - pos)
                            + redCurve.yValues.get(i + 1) * (pos - redCurve.xValues.get(i)))
                            / (redCurve.xValues.get(i + 1) - redCurve.xValues.get(i)));
        break;
      }
    }

    for (int i = 0; i < greenCurve.xValues.size(); i++) {
      if (pos >= greenCurve.xValues.get(i) && pos <= greenCurve.xValues.get(i + 1)) {
        green = (float)((greenCurve.yValues.get(i)     * (greenCurve.xValues.get(i + 1) - pos)
                              + greenCurve.yValues.get(i + 1) * (pos - greenCurve.xValues.get(i)))
                              / (greenCurve.xValues.get(i + 1) - greenCurve.xValues.get(i)));
        break;
      }
    }

    for (int i = 0; i < blueCurve.xValues.size(); i++) {
      if (pos >= blueCurve.xValues.get(i) && pos <= blueCurve.xValues.get(i + 1)) {
        blue = (float)((blueCurve.yValues.get(i)     * (blueCurve.xValues.get(i + 1) - pos)
                             + blueCurve.yValues.get(i + 1) * (pos - blueCurve.xValues.get(i)))
                             / (blueCurve.xValues.get(i + 1) - blueCurve.xValues.get(i)));
        break;
      }
    }
    
    // Color's float constructor expects each component between 0 and 1. Every knot intensity lies
    // in that range, and a linear blend of two of them stays inside it.
    return new Color(red, green, blue);

  } //end interpolateColor
  
  String name;
  private PointSeries redCurve;
  private PointSeries greenCurve;
  private PointSeries blueCurve;
  /**
   * The number of times the curves repeat between lowerBound and upperBound; every constructor
   * branch leaves it at 1.
   */
  private int cycles = 1;
  
  /**
   * These bounds define the value range mapped onto curve positions 0 to 1, and both start at 0.
   * While both are still 0, every non-NaN value is clamped to one of the two end colours.
   */
  double lowerBound;
  double upperBound;
  
  /** Gets StokesType from integer code */
  public static StokesType findByCode(int code) {
    // UNDEFINED is returned when no constant carries the code.
    StokesType stokes = StokesType.UNDEFINED;
    
    // Linear scan in copyValues order; if two constants shared a code, the first one in that order
    // would be returned.
    for (StokesType s : StokesType.copyValues()) {
      if (s.getValue() == code) {
        stokes = s;
        break;
      }
    } //end for
    
    return stokes;
  } //end findByCode
  
  /** Appends the object to the list only if the object does not exist in the list. */
  public static void addIfAbsent(ArrayList list, StokesType type) {
    // The scan compares by reference with ==, not equals. The list is raw, so elements of other
    // types never match and do not block an append.
    boolean present = false;

    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) == type) {
        present = true;
        break;
      }
    }

    if (!present) list.add(type);
    
  } //end addIfAbsent
 
  /** Filters elements list and returns polarisation products applicable to the list of Stokes parameters available. */
  public static ArrayList filterApplicable(ArrayList availableStokes) {
    // Keeps each product whose every required Stokes part appears in availableStokes, using
    // contains, which compares with equals. A product with no parts matches by default. Five fixed
    // pairs are then pruned. Example: if both LPolInt and LPolInt2 qualify, only LPolInt2 remains.
    ArrayList list = new ArrayList<PolarisationProduct>();

    // check if we can apply each of the polarisation product
    for (PolarisationProduct p : PolarisationProduct.copyValues()) {
      boolean matched = true;

      for (StokesType stokesInProduct : p.parts) {
        if (!availableStokes.contains(stokesInProduct)) {
          matched = false;
          break;
        }
      }

      if (matched) list.add(p);
    } //end for

    // The pruning runs only after every match has been collected, so each pair is judged on the
    // final list. The five pairs share no products, so their order does not matter.
    removeRedundant(list, PolarisationProduct.LPolAng2, PolarisationProduct.LPolAng);
    removeRedundant(list, PolarisationProduct.LPolInt2, PolarisationProduct.LPolInt);
    removeRedundant(list, PolarisationProduct.LPolDeg2, PolarisationProduct.LPolDeg);
    removeRedundant(list, PolarisationProduct.TPolInt2, PolarisationProduct.TPolInt);
    removeRedundant(list, PolarisationProduct.TPolDeg2, PolarisationProduct.TPolDeg);

    return list;
  } //end filterApplicable
  
  // if preferred is in the list, dropped will be removed from it
  private static void removeRedundant(ArrayList list, PolarisationProduct preferred, PolarisationProduct dropped) {
    // Drops the second product only when the first is also present, so a lone dropped product
    // survives; remove(Object) deletes only its first occurrence.
    if (list.contains(preferred) && list.contains(dropped)) list.remove(dropped);
  } //end removeRedundant
}
