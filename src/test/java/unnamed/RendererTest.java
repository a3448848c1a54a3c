/*
 * Tests drive a live RaceCanvas through the Game reflection helpers and draw its frames into a
 * 240x320 off-screen image. One test runs the menu demo, picks menu items into a race and checks
 * that the sun flare and nitro jets show. Another checks the chase camera's view matrix when only
 * its target changes. A third checks where the terrain collected for each frame lies. raceFrame
 * holds the draw order that the frame tests share.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Frames drawn through Renderer as RaceCanvas draws them. renderFrame swallows what its draw steps
 * throw, so raceFrame takes the same steps itself, without the catch.
 */
@RunWith(EmulatorRunner.class)
public class RendererTest {
  /**
   * Every frame in these tests is drawn into this one off-screen graphics.
   */
  private final Graphics g = Image.createImage(240, 320).getGraphics();
  private RaceCanvas canvas;
  private ItemMenuScreen menu;
  private KeyState input;

  @Test
  public void demoCarChoiceAndRaceFramesDrawWithNothingThrown() throws Exception {
    canvas = Game.menu();
    menu = (ItemMenuScreen) Game.get(canvas, "itemMenu");
    input = (KeyState) Game.get(canvas, "input");
    ShadowRenderer sun = (ShadowRenderer) Game.get(canvas, "shadowRenderer");
    boolean flare = false;
    synchronized (canvas) {
      for (int f = 0; f < 300; f++) { // the demo behind the menus
        Game.call(canvas, "updateRace");
        raceFrame(canvas, g);
        // Stays true once any frame has shown the flare with a positive intensity.
        flare |= (Integer) Game.get(sun, "shownIntensity") > 0;
      }
    }
    assertTrue("the demo passes the sun flare", flare);
    for (int item : new int[] {40, 108, 47, 133}) { // career, section 1, course 0, go
      Game.pick(canvas, item);
    }
    synchronized (canvas) {
      assertEquals(22, menu.screen); // the car choice: each car in turn, painted as the frame does
      for (int f = 0; f < 60; f++) {
        menu.paint(g);
        // Presses the key after frames 11, 23, 35, 47 and 59, so 60 frames give five presses and
        // each car is painted for 12 frames.
        if (f % 12 == 11) {
          Game.key(canvas, -2);
        }
      }
    }
    Game.pick(canvas, 160); // car 0
    Object[] effects = (Object[]) Game.get(EffectPool.instance, "particles");
    boolean effect = false;
    flare = false;
    synchronized (canvas) {
      // The menu picks must have started a race before the keys below are held down.
      assertEquals(2, Game.get(canvas, "gamePhase"));
      input.pressKey(-1); // full throttle, turning left, with nitro (fire) now and then
      input.pressKey(-3);
      for (int f = 0; f < 400; f++) {
        // Key -5 goes in on frames 0, 50, …, 350 (eight times in all), and no key on the other
        // frames.
        Game.key(canvas, f % 50 == 0 ? -5 : 0);
        Game.call(canvas, "updateRace");
        raceFrame(canvas, g);
        flare |= (Integer) Game.get(sun, "shownIntensity") > 0;
        // Any visible particle in any frame sets effect, whether or not it is still visible at the
        // end.
        for (Object e : effects) {
          effect |= ((FlashEffect) e).visible;
        }
      }
    }
    assertTrue("the race passes the sun flare", flare);
    assertTrue("nitro jets drawn", effect);
  }

  @Test
  public void theViewTurnsToANewTargetWithoutTheCameraMoving() throws Exception {
    ChaseCamera2 cam = new ChaseCamera2(240, 320);
    cam.setPosition(0, 500, 0);
    cam.setTarget(0, 500, -1000);
    // Builds the matrix for the first target, so the next check shows that a later target replaces
    // it and is not blended with it.
    cam.getMatrix();
    cam.setTarget(1000, 500, 0);
    // After the target changes, the matrix must match a fresh camera aimed at (1000, 500, 0) from
    // the same place.
    assertTrue(Arrays.deepEquals(view(1000), cam.getMatrix().getMatrix()));
    for (int i = 0; i < 4; i++) {
      cam.pushTarget(-1000, 500, 0);
    }
    // After four pushTarget calls, the matrix must match a fresh camera aimed the other way.
    assertTrue(Arrays.deepEquals(view(-1000), cam.getMatrix().getMatrix()));
  }

  @Test
  public void theGroundCollectedForEachFrameLiesAheadOfTheCamera() throws Exception {
    canvas = (RaceCanvas) Game.get(com.ixtatec.FourWheelX3D.FourWheelX3D.instance, "game");
    // Reuses a canvas whose race is already running; with no canvas, or one in another phase, it
    // starts from the menu.
    if (canvas == null || (Integer) Game.get(canvas, "gamePhase") != 2) {
      canvas = Game.menu(); // else a race is on already
    }
    TerrainRenderer ground = (TerrainRenderer) Game.get(canvas, "terrain");
    ChaseCamera2 cam = (ChaseCamera2) Game.get(canvas, "chaseCamera");
    synchronized (canvas) {
      for (int f = 0; f < 100; f++) { // the demo behind the menus or a race, round its course
        Game.call(canvas, "updateRace");
        raceFrame(canvas, g);
        int[] xyz = (int[]) Game.get(ground, "vertexCoords");
        // Each collected cell gives four corners, and each corner is three ints (x, y, z) in
        // vertexCoords.
        int corners = (Integer) Game.get(ground, "cellCount") * 4;
        // Only the horizontal part of the look direction is kept, so the camera's pitch does not
        // change which side counts as ahead.
        FixedVector view = new FixedVector(cam.getDirection().x, 0, cam.getDirection().z);
        view.unit();
        long ahead = 0;
        long aside = 0;
        for (int i = 0; i < corners * 3; i += 3) {
          long dx = xyz[i] - cam.position.x;
          long dz = xyz[i + 2] - cam.position.z;
          // ahead is the corner's offset dotted with the view direction, and aside is their 2D
          // cross product, the sideways offset.
          ahead += dx * view.x + dz * view.z >> 12;
          aside += dz * view.x - dx * view.z >> 12;
        }
        // The mean corner must lie ahead and within atan(1/3), about 18°, of the view line: ahead
        // 900 with aside 250 passes (750 < 900), but aside 320 fails (960).
        assertTrue("frame " + f + ": " + ahead / corners + " ahead, " + aside / corners + " aside",
            ahead > 0 && Math.abs(aside) * 3 < ahead);
      }
    }
  }

  /** A new camera at (0, 500, 0) looking at (x, 500, 0). */
  private static int[][] view(int x) {
    ChaseCamera2 cam = new ChaseCamera2(240, 320);
    cam.setPosition(0, 500, 0);
    cam.setTarget(x, 500, 0);
    return cam.getMatrix().getMatrix();
  }

  /** renderFrame's steps for a live frame, in its order, without its catch. */
  static void raceFrame(RaceCanvas c, Graphics g) throws Exception {
    CarState[] cars = (CarState[]) Game.get(c, "activeCars");
    int focus = (Integer) Game.get(c, "focusedCarIndex");
    int n = (Integer) Game.get(c, "carCount");
    ChaseCamera2 cam = (ChaseCamera2) Game.get(c, "chaseCamera");
    Renderer r = (Renderer) Game.get(c, "renderer");
    StageScene scene = (StageScene) Game.get(c, "scene");
    TextureHolder sky = (TextureHolder) Game.get(c, "masterTexture");
    // The returned heading is passed on to the terrain and to the level's event step.
    int heading = (Integer) Game.call(c, "steerCameraToCar", cars[focus], true);
    // The reference point lies two direction steps behind the camera, and all the near-or-far
    // checks below measure from it.
    int x = cam.position.x - cam.getDirection().x * 2;
    int z = cam.position.z - cam.getDirection().z * 2;
    long dx = cars[focus].body.center.x - x;
    long dz = cars[focus].body.center.z - z;
    // dist is a squared distance, with no square root taken, and is handed on as the nearness
    // bound.
    long dist = dx * dx + dz * dz;
    Game.call(c, "updateCarProximity");
    Game.call(c, "updateCarSurfaces");
    boolean active = Level.currentType.isActive();
    // bind comes before try, so release in the finally runs only after a successful bind and
    // happens even when a draw throws.
    r.bind(g);
    try {
      r.setCamera(cam);
      ((TerrainRenderer) Game.get(c, "terrain")).render(r, (TextureHolder) Game.get(c, "terrainTexture"),
          sky, true, true, true, x, z, heading, true, true, scene);
      for (int i = 0; i < n; i++) {
        if (i != focus) {
          cars[i].renderIfNear(r, true, true, true, active, x, z, dist);
        }
      }
      Level.currentType.advance(r, cam, cars[focus], x, z, dist);
      scene.updateNearby(r, cam, x, z, dist);
      // The first flush ends the terrain, the other cars and the nearby scene, before the focused
      // car is drawn.
      r.flush();
      cars[focus].renderIfActive(r, true, true, true, active);
      for (int i = 0; i < n; i++) {
        if (i != focus) {
          cars[i].renderPending(r, true, true, true, active);
        }
      }
      EffectPool.instance.draw(r);
      Level.currentType.prepare(r, cam, cars[focus]);
      scene.drawDeferred(r);
      // The second flush comes after the effects and the deferred scene, so the sun's shadow
      // renderer and the level's event draw last.
      r.flush();
      ((ShadowRenderer) Game.get(c, "shadowRenderer")).draw(r, sky);
      Level.currentType.onEvent(r, heading, sky);
    } finally {
      r.release(g);
    }
  }
}
