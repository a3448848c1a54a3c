/*
 * Couples two bodies in one of three modes: 1 holds their distance at a rest length, 2 moves the
 * second body toward the nearest point on the segment from the first body to an anchor, and 0
 * copies both bodies as a rest pose for apply. solve splits corrections by each body's damping.
 */
package unnamed;

public final class JointConstraint
{
  private static final FixedVector tmpA = new FixedVector(),tmpB = new FixedVector();

  private Body fromPose,toPose;

  private Body anchor,anchorRest;

  private int strength,invLength;

  private int mode,restValue,totalLength;

  public JointConstraint(int mode,int strength,int restValue,Body fromPose,Body toPose,Body anchor) {
    this.mode = mode;
    this.strength = strength;
    this.restValue = restValue;
    this.fromPose = fromPose;
    this.toPose = toPose;
    this.anchor = anchor;

    if(this.mode == 1) {
      // A non-positive rest value takes the bodies' current distance.
      if(this.restValue <= 0) {
        tmpB.set(this.toPose.position);
        tmpB.subtract(this.fromPose.position);
        this.restValue = tmpB.length();
      }
    }

    if(this.mode != 0) {
      totalLength = this.fromPose.damping + this.toPose.damping;
      invLength = 16777216 / totalLength;
    } else {
      this.fromPose = new Body(this.fromPose);
      this.toPose = new Body(this.toPose);

      // the original bodies are kept for following the copied rest pose
      this.anchor = fromPose;
      anchorRest = toPose;
    }
  }

  public final void apply(Transform3D transform) {
    if(mode == 0) {
      tmpA.set(toPose.position);
      tmpA.subtract(fromPose.position);

      FixedVector p = transform.transformPoint(tmpA);

      // Places the original second body at the original first body plus the transformed rest
      // offset.
      anchorRest.position.set(anchor.position);
      anchorRest.position.add(p);
    }
  }

  public final void solve() {
    FixedVector from,to,push;
    int scale;

    if(mode == 1) {
      from = fromPose.position;
      to = toPose.position;

      tmpA.set(to);
      tmpA.subtract(from);

      int distance = tmpA.length();

      if(distance == restValue) return;

      int length = distance * totalLength >> 12;

      if(length == 0) return;

      // Example: dampings 2048 each, rest 4000, distance 5000: length 5000, factor (1000<<12)/5000
      // = 819, so push is about 1000 long and each body moves about 500.
      distance = ((distance - restValue) << 12) / length;

      if(strength < 4096) distance = distance * strength >> 12;
        
      push = tmpA;
      scale = distance;
    } else if(mode == 2) {
      from = fromPose.position;
      to = toPose.position;

      FixedVector pointOnAnchor = anchor.position;

      tmpB.set(pointOnAnchor);
      tmpB.subtract(from);

      tmpA.set(to);
      tmpA.subtract(from);

      int offset = tmpB.dot(tmpA);
      int length = tmpB.dot(tmpB);
      int ratio = (offset << 12) / length;

      // Clamping keeps the closest point between from and the anchor.
      if(ratio < 0) ratio = 0;
      else if(ratio > 4096) ratio = 4096;

      tmpB.scale(ratio);
      tmpB.add(from);
      tmpA.set(to);
      tmpA.subtract(tmpB);
      push = tmpA;
      scale = invLength;
    } else {
      return;
    }

    push.scale(scale);

    // tmpB keeps the unscaled push, since push is scaled in place for the first body.
    tmpB.set(push);
    push.scale(fromPose.damping);
    from.add(push);
    tmpB.scale(toPose.damping);
    to.subtract(tmpB);
  }
}
