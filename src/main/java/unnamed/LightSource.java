/*
 * Thin wrapper over a micro3d Light: the constructor and each setter forward their values straight
 * to the held Light.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Light;

public final class LightSource
{
  public Light light;

  public LightSource(FixedVector direction,int intensity,int mode) {
    light = new Light(direction,intensity,mode);
  }

  public final void setDirection(FixedVector direction) {
    light.setDirection(direction);
  }

  public final void setParallelIntensity(int value) {
    light.setParallelLightIntensity(value);
  }

  public final void setAmbientIntensity(int value) {
    light.setAmbientIntensity(value);
  }
}
