/*
 * Fixed-point vector on micro3d's Vector3D where 4096 stands for 1.0; products of two values are
 * shifted right 12 bits to stay in that scale, while add, subtract, negate and shiftRight work on
 * raw components.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class FixedVector extends Vector3D
{
  public FixedVector() {}

  public FixedVector(int x,int y,int z) {
    super(x,y,z);
  }

  public FixedVector(FixedVector v) {
    super(v.x,v.y,v.z);
  }

  /**
   * Example: (4096,0,0) with itself gives 16777216 from innerProduct, shifted to 4096.
   */
  public final int dot(FixedVector other) {
    return innerProduct(other) >> 12;
  }

  public final void cross(FixedVector a,FixedVector b) {
    x = ((a.y * b.z) - (a.z * b.y)) >> 12;
    y = ((a.z * b.x) - (a.x * b.z)) >> 12;
    z = ((a.x * b.y) - (a.y * b.x)) >> 12;        
  }

  public final void add(FixedVector other) {
    x += other.x;
    y += other.y;
    z += other.z;
  }

  public final void addScaled(FixedVector other,int scale) {
    x += (other.x * scale) >> 12;
    y += (other.y * scale) >> 12;
    z += (other.z * scale) >> 12;
  }

  public final void addComponents(int cx,int cy,int cz) {
    x += cx;
    y += cy;
    z += cz;
  }     

  public final void subtract(FixedVector other) {
    x -= other.x;
    y -= other.y;
    z -= other.z;
  }

  public final void subtractComponents(int cx,int cy,int cz) {
    x -= cx;
    y -= cy;
    z -= cz;
  }

  public final void scale(int scale) {
    x *= scale;
    x >>= 12;
    y *= scale;
    y >>= 12;
    z *= scale;
    z >>= 12;
  }

  /**
   * No shift is applied, so the result is in component units: (3000,4000,0) gives 5000.
   */
  public final int length() {
    return Util3D.sqrt(x * x + y * y + z * z);
  }

  public final int lengthSquared() {
    return x * x + y * y + z * z;
  }

  public final int distanceSquared(FixedVector other) {
    // Differences are widened to long so the squares cannot overflow before the 12-bit shift; only
    // the final result is narrowed to int.
    long dx = other.x - x;
    long dy = other.y - y;
    long dz = other.z - z;
    return (int)((dx * dx + dy * dy + dz * dz) >> 12);
  }

  public final void negate() {
    x = -x;
    y = -y;
    z = -z;
  }

  public final void shiftRight(int shift) {
    x >>= shift;
    y >>= shift;
    z >>= shift;
  }

  public final void writeTo(int[] arr,int offset) {
    arr[offset++] = x;
    arr[offset++] = y;
    arr[offset] = z;
  }
}
