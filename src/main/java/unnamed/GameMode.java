/*
 * Abstract base for game modes, kept in a static table of ten slots: register stores an instance
 * and select returns it after writing the slot index into its mode field, which isGameOver later
 * tests against 5. Subclasses supply level loading, the per-frame update, drawing, reset and
 * cleanup; the remaining hooks default to doing nothing or returning fixed values. spawnUnits puts
 * the chosen car in slot 0 of the output array, gives it a DriveControl and drops it above the
 * terrain centre.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameMode {
  /**
   * Ten slots, so register and select accept indices 0..9 only.
   */
  private static final GameMode[] registry = new GameMode[10];
  public static final int[][] offsets = {
    new int[]{-1000, -6000},
    new int[]{3000, -4000},
    new int[]{-3000, -2000},
    new int[]{1000, 0}
  };
  
  public int mode;
  
  public static GameMode select(int index)
  {
    // Throws a NullPointerException if no mode was registered at index.
    registry[index].mode = index;
    return registry[index];
  }
  
  public static void register(int index, GameMode gameMode) {
    registry[index] = gameMode;
  }
  
  public boolean isActive() { return false; }
  
  public void onCheckpoint() {}
  
  public abstract void loadLevel(String trackPath, Level level);
  
  public abstract int update(int dt, KeyState input);
  
  public abstract void advance(Renderer renderer, ChaseCamera2 camera, CarState focused, int camX, int camZ, long focusDistSq);
  
  public abstract void prepare(Renderer renderer, ChaseCamera2 camera, CarState focused);
  
  public void onEvent(Renderer renderer, int heading, TextureHolder texture) {}
  
  public abstract void draw(Graphics g);
  
  public abstract void reset();
  
  public abstract boolean isRacing();
  
  public abstract Scoring targetNodeOf(CarState car);
  
  public abstract CarState rivalOf(CarState car);
  
  public abstract void translate(int dx, int dz);
  
  public abstract boolean tryAction(FixedVector heading, boolean live);
  
  public final boolean isGameOver()
  {
    if (mode == 5) {
      return true;
    }
    return false;
  }
  
  public void spawnUnits(int playerIndex, CarState[] out, CarState[] cars, TerrainRenderer terrain, boolean flag)
  {
    // Every output slot is nulled first, so only slot 0 is filled when this returns.
    for (int i = 0; i < out.length; i++) {
      out[i] = null;
    }
    
    out[0] = cars[playerIndex];
    out[0].boosted = true;
    
    DriveControl driveControl;
    (driveControl = new DriveControl(out[0], this)).state = out[0].body;
    out[0].controller = driveControl;
    
    // Spawn point is at half of worldSize on both axes, 100 above the sampled terrain height
    // there.
    int halfMap = terrain.worldSize >> 1;
    int x = halfMap;
    int y = halfMap;
    int spawnY = terrain.sampleHeight(x, y) + 100;
    
    // Placement must come before updateColliders so the colliders start from the spawn position.
    out[0].placeAt(x, spawnY, y, 0);
    out[0].updateColliders();
    
    System.gc();
  }
  
  public void onCollide(CarState car1, CarState car2) {}
  
  public abstract void cleanup();
  
  public int getPlayerCount() { return 0; }
  
  public int getTeamCount() {
    return 2;
  }
  
  public boolean isLocked(int index) {
    return false;
  }
  
  public String getRequirementsString(Level req) {
    return "GameMode has not overloaded getRequirementsString()";
  }
  
  public String getBestResultString(int score)
  {
    return "GameMode has not overloaded getBestResultString()";
  }
}
