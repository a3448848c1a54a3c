/*
 * Stand-in for the MascotCapsule Micro3D v3 API (not served by any registry): integer math.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {
  /** The integer square root, rounded down; 0 for a negative value. */
  public static final int sqrt(int value) {
    return (int) sqrtLong(value);
  }

  static long sqrtLong(long value) {
    if (value <= 0) {
      return 0;
    }
    long r = (long) Math.sqrt((double) value);
    while (r * r > value) {
      r--;
    }
    while ((r + 1) * (r + 1) <= value) {
      r++;
    }
    return r;
  }
}
