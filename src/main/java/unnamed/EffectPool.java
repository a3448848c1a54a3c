/*
 * Keeps a fixed pool of 30 flash effects, all built from one texture holder. spawnAt starts the
 * first idle effect, setAll ticks every effect, and draw renders each one with blending on,
 * passing the mode chosen by setMode.
 */
package unnamed;

public final class EffectPool {

  public static EffectPool instance = null;
  
  private FlashEffect[] particles = new FlashEffect[30];
  
  private int nextSlot;
  
  public EffectPool(TextureHolder textures) {
    for(int i = 0; i < particles.length; i++) {
      particles[i] = new FlashEffect(textures);
    }
    nextSlot = 0;
  }
  
  public final void spawn(FixedVector position, int effectMode) {
    spawnAt(position, null, effectMode);
  }
  
  /**
   * When all 30 effects are visible, the request is silently dropped.
   */
  public final void spawnAt(FixedVector position, FixedVector displacement, int effectMode) {
    for(int i = 0; i < particles.length; i++) {
      if(!particles[i].visible) {
        particles[i].start(position, displacement, effectMode);
        break;
      }
    }
  }
  
  /**
   * Arguments other than 0 or 1 leave the current mode unchanged.
   */
  public final void setMode(int lo_or_high) {
    switch(lo_or_high) {
      case 0:
        nextSlot = 0;
        break;
      case 1:
        nextSlot = 1;
        break;
    }
  }
  
  public final void setAll(int n) {
    for(int i = 0; i < particles.length; i++) {
      particles[i].tick(n);
    }
  }
  
  public final void draw(Renderer renderer) {
    renderer.setBlending(true);
    for(int i = 0; i < particles.length; i++) {
      particles[i].render(renderer, nextSlot);
    }
    renderer.setBlending(false);
  }
  
}
