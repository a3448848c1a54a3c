/*
 * Simulates a car as 13 point bodies tied by 22 joint constraints, then draws wheel and chassis
 * models from the result. Each update integrates drive force, damping and gravity on the nine free
 * nodes. It then twice pushes nodes 0-7 out of the terrain, applies the anchor links, solves the
 * rest and rebuilds the frame. updateFrame derives the center, axes, rotation and worldMatrix from
 * the four corner nodes; heading, drawing and tilt flags all read those results. move, moveXZ and
 * realign reposition all nodes at once.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class VehicleBody {
   /**
    * Indexed by the terrain orientation, so that must be 0 to 3. Column 0 scales the drive force
    * and column 1 sets grounded damping.
    */
   private static final int[][] TILT_TABLE = new int[][]{{2925, 6144}, {1950, 9420}, {1024, 13107}, {3413, 6144}};
   public Body[] nodes;
   private JointConstraint[] links;
   private Transform3D steerMatrix = new Transform3D();
   private Transform3D translation = new Transform3D();
   private Transform3D rotation = new Transform3D();
   public Transform3D worldMatrix = new Transform3D();
   private FixedVector prevCenter = new FixedVector();
   public FixedVector center = new FixedVector();
   public FixedVector forward = new FixedVector();
   private FixedVector up = new FixedVector();
   public FixedVector side = new FixedVector();
   private FixedVector tempVec = new FixedVector();
   private ModelAsset chassisModel;
   private static ModelAsset leftWheelModel;
   private static ModelAsset rightWheelModel;
   private static TextureHolder assetLoader = null;
   /**
    * Wheel contact from before the last step, used by update to detect landings.
    */
   private boolean[] wheelWasGrounded = new boolean[4];
   public boolean tippedOver;
   public boolean onWheels;
   public boolean airborne;
   public int averageHeight;
   private int modelScale;
   private int surfaceType;
   /**
    * Rows are indexed by surfaceType (0 to 2). Column 0 scales the force on wheels 4 and 7, column
    * 1 on wheels 5 and 6.
    */
   public static final int[][] SURFACE_FRICTION = new int[][]{{7104, 2048}, {3072, 6144}, {4992, 5120}};
   private Transform3D renderMatrix = new Transform3D();

   public VehicleBody(int modelId, int length, int bodyHeight, int width, int suspension, int rideHeight, int modelScale, int surfaceType) {
      this.modelScale = modelScale;
      this.surfaceType = surfaceType;
      // Wheel size follows modelScale in 4096ths. At 4096 the radius is 256 and the offset 179, so
      // bodyLift equals rideHeight. At 8192 the radius is 512 and bodyLift is rideHeight - 256.
      int wheelRadius = 256 * modelScale >> 12;
      int wheelOffset = 179 * modelScale >> 12;
      int bodyLift = rideHeight - (wheelRadius - 256);
      int halfHeight = bodyHeight >> 1;
      int halfWidth = width >> 1;
      // Subtraction binds before the shift. Length 1000 and bodyHeight 200 give (1000-100)>>1 =
      // 450, while the wheels sit at 500+179 = 679 along z.
      int bodyHalfLength = length - halfHeight >> 1;
      int wheelHalfWidth = width >> 1;
      int wheelHalfLength = length / 2 + wheelOffset;
      int wheelY = 0 + wheelRadius;
      int bodyY = wheelY + bodyLift + halfHeight;
      // 0-3: body corners, 4-7: wheels, 8: roof, 9-12: wheel anchors
      this.nodes = new Body[13];
      this.nodes[0] = new Body(1, halfWidth, bodyY, bodyHalfLength, 4096, halfHeight);
      this.nodes[1] = new Body(1, -halfWidth, bodyY, bodyHalfLength, 4096, halfHeight);
      this.nodes[2] = new Body(1, -halfWidth, bodyY, -bodyHalfLength, 4096, halfHeight);
      this.nodes[3] = new Body(1, halfWidth, bodyY, -bodyHalfLength, 4096, halfHeight);
      this.nodes[4] = new Body(1, wheelHalfWidth, wheelY, wheelHalfLength, 4096, wheelRadius);
      this.nodes[5] = new Body(1, -wheelHalfWidth, wheelY, wheelHalfLength, 4096, wheelRadius);
      this.nodes[6] = new Body(1, -wheelHalfWidth, wheelY, -wheelHalfLength, 4096, wheelRadius);
      this.nodes[7] = new Body(1, wheelHalfWidth, wheelY, -wheelHalfLength, 4096, wheelRadius);
      this.nodes[8] = new Body(1, 0, bodyY + halfHeight, 0, 4096, 0);
      this.nodes[9] = new Body(0, wheelHalfWidth, wheelY, wheelHalfLength, 0, 0);
      this.nodes[10] = new Body(0, -wheelHalfWidth, wheelY, wheelHalfLength, 0, 0);
      this.nodes[11] = new Body(0, -wheelHalfWidth, wheelY, -wheelHalfLength, 0, 0);
      this.nodes[12] = new Body(0, wheelHalfWidth, wheelY, -wheelHalfLength, 0, 0);
      // Links 0-5 tie the corners into a rectangle with both diagonals; 6-9 tie each corner to its
      // wheel with the suspension value. Links 10-13 tie corner, wheel and anchor together, 14-17
      // tie each corner to its anchor, and 18-21 tie each corner to the roof node.
      this.links = new JointConstraint[22];
      this.links[0] = new JointConstraint(1, 4096, 0, this.nodes[0], this.nodes[1], (Body)null);
      this.links[1] = new JointConstraint(1, 4096, 0, this.nodes[1], this.nodes[2], (Body)null);
      this.links[2] = new JointConstraint(1, 4096, 0, this.nodes[2], this.nodes[3], (Body)null);
      this.links[3] = new JointConstraint(1, 4096, 0, this.nodes[3], this.nodes[0], (Body)null);
      this.links[4] = new JointConstraint(1, 4096, 0, this.nodes[0], this.nodes[2], (Body)null);
      this.links[5] = new JointConstraint(1, 4096, 0, this.nodes[1], this.nodes[3], (Body)null);
      this.links[6] = new JointConstraint(1, suspension, 0, this.nodes[0], this.nodes[4], (Body)null);
      this.links[7] = new JointConstraint(1, suspension, 0, this.nodes[1], this.nodes[5], (Body)null);
      this.links[8] = new JointConstraint(1, suspension, 0, this.nodes[2], this.nodes[6], (Body)null);
      this.links[9] = new JointConstraint(1, suspension, 0, this.nodes[3], this.nodes[7], (Body)null);
      this.links[10] = new JointConstraint(2, 4096, 0, this.nodes[0], this.nodes[4], this.nodes[9]);
      this.links[11] = new JointConstraint(2, 4096, 0, this.nodes[1], this.nodes[5], this.nodes[10]);
      this.links[12] = new JointConstraint(2, 4096, 0, this.nodes[2], this.nodes[6], this.nodes[11]);
      this.links[13] = new JointConstraint(2, 4096, 0, this.nodes[3], this.nodes[7], this.nodes[12]);
      this.links[14] = new JointConstraint(0, 0, 0, this.nodes[0], this.nodes[9], (Body)null);
      this.links[15] = new JointConstraint(0, 0, 0, this.nodes[1], this.nodes[10], (Body)null);
      this.links[16] = new JointConstraint(0, 0, 0, this.nodes[2], this.nodes[11], (Body)null);
      this.links[17] = new JointConstraint(0, 0, 0, this.nodes[3], this.nodes[12], (Body)null);
      this.links[18] = new JointConstraint(1, 4096, 0, this.nodes[0], this.nodes[8], (Body)null);
      this.links[19] = new JointConstraint(1, 4096, 0, this.nodes[1], this.nodes[8], (Body)null);
      this.links[20] = new JointConstraint(1, 4096, 0, this.nodes[2], this.nodes[8], (Body)null);
      this.links[21] = new JointConstraint(1, 4096, 0, this.nodes[3], this.nodes[8], (Body)null);
      // Computing the frame before copying prevCenter makes hasMoved false until the first update.
      this.updateFrame();
      this.prevCenter.set(this.center);

      try {
         // The wheel models and their texture are static and loaded once for all vehicles; only
         // the chassis is per instance.
         if(assetLoader == null) {
            assetLoader = GameMain.loadTexture(1);
         }

         if(leftWheelModel == null) {
            leftWheelModel = GameMain.loadModelTextured(0, assetLoader);
         }

         if(rightWheelModel == null) {
            rightWheelModel = GameMain.loadModelTextured(1, assetLoader);
         }

         this.chassisModel = GameMain.loadModelTextured(modelId, assetLoader);
      } catch (Exception e) {
         // models stay unset when loading fails
      }

   }

   /**
    * With trackTakeoff set, wheel contact is sampled before and after the step. An effect then
    * spawns at each wheel that goes from airborne to grounded.
    */
   public final void update(int step, TerrainRenderer terrain, FixedVector driveForce, int steer, boolean trackTakeoff, int scale) {
      this.prevCenter.set(this.center);
      if(trackTakeoff) {
         for(int wheel = 0; wheel < 4; ++wheel) {
            this.wheelWasGrounded[wheel] = this.nodes[4 + wheel].grounded;
         }
      }

      this.applyWheelForces(step, driveForce, steer, terrain.orientation, scale);
      this.collideWithTerrain(terrain);
      if(trackTakeoff) {
         for(int wheel = 0; wheel < 4; ++wheel) {
            if(!this.wheelWasGrounded[wheel] && this.nodes[4 + wheel].grounded) {
               EffectPool.instance.spawn(this.nodes[4 + wheel].position, 0);
            }
         }
      }
   }

   private void applyWheelForces(int step, FixedVector driveForce, int steer, int orientation, int scale) {
      this.steerMatrix.setIdentity();
      this.steerMatrix.setRotation(0, -steer, 0);
      // This scales the caller's vector in place. Orientation 0 at scale 4096 gives a factor of
      // 2925/4096.
      driveForce.scale(TILT_TABLE[orientation][0] * scale >> 12);

      // Only nodes 0-8 are integrated; the anchors 9-12 are left out.
      for(int index = 0; index < 9; ++index) {
         Body node = this.nodes[index];
         int damping = 4096 - 64;
         if(node.grounded) {
            // Airborne nodes use 4032, while grounded ones take theirs from the table and scale.
            // For example, orientation 0 at scale 4096 gives 1024*6144/4096 = 1536. scale must not
            // be 0.
            damping = 1024 * TILT_TABLE[orientation][1] / scale;
            if(index >= 4 && index <= 7) {
               int frictionIndex;
               if(index != 4 && index != 7) {
                  this.tempVec.set(driveForce);
                  frictionIndex = 1;
               } else {
                  // Only wheels 4 and 7 get the force rotated by steer, which makes them the
                  // steered pair.
                  this.tempVec.set(this.steerMatrix.transformPoint(driveForce));
                  frictionIndex = 0;
               }

               this.tempVec.scale(SURFACE_FRICTION[this.surfaceType][frictionIndex]);
               node.velocity.add(this.tempVec);
            }
         }

         // gravity
         node.velocity.subtractComponents(0, 32, 0);
         node.step(step, damping);
      }

   }

   private void collideWithTerrain(TerrainRenderer terrain) {
      // The second pass clamps nodes that the first pass's constraints moved, and it uses the
      // rotation that updateFrame rebuilt.
      for(int pass = 0; pass < 2; ++pass) {
         // Only nodes 0-7 meet the terrain; the roof and anchors are not clamped.
         for(int index = 0; index < 8; ++index) {
            Body node = this.nodes[index];
            // radius is given at construction, so the node rests one radius
            // above the sampled height.
            int groundY = node.radius;
            if(terrain != null) {
               groundY += terrain.sampleHeight(((Vector3D)node.position).x, ((Vector3D)node.position).z);
            }

            if(((Vector3D)node.position).y < groundY) {
               ((Vector3D)node.position).y = groundY;
               node.grounded = true;
            } else {
               node.grounded = false;
               // While off the ground, clearance keeps the height above the surface;
               // updateTiltFlags averages it.
               node.clearance = ((Vector3D)node.position).y - groundY;
            }
         }

         // Anchor links are applied with the current rotation before the other 14 are solved.
         for(int index = 14; index < 18; ++index) {
            this.links[index].apply(this.rotation);
         }

         for(int index = 0; index < 14; ++index) {
            this.links[index].solve();
         }

         this.updateFrame();
      }
   }

   public final boolean hasMoved() {
      return this.hasMovedBeyond(0);
   }

   private boolean hasMovedBeyond(int threshold) {
      // This is the Chebyshev distance between the previous and current center, so hasMoved is
      // true when any axis differs by at least 1.
      return Math.max(Math.max(Math.abs(((Vector3D)this.prevCenter).x - ((Vector3D)this.center).x), Math.abs(((Vector3D)this.prevCenter).y - ((Vector3D)this.center).y)), Math.abs(((Vector3D)this.prevCenter).z - ((Vector3D)this.center).z)) > threshold;
   }

   /**
    * The heading is the angle of the flattened, negated side vector about y. arcCos of its z gives
    * the size, and the sign of x gives the direction.
    */
   private int computeHeading() {
      FixedVector direction = new FixedVector(this.side);
      ((Vector3D)direction).y = 0;
      ((Vector3D)direction).unit();
      direction.negate();
      int heading = GameMain.arcCos(((Vector3D)direction).z);
      if(((Vector3D)direction).x < 0) {
         heading = -heading;
      }

      return heading;
   }

   public final void realign() {
      int heading = this.computeHeading();
      Transform3D turn;
      (turn = GameMain.acquireTransform()).setRotation(0, heading, 0);
      // top starts at 0, so a car lying below y 0 is placed at 64.
      int top = 0;

      for(int index = 0; index < 8; ++index) {
         if(((Vector3D)this.nodes[index].position).y > top) {
            top = ((Vector3D)this.nodes[index].position).y;
         }
      }

      // Each node is reset, rotated by the heading, and moved to the old center in x and z, 64
      // above the highest body or wheel node. center itself is refreshed only by updateFrame
      // afterwards.
      for(int index = 0; index < this.nodes.length; ++index) {
         this.nodes[index].reset();
         FixedVector rotated = turn.transformPoint(this.nodes[index].position);
         this.nodes[index].setPosition(rotated);
         this.nodes[index].translate(((Vector3D)this.center).x, top + 64, ((Vector3D)this.center).z);
      }

      GameMain.releaseTransform(turn);
      this.updateFrame();
      this.updateTiltFlags();
   }

   public final void updateTiltFlags() {
      int bodyContacts = 0;

      for(int index = 0; index < 4; ++index) {
         if(this.nodes[index].grounded) {
            ++bodyContacts;
         }
      }

      // averageHeight sums the four wheel clearances and shifts by 3, giving half their mean: four
      // clearances of 100 give 400>>3 = 50. Grounded wheels add the clearance they last recorded.
      this.averageHeight = 0;
      int wheelContacts = 0;

      for(int index = 4; index < 8; ++index) {
         Body wheel = this.nodes[index];
         if(wheel.grounded) {
            ++wheelContacts;
         }

         this.averageHeight += wheel.clearance;
      }

      // tippedOver and onWheels both read contact counts; with two wheels and two corners
      // touching, both are true.
      this.tippedOver = wheelContacts < 3 && bodyContacts > 1;
      this.onWheels = bodyContacts < 3 && wheelContacts > 1;
      this.airborne = bodyContacts == 0 && wheelContacts == 0;
      this.averageHeight >>= 3;
   }

   public final void updateFrame() {
      // center is the mean of the four corners, rounded down by the shifts.
      this.center.set(this.nodes[0].position);
      this.center.add(this.nodes[1].position);
      this.center.add(this.nodes[2].position);
      this.center.add(this.nodes[3].position);
      ((Vector3D)this.center).x >>= 2;
      ((Vector3D)this.center).y >>= 2;
      ((Vector3D)this.center).z >>= 2;
      this.translation.setIdentity();
      this.translation.setTranslation(((Vector3D)this.center).x, ((Vector3D)this.center).y, ((Vector3D)this.center).z);
      // forward runs from corner 1 to corner 0. up is forward crossed with the corner 1 to corner
      // 2 edge, and side is rebuilt as forward crossed with up, so the three axes are
      // perpendicular.
      this.forward.set(this.nodes[0].position);
      this.forward.subtract(this.nodes[1].position);
      ((Vector3D)this.forward).unit();
      this.side.set(this.nodes[2].position);
      this.side.subtract(this.nodes[1].position);
      this.up.cross(this.forward, this.side);
      ((Vector3D)this.up).unit();
      this.side.cross(this.forward, this.up);
      int[][] matrix;
      (matrix = this.rotation.getMatrix())[0][0] = ((Vector3D)this.forward).x;
      matrix[0][1] = ((Vector3D)this.up).x;
      matrix[0][2] = ((Vector3D)this.side).x;
      matrix[1][0] = ((Vector3D)this.forward).y;
      matrix[1][1] = ((Vector3D)this.up).y;
      matrix[1][2] = ((Vector3D)this.side).y;
      matrix[2][0] = ((Vector3D)this.forward).z;
      matrix[2][1] = ((Vector3D)this.up).z;
      matrix[2][2] = ((Vector3D)this.side).z;
      this.rotation.setMatrix(matrix);
      this.worldMatrix.setIdentity();
      this.worldMatrix.setProduct(this.translation, this.rotation);
   }

   /**
    * Draws a part at a rest position (callers pass origin) under a copy of the caller's rotation,
    * then sets the copy's translation. Scale 0 or 4096 skips scaling.
    */
   private void drawPartTransformed(Renderer renderer, ModelAsset model, FixedVector offset, int scale, Transform3D rotationTransform) {
      if(rotationTransform == null) {
         this.renderMatrix.setIdentity();
      } else {
         this.renderMatrix.copyFrom(rotationTransform);
      }

      this.renderMatrix.setTranslation(((Vector3D)offset).x, ((Vector3D)offset).y, ((Vector3D)offset).z);
      if(scale > 0 && scale != 4096) {
         this.renderMatrix.setScale(scale, scale, scale);
      }

      // Every part shares renderMatrix, so each pose holds only until the next draw of this
      // vehicle.
      model.pose = this.renderMatrix;
      renderer.drawModel(model);
   }

   /**
    * The part is placed at a world position, with the optional steer rotation and then the body
    * rotation multiplied in.
    */
   private void drawPart(Renderer renderer, ModelAsset model, FixedVector offset, Transform3D rotationTransform, int scale) {
      this.renderMatrix.setIdentity();
      this.renderMatrix.setTranslation(((Vector3D)offset).x, ((Vector3D)offset).y, ((Vector3D)offset).z);
      if(scale > 0 && scale != 4096) {
         this.renderMatrix.setScale(scale, scale, scale);
      }

      if(rotationTransform != null) {
         this.renderMatrix.multiply(rotationTransform);
      }

      this.renderMatrix.multiply(this.rotation);
      model.pose = this.renderMatrix;
      renderer.drawModel(model);
   }

   /**
    * Wheels 7 and 4 take the steer rotation, matching the pair that applyWheelForces steers. The
    * chassis passes scale 0, so it is drawn unscaled.
    */
   public final void drawWithOffset(Renderer renderer, int steer) {
      Transform3D steerTransform;
      (steerTransform = new Transform3D()).setIdentity();
      steerTransform.setRotation(0, -steer, 0);
      this.drawPart(renderer, leftWheelModel, this.nodes[7].position, steerTransform, this.modelScale);
      this.drawPart(renderer, leftWheelModel, this.nodes[6].position, (Transform3D)null, this.modelScale);
      this.drawPart(renderer, rightWheelModel, this.nodes[4].position, steerTransform, this.modelScale);
      this.drawPart(renderer, rightWheelModel, this.nodes[5].position, (Transform3D)null, this.modelScale);
      this.drawPart(renderer, this.chassisModel, this.center, (Transform3D)null, 0);
   }

   public final void drawTransformed(Renderer renderer, Transform3D rotationTransform) {
      this.drawPartTransformed(renderer, leftWheelModel, this.nodes[7].origin, this.modelScale, rotationTransform);
      this.drawPartTransformed(renderer, leftWheelModel, this.nodes[6].origin, this.modelScale, rotationTransform);
      this.drawPartTransformed(renderer, rightWheelModel, this.nodes[4].origin, this.modelScale, rotationTransform);
      this.drawPartTransformed(renderer, rightWheelModel, this.nodes[5].origin, this.modelScale, rotationTransform);
      // The chassis center here is the mean of the corners' origins, rounded down.
      this.tempVec.set(this.nodes[0].origin);
      this.tempVec.add(this.nodes[1].origin);
      this.tempVec.add(this.nodes[2].origin);
      this.tempVec.add(this.nodes[3].origin);
      ((Vector3D)this.tempVec).x >>= 2;
      ((Vector3D)this.tempVec).y >>= 2;
      ((Vector3D)this.tempVec).z >>= 2;
      this.drawPartTransformed(renderer, this.chassisModel, this.tempVec, 0, rotationTransform);
   }

   /**
    * Averages the wheels in x and z only; y is set to 0 rather than averaged.
    */
   public final void averageWheelPos(FixedVector out) {
      out.set(0, 0, 0);

      for(int index = 4; index < 8; ++index) {
         out.add(this.nodes[index].position);
      }

      ((Vector3D)out).x >>= 2;
      ((Vector3D)out).z >>= 2;
      ((Vector3D)out).y = 0;
   }

   /**
    * Translates every node, anchors included, and shifts center to match without rebuilding the
    * frame. prevCenter is left as is, so hasMoved reports the shift until the next update.
    */
   public final void moveXZ(int offsetX, int offsetZ) {
      if(offsetX != 0 || offsetZ != 0) {
         for(int index = 0; index < this.nodes.length; ++index) {
            this.nodes[index].translate(offsetX, 0, offsetZ);
         }

         ((Vector3D)this.center).x += offsetX;
         ((Vector3D)this.center).z += offsetZ;
      }

   }

   /**
    * Same as moveXZ, but also shifts y.
    */
   public final void move(int offsetX, int offsetY, int offsetZ) {
      if(offsetX != 0 || offsetY != 0 || offsetZ != 0) {
         for(int index = 0; index < this.nodes.length; ++index) {
            this.nodes[index].translate(offsetX, offsetY, offsetZ);
         }

         ((Vector3D)this.center).x += offsetX;
         ((Vector3D)this.center).y += offsetY;
         ((Vector3D)this.center).z += offsetZ;
      }

   }
}
