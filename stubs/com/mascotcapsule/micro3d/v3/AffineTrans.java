/*
 * Stand-in for the MascotCapsule Micro3D v3 API (not served by any registry): a 3x4 affine
 * matrix in 12-bit fixed point (4096 = 1.0 on the 3x3 part, angles 4096 = one turn).
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
  public int m00, m01, m02, m03;
  public int m10, m11, m12, m13;
  public int m20, m21, m22, m23;

  public AffineTrans() {}

  public final void setIdentity() {
    m00 = m11 = m22 = 4096;
    m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
  }

  public final void set(AffineTrans a) {
    m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
    m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
    m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
  }

  /** this = this x a. */
  public final void mul(AffineTrans a) {
    int r00 = (m00 * a.m00 + m01 * a.m10 + m02 * a.m20) >> 12;
    int r01 = (m00 * a.m01 + m01 * a.m11 + m02 * a.m21) >> 12;
    int r02 = (m00 * a.m02 + m01 * a.m12 + m02 * a.m22) >> 12;
    int r03 = ((m00 * a.m03 + m01 * a.m13 + m02 * a.m23) >> 12) + m03;
    int r10 = (m10 * a.m00 + m11 * a.m10 + m12 * a.m20) >> 12;
    int r11 = (m10 * a.m01 + m11 * a.m11 + m12 * a.m21) >> 12;
    int r12 = (m10 * a.m02 + m11 * a.m12 + m12 * a.m22) >> 12;
    int r13 = ((m10 * a.m03 + m11 * a.m13 + m12 * a.m23) >> 12) + m13;
    int r20 = (m20 * a.m00 + m21 * a.m10 + m22 * a.m20) >> 12;
    int r21 = (m20 * a.m01 + m21 * a.m11 + m22 * a.m21) >> 12;
    int r22 = (m20 * a.m02 + m21 * a.m12 + m22 * a.m22) >> 12;
    int r23 = ((m20 * a.m03 + m21 * a.m13 + m22 * a.m23) >> 12) + m23;
    m00 = r00; m01 = r01; m02 = r02; m03 = r03;
    m10 = r10; m11 = r11; m12 = r12; m13 = r13;
    m20 = r20; m21 = r21; m22 = r22; m23 = r23;
  }

  /** Returns a new vector: this matrix applied to v, translation included. */
  public final Vector3D transform(Vector3D v) {
    return new Vector3D(
        ((m00 * v.x + m01 * v.y + m02 * v.z) >> 12) + m03,
        ((m10 * v.x + m11 * v.y + m12 * v.z) >> 12) + m13,
        ((m20 * v.x + m21 * v.y + m22 * v.z) >> 12) + m23);
  }

  /** Sets the 3x3 part to a turn of angle (4096 = one turn) about X; the translation stays. */
  public final void rotationX(int angle) {
    int c = cos(angle), s = sin(angle);
    m00 = 4096; m01 = 0; m02 = 0;
    m10 = 0; m11 = c; m12 = -s;
    m20 = 0; m21 = s; m22 = c;
  }

  public final void rotationY(int angle) {
    int c = cos(angle), s = sin(angle);
    m00 = c; m01 = 0; m02 = s;
    m10 = 0; m11 = 4096; m12 = 0;
    m20 = -s; m21 = 0; m22 = c;
  }

  public final void rotationZ(int angle) {
    int c = cos(angle), s = sin(angle);
    m00 = c; m01 = -s; m02 = 0;
    m10 = s; m11 = c; m12 = 0;
    m20 = 0; m21 = 0; m22 = 4096;
  }

  /**
   * A view matrix for an eye at position looking along look with up as the up hint: the rows are
   * the eye's right, up and backward axes, so the look direction maps to -z.
   */
  public final void lookAt(Vector3D position, Vector3D look, Vector3D up) {
    Vector3D back = new Vector3D(-look.x, -look.y, -look.z);
    back.unit();
    Vector3D right = new Vector3D(
        (up.y * back.z - up.z * back.y) >> 12,
        (up.z * back.x - up.x * back.z) >> 12,
        (up.x * back.y - up.y * back.x) >> 12);
    right.unit();
    Vector3D top = new Vector3D(
        (back.y * right.z - back.z * right.y) >> 12,
        (back.z * right.x - back.x * right.z) >> 12,
        (back.x * right.y - back.y * right.x) >> 12);
    m00 = right.x; m01 = right.y; m02 = right.z;
    m10 = top.x; m11 = top.y; m12 = top.z;
    m20 = back.x; m21 = back.y; m22 = back.z;
    m03 = -(right.innerProduct(position) >> 12);
    m13 = -(top.innerProduct(position) >> 12);
    m23 = -(back.innerProduct(position) >> 12);
  }

  private static int sin(int angle) {
    return (int) Math.round(Math.sin((angle & 4095) * Math.PI / 2048) * 4096);
  }

  private static int cos(int angle) {
    return sin(angle + 1024);
  }
}
