/*
 * Stand-in for the MascotCapsule Micro3D v3 API (not served by any registry): the 3D renderer.
 * It checks that a draw happens between bind and release and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
  private Graphics target;

  public Graphics3D() {}

  public final void bind(Graphics g) {
    target = g;
  }

  public final void release(Graphics g) {
    target = null;
  }

  public final void flush() {
    bound();
  }

  public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    bound();
  }

  public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout,
      Effect3D effect, int command, int count, int[] vertices, int[] normals, int[] textureCoords,
      int[] colors) {
    bound();
  }

  private void bound() {
    if (target == null) {
      throw new IllegalStateException("Graphics3D not bound");
    }
  }
}
