package unnamed;

/**
 * One car's way along a Track: the node it heads for, the nodes passed, its lap, its completion
 * (0..4096, as Track.getDistance gives it), and its finishing place and time.
 */
public final class TrackProgress {
  /** Distance under which a node counts as reached; ChaseCamera treats it as "near target". */
  private static final int PASS_RADIUS = 4000;

  public CarState car;
  public int progress;
  public Scoring node;
  public int passed;
  public int lap;
  /** Finishing order from 0, or -1 while racing. */
  public int place;
  /** Race time at the finish in ms, or -1 when the car did not finish. */
  public int time;
  /** Index of the car in the full car list, which is also its type. */
  public int carIndex;

  public final void reset(Track track) {
    // The first node of lap 0.
    this.node = track.nextNode(null, 0);
    this.passed = 0;
    this.lap = 0;
    this.progress = 0;
    this.place = -1;
    this.time = -1;
  }

  /**
   * Checks the node ahead and moves on to the next one once the car has passed it. Returns true
   * when that node was the car's finish.
   */
  public final boolean advance(Track track, int laps) {
    if (this.car == null || this.node == null) {
      return false;
    }
    FixedVector center = this.car.body.center;
    // Measured in x and z; the node's position.y is the world z.
    int remaining = GameMain.approxLength2(this.node.position.x - center.x, this.node.position.y - center.z);
    // A node counts as passed only when near it and with a clear path to it.
    if (remaining < PASS_RADIUS && this.node.hasClearPath(center.x, center.z)) {
      this.passed++;
      if (this.car.boosted) {
        this.node.startShrink();
      }
      // The finish test comes before the lap count so that nodes[0] ends the last lap.
      if (track.isLastOrFirst(this.node, this.lap)) {
        this.node = null;
        return true;
      }
      if (track.indexOf(this.node) == 0) {
        this.lap++;
      }
      this.node = track.nextNode(this.node, this.lap);
      if (this.car.boosted) {
        // A ring shrunk on an earlier lap shows again when it is the target.
        this.node.resetScale();
      }
      // Clamped to the new segment's length: the segment counts as just begun.
      remaining = Integer.MAX_VALUE;
    }
    // Recomputed every call, also when no node was passed.
    this.progress = track.getDistance(this.passed, remaining, laps);
    return false;
  }
}
