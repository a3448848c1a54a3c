/*
 * A timed sprite effect. start places it and arms a 400 timer; tick counts the timer down by the
 * given boost and lifts the sprite by the same amount; render draws it with sizes derived from the
 * remaining time. A boost of 0 leaves the timer unchanged, so the effect stays visible.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class FlashEffect {
   private boolean boosting;
   public boolean visible = false;
   private FixedVector position = new FixedVector();
   private FixedVector offset = new FixedVector();
   private int timer = 0;
   private TextureHolder texture;
   private int mode = 0;
   private static int[] tmpPos = new int[]{0, 0, 0};
   /**
    * One row per mode, so mode must be 0 or 1. The rows are shared by all instances, and render
    * overwrites their first two entries before every draw.
    */
   private static int[][] palettes = new int[][]{{240, 240, 0, 240, 192, 255, 207, 0}, {400, 400, 0, 128, 71, 152, 95, 0}};

   public FlashEffect(TextureHolder texture) {
      this.texture = texture;
   }

   public final void tick(int speedBoost) {
      this.boosting = false;
      if(speedBoost > 0) {
         this.boosting = true;
      }

      if(this.timer > 0) {
         this.timer -= speedBoost;
         ((Vector3D)this.position).y += speedBoost;
         if(this.timer <= 0) {
            this.timer = 0;
            this.visible = false;
         }
      }

   }

   public final void start(FixedVector startPosition, FixedVector startOffset, int effectMode) {
      this.visible = true;
      this.timer = 400;
      this.position.set(startPosition);
      if(startOffset != null) {
         this.offset.set(startOffset);
      } else {
         this.offset.set(0, 0, 0);
      }

      this.mode = effectMode;
   }

   public final void render(Renderer renderer, int pass) {
      if(this.texture != null && this.visible) {
         // The draw position is copied before the offset is added, so the offset shows only from
         // the next render on.
         tmpPos[0] = ((Vector3D)this.position).x;
         tmpPos[1] = ((Vector3D)this.position).y;
         tmpPos[2] = ((Vector3D)this.position).z;
         if(this.boosting) {
            this.position.add(this.offset);
         }

         switch(this.mode) {
         case 0:
            // sprite size grows from the remaining time
            switch(pass) {
            case 0:
               // Shift binds after subtraction, so this is timer*2: 800 at start, shrinking to 0.
               // Pass 1 gives (400-timer)*4, e.g. 400 when timer is 300.
               palettes[this.mode][0] = palettes[this.mode][1] = 400 - (400 - this.timer) << 1;
               break;
            case 1:
               palettes[this.mode][0] = palettes[this.mode][1] = 400 - this.timer << 2;
               break;
            default:
               break;
            }
            break;
         case 1:
            // This is 1000 minus the timer, rising from 600 at start to 1000 at the end, with
            // entry 1 a further 100 above.
            palettes[this.mode][0] = palettes[this.mode][1] = 400 - this.timer + 600;
            palettes[this.mode][1] += 100;
            if(palettes[this.mode][1] > 4096) {
               palettes[this.mode][1] = 0;
            }
            break;
         default:
            break;
         }

         renderer.drawTextured(1, tmpPos, this.texture, palettes[this.mode], 64);
      }
   }
}
