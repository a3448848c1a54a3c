/*
 * Simulates a single point that remembers its previous position and, in mode 1, moves each step by
 * the gap since then plus any queued velocity; origin holds the spot that reset returns to.
 */
package unnamed;

public final class Body {
  private int mode;
  public int damping;
  public int radius;
  public int clearance;
  public boolean grounded;
  public FixedVector position;
  public FixedVector origin;
  private FixedVector restPosition;
  public FixedVector velocity;
  private static final FixedVector scratch = new FixedVector();

  public Body(int mode, int x, int y, int z, int dampingDivisor, int radius) {
    this.mode = mode;
    this.radius = radius;
    this.position = new FixedVector(x, y, z);
    this.origin = new FixedVector(this.position);
    // Divisor 4 gives 4194304; zero or a negative divisor gives 0, so there is no division by
    // zero.
    this.damping = dampingDivisor > 0 ? 16777216 / dampingDivisor : 0;
    this.restPosition = new FixedVector(this.position);
    this.velocity = new FixedVector();
  }

  public Body(Body other) {
    // Divisor 0 leaves damping at 0 here, and the next line copies the stored value instead of
    // recomputing it.
    this(other.mode, other.position.x, other.position.y, other.position.z, 0, other.radius);
    this.damping = other.damping;
  }

  public final void reset() {
    this.position.set(this.origin);
    this.restPosition.set(this.origin);
    this.velocity.set(0, 0, 0);
    this.grounded = false;
    this.clearance = 0;
  }

  public final void step(int time, int factor) {
    if (this.mode == 1) {
      // Displacement since the last step times factor, plus velocity; restPosition is then moved
      // up so the next step sees only this move.
      scratch.set(this.position);
      scratch.subtract(this.restPosition);
      scratch.scale(factor);
      scratch.add(this.velocity);
      int shifted = time << 12;
      // Widened first: time << 24 would overflow int once time reaches 128.
      scratch.scale((int) (((long) shifted << 12) / 204800));
      this.restPosition.set(this.position);
      this.position.add(scratch);
      this.velocity.set(0, 0, 0);
      this.grounded = false;
    }

  }

  public final void setPosition(FixedVector newPosition) {
    // Setting both positions cancels the displacement, so a jump adds no motion on the next step.
    this.position.set(newPosition);
    this.restPosition.set(newPosition);
  }

  public final void translate(FixedVector offset) {
    this.translate(offset.x, offset.y, offset.z);
  }

  public final void translate(int dx, int dy, int dz) {
    this.position.addComponents(dx, dy, dz);
    this.restPosition.addComponents(dx, dy, dz);
  }
}
