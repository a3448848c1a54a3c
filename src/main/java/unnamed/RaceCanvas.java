/*
 * Runs a MIDP game canvas from startup to exit: resumeGame starts a game thread whose run method
 * calls startGame, which reads the screen size, runs the language and intro menus, loads the world
 * and first level and shows timed splash images, then loops once per frame. gamePhase picks what
 * each frame does: phases 2 and 6 step the cars, camera and level rules and render the 3D view,
 * phases 4 and 5 draw the menu over a saved pixel buffer, and phase 1 ignores keys. The frame
 * body, renderFrame and the key callbacks all lock this canvas, so key events never land inside a
 * frame. The menu and the level rules report what happened as bit masks, which processPhaseInput
 * and updateRace turn into level restarts, phase changes and frozen grayscale backdrops.
 */
package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class RaceCanvas extends GameCanvas implements Runnable {

   /**
    * Pairs of {image id, duration in ms}. Entry 0 is shown by startGame while loading and is not
    * timed; entries from 1 on are timed by showSplashScreens.
    */
   private int[][] splashSchedule;

   private ItemMenuScreen itemMenu;

   private static final Font hudFont;
   private static final Font labelFont;

   // Fill colors [above backdrop, below backdrop] per backdrop image
   private static final int[][] skyColors = new int[][]{
      {-9523470, -11375102},
      {-10373900, -3120121},
      {-11365161, -131074},
      {-9847817, -12243178}
   };

   /**
    * Reference direction for the heading angle that steerCameraToCar returns: the camera's
    * flattened view direction is dotted against it.
    */
   private static final FixedVector sunDirection = new FixedVector(0, 0, -4096);
   private static final FixedVector cameraOffset = new FixedVector(-4096, 2048, 0);
   // Light direction, computed from cameraOffset in initWorld
   private static final FixedVector cameraDirection = new FixedVector();

   /**
    * Bound on the squared camera-to-car distance in updateCarProximity; cars at or past it are
    * never marked nearCamera. It is compared with a sum of long products, so it is held as a long.
    */
   private static final long CAR_SHADOW_RANGE_SQ = 1514143744L;

   /**
    * Non-null while run should keep looping; startGame clears it when loading fails, which ends
    * the loop.
    */
   private Thread gameThread;

   private FourWheelX3D app;

   private Image[] backdropImages;
   /**
    * Off-screen image that applyGrayscale renders a still frame into and applyPalette reads from;
    * created in initResources before either is called.
    */
   private Image frameBuffer;
   /**
    * One ARGB int per screen pixel, row-major with stride screenWidth; presentFrame draws it every
    * menu frame, so it holds the backdrop behind the menu.
    */
   private int[] pixelBuffer;

   private int screenWidth;
   private int screenHeight;
   /**
    * Set only when startup fails; run then calls app.exit after its loop, and resumeGame refuses
    * to start another thread.
    */
   private boolean exitRequested;
   /**
    * True while a replay level runs behind the menu; presentFrame flips it and also passes it to
    * drawRGB as the alpha flag.
    */
   private boolean replayMode;

   private TextureHolder terrainTexture;
   private TextureHolder masterTexture;
   private final TerrainGenerator terrainGenerator;
   private final TerrainRenderer terrain;
   private final StageScene scene;

   /**
    * Seven cars built once in initWorld and handed to the item menu preview and to spawnUnits on
    * every level restart.
    */
   private CarState[] allCars;
   private CarState[] opponents;
   /**
    * Cars in play with the player at slot 0; loops touch only the first carCount entries.
    */
   private CarState[] activeCars;
   private CarState playerCar;
   private int opponentCount;
   /**
    * Index into activeCars of the car the camera follows; event bit 2 cycles it and
    * restartFromLevel sets it back to 0.
    */
   private int focusedCarIndex;
   private int carCount;

   private Level currentLevel;

   // Camera system
   private Transform3D viewCamera;
   private ChaseCamera2 chaseCamera;
   /**
    * Set by restartFromLevel so the next renderFrame places the camera directly instead of easing
    * it; renderFrame clears it at its end.
    */
   private boolean cameraReset;
   private LightSource cameraRig;

   private Renderer renderer;
   private Graphics screenGraphics;
   private ShadowRenderer shadowRenderer;

   /**
    * Running sum of the player's per-frame movement, seeded with the player position on restart.
    * The delta is taken before updateCamera shifts the world, so recentering never shows up in the
    * sum.
    */
   private int cameraTrailX = 0;
   private int cameraTrailZ = 0;

   private KeyState input;
   private boolean showPosition = false;
   private boolean paused;
   /**
    * Phases seen in the code: 0 before startup, 1 while loading (keys ignored), 3 during splash
    * screens, 5 menu, 2 race, 6 race with physics frozen (dt 0).
    */
   private int gamePhase;
   private HudRenderer hudRenderer;

   // Fill colors [inside band, inside band odd row, outside band, outside band odd row] per mode
   private static final int[][] lightingPalettes = {
      {1069267899, 1060122672, Integer.MAX_VALUE, 2144391376},
      {-8355712, -8355712, -5592406, -5592406}
   };

   /**
    * Only allocates what does not depend on screen size; buffers, the menu and the world are built
    * by startGame on the game thread once getWidth and getHeight are known.
    */
   public RaceCanvas(FourWheelX3D app) {
      // false keeps key events flowing to keyPressed and keyReleased, which feed KeyState.
      super(false);
      this.splashSchedule = new int[][]{{21, -1}, {22, 2000}, {23, 10000}};
      this.setFullScreenMode(true);
      this.app = app;
      this.screenGraphics = this.getGraphics();
      GameMain.allocResources();
      this.gamePhase = 0;
      this.cameraReset = false;
      this.terrainGenerator = new TerrainGenerator();
      this.terrain = new TerrainRenderer();
      this.scene = new StageScene();
      this.paused = false;
   }

   /**
    * Loads every asset and builds the renderer, cameras, cars and game modes. Called once from
    * startGame after initResources, because setPreviewCars needs itemMenu. Each
    * drawLoadingProgress call advances the loading bar between steps.
    */
   private void initWorld() {
      GameMain.preloadImages();
      GameMain.drawLoadingProgress();
      GameMain.preloadModels();
      GameMain.drawLoadingProgress();
      GameMain.preloadTextures();
      GameMain.drawLoadingProgress();
      this.renderer = new Renderer();
      this.shadowRenderer = new ShadowRenderer(this.screenWidth, this.screenHeight);
      this.hudRenderer = new HudRenderer(screenWidth, screenHeight);
      this.chaseCamera = new ChaseCamera2(this.screenWidth, this.screenHeight);
      this.chaseCamera.setPosition(4096, 2048, 4096);
      this.chaseCamera.setTarget(0, 0, 0);
      this.viewCamera = new Transform3D();
      // unit() normalizes the negated offset before LightSource stores it; renderFrame later
      // rotates this vector into view space each frame.
      cameraDirection.set(-cameraOffset.x, -cameraOffset.y, -cameraOffset.z);
      cameraDirection.unit();
      this.cameraRig = new LightSource(cameraDirection, 4096, 1280);
      this.renderer.setLight(this.cameraRig);
      GameMain.drawLoadingProgress();

      // A failed load is only printed and the rest of initWorld still runs; array slots not
      // reached stay null.
      try {
         this.backdropImages = new Image[4];
         this.backdropImages[0] = GameMain.loadImage(24);
         this.backdropImages[1] = GameMain.loadImage(25);
         this.backdropImages[2] = GameMain.loadImage(26);
         this.backdropImages[3] = GameMain.loadImage(27);
         this.terrainTexture = GameMain.loadTexture(2);
         this.masterTexture = GameMain.loadTexture(1);
         EffectPool.instance = new EffectPool(GameMain.loadTexture(1));
         GameMain.drawLoadingProgress();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Car 0 is the player until a level's spawnUnits fills activeCars with its own set.
      this.allCars = new CarState[7];

      for (int i = 0; i < 7; ++i) {
         this.allCars[i] = new CarState(i);
      }

      this.opponents = new CarState[3];
      // Four slots: the player plus up to three opponents, matching the size of opponents.
      this.activeCars = new CarState[4];
      this.playerCar = this.allCars[0];
      this.activeCars[0] = this.playerCar;
      this.carCount = 1;
      this.itemMenu.setPreviewCars(this.allCars);
      CarPreview.graphics3d = this.renderer;
      GameMain.drawLoadingProgress();

      RaceRules raceRules = new RaceRules(this.hudRenderer, this.itemMenu, this.terrain, this.screenWidth, this.screenHeight, this.chaseCamera);
      ReplayLevel replayLevel = new ReplayLevel(this.hudRenderer, this.itemMenu, this.terrain, this.screenWidth, this.screenHeight, this.chaseCamera);
      // Modes 0 to 3 and 5 to 9 share one RaceRules instance; mode 4 alone gets the replay level.
      GameMode.register(0, raceRules);
      GameMode.register(1, raceRules);
      GameMode.register(2, raceRules);
      GameMode.register(3, raceRules);
      GameMode.register(4, replayLevel);
      GameMode.register(1, raceRules);
      GameMode.register(5, raceRules);
      GameMode.register(6, raceRules);
      GameMode.register(7, raceRules);
      GameMode.register(8, raceRules);
      GameMode.register(9, raceRules);

      // Levels need the terrain, scene and effect pool registered before loadLevels builds them.
      Level.setServices(this.terrainGenerator, this.terrain, this.scene, EffectPool.instance);
      Level.loadLevels();
      GameMain.drawLoadingProgress();
      CarModel.loadModels();
      SoundBank.initTexture();
      Profiler.loadFrames();
      Scoring.terrain = this.terrain;
      Scoring.loadResources();
      // Placed after the level tables and scoring resources exist.
      checkCompletion();
      GameMain.drawLoadingProgress();
   }

   /**
    * Returns false when saved options fail to load, after setting option 2 to 0; runIntro then
    * offers language selection.
    */
   private static boolean verifyStartup() {
      GameMain.initOptionsBuffer(4, FlagTable.values);
      if (!GameMain.loadOptions()) {
         GameMain.setOption(2, 0);
         return false;
      } else {
         return true;
      }
   }

   /**
    * The intro is forced only when Level.load succeeds and Level.save then fails.
    */
   private void checkCompletion() {
      boolean loaded;
      if ((loaded = Level.load()) && !Level.save()) {
         itemMenu.ensureIntro();
      }

   }

   private void setPhase(int phase) {
      if (phase != this.gamePhase) {
         this.gamePhase = phase;
      }

   }

   /**
    * Draws the sky: a solid color above, the backdrop image tiled horizontally and scrolled by the
    * heading, and a solid color below, all chosen by terrain.orientation so colors and image
    * always match.
    */
   private void drawBackdrop(Graphics g, int heading) {
      int[] colors = skyColors[this.terrain.orientation];
      Image backdrop = this.backdropImages[this.terrain.orientation];
      // Pitch moves the horizon. Example: direction y -1024 on a 320-pixel screen gives (-64 *
      // 320) >> 8 = -80, lifting the image 80 pixels.
      int horizonShift = (this.chaseCamera.getDirection().y >> 4) * this.screenHeight >> 8;

      int top;
      // top can go negative when the camera pitches; the upper fill is then skipped and the image
      // starts above the screen.
      if ((top = (this.screenHeight >> 1) - (backdrop.getHeight() >> 1) + horizonShift) > 0) {
         g.setColor(colors[0]);
         g.fillRect(0, 0, this.screenWidth, top);
      }

      int width = backdrop.getWidth();
      // Only the low 12 bits of heading count, and a full turn scrolls four image widths. Example:
      // width 128, heading 512 gives x = -(512 * 128) >> 10 = -64.
      int x = -(heading & 4095) * width >> 10;

      // Move the first tile so that it starts inside the left edge
      while (x <= -width) {
         x += width;
      }

      // Tiles from x until the right edge is covered; with width 128, x -64 and a 176-wide screen
      // it draws at -64, 64 and 192.
      while (x < this.screenWidth) {
         g.drawImage(backdrop, x, top, Graphics.TOP | Graphics.LEFT);
         x += width;
      }

      // When the image reaches past the bottom the height passed to fillRect is zero or less, and
      // MIDP draws nothing.
      int bottom = top + backdrop.getHeight();
      g.setColor(colors[1]);
      g.fillRect(0, bottom, this.screenWidth, this.screenHeight - bottom);
   }

   /**
    * Builds a drive force from throttle and steer torque, then steps the car's physics; skipped
    * for cars that are not visible.
    */
   private void updateCar(CarState car, int dt) {
      if (!car.visible) {
         return;
      }

      // Pooled vector, returned at the end; the early return above comes before it is taken.
      FixedVector velocity = GameMain.acquireVector3(0, 0, 0);
      // No drive force while airborne; the zero vector still goes to step.
      if (car.controller.getThrottle() != 0 && !car.body.airborne) {
         Vector3D forward = car.body.forward;
         velocity.set(forward);
         velocity.scale(car.controller.getThrottle());
         int direction = car.controller.getThrottle() > 0 ? 1 : -1;
         // Scales against slope: driving forward uphill weakens the force. Example: forward.y
         // 1024, throttle positive, gives 4096 - (1024 * 7 >> 3) = 3200.
         velocity.scale(4096 - (forward.y * 7 * direction >> 3));
      }

      int torque = car.controller.steer;
      if (car.boosted) {
         // Boost reduces steering as throttle rises. Example: throttle 500 gives min(704, 496) =
         // 496, so torque becomes torque * 496 / 704; throttle up to 292 keeps full torque.
         torque = torque * Math.min(704, 996 - car.controller.getThrottle()) / 704;
      }

      // Cars out of view, at rest and without throttle are not stepped; dt 0 in phase 6 stops
      // every car.
      if (dt != 0 && (car.nearCamera || car.body.hasMoved() || car.controller.getThrottle() != 0)) {
         // Tipped cars get zero torque, so they keep coasting but cannot steer.
         car.step(dt, this.terrain, velocity, car.body.tippedOver ? 0 : torque, car.boosted);
      }

      GameMain.releaseVector3(velocity);
   }

   /**
    * Runs after all cars have moved this frame, so the shift uses the camera's latest position.
    */
   private void updateCamera() {
      Vector3D position = this.chaseCamera.position;
      // World recentering: once the camera leaves the window of ±worldSize/2, every car, the
      // level's track, the actors and the camera move by the same offset. This keeps coordinates
      // small enough for fixed-point math. All of them must shift together, or their relative
      // positions break.
      int half = this.terrain.worldSize >> 1;
      // wrapOffset gets the window bounds -half to half - 1; a nonzero result on either axis
      // triggers the shared shift below.
      int shiftX = GameMain.wrapOffset(position.x, -half, half - 1);
      int shiftZ = GameMain.wrapOffset(position.z, -half, half - 1);
      if (shiftX != 0 || shiftZ != 0) {
         for (int i = 0; i < this.carCount; ++i) {
            this.activeCars[i].moveBy(shiftX, shiftZ);
         }

         Level.currentType.translate(shiftX, shiftZ);
         this.scene.relocateActors(shiftX, shiftZ);
         this.chaseCamera.translate(shiftX, shiftZ);
      }
   }

   /**
    * Builds each car's colliders for this frame before any test, so every contact and pair test
    * sees current shapes.
    */
   private void resolveCarCollisions() {
      int i;
      for (i = 0; i < this.carCount; ++i) {
         this.activeCars[i].updateColliders();
      }

      for (i = 0; i < this.carCount; ++i) {
         this.activeCars[i].checkContacts(this.scene);
         this.activeCars[i].checkObstacles(Scoring.getActive());
      }

      // Each unordered pair is tested once; with four cars that is six tests, and the level rules
      // decide what a hit means.
      for (i = 0; i < this.carCount; ++i) {
         for (int j = i + 1; j < this.carCount; ++j) {
            boolean collided;
            if (collided = this.activeCars[i].collidesWith(this.activeCars[j])) {
               Level.currentType.onCollide(this.activeCars[i], this.activeCars[j]);
            }
         }
      }

   }

   /**
    * Places the chase camera behind the given car and aims it slightly ahead, then returns the
    * camera heading as a signed angle from sunDirection for the backdrop scroll and terrain
    * render.
    */
   private int steerCameraToCar(CarState car, boolean live) {

      FixedVector carPos = GameMain.acquireVector3Blank();
      FixedVector heading = GameMain.acquireVector3Blank();
      car.body.averageWheelPos(carPos);
      heading.set(car.body.forward);
      // Heading is flattened so the car's pitch does not raise or drop the camera.
      heading.y = 0;
      heading.unit();
      boolean action = Level.currentType.tryAction(heading, live);
      // scaleByFactor sets the follow distance; the camera sits that far back along the flattened
      // heading.
      int camX = carPos.x - this.chaseCamera.scaleByFactor(heading.x);
      int camZ = carPos.z - this.chaseCamera.scaleByFactor(heading.z);
      // Camera height is the ground under it plus a fixed 4096, so it clears terrain bumps.
      int camY = this.terrain.sampleHeight(camX, camZ) + 4096;
      // Eases only when the level allows it and no restart is pending; otherwise the camera jumps.
      boolean smooth = !this.cameraReset && action;
      if (smooth) {
         this.chaseCamera.pushPosition(camX, camY, camZ);
      } else {
         this.chaseCamera.setPosition(camX, camY, camZ);
      }

      int targetY = this.terrain.sampleHeight(carPos.x + heading.x, carPos.z + heading.z);
      if (smooth) {
         int offsetX = 0;
         int offsetZ = 0;
         int lead;
         // Steering shifts the aim sideways along the heading's perpendicular (-z, x). Example:
         // heading (4096, 0, 0), steer 100 gives lead 200 and offsetZ (4096 * 200) >> 12 = 200.
         if ((lead = car.controller.steer << 1) != 0) {
            offsetX = -heading.z * lead >> 12;
            offsetZ = heading.x * lead >> 12;
         }

         this.chaseCamera.pushTarget(carPos.x + heading.x + offsetX, targetY, carPos.z + heading.z + offsetZ);
      } else {
         this.chaseCamera.setTarget(carPos.x + heading.x, targetY, carPos.z + heading.z);
      }

      FixedVector view;
      (view = GameMain.acquireVector3Blank()).set(this.chaseCamera.getDirection());
      view.y = 0;
      view.unit();
      // arcCos gives no sign, so the sign comes from the view's x component.
      int angle = sunDirection.dot(view);
      angle = view.x < 0 ? -GameMain.arcCos(angle) : GameMain.arcCos(angle);
      GameMain.releaseVector3(carPos);
      GameMain.releaseVector3(heading);
      GameMain.releaseVector3(view);
      return angle;
   }

   /**
    * Marks cars that are both within range and roughly in front of the camera; updateCar uses
    * nearCamera to keep stepping cars that would otherwise be skipped.
    */
   private void updateCarProximity() {
      FixedVector cameraPos = this.chaseCamera.position;

      for (int i = 0; i < this.carCount; ++i) {
         CarState car;
         // Deltas are widened to long so their squares and sum cannot overflow int.
         long dx = (car = this.activeCars[i]).body.center.x - cameraPos.x;
         long dy = car.body.center.y - cameraPos.y;
         long dz = car.body.center.z - cameraPos.z;
         int facing;
         if (dx * dx + dy * dy + dz * dz < CAR_SHADOW_RANGE_SQ) {
            FixedVector toCar;
            (toCar = GameMain.acquireVector3Blank()).set(car.body.center);
            toCar.subtract(cameraPos);
            toCar.unit();
            // Dot of two unit vectors; only cars whose direction from the camera lies close to the
            // view direction pass the 3547 threshold.
            facing = toCar.dot(this.chaseCamera.getDirection());
            GameMain.releaseVector3(toCar);
            this.activeCars[i].nearCamera = facing > 3547;
         } else {
            this.activeCars[i].nearCamera = false;
         }
      }
   }

   /**
    * Aligns each car's shadow with the terrain under its center, using the flattened heading,
    * ground height and surface normal.
    */
   private void updateCarSurfaces() {
      FixedVector heading = GameMain.acquireVector3Blank();
      FixedVector normal = GameMain.acquireVector3Blank();

      // Stops at the first null slot as well as at carCount.
      for (int i = 0; i < this.carCount && this.activeCars[i] != null; ++i) {
         heading.set(this.activeCars[i].body.forward);
         heading.y = 0;
         heading.unit();
         Vector3D position = this.activeCars[i].body.center;
         int height = this.terrain.sampleHeight(position.x, position.z);
         this.terrain.sampleNormal(position.x, position.z, normal);
         this.activeCars[i].shadow.updateTransform(heading, this.activeCars[i].body.worldMatrix, height, normal);
      }

      GameMain.releaseVector3(heading);
      GameMain.releaseVector3(normal);
   }

   /**
    * Draws one 3D frame into g. With live false it draws a still for the frozen backdrop: level
    * updates, effects, events and the HUD are skipped.
    */
   private synchronized void renderFrame(Graphics g, boolean live) {

      int heading = this.steerCameraToCar(this.activeCars[this.focusedCarIndex], live);
      // The render origin sits two direction lengths behind the camera; culling in the terrain,
      // cars and scene uses it together with focusDistSq.
      int cameraX = this.chaseCamera.position.x - this.chaseCamera.getDirection().x * 2;
      int cameraZ = this.chaseCamera.position.z - this.chaseCamera.getDirection().z * 2;
      int dx = this.activeCars[this.focusedCarIndex].body.center.x - cameraX;
      int dz = this.activeCars[this.focusedCarIndex].body.center.z - cameraZ;
      // Squared ground distance from that origin to the followed car, in long to avoid overflow;
      // passed to the culling calls below.
      long focusDistSq = (long) dx * (long) dx + (long) dz * (long) dz;
      this.updateCarProximity();
      // Keeps only the camera rotation, so transforming cameraDirection turns the light into view
      // space and it follows the camera.
      this.viewCamera.copyFrom(this.chaseCamera.getMatrix());
      this.viewCamera.setTranslation(0, 0, 0);
      FixedVector lightDir = this.viewCamera.transformPoint(cameraDirection);
      this.cameraRig.setDirection(lightDir);
      // Clearing then setting the light makes the renderer take the light's new direction.
      this.renderer.setLight(null);
      this.renderer.setLight(this.cameraRig);
      this.updateCarSurfaces();
      // In the race the bottom 30 rows are left to the HUD.
      if (this.gamePhase == 2) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight - 30);
      }

      this.drawBackdrop(g, heading);
      this.renderer.bind(g);

      try {
         this.renderer.setCamera(this.chaseCamera);
         int i;
         // Terrain, level objects and effects draw with ambient 1280, cars with 2000, so cars
         // stand out.
         this.cameraRig.setAmbientIntensity(1280);
         this.terrain.render(this.renderer, this.terrainTexture, this.masterTexture, true, true, true, cameraX, cameraZ, heading, true, true, this.scene);
         this.cameraRig.setAmbientIntensity(2000);
         // Other cars are hidden on menu screen 22 when drawing a still.
         if (live || this.itemMenu.screen != 22) {
            for (i = 0; i < this.carCount; ++i) {
               if (i != this.focusedCarIndex) {
                  this.activeCars[i].renderIfNear(this.renderer, true, live, true, live && Level.currentType.isActive(), cameraX, cameraZ, focusDistSq);
               }
            }
         }

         this.cameraRig.setAmbientIntensity(1280);
         if (live) {
            Level.currentType.advance(this.renderer, this.chaseCamera, this.activeCars[this.focusedCarIndex], cameraX, cameraZ, focusDistSq);
         }

         this.scene.updateNearby(this.renderer, this.chaseCamera, cameraX, cameraZ, focusDistSq);
         // Flushes the terrain and scene before cars so the cars draw over them.
         this.renderer.flush();
         this.cameraRig.setAmbientIntensity(2000);
         if (live || this.itemMenu.screen != 22) {
            // The followed car draws first in this pass, then the other cars' pending parts.
            this.activeCars[this.focusedCarIndex].renderIfActive(this.renderer, true, live, true, live && Level.currentType.isActive());

            for (i = 0; i < this.carCount; ++i) {
               if (i != this.focusedCarIndex) {
                  this.activeCars[i].renderPending(this.renderer, true, live, true, live && Level.currentType.isActive());
               }
            }
         }

         this.cameraRig.setAmbientIntensity(1280);
         if (live) {
            EffectPool.instance.draw(this.renderer);
         }

         if (live) {
            Level.currentType.prepare(this.renderer, this.chaseCamera, this.activeCars[this.focusedCarIndex]);
         }

         this.scene.drawDeferred(this.renderer);
         this.renderer.flush();
         this.shadowRenderer.draw(this.renderer, this.masterTexture);
         if (live) {
            Level.currentType.onEvent(this.renderer, heading, this.masterTexture);
         }
      } catch (Exception e) {
      } finally {
         // Always unbinds the renderer from g, even after a swallowed exception, so the next frame
         // can bind again.
         this.renderer.release(g);
      }


      // Restores the full clip that phase 2 shrank, except while in phase 5.
      if (this.gamePhase != 5) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

      if (live) {
         this.hudRenderer.gear = this.playerCar.controller.nitro.charges;
         Level.currentType.draw(this.screenGraphics);
      }

      // The camera snap applies to exactly one frame.
      this.cameraReset = false;
   }

   /**
    * Advances the race one fixed step: per-car input, level rules and their events, then physics,
    * collisions and world recentering.
    */
   private void updateRace() {
      // Fixed 50 ms per frame, the same step the intro and splash timers count down by.
      int dt = 50;
      if (this.gamePhase == 6) {
         dt = 0;
      }

      int i;
      for (i = 0; i < this.carCount; ++i) {
         this.activeCars[i].dispatch(dt, this.input);
      }

      this.hudRenderer.tick(dt);
      int events;
      // Level rules return event bits: 1 freezes a grayscale backdrop, 8, 16 and 32 switch to
      // phases 5, 6 and 2, 2 cycles the followed car, 4 reloads tier 4.
      if (((events = Level.currentType.update(dt, this.input)) & 1) != 0) {
         this.applyGrayscale();
      }

      if ((events & 8) != 0) {
         this.setPhase(5);
      }

      if ((events & 16) != 0) {
         this.setPhase(6);
      }

      if ((events & 32) != 0) {
         // Phase bits are checked in order, so if several are set the last one, phase 2, wins.
         this.setPhase(2);
      }

      if ((events & 2) != 0) {
         // Wraps to 0 after the last car; with three cars the index goes 0, 1, 2, 0.
         ++this.focusedCarIndex;
         if (this.focusedCarIndex == this.carCount) {
            this.focusedCarIndex = 0;
         }
      }

      if ((events & 4) != 0) {
         this.loadLevel(4);
      }

      // While the HUD is in state 2 the cars and camera do not move.
      if (this.hudRenderer.state == 2) {
         return;
      }

      this.chaseCamera.zoom(this.activeCars[this.focusedCarIndex].isNitroActive());
      EffectPool.instance.setAll(dt);
      // Player position before this step, for the trail delta below.
      int prevX = this.playerCar.body.center.x;
      int prevZ = this.playerCar.body.center.z;

      for (i = 0; i < this.carCount; ++i) {
         this.updateCar(this.activeCars[i], dt);
      }

      this.resolveCarCollisions();

      for (i = 0; i < this.carCount; ++i) {
         this.activeCars[i].body.updateFrame();
         this.activeCars[i].body.updateTiltFlags();
      }

      this.cameraTrailX += this.playerCar.body.center.x - prevX;
      this.cameraTrailZ += this.playerCar.body.center.z - prevZ;
      this.updateCamera();
   }

   /**
    * Draws a menu frame: keeps replayMode in sync with whether a replay runs behind the menu,
    * steps and draws that replay when it does, then draws the pixel buffer and the menu on top.
    */
   private void presentFrame() {
      if (this.replayMode) {
         // Leaving replay freezes a grayscale still as the new backdrop.
         if (this.itemMenu.screen == 22 || !(Level.currentType instanceof ReplayLevel)) {
            this.replayMode = false;
            this.applyGrayscale();
         }
      } else if (this.itemMenu.screen != 22 && Level.currentType instanceof ReplayLevel) {
         this.replayMode = true;
         this.setDayLighting();
      }

      this.itemMenu.fastScroll = this.replayMode;
      if (this.replayMode) {
         this.updateRace();
         this.renderFrame(this.screenGraphics, true);
      }

      // replayMode doubles as the alpha flag: the buffer blends over the live replay, and is drawn
      // opaque otherwise.
      this.screenGraphics.drawRGB(this.pixelBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, this.replayMode);
      this.itemMenu.paint(this.screenGraphics);
      this.itemMenu.updateWarning();
   }

   /**
    * Drops both the path entries and the loaded images of splash ids 21 to 23.
    */
   private static void releaseSplashImages() {
      AssetPaths.imagePaths[21] = null;
      AssetPaths.imagePaths[22] = null;
      GameMain.unloadImage(21);
      GameMain.unloadImage(22);
      AssetPaths.imagePaths[23] = null;
      GameMain.unloadImage(23);
   }

   /**
    * Builds what the menus need; runs at the start of runIntro, after startGame has set
    * screenWidth and screenHeight. frameBuffer and itemMenu must exist before applyPalette reads
    * them.
    */
   private void initResources() {
      this.frameBuffer = Image.createImage(this.screenWidth, this.screenHeight);
      this.pixelBuffer = new int[this.screenWidth * this.screenHeight];
      GameMain.resetTextBuffers();
      this.input = new KeyState();
      this.itemMenu = new ItemMenuScreen(this.screenWidth, this.screenHeight);
      this.itemMenu.loadMenuData();
      TextRenderer.loadFont();
      this.replayMode = false;
      this.applyPalette(true);
      GameMain.reloadLanguage();
   }

   /**
    * Runs the language choice when no saved options exist, then the intro screens and, if an
    * operator is active, the community status screen; ends in phase 1 for loading.
    */
   private void runIntro() {
      this.initResources();
      boolean optionsLoaded;
      if (!(optionsLoaded = verifyStartup())) {
         int languageCount;
         if ((languageCount = GameMain.countSupportedLanguages()) > 1) {
            int languageChosen = 0;
            // Runs one menu frame per limited tick until the result carries bit 1024; while paused
            // no frame is processed but the limiter still runs.
            for (this.itemMenu.resetSelection(); languageChosen == 0; GameMain.frameLimit()) {
               if (!this.paused) {
                  this.input.update();
                  int result = this.processPhaseInput();
                  this.presentFrame();
                  this.flushGraphics();
                  languageChosen = (result & 1024) != 0 ? 1 : 0;
               }
            }

            this.itemMenu.markCancelled();
         } else if (languageCount == 1) {
            // With exactly one language, picks the first supported id from 0 to 4.
            for (int language = 0; language < 5; ++language) {
               if (GameMain.supportsLanguage(language)) {
                  GameMain.setLanguage(language);
                  break;
               }
            }
         } else {
            GameMain.setLanguage(0);
         }
      }

      this.itemMenu.togglePlayMode();
      // Countdown passed to the menu; it drops 50 per unpaused frame, but only result bit 2048
      // ends this loop.
      int countdown = 10000;
      int introDone = 0;

      while (introDone == 0) {
         if (!this.paused) {
            this.input.update();
            int result = this.processPhaseInput();
            this.itemMenu.showCountdown(countdown);
            this.presentFrame();
            this.flushGraphics();
            introDone = (result & 2048) != 0 ? 1 : 0;
            countdown -= 50;
         }

         GameMain.frameLimit();
      }

      GameMain.saveOptions();
      GameMain.loadUnityConfig();
      if (GameMain.isOperatorActive()) {
         GameMain.refreshCommunityStatus();
         GameMain.resetBanner();

         // Waits in place while the status is 1, drawing the banner each pass.
         while (GameMain.getCommunityStatus() == 1) {
            GameMain.updateBanner();
         }

         switch (GameMain.getCommunityStatus()) {
            case 2:
               this.itemMenu.showSettings(false);
               break;
            case 3:
               this.itemMenu.showSettings(true);
               break;
            case 4:
               this.itemMenu.showMessage(162, 164);
               this.itemMenu.doneBits = 4096;
               break;
            default:
               break;
         }

         // Menu frames until the result carries bit 4096.
         for (int result = 0; (result & 4096) == 0; GameMain.frameLimit()) {
            this.input.update();
            result = this.processPhaseInput();
            this.presentFrame();
            this.flushGraphics();
         }
      }

      // Phase 1 makes keyPressed and keyReleased ignore input during loading.
      this.setPhase(1);
   }

   /**
    * Shows splash entries 1 onward, each for its duration or until any key; each unpaused frame
    * removes 50 ms. Example: 2000 ms gives 41 frames, from 2000 down to 0.
    */
   private void showSplashScreens() {
      int count = this.splashSchedule.length;

      for (int i = 1; i < count; ++i) {
         GameMain.showSplash(this.splashSchedule[i][0]);
         GameMain.drawCenteredBar(GameMain.strings[258], -16776961, GameMain.canvasScreenHeight - TextRenderer.getGlyphSize() * 2);
         for (int remaining = this.splashSchedule[i][1]; remaining >= 0; GameMain.frameLimit()) {
            if (!this.paused) {
               this.input.update();
               if (this.input.hasInput()) {
                  (new StringBuffer()).append("drawn splash ").append(i).toString();
                  break;
               }

               this.flushGraphics();
               remaining -= 50;
            }
         }
      }

      releaseSplashImages();
   }

   /**
    * Runs startup on the game thread; only acts in phase 0, so a second call does nothing.
    */
   private void startGame() {
      if (this.gamePhase == 0) {
         this.screenGraphics.setFont(hudFont);
         // Screen size is read before initResources and initWorld size their buffers and cameras.
         this.screenHeight = this.getHeight();
         this.screenWidth = this.getWidth();
         GameMain.setRenderTarget(this.screenGraphics, this.getWidth(), this.getHeight(), this);
         GameMain.loadMathTables();
         this.runIntro();
         // Splash entry 0 stays up while the world loads.
         GameMain.showSplash(this.splashSchedule[0][0]);

         try {
            GameMain.initPools();
            GameMain.drawLoadingProgress();
            this.initWorld();
            System.gc();
            GameMain.drawLoadingProgress();
            this.loadLevel(4);
            GameMain.drawLoadingProgress();
         } catch (Exception e) {
            // Without the world or the first level the game can't run: the loop is skipped and
            // the MIDlet exits.
            e.printStackTrace();
            this.gameThread = null;
            this.exitRequested = true;
            return;
         }

         // Phase 3 accepts keys so splashes can be skipped; phase 5 then opens the menu.
         this.setPhase(3);
         this.showSplashScreens();
         this.setPhase(5);
         this.itemMenu.checkResumeOption();
         this.itemMenu.exitMenu(true);
      }

   }

   /**
    * Game thread body: startup, then one frame per loop until gameThread is cleared.
    */
   public final void run() {
      this.startGame();

      while (this.gameThread != null) {
         // Holds the canvas lock for the whole frame, the same lock as the key callbacks and
         // renderFrame.
         synchronized (this) {
            try {
               this.input.update();
               this.input.updateSequences();
               this.handleDebugKeys();
               this.processPhaseInput();
               // Phases 2 and 6 run and draw the race; 4 and 5 draw the menu; other phases only
               // take input.
               switch (this.gamePhase) {
                  case 2:
                  case 6:
                     this.updateRace();
                     this.renderFrame(this.screenGraphics, true);
                     break;
                  case 4:
                  case 5:
                     this.presentFrame();
               }
            } catch (Exception e) {
            }
         }

         GameMain.updateFps();
         // Trail values shifted right by 11 give the coarse position shown.
         if (this.showPosition) {
            GameMain.setTextColor(-20705);
            GameMain.drawText(0, 0, (new StringBuffer()).append("Pos ").append(this.cameraTrailX >> 11).append(",").append(this.cameraTrailZ >> 11).toString());
         }

         GameMain.drawBanner();
         this.flushGraphics();
         GameMain.frameLimit();
      }

      // Exit only after a failed startup; otherwise the loop ends without exiting.
      if (this.exitRequested) {
         this.app.exit();
      }

   }

   /**
    * Each entered key sequence is cleared once handled so it fires only once, then shows a banner
    * for its toggle.
    */
   private void handleDebugKeys() {
      if (KeyState.isSequenceEntered(0)) {
         KeyState.clearSequence(0);
         GameMain.showBanner("FPS Counter");
         GameMain.showFPS = !GameMain.showFPS;
      }

      if (KeyState.isSequenceEntered(3)) {
         KeyState.clearSequence(3);
         GameMain.showBanner("All levels");
         Level.openAll();
      }

      if (KeyState.isSequenceEntered(2)) {
         KeyState.clearSequence(2);
         GameMain.showBanner("All vehicles");
         Level.unlockAll();
      }

      if (KeyState.isSequenceEntered(4)) {
         KeyState.clearSequence(4);
         GameMain.showBanner("All gold");
         Level.openAllCleared();
      }

      if (KeyState.isSequenceEntered(6)) {
         KeyState.clearSequence(6);
         NitroCheat.enabled = !NitroCheat.enabled;
         GameMain.showBanner((new StringBuffer()).append("Unlimited nitro ").append(NitroCheat.enabled ? "on" : "off").toString());
      }

      if (KeyState.isSequenceEntered(7)) {
         KeyState.clearSequence(7);
         RaceRules.autoWin = !RaceRules.autoWin;
         GameMain.showBanner((new StringBuffer()).append("Auto Win ").append(RaceRules.autoWin ? "on" : "off").toString());
      }

      if (KeyState.isSequenceEntered(5)) {
         KeyState.clearSequence(5);
         this.showPosition = !this.showPosition;
         GameMain.showBanner((new StringBuffer()).append("Show pos ").append(this.showPosition ? "on" : "off").toString());
      }

      if (KeyState.isSequenceEntered(1)) {
         // A running race takes the flag and wins; with no race running it is dropped.
         if (this.gamePhase != 2 && this.gamePhase != 6) {
            KeyState.clearSequence(1);
         }
         GameMain.showBanner("Win race");
      }
   }

   /**
    * Renders a still frame into frameBuffer and converts it to gray in pixelBuffer, as the
    * backdrop presentFrame draws behind the menu.
    */
   private void applyGrayscale() {
      this.renderFrame(this.frameBuffer.getGraphics(), false);
      this.frameBuffer.getRGB(this.pixelBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight);
      int index = 0;

      for (int y = 0; y < this.screenHeight; ++y) {
         for (int x = 0; x < this.screenWidth; ++x) {
            int pixel;
            // Plain channel average. Example: red 48, green 96, blue 144 gives 96.
            int gray = (((pixel = this.pixelBuffer[index]) >> 16 & 255) + (pixel >> 8 & 255) + (pixel & 255)) / 3;
            if (y >= this.itemMenu.bandTop && y < this.itemMenu.bandBottom) {
               // Darken every other row inside the band
               if ((y & 1) != 0) {
                  gray = Math.max(0, gray - 20);
               }
            } else {
               // Outside the band gray is pulled halfway toward 160; 96 becomes (96 + 160) >> 1 =
               // 128.
               gray = gray + 160 >> 1;
            }

            // Alpha forced to opaque so drawRGB shows every pixel.
            this.pixelBuffer[index] = 0xFF000000 | gray << 16 | gray << 8 | gray;
            ++index;
         }
      }

   }

   /**
    * Fills the buffer from palette 0, used when a replay starts behind the menu.
    */
   private void setDayLighting() {
      this.applyPalette(false);
   }

   /**
    * Sets the menu layout to the band rows, then fills pixelBuffer with flat colors from palette 1
    * when alternate is true, else palette 0; every pixel is written.
    */
   private void applyPalette(boolean alternate) {
      this.itemMenu.screenHeight = this.itemMenu.bandBottom;
      this.itemMenu.topOffset = this.itemMenu.bandTop;
      this.itemMenu.computeLayout();
      int[] palette = lightingPalettes[alternate ? 1 : 0];
      int inner = palette[0];
      int innerOdd = palette[1];
      int outer = palette[2];
      int outerOdd = palette[3];
      this.frameBuffer.getRGB(this.pixelBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight);
      int index = 0;

      for (int y = 0; y < this.screenHeight; ++y) {
         boolean inBand = y >= this.itemMenu.bandTop && y < this.itemMenu.bandBottom;

         for (int x = 0; x < this.screenWidth; ++x) {
            int color = inner;
            if ((y & 1) != 0 && inBand) {
               color = innerOdd;
            }

            // Rows outside the band take the outer color.
            if (y < this.itemMenu.bandTop || y >= this.itemMenu.bandBottom) {
               color = outer;
               if ((y & 1) != 0 && inBand) {
                  color = outerOdd;
               }
            }

            this.pixelBuffer[index] = color;
            ++index;
         }
      }

   }

   /**
    * Enters the given level, lets its rules fill activeCars, then recounts cars, resets camera,
    * actors, rules and held keys.
    */
   private void restartFromLevel(int levelId, boolean flag) {
      (new StringBuffer()).append("restartFromLevelID ").append(levelId).toString();
      Level previousLevel = this.currentLevel;
      this.currentLevel = Level.getLevel(levelId);
      this.currentLevel.enter(previousLevel);
      Level.currentType.spawnUnits(this.itemMenu.selectedIndex, this.activeCars, this.allCars, this.terrain, flag);
      this.playerCar = this.activeCars[0];
      this.focusedCarIndex = 0;
      this.opponentCount = 0;

      // Counts non-null slots after the player and mirrors them into opponents at index minus one.
      for (int i = 0; i < this.activeCars.length; ++i) {
         if (i > 0 && this.activeCars[i] != null) {
            ++this.opponentCount;
            this.opponents[i - 1] = this.activeCars[i];
         }
      }

      // Player plus opponents; loops elsewhere read only this many leading slots.
      this.carCount = this.opponentCount + 1;
      this.cameraReset = true;
      this.scene.restoreActors();
      Level.currentType.reset();
      this.input.clearHeld();
      this.cameraTrailX = this.playerCar.body.center.x;
      this.cameraTrailZ = this.playerCar.body.center.z;
   }

   /**
    * Maps a tier to a level id and restarts there, passing true as the restart flag.
    */
   private void loadLevel(int tier) {
      this.restartFromLevel(Level.tierFor(tier), true);
   }

   /**
    * Pausing only acts in phase 2: it opens the round menu, switches to phase 5 and freezes the
    * backdrop.
    */
   private void pauseIfRacing() {
      if (this.gamePhase == 2) {
         this.itemMenu.beginRound();
         this.setPhase(5);
         this.applyGrayscale();
      }
   }

   /**
    * Enters the race with a cleared key state so keys held in the menu do not reach the cars.
    */
   private void stopAndReset() {
      this.setPhase(2);
      this.input.reset();
   }

   /**
    * Handles input for the current phase and returns the menu's done mask from phases 0 and 5, or
    * 0 otherwise.
    */
   private int processPhaseInput() {
      // Menu screen 9 swallows input unless the low-time warning is up.
      if (this.itemMenu.screen == 9 && !this.itemMenu.lowTimeWarning) {
         return 0;
      } else {
         int result = 0;
         switch (this.gamePhase) {
            case 0:
            case 5:
               this.itemMenu.handleInput(this.input);
               // Bit 2 starts the chosen level, with bit 256 as the restart flag, and enters phase
               // 2.
               if (((result = this.itemMenu.doneMask) & 2) != 0) {
                  this.restartFromLevel(this.itemMenu.currentLevelIndex, (result & 256) != 0);
                  this.setPhase(2);
               }

               if ((result & 64) != 0) {
                  this.stopAndReset();
               }

               if ((result & 128) != 0) {
                  this.applyGrayscale();
               }

               if ((result & 32) != 0) {
                  this.restartFromLevel(30, true);
                  this.itemMenu.exitMenu(false);
               }

               if ((result & 512) != 0) {
                  this.restartFromLevel(30, true);
                  this.itemMenu.exitMenu(true);
               }

               // Bit 8192 restarts level 30 only outside replay, with a sound when option 2 is
               // nonzero.
               if ((result & 8192) != 0 && !this.replayMode) {
                  this.restartFromLevel(30, true);
                  if (GameMain.getOption(2) != 0) {
                     GameMain.playSound(0);
                  }
               }

               // Clears the mask so each bit is handled once.
               this.itemMenu.clearDone();
               break;
            case 2:
               // Key 9 pauses into the menu; key 8 opens options unless a modal is open.
               if (this.input.isPressed(9)) {
                  this.pauseIfRacing();
               } else if (this.input.isPressed(8) && !this.itemMenu.modalOpen) {
                  this.itemMenu.openOptions();
                  this.setPhase(5);
                  this.applyGrayscale();
               }
               break;
            case 6:
               // Key 9 resumes the race from phase 6 and clears the HUD message and hints.
               if (this.input.isPressed(9)) {
                  this.setPhase(2);
                  this.hudRenderer.messageId = -1;
                  this.hudRenderer.resetHints();
               }
         }

         return result;
      }
   }

   /**
    * Ignored while loading and before initResources creates input.
    */
   public final synchronized void keyPressed(int keyCode) {
      if (this.gamePhase != 1 && this.input != null) {
         this.input.pressKey(keyCode);
      }
   }

   public final synchronized void keyReleased(int keyCode) {
      if (this.gamePhase != 1 && this.input != null) {
         this.input.releaseKey(keyCode);
      }
   }

   /**
    * Starts the game thread only once and never after a failed startup; minimum priority leaves
    * the UI thread room for key events.
    */
   public final void resumeGame() {
      if (this.gameThread == null && !this.exitRequested) {
         this.gameThread = new Thread(this);
         this.gameThread.setPriority(Thread.MIN_PRIORITY);
         this.gameThread.start();
      }

      // Makes this canvas current only when nothing else is shown.
      if (Display.getDisplay(GameMain.midlet).getCurrent() == null) {
         Display.getDisplay(GameMain.midlet).setCurrent(this);
      }

      this.paused = false;
   }

   /**
    * Clears held keys and stops sound so nothing carries on while hidden.
    */
   private void pauseGame() {
      this.paused = true;
      this.input.reset();
      GameMain.stopAllSounds();
   }

   /**
    * Drops an ongoing race into the pause menu before pausing.
    */
   public final void hideNotify() {
      this.pauseIfRacing();
      this.pauseGame();
   }

   public final void showNotify() {
      // Only unpauses: the loop keeps running while hidden, and setting the canvas current again
      // from here would make the emulator send it one more hideNotify.
      this.paused = false;
   }

   static {
      // Small bold monospace font for the HUD, set on the screen graphics in startGame.
      hudFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
   }
}
