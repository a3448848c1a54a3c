/*
 * A grid-placed model that picks a mesh from a static table, indexed by its variant and the
 * terrain's orientation, and poses that mesh at its position and scale through one shared
 * transform before drawing it. loadModels must have filled the table before any draw, since draw
 * reads it without a check. For collisions it hands itself to the visitor's wall test and reports
 * itself as fixed.
 */
package unnamed;

public final class CarModel extends Entity
        implements Collidable {

  /**
   * Indexed as models[variant][orientation]: two rows of four meshes each, and null until
   * loadModels runs.
   */
  private static ModelAsset[][] models;
  
  /** Active flag */
  private byte active;
  
  /** Passed to the renderer's transparency switch while drawing */
  private byte blended;
  
  /** The model scale */
  public short scale;
  
  /** Selects the model set and the way it is drawn */
  private byte variant;
  
  /** Grid cell column */
  public byte cellX;
  
  public byte cellY;

  /** For cached transforms */
  private static final Transform3D transformCache = new Transform3D();
 
  
  public CarModel() {
    variant = 0;
  }
  
  
  /**
   * The outer array is made only once, but both rows are rebuilt on every call; an exception ends
   * the filling and is ignored, so the slots after the failing load are not set by this call.
   */
  public static void loadModels() {
    if (models == null) {
      models = new ModelAsset[2][];
    }
    try {
      models[0] = new ModelAsset[4];
      models[0][0] = GameMain.loadModelWithTexture(2, 1);
      models[0][1] = GameMain.loadModelWithTexture(6, 1);
      models[0][2] = GameMain.loadModelWithTexture(5, 1);
      models[0][3] = GameMain.loadModelWithTexture(2, 1);
      models[1] = new ModelAsset[4];
      models[1][0] = GameMain.loadModelWithTexture(3, 1);
      models[1][1] = GameMain.loadModelWithTexture(3, 1);
      models[1][2] = GameMain.loadModelWithTexture(10, 1);
      models[1][3] = GameMain.loadModelWithTexture(3, 1);
    } catch (Exception _ex) {
    }
  }
  
  
  /**
   * Values outside 0..1 are ignored, so variant always names one of the two rows of models.
   */
  public final void setVariant(int variant) {
    if (variant >= 0 && variant < 2) {
      this.variant = (byte) variant;
    }
  }
  

  /**
   * Assign the grid cell of the model
   */
  public final void setCell(int cellX, int cellY) {
    // The casts to byte mean coordinates outside -128..127 wrap around.
    this.cellX = (byte) cellX;
    this.cellY = (byte) cellY;
  }
  
  
  public final byte getCellX() {
    return cellX;
  }


  public final byte getCellY() {
    return cellY;
  }
  

  public final void setDrawDeferred(boolean active) {
    this.active = (byte) (active ? 1 : 0);
  }
  
  
  public final boolean isDrawDeferred() {
    if (active == 1) {
      return true;
    } else {
      return false;
    }
  }


  public final void setTranslucent(boolean blended) {
    this.blended = (byte) (blended ? 1 : 0);
  }

  
  private boolean isBlended() {
    if (blended == 1) {
      return true;
    } else {
      return false;
    }
  }
  
  
  public final void draw(Renderer g3d, TerrainRenderer terrain) {
    // terrain.orientation selects the column, so it must lie in 0..3 to match the four meshes per
    // row.
    final ModelAsset m = models[variant][terrain.orientation];
    
    // Set up a cached transform for rendering
    transformCache.setIdentity();
    // transformCache is static, so every CarModel's mesh points at this same object; the pose
    // holds only until the next draw rewrites it.
    transformCache.setTranslation(position.x, position.y, position.z);
    transformCache.setScale(scale, scale, scale);
    m.pose = transformCache;
    g3d.setBlending(isBlended());
    if (variant == 1) {
      g3d.drawModel(m);
    } else {
      g3d.drawModel(m);
    }
    // Blending is switched off again so that later draws are opaque regardless of this model's
    // flag.
    g3d.setBlending(false);
    
  }


  public final boolean checkMove(CollisionVisitor visitor) {
    return visitor.collideWithWall(this);
  }


  public final boolean isFixed() {
    return true;
  }
  
}
