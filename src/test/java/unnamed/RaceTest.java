package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Races on generated courses, frame by frame through RaceCanvas's own steps (input, updateRace,
 * renderFrame) as its loop runs them: course 0 is a race of two laps against three cars, course 1
 * a time trial with a time limit, level 30 the demo behind the menus.
 */
@RunWith(EmulatorRunner.class)
public class RaceTest {
  private RaceCanvas canvas;
  private ItemMenuScreen menu;
  private KeyState input;

  @Test
  public void raceFromTheMenuRunsToTheResultsAndItsMedalIsSavedAndShown() throws Exception {
    mainMenu();
    for (int item : new int[] {40, 108, 47, 133, 160}) { // career, section 1, course 0, go, car 0
      Game.pick(canvas, item);
    }
    synchronized (canvas) {
      RaceRules race = (RaceRules) Level.currentType;
      Level level = Level.getLevel(0);
      // Phase 2 is the race, which must end within 20000 frames.
      assertEquals(2, phase());
      for (int f = 0; phase() == 2; f++) {
        assertTrue("the race ends", f < 20000);
        frame(true);
      }
      TrackProgress player = race.slots[0];
      assertEquals(19, menu.screen); // results
      assertEquals(2, player.lap);
      // All four cars are placed.
      assertEquals(4, race.placedCount);
      assertTrue(((Integer) Game.get(race, "checkpoints")).intValue() > 0);
      assertTrue(player.time > 0);
      // Places 0-2 earn a rank; any other place gives -1.
      assertEquals(player.place < 3 ? player.place : -1, level.rank);
      assertTrue("a medal here, not beaten by the computer cars", level.rank >= 0);
      assertEquals(player.time, level.score);
      assertEquals(1, Level.getLevel(1).status); // course 1 opened by the medal
      assertTrue(level.getDescription().indexOf(GameMain.formatTime(player.time)) > 0);
      // The values are cleared in memory, so whatever load brings back can only come from the
      // store the race wrote.
      level.rank = -1;
      level.score = -1;
      Level.getLevel(1).status = 0;
      Level.load(); // as the next start of the game reads the record store
      assertEquals(player.time, level.score);
      assertEquals(player.place, level.rank);
      assertEquals(1, Level.getLevel(1).status);
    }
  }

  @Test
  public void opponentsDriveRoundAndFinishInOrder() throws Exception {
    RaceRules race = start(0);
    synchronized (canvas) {
      // The player does not drive, so it stays unplaced while the three computer cars finish.
      for (int f = 0; race.placedCount < 3; f++) {
        assertTrue("the computer cars finish", f < 20000);
        frame(false);
      }
      assertEquals(2, phase());
      assertEquals(-1, race.slots[0].place);
      int places = 0;
      for (int i = 1; i < 4; i++) {
        TrackProgress p = race.slots[i];
        assertTrue(p.lap == 2 && p.time > 0 && p.node == null);
        // Each place sets its bit: 1 << 0 | 1 << 1 | 1 << 2 = 7, so places 0, 1 and 2 occur once
        // each.
        places |= 1 << p.place;
      }
      assertEquals(7, places);
      assertEquals(3, race.slots[0].car.spriteIndex); // the player is fourth
    }
  }

  @Test
  public void inModeNineAComputerCarAimsFromItsNodeTowardThePlayerNearIt() throws Exception {
    RaceRules race = start(0);
    synchronized (canvas) {
      for (int f = 0; !race.isRacing(); f++) {
        assertTrue("the countdown ends", f < 400);
        frame(false);
      }
      CarState computer = race.slots[1].car;
      Scoring node = race.targetNodeOf(computer);
      // The player is put 6000 along x from the computer's target node, 100 above the ground
      // there; a node position's y is the course's z.
      int x = node.position.x + 6000;
      int z = node.position.y;
      race.slots[0].car.placeAt(x, ((TerrainRenderer) Game.get(canvas, "terrain")).sampleHeight(x, z) + 100, z, 0);
      // Mode 9 holds only for this one call and is put back even if handle throws.
      race.mode = 9;
      try {
        ((ChaseCamera) computer.controller).handle(50, input);
      } finally {
        race.mode = 0;
      }
      FixedVector aim = (FixedVector) Game.get(computer.controller, "aimPoint");
      // 6000 away pulls the aim 9000/15000 of the way toward the player
      assertEquals(node.position.x + 3600, aim.x, 10);
      // The offset is only along x, so z is unchanged; 10 allows for fixed-point rounding.
      assertEquals(z, aim.z, 10);
    }
  }

  @Test
  public void theTimeLimitRunsOutAndTheTrialIsFailed() throws Exception {
    RaceRules race = start(1);
    Level level = Level.getLevel(1);
    assertTrue(level.timeLimit > 0 && level.typeId == 7);
    synchronized (canvas) {
      int frames = 0;
      for (; phase() == 2; frames++) {
        assertTrue(frames < 4000);
        frame(false);
      }
      assertEquals(19, menu.screen);
      assertEquals(1, race.placedCount); // alone on the course
      assertEquals(-1, race.slots[0].time);
      // Frames are 50 ms, so a 60 s limit takes at least 1200 frames.
      assertTrue(frames * 50 >= level.timeLimit * 1000);
      assertEquals(-1, level.rank);
      assertEquals(GameMain.strings[51], GameMain.strings[52]); // "Try again"
    }
  }

  @Test
  public void theDemoReloadsItselfOnceAllCarsAreIn() throws Exception {
    mainMenu();
    synchronized (canvas) {
      RaceRules demo = (RaceRules) Level.currentType;
      assertTrue(demo instanceof ReplayLevel);
      int f = 0;
      for (; demo.placedCount < 4; f++) {
        assertTrue("the demo cars finish", f < 20000);
        // With no key held, processPhaseInput answers 0; no frame is drawn here.
        assertEquals(0, Game.call(canvas, "processPhaseInput"));
        Game.call(canvas, "updateRace");
      }
      // Up to 150 more updates allow for the reload, which sets placedCount back to 0.
      for (int i = 0; i < 150 && demo.placedCount > 0; i++) {
        Game.call(canvas, "updateRace");
      }
      assertEquals(0, demo.placedCount);
      assertEquals(5, phase());
      assertEquals(9, menu.screen);
      assertTrue(demo.slots[0].progress < 100);
    }
  }

  /** The main menu with the demo behind it, as the game returns there after a race. */
  private void mainMenu() throws Exception {
    canvas = (RaceCanvas) Game.get(com.ixtatec.FourWheelX3D.FourWheelX3D.instance, "game");
    Level current = canvas == null ? null : (Level) Game.get(canvas, "currentLevel");
    // A course other than the demo (type 4) is put back to level 30 in phase 5, as Game.menu waits
    // for phase 5 on screen 9.
    if (current != null && current.typeId != 4) {
      synchronized (canvas) {
        Game.call(canvas, "restartFromLevel", 30, true);
        ((ItemMenuScreen) Game.get(canvas, "itemMenu")).exitMenu(true);
        Game.call(canvas, "setPhase", 5);
      }
    }
    canvas = Game.menu();
    menu = (ItemMenuScreen) Game.get(canvas, "itemMenu");
    input = (KeyState) Game.get(canvas, "input");
  }

  private RaceRules start(int level) throws Exception {
    mainMenu();
    synchronized (canvas) {
      menu.selectedIndex = 0;
      // The course is loaded and phase 2 is entered directly, skipping the menus.
      Game.call(canvas, "restartFromLevel", level, true);
      Game.call(canvas, "setPhase", 2);
    }
    return (RaceRules) Level.currentType;
  }

  private int phase() throws Exception {
    return ((Integer) Game.get(canvas, "gamePhase")).intValue();
  }

  /**
   * One frame as RaceCanvas.run plays it; a driving player holds up and steers left or right
   * toward its next node, by the side of the car the node lies on, letting off when it is behind.
   */
  private void frame(boolean drive) throws Exception {
    TrackProgress player = ((RaceRules) Level.currentType).slots[0];
    int turn = 0;
    int ahead = 0;
    if (drive && player.node != null) {
      FixedVector car = player.car.body.center;
      // Heading is taken on the ground plane only; the node's y is its z.
      FixedVector to = new FixedVector(player.node.position.x - car.x, 0, player.node.position.y - car.z);
      to.unit();
      // Both dot products count 4096 as 1; the sign of turn says which side the node lies on.
      turn = to.dot(flat(player.car.body.side));
      ahead = to.dot(flat(player.car.body.forward));
      // When the node is behind, the car takes full lock toward its side with no throttle.
      if (ahead < 0) {
        turn = turn < 0 ? -4096 : 4096;
      }
    }
    // -1 (up) is held when the node is ahead, -3 (left) below -300, -4 (right) above 300, and -2
    // is always released; 300 of 4096 is a dead zone of about 7%.
    for (int code = -4; code <= -1; code++) {
      if (code == -1 ? ahead > 0 : code == -3 ? turn < -300 : code == -4 && turn > 300) {
        input.pressKey(code);
      } else {
        input.releaseKey(code);
      }
    }
    input.update();
    Game.call(canvas, "processPhaseInput");
    Game.call(canvas, "updateRace");
    Game.call(canvas, "renderFrame", (Graphics) Game.get(canvas, "screenGraphics"), true);
  }

  /**
   * y is dropped and the length restored, so a car on a slope still dots to a full 4096.
   */
  private static FixedVector flat(FixedVector v) {
    FixedVector flat = new FixedVector(v.x, 0, v.z);
    flat.unit();
    return flat;
  }
}
