/*
 * Stand-in for the MascotCapsule Micro3D v3 API (not served by any registry): the projection and
 * placement values a draw would use; the renderer stand-in draws nothing with them.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
  private AffineTrans affine;
  private int centerX, centerY;
  private int parallelWidth, parallelHeight;
  private int fov, far, near;

  public FigureLayout() {}

  public final void setAffineTrans(AffineTrans affine) {
    this.affine = affine;
  }

  public final void setCenter(int x, int y) {
    centerX = x;
    centerY = y;
  }

  public final void setParallelSize(int width, int height) {
    parallelWidth = width;
    parallelHeight = height;
  }

  public final void setPerspective(int fov, int far, int near) {
    this.fov = fov;
    this.far = far;
    this.near = near;
  }
}
