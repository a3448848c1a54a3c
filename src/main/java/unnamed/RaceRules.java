package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race: a Track of nodes from the level's file or generated, the player and up to three
 * computer cars on TrackProgress slots, the start countdown, laps, positions, the race time and
 * time limit, the HUD and arrow, and the result with its medal, unlocks and results screen.
 * Track modes: 0 countdown, 1 racing, 5 finished.
 */
public class RaceRules extends GameMode {
  /** Cheat: the player's finish counts as a win. */
  public static boolean autoWin = false;

  protected Track track;
  protected TrackProgress[] slots;
  protected ChaseCamera2 chaseCamera;
  /** Cars given a finishing place so far. */
  protected int placedCount;

  private HudRenderer hud;
  private ItemMenuScreen menu;
  private TerrainRenderer terrain;
  private Spinner spinner;
  private int width;
  private int height;

  private Level level;
  private int laps;
  private int opponents;
  private int timeLimit;

  private int countdown;
  private int raceTime;
  private int resultTimer;
  private int checkpoints;
  private boolean timeUp;
  private boolean forcedWin;

  public RaceRules(HudRenderer hud, ItemMenuScreen menu, TerrainRenderer terrain, int width, int height, ChaseCamera2 camera) {
    this.hud = hud;
    this.menu = menu;
    this.terrain = terrain;
    this.width = width;
    this.height = height;
    this.chaseCamera = camera;
    this.track = new Track();
    this.slots = new TrackProgress[4];
    for (int i = 0; i < this.slots.length; i++) {
      this.slots[i] = new TrackProgress();
    }
    this.spinner = new Spinner(width, height);
  }

  /**
   * Level bytes: laps (0 or less: from the first node to the last), opponents (0..3), nodeCount
   * of a generated track (default 24), timeLimit in
   * seconds (0 or less: none). A generated track starts at the middle of the terrain, heading by
   * objectParam.
   */
  public void loadLevel(String trackPath, Level level) {
    this.level = level;
    this.laps = level.laps;
    // Slot 0 is the player, so at most slots.length - 1 (here 3) computer cars.
    this.opponents = GameMain.clamp(level.opponents, 0, this.slots.length - 1);
    // Seconds to ms: 90 gives 90000. A level value of 0 or less stays non-positive, and every
    // check of timeLimit > 0 then treats the race as having no limit.
    this.timeLimit = level.timeLimit * 1000;
    if (trackPath != null) {
      // The flag is true only for a lap race.
      this.track.load(trackPath, this.terrain, this.laps > 0);
    } else {
      int c = this.terrain.worldSize >> 1;
      // The level byte is scaled by 256: objectParam 4 gives angle 1024.
      int angle = level.objectParam << 8;
      // A nodeCount of 3 or less falls back to 24 nodes.
      this.track.build(new Heading(c, c), new Heading(GameMain.sin(angle), GameMain.cos(angle)), 8192, level.nodeCount > 3 ? level.nodeCount : 24, this.terrain, this.laps > 0);
    }
    this.track.setLap(this.laps);
  }

  /**
   * The player's car with DriveControl in slot 0, then the next cars of the list with ChaseCamera
   * drivers; the grid is GameMode.offsets turned to the start direction, behind the first node.
   */
  public void spawnUnits(int playerIndex, CarState[] out, CarState[] cars, TerrainRenderer terrain, boolean fresh) {
    super.spawnUnits(playerIndex, out, cars, terrain, fresh);
    this.slots[0].carIndex = playerIndex;
    int count = 1;
    // Stops once opponents computer cars are in; the player's own index in the list is skipped, so
    // it never appears twice.
    for (int i = 0; i < cars.length && count <= this.opponents; i++) {
      if (i != playerIndex) {
        out[count] = cars[i];
        // Computer cars never start boosted, whatever the list held.
        out[count].boosted = false;
        out[count].controller = new ChaseCamera(out[count], this, this.slots[count], this.slots[0], this.chaseCamera);
        this.slots[count].carIndex = i;
        count++;
      }
    }
    FixedVector start = GameMain.acquireVector3Blank();
    FixedVector dir = GameMain.acquireVector3Blank();
    this.track.computeDirection(start, dir, 10000);
    // The grid faces along dir; the angle is taken from dir.x and -dir.z, as for a car facing -z.
    int angle = GameMain.signedArcCos(dir.x, -dir.z);
    for (int i = 0; i < this.slots.length; i++) {
      // out may be shorter than the slots; the extra slots get a null car, which every loop over
      // slots skips.
      CarState car = i < out.length ? out[i] : null;
      this.slots[i].car = car;
      if (car != null) {
        // Offsets are x to the right and z along -forward, as for a car facing -z.
        int ox = GameMode.offsets[i][0];
        int oz = GameMode.offsets[i][1];
        // With dir = (0, -4096), facing -z: x = start.x + ox and z = start.z + oz, so the offsets
        // apply unrotated; the >> 12 undoes the 4096 scale of dir.
        int x = start.x + (-ox * dir.z - oz * dir.x >> 12);
        int z = start.z + (ox * dir.x - oz * dir.z >> 12);
        // Dropped 100 above the sampled ground, as the tests' settle() does.
        car.placeAt(x, terrain.sampleHeight(x, z) + 100, z, angle);
        car.updateColliders();
      }
    }
    // Both pooled vectors go back; every acquire above is paired with a release.
    GameMain.releaseVector3(start);
    GameMain.releaseVector3(dir);
  }

  public void reset() {
    // The nodes are cleared and reset before the slots, since TrackProgress.reset asks the track
    // for its first node.
    this.track.clearNodes();
    this.track.resetNodes();
    for (int i = 0; i < this.slots.length; i++) {
      this.slots[i].reset(this.track);
    }
    this.placedCount = 0;
    // 3000 ms, one second per countdown image drawn in draw().
    this.countdown = 3000;
    this.raceTime = 0;
    this.resultTimer = 0;
    this.checkpoints = 0;
    this.timeUp = false;
    this.forcedWin = false;
    this.hud.setStateTimed(-1, -1);
    Track.setSoundEnabled(this.isActive());
    this.track.setMode(0);
  }

  /**
   * Runs the countdown, the cars' progress, the finish and the time limit. Returns 1 | 8 (snapshot,
   * menu) once the results screen is set up, else 0.
   */
  public int update(int dt, KeyState input) {
    // The win-now sequence counts only while racing; it is cleared so one entry finishes the race
    // once.
    boolean winNow = this.track.currentMode == 1 && KeyState.isSequenceEntered(1);
    if (winNow) {
      KeyState.clearSequence(1);
    }
    TrackProgress player = this.slots[0];
    switch (this.track.currentMode) {
      case 0:
        this.countdown -= dt;
        if (this.countdown <= 0) {
          this.track.setMode(1);
          if (this.isActive()) {
            this.hud.setStateTimed(0, 1000);
          }
        }
        break;
      case 1:
        this.raceTime += dt;
        this.track.step(dt, player.car);
        for (int i = 0; i < this.slots.length; i++) {
          TrackProgress p = this.slots[i];
          int lap = p.lap;
          // Only cars without a place advance. The lap is read before advance() so a lap change
          // made by this call can be told.
          if (p.place < 0 && p.advance(this.track, this.laps)) {
            this.finish(p, p == player && autoWin && this.isActive());
          } else if (p == player && p.lap != lap && p.lap == this.laps && this.laps > 1 && this.isActive()) {
            // last lap banner
            this.hud.setStateTimed(1, 2000);
          }
        }
        // Checked after the loop, so a player who finished normally this frame is not finished
        // twice.
        if (winNow && player.place < 0 && this.isActive()) {
          this.finish(player, true);
        }
        // The limit only ends the race while the player has no place yet.
        if (this.timeLimit > 0 && this.raceTime >= this.timeLimit && player.place < 0) {
          this.timeUp = true;
        }
        // The race ends with the player's finish; endRace places the cars still driving.
        if (player.place >= 0 || this.timeUp) {
          this.endRace();
        }
        break;
      case 5:
        // The timer is 0 or less after firing, so the results are set up and 1 | 8 returned only
        // once.
        if (this.resultTimer > 0) {
          this.resultTimer -= dt;
          if (this.resultTimer <= 0 && this.isActive()) {
            this.showResults();
            return 1 | 8;
          }
        }
        break;
    }
    for (int i = 0; i < this.slots.length; i++) {
      if (this.slots[i].car != null) {
        // Positions are 1-based, sprite indices 0-based.
        this.slots[i].car.spriteIndex = this.positionOf(this.slots[i]) - 1;
      }
    }
    return 0;
  }

  /** Gives the car the next place, or place 0 ahead of all others when it wins outright. */
  private void finish(TrackProgress p, boolean win) {
    // Every place already given moves down one, so place 0 is free for this car. Together with
    // placedCount++ below, the places stay 0..placedCount-1 with no gaps.
    if (win) {
      for (int i = 0; i < this.slots.length; i++) {
        if (this.slots[i].place >= 0) {
          this.slots[i].place++;
        }
      }
      p.place = 0;
      this.forcedWin = true;
    } else {
      p.place = this.placedCount;
    }
    this.placedCount++;
    p.time = this.raceTime;
    // A null node stops advance() and the arrow for this car.
    p.node = null;
  }

  /** Places the cars still racing by their progress, without a time, and stops the race. */
  private void endRace() {
    // Repeatedly picks the unplaced car with the most progress; on equal progress the lower slot
    // wins (strict >). Cars placed here keep time -1.
    while (true) {
      TrackProgress best = null;
      for (int i = 0; i < this.slots.length; i++) {
        TrackProgress p = this.slots[i];
        if (p.car != null && p.place < 0 && (best == null || p.progress > best.progress)) {
          best = p;
        }
      }
      if (best == null) {
        break;
      }
      best.place = this.placedCount++;
      best.node = null;
    }
    this.track.setMode(5);
    this.resultTimer = 3000;
    if (this.isActive()) {
      this.hud.setStateTimed(this.timeUp ? 2 : 3, 2000);
    }
  }

  /** 1-based: finished cars by place, then the others by progress. */
  private int positionOf(TrackProgress p) {
    int position = 1;
    for (int i = 0; i < this.slots.length; i++) {
      TrackProgress q = this.slots[i];
      if (q != p && q.car != null) {
        // A finished q is ahead of an unfinished p, or of a finished p with a higher place. An
        // unfinished q is ahead only of an unfinished p with less progress, so equal progress
        // shares a position.
        if (q.place >= 0 ? p.place < 0 || q.place < p.place : p.place < 0 && q.progress > p.progress) {
          position++;
        }
      }
    }
    return position;
  }

  private TrackProgress progressOf(CarState car) {
    for (int i = 0; i < this.slots.length; i++) {
      if (this.slots[i].car == car) {
        return this.slots[i];
      }
    }
    return null;
  }

  /** Types 0 and 6 are ranked by place; 8 scores the checkpoints taken; the others the time. */
  private static boolean byPlace(int type) {
    return type == 0 || type == 6;
  }

  /**
   * Medal 0 gold, 1 silver, 2 bronze or -1; stores the best result, grants the unlocks of a first
   * medal, saves, and fills the results screen.
   */
  private void showResults() {
    TrackProgress player = this.slots[0];
    int type = this.level.typeId;
    // For a non-checkpoint level the score is the finish time, -1 when the player did not finish.
    int score = type == 8 ? this.checkpoints : player.time;
    int rank = -1;
    // No medal without a finish time: a timed-out player, or one placed by endRace, gets -1.
    if (player.time >= 0) {
      if (this.forcedWin) {
        rank = 0;
      } else if (byPlace(type)) {
        rank = player.place < 3 ? player.place : -1;
      } else {
        // Runs bronze to gold, so the best threshold met wins. With thresholds {60000, 90000,
        // 120000} and a time of 80000, i = 2 and i = 1 match, i = 0 does not: silver. Type 8 needs
        // score >= threshold instead.
        for (int i = 2; i >= 0; i--) {
          if (type == 8 ? score >= this.level.thresholds[i] : score <= this.level.thresholds[i]) {
            rank = i;
          }
        }
      }
    }
    int previous = this.level.rank;
    this.level.updateRank(rank);
    // The score is kept when none is stored, the medal is better, or the medal is equal and the
    // score better (higher for type 8, lower otherwise).
    if (rank >= 0 && (previous == -1 || this.level.score == -1 || rank < previous || rank == previous && (type == 8 ? score > this.level.score : score < this.level.score))) {
      this.level.score = score;
    }
    int[] keys = {-1, -1, -1, -1};
    String text = null;
    // Unlocks and their text come only with the level's first medal.
    if (rank >= 0 && previous == -1) {
      text = this.level.describeSlots(keys);
      this.level.runActions(false);
    }
    Level.save();

    int[] labels;
    long[] values;
    int row;
    if (type == 8) {
      labels = new int[] {CarState.carIds[player.carIndex]};
      values = new long[] {score};
      row = 0;
    } else {
      // Indexed by place; every slot with a car has a place in 0..placedCount-1 by now, so each
      // entry is filled.
      labels = new int[this.placedCount];
      values = new long[this.placedCount];
      for (int i = 0; i < this.slots.length; i++) {
        TrackProgress p = this.slots[i];
        if (p.car != null) {
          labels[p.place] = CarState.carIds[p.carIndex];
          values[p.place] = p.time;
        }
      }
      row = player.place;
    }
    this.menu.showSelectionList(labels, values, rank, row, type != 8, text, keys[0]);
    this.menu.restoreSelection();
  }

  public void advance(Renderer renderer, ChaseCamera2 camera, CarState focused, int camX, int camZ, long focusDistSq) {
    TrackProgress p = this.progressOf(focused);
    this.track.updateNodes(p == null ? null : p.node, renderer, camera, camX, camZ, focusDistSq, false, true);
  }

  public void prepare(Renderer renderer, ChaseCamera2 camera, CarState focused) {
    TrackProgress p = this.progressOf(focused);
    this.track.update(p == null ? null : p.node, renderer, camera, false, true);
  }

  /** The arrow to the player's next node. */
  public void onEvent(Renderer renderer, int heading, TextureHolder texture) {
    TrackProgress player = this.slots[0];
    if (player.car != null && player.node != null) {
      FixedVector center = player.car.body.center;
      // The node's position.y is the world z.
      this.spinner.setDirection(player.node.position.x - center.x, 0, player.node.position.y - center.z);
      this.spinner.update(renderer, heading);
    }
  }

  public void draw(Graphics g) {
    TrackProgress player = this.slots[0];
    CarState car = player.car;
    if (car == null) {
      return;
    }
    // A count of 0 is passed when the player races alone.
    int cars = this.opponents + 1;
    // With a limit the time counts down. The lap shows at least 1, and -1 when laps are not
    // counted.
    this.hud.drawAll(g, true, car.controller.getThrottle(), car.getTopSpeed(),
        this.timeLimit > 0 ? this.timeLimit - this.raceTime : this.raceTime,
        this.level.typeId == 8 ? this.checkpoints : this.laps > 0 ? Math.max(player.lap, 1) : -1,
        car.controller.isAutoAccelerating(), this.positionOf(player), cars > 1 ? cars : 0);
    // (countdown - 1) / 1000 maps 3000..2001 to image 30, 2000..1001 to 31 and 1000..1 to 32;
    // without the - 1, 3000 would give image 29.
    if (this.track.currentMode == 0 && this.countdown > 0) {
      // images 30, 31, 32 are 3, 2, 1
      g.drawImage(GameMain.loadImage(32 - (this.countdown - 1) / 1000), this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /** Cars may drive only while racing. */
  public boolean isRacing() {
    return this.track.currentMode == 1;
  }

  public Scoring targetNodeOf(CarState car) {
    TrackProgress p = this.progressOf(car);
    return p == null ? null : p.node;
  }

  /** The rival a computer car goes for is the player. */
  public CarState rivalOf(CarState car) {
    CarState player = this.slots[0].car;
    return car == player ? null : player;
  }

  public void translate(int dx, int dz) {
    this.track.translate(dx, dz);
  }

  public boolean tryAction(FixedVector heading, boolean live) {
    return true;
  }

  public boolean isActive() {
    return true;
  }

  /** Cars touching each other lose a sixteenth of their speed, as on hitting a scene object. */
  public void onCollide(CarState a, CarState b) {
    a.controller.throttle -= a.controller.getThrottle() >> 4;
    b.controller.throttle -= b.controller.getThrottle() >> 4;
  }

  /**
   * The player reached a checkpoint marker; CarState asks before adding the charge, which only
   * succeeds, taking the marker, below four charges.
   */
  public void onCheckpoint() {
    if (this.slots[0].car.controller.nitro.charges < 4) {
      this.checkpoints++;
      this.hud.startBlink();
      // The sound plays only when option 2 is on.
      if (GameMain.getOption(2) > 0) {
        GameMain.playSound(3);
      }
    }
  }

  public void cleanup() {
    this.track.release();
  }

  public String getRequirementsString(Level lvl) {
    int type = lvl.typeId;
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < 3; i++) {
      text.append(Level.getStatusText(i)).append(": ");
      if (byPlace(type)) {
        // Place levels list 1, 2 and 3 for gold, silver and bronze.
        text.append(i + 1);
      } else {
        text.append(type == 8 ? String.valueOf(lvl.thresholds[i]) : GameMain.formatTime(lvl.thresholds[i]));
      }
      // No newline after the third line.
      if (i < 2) {
        text.append('\n');
      }
    }
    return text.toString();
  }

  public String getBestResultString(int score) {
    // Type 8 scores are counts, the others times.
    return this.mode == 8 ? String.valueOf(score) : GameMain.formatTime(score);
  }
}
