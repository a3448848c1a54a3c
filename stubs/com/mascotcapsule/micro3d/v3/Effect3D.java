/*
 * Stand-in for the MascotCapsule Micro3D v3 API (not served by any registry): the light and
 * blending state of a draw; the renderer stand-in draws nothing with it.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
  private Light light;
  private boolean semiTransparent;

  public Effect3D() {}

  public final void setLight(Light light) {
    this.light = light;
  }

  public final void setSemiTransparentEnabled(boolean enabled) {
    semiTransparent = enabled;
  }
}
