/*
 * Drives an AI car by setting the inherited steer, throttle, accelerating and braking fields once
 * per handle call. While racing, it aims at the car's target node, which can be pulled toward a
 * rival. It steers from how that aim direction lines up with the car's side vector, limits how
 * fast steering may change, and caps speed from top speed, a catch-up term and a difficulty row.
 * updateDrift runs first in every handle call. When the car stays pinned against something, it
 * picks a random sideways detour that handle then applies to the aim direction. Outside racing, or
 * with no target, it brakes and recentres the steering.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class ChaseCamera extends CameraBase {
   /**
    * Five rows indexed by getTeamCount(), so that value must be 0 to 4. Columns 0 and 1 scale the
    * speed cap as value*col0>>col1, and columns 2 and 3 scale the steering step the same way. Row
    * 2, for example, gives 13/16 of speed and 3/4 of a steering change.
    */
   private static final int[][] SHIFT_TABLE = new int[][]{{1, 1, 1, 1}, {3, 2, 1, 1}, {13, 4, 3, 2}, {57, 6, 7, 3}, {33, 5, 9, 3}};
   private FixedVector aimPoint = new FixedVector();
   private TrackProgress ownProgress;
   private TrackProgress playerProgress;
   private ChaseCamera2 camera;
   private int gripCounter;
   private int driftDir;
   private FixedVector lastSpot;
   /**
    * Scratch vectors shared by every instance; handle overwrites them on each call.
    */
   private static FixedVector tmpDir = new FixedVector();
   private static FixedVector tmpFwd = new FixedVector();

   public ChaseCamera(CarState car, GameMode gameMode, TrackProgress ownProgress, TrackProgress playerProgress, ChaseCamera2 camera) {
      super(car, gameMode);
      this.ownProgress = ownProgress;
      this.playerProgress = playerProgress;
      this.camera = camera;
      this.gripCounter = 0;
      this.driftDir = 0;
      this.lastSpot = new FixedVector();
   }

   /**
    * Counts how long the car stays pinned. A colliding tick with bit 2 of collisionFlags adds 3 if
    * the counter is 0 (which records the spot) or if the car is still within a squared distance of
    * 1000 of that spot. Seven such ticks (21) pass the threshold of 20. Colliding ticks away from
    * the spot leave the counter unchanged. Other ticks subtract 1, and only dropping below zero
    * clears driftDir.
    */
   private void updateDrift() {
      if(this.car.colliding && (this.car.collisionFlags & 2) != 0) {
         if(this.gripCounter == 0) {
            this.gripCounter += 3;
            this.lastSpot.set(this.car.body.center);
         } else if(this.lastSpot.distanceSquared(this.car.body.center) < 1000) {
            this.gripCounter += 3;
         }
      } else {
         --this.gripCounter;
         if(this.gripCounter < 0) {
            this.gripCounter = 0;
            this.driftDir = 0;
         }
      }

      if(this.gripCounter > 20 && this.driftDir == 0) {
         this.driftDir = (GameMain.nextRandom() & 1) == 0?1:-1;
      }

   }

   public final void handle(int timeStep, KeyState keyState) {
      this.updateDrift();
      if(this.gameMode.isRacing() && this.gameMode.targetNodeOf(this.car) != null) {
         Scoring target = this.gameMode.targetNodeOf(this.car);
         ((Vector3D)this.aimPoint).x = target.position.x;
         ((Vector3D)this.aimPoint).z = target.position.y;
         CarState rival;
         // In mode 9 the aim moves toward the rival by a weight that falls linearly with their
         // Manhattan distance. A rival 7500 from the target gives pull 2048, moving the aim
         // halfway to it; 15000 or more gives 0.
         if(this.gameMode.mode == 9 && (rival = this.gameMode.rivalOf(this.car)) != null) {
            int dx = ((Vector3D)rival.body.center).x - ((Vector3D)this.aimPoint).x;
            int dz = ((Vector3D)rival.body.center).z - ((Vector3D)this.aimPoint).z;
            int pull = 4096 * (15000 - Math.min(15000, Math.abs(dx) + Math.abs(dz))) / 15000;
            this.aimPoint.x = (int)((long)this.aimPoint.x + ((long)pull * (long)dx >> 12));
            this.aimPoint.z = (int)((long)this.aimPoint.z + ((long)pull * (long)dz >> 12));
         }

         tmpDir.set(((Vector3D)this.aimPoint).x, 0, ((Vector3D)this.aimPoint).z);
         tmpDir.subtract(this.car.body.center);
         if(this.driftDir != 0) {
            // rotate the direction by 90 degrees, to the side that driftDir picks
            int swap = ((Vector3D)tmpDir).x;
            ((Vector3D)tmpDir).x = -((Vector3D)tmpDir).z * this.driftDir;
            ((Vector3D)tmpDir).z = swap * this.driftDir;
         }

         // The length is taken before y is zeroed, so the car's height difference from the aim
         // counts in distance.
         int distance = GameMain.approxLength(tmpDir);
         ((Vector3D)tmpDir).y = 0;
         ((Vector3D)tmpDir).unit();
         tmpFwd.set(this.car.body.side);
         ((Vector3D)tmpFwd).y = 0;
         ((Vector3D)tmpFwd).unit();
         // The dot of the unit aim direction with the flattened side vector becomes the raw steer,
         // clamped to ±400.
         int alignment = tmpDir.dot(tmpFwd);
         int previousTurn = this.steer;
         this.steer = alignment;
         this.steer = GameMain.clamp(this.steer, -400, 400);
         boolean farAhead = false;
         // farAhead holds only when the car is more than 50000 from the camera on some axis and
         // its progress is past the player's.
         if(GameMain.chebyshevDistance(this.camera.position, this.car.body.center) > 50000 && this.playerProgress != null && this.ownProgress.progress > this.playerProgress.progress) {
            farAhead = true;
         }

         int catchUp = this.gameMode.getPlayerCount();
         if(farAhead) {
            // When far ahead the progress gap is negative, which lowers the target speed. Own 700
            // against player 500 gives -200; with top speed 1000 the change is -200*900>>9 = -352,
            // so the target becomes 648.
            catchUp = GameMain.clamp(this.playerProgress.progress - this.ownProgress.progress, -512, 512);
         }

         int turnDelta = this.steer - previousTurn;
         int difficulty = this.gameMode.getTeamCount();
         // The allowed step is a fraction of the change itself. On row 0, a turn from 0 toward 400
         // moves steer only to 200. Row 4 allows 9/8 of the change, so it never limits.
         int maxTurnStep = Math.abs(turnDelta) * SHIFT_TABLE[difficulty][2] >> SHIFT_TABLE[difficulty][3];
         if(Math.abs(turnDelta) > maxTurnStep) {
            this.steer = previousTurn + (turnDelta < 0?-maxTurnStep:maxTurnStep);
         }

         int targetSpeed = this.car.getTopSpeed();
         if(catchUp > 0) {
            targetSpeed += catchUp * (targetSpeed >> 5) >> 9;
         } else {
            targetSpeed += catchUp * (targetSpeed * 9 / 10) >> 9;
         }

         // For example, targetSpeed 1000 on row 2 gives 1000*13>>4 = 812.
         int topSpeed = targetSpeed * SHIFT_TABLE[difficulty][0] >> SHIFT_TABLE[difficulty][1];
         this.accelerating = true;
         this.braking = false;
         this.throttle += this.car.getHandling();
         boolean locked;
         if(locked = this.gameMode.isLocked(difficulty)) {
            // When locked, the cap shrinks as alignment grows: alignment 0 caps at 704, and 2048
            // gives 352, which the floor lifts to 512.
            topSpeed = GameMain.clamp(topSpeed, 0, Math.max(704 * (4096 - Math.abs(alignment)) >> 12, 512));
         }

         this.throttle = GameMain.clamp(this.throttle, 0, topSpeed);
         // Within 4000 of the aim, a locked car sheds 15 per call while above 176; after game over
         // it brakes and sheds 36.
         if(locked && distance < 4000 && this.throttle > 176) {
            this.throttle -= 15;
            this.throttle = GameMain.clamp(this.throttle, 0, topSpeed);
         }

         if(this.gameMode.isGameOver() && distance < 4000) {
            this.accelerating = false;
            this.braking = true;
            this.throttle -= 36;
            this.throttle = GameMain.clamp(this.throttle, 0, topSpeed);
         }

      } else {
         // Throttle decays by 24 and steer moves toward 0 by 200 per call, both stopping at 0.
         this.braking = true;
         if(this.throttle > 0) {
            this.throttle -= 24;
            if(this.throttle < 0) {
               this.throttle = 0;
            }
         }

         if(this.steer > 0) {
            this.steer -= 200;
            if(this.steer < 0) {
               this.steer = 0;
            }
         } else if(this.steer < 0) {
            this.steer += 200;
            if(this.steer > 0) {
               this.steer = 0;
            }
         }

      }
   }
}
