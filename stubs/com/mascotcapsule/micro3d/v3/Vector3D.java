/*
 * Stand-in for the MascotCapsule Micro3D v3 API (not served by any registry): a 3D vector in
 * 12-bit fixed point (4096 = 1.0). Written from the game's calls only.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
  public int x;
  public int y;
  public int z;

  public Vector3D() {}

  public Vector3D(int x, int y, int z) {
    set(x, y, z);
  }

  public final void set(int x, int y, int z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public final void set(Vector3D v) {
    set(v.x, v.y, v.z);
  }

  /** Scales this vector to length 4096; a zero vector is left as it is. */
  public final void unit() {
    long len = Util3D.sqrtLong((long) x * x + (long) y * y + (long) z * z);
    if (len == 0) {
      return;
    }
    x = (int) (((long) x << 12) / len);
    y = (int) (((long) y << 12) / len);
    z = (int) (((long) z << 12) / len);
  }

  /** The plain sum of the component products: 24-bit scale for two unit vectors. */
  public final int innerProduct(Vector3D v) {
    return x * v.x + y * v.y + z * v.z;
  }
}
