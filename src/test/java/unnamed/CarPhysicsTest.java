/*
 * Runs the player's car in a live race through the game's own frames, using the Game reflection
 * helpers to reach RaceCanvas fields and private methods, and ends with checks of transform,
 * body-step, normalization and nearest-object math. race() enters level 0 only once and keeps the
 * canvas, car and input in static fields, so every test after the first reuses that race and car.
 * Each car test therefore calls race() first, then settle() to clear keys and set the car down,
 * and changes car state only while it holds the canvas's monitor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The player's car in a race on generated terrain, stepped through RaceCanvas's own frame. */
@RunWith(EmulatorRunner.class)
public class CarPhysicsTest {
  private static RaceCanvas canvas;
  private static CarState car;
  private static KeyState input;

  /** Level 0 entered as the menu enters it, run until its start countdown lets the player drive. */
  private static void race() throws Throwable {
    // Only the first call sets up the race; later calls return at once.
    if (canvas == null) {
      canvas = Game.menu();
      synchronized (canvas) {
        ((ItemMenuScreen) Game.get(canvas, "itemMenu")).selectedIndex = 0;
        Game.call(canvas, "restartFromLevel", 0, true);
        car = (CarState) Game.get(canvas, "playerCar");
        input = (KeyState) Game.get(canvas, "input");
        // At most 400 frames are given for the start countdown to reach racing.
        for (int f = 0; f < 400 && !Level.currentType.isRacing(); f++) {
          Game.frames(canvas, 1);
        }
        assertTrue(Level.currentType.isRacing());
      }
    }
  }

  /** The car put down on its wheels where it is, at rest. */
  private static void settle() throws Throwable {
    input.reset();
    // Placed 100 above the sampled ground with heading 0, as spawnUnits places cars, then left 20
    // frames to come to rest.
    car.placeAt(car.body.center.x, ground(car.body.center) + 100, car.body.center.z, 0);
    Game.frames(canvas, 20);
  }

  private static void hold(int keyCode) {
    // Clearing first means no key held by an earlier step stays down.
    input.reset();
    input.pressKey(keyCode);
    input.update();
  }

  private static int ground(FixedVector p) throws Exception {
    return ((TerrainRenderer) Game.get(canvas, "terrain")).sampleHeight(p.x, p.z);
  }

  @Test
  public void theAcceleratorDrivesTheCarForwardUprightAlongTheGround() throws Throwable {
    race();
    synchronized (canvas) {
      settle();
      FixedVector start = new FixedVector(car.body.center);
      FixedVector heading = new FixedVector(car.body.forward);
      hold(-1);
      for (int f = 0; f < 40; f++) {
        Game.frames(canvas, 1);
        assertTrue("upright at frame " + f, car.body.onWheels && !car.body.tippedOver);
        // Clearance is the body centre's height above the sampled ground; it must stay between 0
        // and 1500 on every frame.
        int clearance = car.body.center.y - ground(car.body.center);
        assertTrue("on the ground at frame " + f + ": " + clearance, clearance > 0 && clearance < 1500);
      }
      FixedVector moved = new FixedVector(car.body.center);
      moved.subtract(start);
      // Height is dropped so only movement across the ground counts.
      moved.y = 0;
      assertTrue(car.controller.getThrottle() > 0);
      assertTrue("forward: " + moved.dot(heading), moved.dot(heading) > 4000);
      // Sideways drift must be smaller than the forward distance.
      assertTrue("ahead", Math.abs(moved.dot(car.body.side)) < moved.dot(heading));
    }
  }

  @Test
  public void steeringTurnsTheCarToThatSide() throws Throwable {
    race();
    synchronized (canvas) {
      settle();
      int[] keys = {-3, -4};
      for (int k = 0; k < 2; k++) {
        FixedVector before = new FixedVector(car.body.forward);
        hold(-1);
        // hold(-1) reset the keys, so the steering key is pressed after it and updated again to
        // hold both keys together.
        input.pressKey(keys[k]);
        input.update();
        Game.frames(canvas, 20);
        FixedVector after = car.body.forward;
        // the y of before x after: positive for a turn to the left (towards -side)
        int turn = before.z * after.x - before.x * after.z >> 12;
        assertTrue("turned " + turn, k == 0 ? turn > 300 : turn < -300);
        // The steering is released for 10 frames before the other side is tried.
        hold(-1);
        Game.frames(canvas, 10);
      }
    }
  }

  @Test
  public void aTippedCarIsPutBackOnItsWheelsAfterASecondAndAHalf() throws Throwable {
    race();
    synchronized (canvas) {
      settle();
      FixedVector c = car.body.center;
      Transform3D roll = new Transform3D();
      roll.setRotation(2048, 0, 0);
      int x = c.x;
      int z = c.z;
      int y = ground(c) + 1500;
      // Each body node is turned about the centre by the roll, then moved so the turned car sits
      // 1500 above the ground at its old x and z.
      for (int i = 0; i < car.body.nodes.length; i++) {
        Body node = car.body.nodes[i];
        FixedVector p = new FixedVector(node.position);
        p.subtract(c);
        FixedVector r = roll.transformPoint(p);
        node.reset();
        node.setPosition(r);
        node.translate(x, y, z);
      }
      car.body.updateFrame();
      // Wall-clock time, not frame count, decides when the car is checked: still tipped at 1000
      // ms, and upright after 2200 ms plus 20 frames.
      long start = System.currentTimeMillis();
      while (System.currentTimeMillis() - start < 1000) {
        Game.frames(canvas, 1);
        Thread.sleep(50);
      }
      assertTrue("lies on its roof", car.body.tippedOver && !car.body.onWheels);
      while (System.currentTimeMillis() - start < 2200) {
        Game.frames(canvas, 1);
        Thread.sleep(50);
      }
      Game.frames(canvas, 20);
      assertTrue("back on its wheels", car.body.onWheels && !car.body.tippedOver);
      // The y row's up component must stay above 3000, so the roof points up.
      assertTrue("roof up", car.body.worldMatrix.getMatrix()[1][1] > 3000);
    }
  }

  @Test
  public void carsAndObjectsThatMeetArePushedApart() throws Throwable {
    race();
    synchronized (canvas) {
      settle();
      // a second car joins the race as spawnUnits brings in the player's
      CarState other = ((CarState[]) Game.get(canvas, "allCars"))[1];
      // Giving the car a DriveControl and setting carCount to 2 makes resolveCarCollisions include
      // it.
      other.controller = new DriveControl(other, Level.currentType);
      ((DriveControl) other.controller).state = other.body;
      ((CarState[]) Game.get(canvas, "activeCars"))[1] = other;
      Game.set(canvas, "carCount", 2);
      int x = car.body.center.x;
      int z = car.body.center.z;
      int y = ground(car.body.center) + 100;
      car.placeAt(x, y, z, 0);
      // The two cars start 1000 apart along z, close enough for their colliders to meet and set
      // bit 1 on both.
      other.placeAt(x, y, z + 1000, 0);
      car.updateColliders();
      other.updateColliders();
      Game.call(canvas, "resolveCarCollisions");
      assertEquals(1, car.collisionFlags & 1);
      assertEquals(1, other.collisionFlags & 1);
      Game.frames(canvas, 5);
      assertTrue(other.body.center.z - car.body.center.z > 1000);

      // an object (a rock: an upright cylinder) just ahead of the car's front collider
      StageScene scene = (StageScene) Game.get(canvas, "scene");
      CarModel rock = (CarModel) scene.getActor(0);
      // Placed 1200 towards -x and 200 towards +z of the rock, the car's front node is expected to
      // be pushed back along -x and aside along +z, with bit 2 set.
      car.placeAt(rock.position.x - 1200, rock.position.y + 100, rock.position.z + 200, 0);
      car.updateColliders();
      car.checkContacts(scene);
      assertEquals(2, car.collisionFlags & 2);
      assertTrue("pushed back", car.body.nodes[0].velocity.x < 0);
      assertTrue("and aside", car.body.nodes[0].velocity.z > 0);
    }
  }

  @Test
  public void rotationsProductsSlowFramesAndLongVectorsKeepTheirMath() throws Throwable {
    // the shared instance turned about two axes, as any other transform is
    Transform3D fresh = new Transform3D();
    fresh.setIdentity();
    fresh.setRotation(512, 1024, 300);
    Transform3D.INSTANCE.setIdentity();
    // The shared INSTANCE must give the same matrix as a fresh transform under the same rotation.
    Transform3D.INSTANCE.setRotation(512, 1024, 300);
    assertTrue(Arrays.deepEquals(fresh.getMatrix(), Transform3D.INSTANCE.getMatrix()));

    // a product into its own right factor
    Transform3D turn = new Transform3D();
    turn.setIdentity();
    turn.setRotation(0, 700, 0);
    turn.setTranslation(100, 0, 0);
    Transform3D move = new Transform3D();
    move.setIdentity();
    move.setTranslation(0, 0, 5000);
    Transform3D expected = new Transform3D();
    expected.setProduct(turn, move);
    // Writing the product into its own right factor must match the product written into a separate
    // target.
    move.setProduct(turn, move);
    assertTrue(Arrays.deepEquals(expected.getMatrix(), move.getMatrix()));

    // a slow frame of 200 ms moves a body four times as far as a 50 ms one
    Body node = new Body(1, 0, 0, 0, 0, 1);
    node.velocity.set(1000, 0, 0);
    // Velocity 1000 over 200 ms gives 4000, so a step covers velocity times dt/50.
    node.step(200, 0);
    assertEquals(4000, node.position.x);

    // normalize2D scales to length 4096: (600000, 0) becomes (4096, 0), and (35000, 35000) about
    // 2896 each, which is 4096 divided by the square root of 2.
    Heading far = new Heading(600000, 0);
    GameMain.normalize2D(far);
    assertEquals(4096, far.x);
    assertEquals(0, far.y);
    Heading diagonal = new Heading(35000, 35000);
    GameMain.normalize2D(diagonal);
    assertEquals(2896, diagonal.x, 60);
    assertEquals(2896, diagonal.y, 60);
  }

  @Test
  public void onlyANearerObjectTakesTheFarthestOfTheSixteenKeptForCollisions() throws Throwable {
    StageScene scene = new StageScene();
    // Distances 1000 to 16000 fill all sixteen kept slots; 99999 is farther than every kept one,
    // so the largest stays 16000, while 500 replaces 16000 and leaves 15000 as the largest.
    for (int i = 1; i <= 16; i++) {
      Game.call(scene, "rememberNearest", null, 1000L * i);
    }
    Game.call(scene, "rememberNearest", null, 99999L);
    long[] kept = scene.nearestDistances.clone();
    Arrays.sort(kept);
    assertEquals(16000, kept[15]);
    Game.call(scene, "rememberNearest", null, 500L);
    kept = scene.nearestDistances.clone();
    Arrays.sort(kept);
    assertEquals(500, kept[0]);
    assertEquals(15000, kept[15]);
  }
}
