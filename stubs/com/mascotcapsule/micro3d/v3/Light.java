/*
 * Stand-in for the MascotCapsule Micro3D v3 API (not served by any registry): a light's values,
 * kept for the renderer stand-in, which draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
  private final Vector3D direction = new Vector3D();
  private int parallelIntensity;
  private int ambientIntensity;

  public Light(Vector3D direction, int parallelIntensity, int ambientIntensity) {
    setDirection(direction);
    this.parallelIntensity = parallelIntensity;
    this.ambientIntensity = ambientIntensity;
  }

  public final void setDirection(Vector3D direction) {
    this.direction.set(direction);
  }

  public final void setParallelLightIntensity(int value) {
    parallelIntensity = value;
  }

  public final void setAmbientIntensity(int value) {
    ambientIntensity = value;
  }
}
