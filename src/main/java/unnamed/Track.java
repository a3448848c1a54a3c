/*
 * Holds a route of Scoring nodes and up to 40 Checkpoint markers, filled either by load from a
 * resource stream or by build from a seeded spawn chain. Both end in setup, which records each
 * segment length and each node's goal direction. Per frame, step checks markers against the car
 * and advances every node, while update and updateNodes render the nodes around the current one.
 * getSegmentShare and getDistance turn a segment index and remaining length into progress out of
 * 4096, and lapCount decides whether nextNode and rendering wrap past the last node.
 */
package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Track {
  private Scoring[] nodes;
  private Marker[] markers;
  public int currentMode;
  public boolean markersEnabled = true;
  public static int ROUTE_SEED = 2603;
  private int[] distances;
  private Scoring currentNode;
  private int lapCount;
  private boolean inUpdate;
  private boolean loop;
  private static boolean soundEnabled;
  private static FixedVector scratchPoint;

  public Track() {
    this.markers = new Marker[40];
    // Sound stays off until setSoundEnabled, which also requires option 2 to be on.
    soundEnabled = false;
    GameMain.realizeSound(1);
    GameMain.realizeSound(2);
    this.loop = false;
  }

  public static void setSoundEnabled(boolean enabled) {
    soundEnabled = GameMain.getOption(2) > 0 && enabled;
  }

  public final void setMode(int mode) {
    // Plays only on a change of mode: 1 plays sound 1, 5 plays sound 2, and the rest are silent;
    // currentMode updates either way.
    if (mode != this.currentMode && soundEnabled && GameMain.getOption(2) > 0) {
      switch (mode) {
        case 0:
        case 2:
        case 3:
        case 4:
        default:
          break;
        case 1:
          GameMain.playSound(1);
          break;
        case 5:
          GameMain.playSound(2);
      }
    }

    this.currentMode = mode;
  }

  public final void release() {
    if (this.nodes != null) {
      for(int i = 0; i < this.nodes.length; ++i) {
        this.nodes[i] = null;
      }
    }

    // After this nextNode returns null; the marker slots remain but are emptied.
    this.nodes = null;

    for(int i = 0; i < this.markers.length; ++i) {
      this.markers[i] = null;
    }

    System.gc();
  }

  public final void load(String path, TerrainRenderer terrain, boolean loop) {
    InputStream input = null;
    try {
      input = FourWheelX3D.instance.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(input);
      // Layout is a skipped byte and a short node count, then per node a skipped byte and int x
      // and z; the marker block repeats that layout.
      stream.readByte();
      short nodeCount = stream.readShort();
      this.nodes = new Scoring[nodeCount];

      for(int i = 0; i < nodeCount; ++i) {
        stream.read();
        // The shift by 11 multiplies file units by 2048, so 3 becomes 6144.
        int x = stream.readInt() << 11;
        int z = stream.readInt() << 11;
        this.nodes[i] = Scoring.spawnAt(x, z);
      }

      stream.readByte();
      short markerCount = stream.readShort();

      for(int i = 0; i < markerCount; ++i) {
        stream.read();
        int x = stream.readInt() << 11;
        int z = stream.readInt() << 11;
        this.markers[i] = new Checkpoint();
        scratchPoint.x = x;
        scratchPoint.z = z;
        // Markers sit 1500 above the sampled terrain height.
        scratchPoint.y = terrain.sampleHeight(scratchPoint.x, scratchPoint.z);
        scratchPoint.y += 1500;
        this.markers[i].setPosition(scratchPoint);
      }

      // Slots past the file's markers are cleared, so markers from a previous track are neither
      // checked nor drawn.
      for(int i = markerCount; i < this.markers.length; ++i) {
        this.markers[i] = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try { input.close(); } catch (Exception e) { }
    }

    // Loaded tracks take their markers from the file, so setup places none.
    this.setup(terrain, false, loop);
    System.gc();
  }

  private void setup(TerrainRenderer terrain, boolean withMarkers, boolean loop) {
    int count = this.nodes.length;
    // distances[i] is the approximate length of the segment arriving at node i from the node
    // GameMain.wrapAngle gives for i - 1.
    this.distances = new int[count];

    for(int i = 0; i < count; ++i) {
      Scoring node = this.nodes[i];
      int x = node.position.x;
      // Heading holds the ground plane in x and y, so y serves as z here.
      int z = node.position.y;
      int previous = GameMain.wrapAngle(i - 1, 0, count - 1);
      int previousX = 0;
      int previousZ = 0;
      if (previous >= 0) {
        Scoring previousNode = this.nodes[previous];
        previousX = previousNode.position.x;
        previousZ = previousNode.position.y;
      }

      this.distances[i] = GameMain.approxLength2(previousX - x, previousZ - z);
    }

    if (count > 1) {
      Heading direction = GameMain.acquireVector2Blank();
      // End nodes aim along their single neighbouring segment, while interior nodes aim from the
      // previous node to the next, skipping themselves; a one-node track gets no goal.
      direction.copyFrom(this.nodes[1].position);
      direction.subtract(this.nodes[0].position);
      this.nodes[0].setGoal(direction);

      for(int i = 1; i < count - 1; ++i) {
        Scoring previousNode = this.nodes[i - 1];
        direction.copyFrom(this.nodes[i + 1].position);
        direction.subtract(previousNode.position);
        direction.scale(1);
        this.nodes[i].setGoal(direction);
      }

      direction.copyFrom(this.nodes[count - 1].position);
      direction.subtract(this.nodes[count - 2].position);
      this.nodes[count - 1].setGoal(direction);
      GameMain.releaseVector2(direction);
    }

    Scoring.clearActive();
    this.loop = loop;
    // In a loop the first and last nodes are edges, with headings from their adjacent segment.
    if (loop) {
      this.setNodeHeading(0, 1, 0);
      this.nodes[0].setRaised(true);
      int last = this.nodes.length - 1;
      this.setNodeHeading(last - 1, last, last);
      this.nodes[last].setRaised(true);
    }

    if (withMarkers) {
      this.placeMarkers(terrain);
    }

  }

  public final void resetNodes() {
    for(int i = 0; i < this.nodes.length; ++i) {
      this.nodes[i].resetScale();
    }

  }

  public final boolean isLastOrFirst(Scoring node, int lap) {
    boolean isLast = node == this.nodes[this.nodes.length - 1];
    boolean isFirst = node == this.nodes[0];
    // With laps, only the first node on the final lap ends the race; without laps the last node
    // does.
    if (this.lapCount > 0) {
      if (isFirst && lap == this.lapCount) {
        return true;
      }

      return false;
    }

    return isLast;
  }

  public final void setLap(int laps) {
    this.lapCount = laps;
    Scoring lastNode;
    boolean edge;
    // A lapped track lowers the last node; otherwise the last node is raised only on a looped
    // track of two or more nodes, and is left as it is in every other case.
    if (this.lapCount > 0) {
      lastNode = this.nodes[this.nodes.length - 1];
      edge = false;
    } else {
      if (this.nodes.length <= 1 || !this.loop) {
        return;
      }

      lastNode = this.nodes[this.nodes.length - 1];
      edge = true;
    }

    lastNode.setRaised(edge);
  }

  private void setNodeHeading(int fromIndex, int toIndex, int targetIndex) {
    Heading direction = GameMain.acquireVector2Blank();
    direction.copyFrom(this.nodes[toIndex].position);
    direction.subtract(this.nodes[fromIndex].position);
    direction.normalize();
    // The heading comes from the normalized direction's x and negated y, passed to
    // GameMain.signedArcCos.
    this.nodes[targetIndex].heading = GameMain.signedArcCos(direction.x, -direction.y);
    GameMain.releaseVector2(direction);
  }

  public final void build(Heading start, Heading direction, int spacing, int count, TerrainRenderer terrain, boolean loop) {
    this.nodes = new Scoring[count];
    Heading previous = start;
    Heading step = new Heading(direction);
    // The seed is set from ROUTE_SEED first; each node then spawns from the previous node's
    // position, and only the first node gets false.
    Scoring.seedRandom(ROUTE_SEED);

    for(int i = 0; i < count; ++i) {
      this.nodes[i] = Scoring.spawn(previous, step, spacing, i > 0);
      previous = this.nodes[i].position;
    }

    this.setup(terrain, true, loop);
  }

  public final int getSegmentShare(int laps) {
    int count;
    if ((count = this.nodes.length) <= 1) {
      return 0;
    } else {
      if (laps > 0) {
        // Laps count the track once per lap plus one closing segment: 10 nodes and 3 laps give 31,
        // so the share is 4096 / 31 = 132; one node or fewer gives 0.
        count = count * laps + 1;
      }

      return 4096 / count;
    }
  }

  public final int getDistance(int segment, int remaining, int laps) {
    int count;
    if ((count = this.nodes.length) <= 1) {
      return 0;
    } else {
      if (laps > 0) {
        count = count * laps + 1;
      }

      int share = this.getSegmentShare(laps);
      // Each whole segment passed adds one share, then the covered part of the current segment is
      // added: share 132, segment 5, length 1000 and remaining 250 give 660 + 750 * 132 / 1000 =
      // 759.
      int distance = share * segment;
      if (segment < count) {
        int index = GameMain.wrapAngle(segment, 0, this.nodes.length - 1);
        int segmentLength = this.distances[index];
        // remaining is capped at the segment length, so the covered part never goes negative.
        remaining = remaining > segmentLength ? segmentLength : remaining;
        distance += (segmentLength - remaining) * share / segmentLength;
      }

      return distance;
    }
  }

  private void placeMarkers(TerrainRenderer terrain) {
    int placed = 0;

    // one marker halfway between every fourth node and its successor
    for(int i = 0; i < this.nodes.length - 1; i += 4) {
      Heading next = this.nodes[i + 1].position;
      Heading current = this.nodes[i].position;
      scratchPoint.x = next.x;
      scratchPoint.z = next.y;
      scratchPoint.x += current.x;
      scratchPoint.z += current.y;
      scratchPoint.x >>= 1;
      scratchPoint.z >>= 1;
      scratchPoint.y = terrain.sampleHeight(scratchPoint.x, scratchPoint.z);
      scratchPoint.y += 1500;
      // Past 40 markers the loop keeps running but places nothing more; slots beyond those placed
      // are not cleared here.
      if (placed < 40) {
        this.markers[placed] = new Checkpoint();
        this.markers[placed].setPosition(scratchPoint);
        ++placed;
      }
    }

  }

  public final void step(int time, CarState carState) {
    if (this.markersEnabled) {
      for(int i = 0; i < this.markers.length; ++i) {
        if (this.markers[i] != null) {
          this.markers[i].checkProximity(carState);
        }
      }
    }

    for(int i = 0; i < this.nodes.length; ++i) {
      this.nodes[i].advance(time);
    }

  }

  public final void update(Scoring node, Renderer renderer, ChaseCamera2 camera, boolean onlyCurrent, boolean highlightCurrent) {
    // inUpdate makes updateNodes use render instead of renderCulled and skip markers; it is
    // cleared afterwards so direct calls cull.
    this.inUpdate = true;
    this.updateNodes(node, renderer, camera, 0, 0, 0L, onlyCurrent, highlightCurrent);
    this.inUpdate = false;
  }

  public final void updateNodes(Scoring node, Renderer renderer, ChaseCamera2 camera, int unusedStart, int unusedEnd, long viewDistSq, boolean onlyCurrent, boolean highlightCurrent) {
    if (node == null) {
      // A null node reuses the last one given, which clearNodes forgets.
      node = this.currentNode;
    }

    this.currentNode = node;
    int end = this.indexOf(node) + 1;
    // The window covers the node before the current one and the current one. Without laps it is
    // clamped to the array, and a node that is not on the track gives index -1 and an empty
    // window; with laps, indices go through GameMain.wrapAngle.
    int start = end - 2;
    if (this.lapCount == 0) {
      end = Math.min(end, this.nodes.length);
      start = Math.max(start, 0);
    }

    int cameraX = camera.position.x;
    int cameraZ = camera.position.z;
    boolean visitedFirst = false;

    for(int i = start; i < end; ++i) {
      int index;
      if ((index = GameMain.wrapAngle(i, 0, this.nodes.length - 1)) == 0) {
        visitedFirst = true;
      }

      if (!onlyCurrent || node == this.nodes[index]) {
        if (this.inUpdate) {
          this.nodes[index].render(highlightCurrent ? node == this.nodes[index] : false, renderer);
        } else {
          this.nodes[index].renderCulled(highlightCurrent ? node == this.nodes[index] : false, renderer, cameraX, cameraZ, viewDistSq);
        }
      }
    }

    // A raised first node is drawn even when it falls outside the window.
    if (!visitedFirst && this.nodes[0].isRaised()) {
      if (this.inUpdate) {
        this.nodes[0].render(false, renderer);
      } else {
        this.nodes[0].renderCulled(false, renderer, cameraX, cameraZ, viewDistSq);
      }
    }

    // Markers are drawn only on the culled path, each limited by its own camera distance check.
    if (!this.inUpdate && this.markersEnabled) {
      for(int i = 0; i < this.markers.length; ++i) {
        if (this.markers[i] != null) {
          this.markers[i].updateTarget(renderer, camera);
        }
      }
    }
  }

  public final Scoring nextNode(Scoring node, int lap) {
    if (this.nodes == null) {
      return null;
    } else if (node == null) {
      return this.nodes[0];
    } else {
      int index = this.indexOf(node);
      // Up to lapCount the index wraps after the last node; past that, the last node has no
      // successor.
      if (lap <= this.lapCount) {
        return this.nodes[GameMain.wrapAngle(index + 1, 0, this.nodes.length - 1)];
      } else if (index + 1 < this.nodes.length) {
        return this.nodes[index + 1];
      } else {
        return null;
      }
    }
  }

  public final int indexOf(Scoring node) {
    for(int i = 0; i < this.nodes.length; ++i) {
      // Nodes are compared by identity, and -1 means the node is not on this track.
      if (node == this.nodes[i]) {
        return i;
      }
    }

    return -1;
  }

  public final void computeDirection(FixedVector start, FixedVector direction, int backOffset) {
    if (this.nodes.length > 1) {
      this.nodes[1].getPosition(direction);
    } else {
      // With one node the direction starts from GameMain.negUnitZ and still has start subtracted
      // before unit.
      direction.set(GameMain.negUnitZ);
    }

    this.nodes[0].getPosition(start);
    direction.subtract(start);
    direction.unit();
    // start then moves by the unit direction times -backOffset.
    start.addScaled(direction, -backOffset);
  }

  public final void translate(int dx, int dz) {
    for(int i = 0; i < this.nodes.length; ++i) {
      this.nodes[i].translate(dx, dz);
    }

    for(int i = 0; i < this.markers.length; ++i) {
      if (this.markers[i] != null) {
        this.markers[i].translate(dx, dz);
      }
    }

  }

  public final void clearNodes() {
    for(int i = 0; i < this.nodes.length; ++i) {
      // Nodes and markers go back to their stored state, and the current node is forgotten.
      this.nodes[i].snapPrev(); this.nodes[i].resetScale();
    }

    for(int i = 0; i < this.markers.length; ++i) {
      if (this.markers[i] != null) {
        this.markers[i].reset();
      }
    }

    this.currentNode = null;
  }

  public final void setNodeLap(int index, int lap) {
    this.nodes[index].setLap(lap);
  }

  public final Scoring pickOtherNode(Scoring excluded) {
    while(true) {
      int index;
      // Draws again until the chosen node differs from excluded.
      if (excluded != this.nodes[index = GameMain.randomIndex(this.nodes.length - 2)]) {
        return this.nodes[index];
      }
    }
  }

  static {
    scratchPoint = new FixedVector();
  }
}
