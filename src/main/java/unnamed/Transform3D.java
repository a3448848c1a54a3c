/*
 * Wraps one micro3d AffineTrans with helpers that copy it to and from a 3-by-4 int array, compose
 * transforms, and set translation, scale and an X, then Y, then Z rotation. INSTANCE is a shared
 * instance, and the static scratch transform is shared by all instances.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Transform3D {
  public static final Transform3D INSTANCE = new Transform3D();
  private int[][] matrixCache = new int[3][4];
  public AffineTrans affine = new AffineTrans();
  /** Scratch for setRotation and setProduct, never the matrix being set. */
  private static final AffineTrans scratch = new AffineTrans();

  public final FixedVector transformPoint(FixedVector point) {
    // The library result is copied into a new FixedVector on each call.
    Vector3D transformed = this.affine.transform(point);
    return new FixedVector(transformed.x, transformed.y, transformed.z);
  }

  public final int[][] getMatrix() {
    // Fills and returns the same cached array on every call, so a held reference changes with
    // later calls.
    this.matrixCache[0][0] = this.affine.m00;
    this.matrixCache[0][1] = this.affine.m01;
    this.matrixCache[0][2] = this.affine.m02;
    this.matrixCache[0][3] = this.affine.m03;
    this.matrixCache[1][0] = this.affine.m10;
    this.matrixCache[1][1] = this.affine.m11;
    this.matrixCache[1][2] = this.affine.m12;
    this.matrixCache[1][3] = this.affine.m13;
    this.matrixCache[2][0] = this.affine.m20;
    this.matrixCache[2][1] = this.affine.m21;
    this.matrixCache[2][2] = this.affine.m22;
    this.matrixCache[2][3] = this.affine.m23;
    return this.matrixCache;
  }

  public final void setMatrix(int[][] matrix) {
    // Needs at least 3 rows of 4 entries; only the 12 matrix fields are written.
    this.affine.m00 = matrix[0][0];
    this.affine.m01 = matrix[0][1];
    this.affine.m02 = matrix[0][2];
    this.affine.m03 = matrix[0][3];
    this.affine.m10 = matrix[1][0];
    this.affine.m11 = matrix[1][1];
    this.affine.m12 = matrix[1][2];
    this.affine.m13 = matrix[1][3];
    this.affine.m20 = matrix[2][0];
    this.affine.m21 = matrix[2][1];
    this.affine.m22 = matrix[2][2];
    this.affine.m23 = matrix[2][3];
  }

  public final void setIdentity() {
    this.affine.setIdentity();
  }

  public final void copyFrom(Transform3D other) {
    this.affine.set(other.affine);
  }

  public final void multiply(Transform3D other) {
    // The result is this times other, in AffineTrans.mul order.
    this.affine.mul(other.affine);
  }

  /**
   * Result is left times right; either may be this, since right is copied first.
   */
  public final void setProduct(Transform3D left, Transform3D right) {
    scratch.set(right.affine);
    this.affine.set(left.affine);
    this.affine.mul(scratch);
  }

  public final void setTranslation(int m03, int m13, int m23) {
    // Only the translation column is written, and the 3-by-3 part is kept.
    this.affine.m03 = m03;
    this.affine.m13 = m13;
    this.affine.m23 = m23;
  }

  public final void lookAt(FixedVector position, FixedVector look, FixedVector up) {
    this.affine.lookAt(position, look, up);
  }

  public final void setScale(int m00, int m11, int m22) {
    // Writes the diagonal directly, replacing any rotation values there rather than multiplying.
    this.affine.m00 = m00;
    this.affine.m11 = m11;
    this.affine.m22 = m22;
  }

  public final void setRotation(int rotX, int rotY, int rotZ) {
    // Each nonzero angle is applied in X, Y, Z order: the first goes straight into affine through
    // its rotation call, and later ones are built in scratch from identity and multiplied on. With
    // all three angles zero, affine is left unchanged rather than reset.
    boolean rotated = false;
    if (rotX != 0) {
      this.affine.rotationX(rotX);
      rotated = true;
    }

    if (rotY != 0) {
      if (rotated) {
        AffineTrans temp = scratch;
        temp.setIdentity();
        temp.rotationY(rotY);
        this.affine.mul(temp);
      } else {
        this.affine.rotationY(rotY);
      }

      rotated = true;
    }

    if (rotZ != 0) {
      if (rotated) {
        AffineTrans temp = scratch;
        temp.setIdentity();
        temp.rotationZ(rotZ);
        this.affine.mul(temp);
      } else {
        this.affine.rotationZ(rotZ);
      }

    }
  }
}
