/*
 * Smoothed look-at camera: position and target are each the average of a four-slot ring of
 * samples, and direction and view matrix are rebuilt lazily once dirty flags are set. Push methods
 * add one sample, set methods fill every slot to snap at once, and getAffine routes the renderer
 * through getMatrix.
 */
package unnamed;

public final class ChaseCamera2 extends Camera
{
  public FixedVector position;

  private FixedVector direction, target, up;

  /**
   * matrixDirty starts true so the first getMatrix builds the view; direction stays negative Z
   * until a target change.
   */
  private boolean directionDirty, matrixDirty = true;

  private Transform3D matrix;

  private int zoom, previousZoom, nearPlane, farPlane,  scaleFactor;

  private FixedVector[] positionHistory;

  private int positionHistoryIndex;

  private FixedVector[] targetHistory;

  private int targetHistoryIndex;

  public ChaseCamera2(int viewWidth, int viewHeight)
  {
    super(viewWidth,viewHeight,0);
    position = new FixedVector();
    target = new FixedVector();
    up = new FixedVector(GameMain.unitY);
    direction = new FixedVector(GameMain.negUnitZ);
    setAffine(matrix = new Transform3D());

    zoom = 512;
    nearPlane = 64;
    farPlane = 32767;
    scaleFactor = 32;

    positionHistory = new FixedVector[4];
    positionHistoryIndex = 0;

    targetHistory = new FixedVector[4];
    targetHistoryIndex = 0;

    for(int i = 0;i < 4;i++) {
      positionHistory[i] = new FixedVector();
      targetHistory[i] = new FixedVector();
    }
  }

  public final void zoom(boolean increase) {
    previousZoom = zoom;

    // Steps move zoom by 20 within 512..700 and scaleFactor by 2 the opposite way within 17..32;
    // from 18 a step gives 16, clamped to 17, and from 692 zoom reaches 712, clamped to 700.
    if(increase) {
      if(zoom < 700) zoom += 20;
      if(scaleFactor > 17) scaleFactor -= 2;
    } else {
      if(zoom > 512) zoom -= 20;
      if(scaleFactor < 32) scaleFactor += 2;
    }

    zoom = Math.min(700,Math.max(zoom,512));
    scaleFactor = Math.min(32,Math.max(scaleFactor,17));

    // Perspective is reset only when the clamped zoom changed.
    if(previousZoom != zoom) setPerspective(nearPlane,farPlane,zoom);
  }

  /**
   * Fixed point with 16 as one: at scaleFactor 32, 100 gives 200.
   */
  public final int scaleByFactor(int x) {
    return x * scaleFactor >> 4;
  }

  public final Transform3D getMatrix() {
    if(directionDirty) {
      directionDirty = false;
      direction.set(target.x - position.x,target.y - position.y,target.z - position.z);
      direction.unit();
    }

    // The matrix is rebuilt only after a position or target change.
    if(matrixDirty) {
      matrixDirty = false;
      matrix.setIdentity();
      matrix.lookAt(position,direction,up);
    }

    return super.getAffine();
  }

  /** The renderer reads the view through getAffine, so it gets the lazily rebuilt matrix. */
  public final Transform3D getAffine() {
    return getMatrix();
  }

  public final FixedVector getDirection() {
    if(directionDirty) {
      directionDirty = false;
      direction.set(target.x - position.x,target.y - position.y,target.z - position.z);
      direction.unit();
    }

    return direction;
  }

  public final void setTarget(int x,int y,int z) {
    target.set(x,y,z);
    for(int i = 0;i < 4;i++) targetHistory[i].set(x,y,z);
    directionDirty = true;
    matrixDirty = true;
  }

  /**
   * Only stored samples move; position and target follow at their next push, which averages the
   * shifted samples.
   */
  public final void translate(int x,int z) {
    for(int i = 0;i < 4;i++) {
      positionHistory[i].x += x;
      positionHistory[i].z += z;

      targetHistory[i].x += x;
      targetHistory[i].z += z;
    }
  }

  public final void pushPosition(int x,int y,int z) {
    positionHistory[positionHistoryIndex++].set(x,y,z);
    if(positionHistoryIndex >= 4) positionHistoryIndex = 0;

    position.set(0,0,0);

    // position is the average of the last four samples
    for(int i = 0;i < 4;i++) position.add(positionHistory[i]);
    // Arithmetic shift divides by four rounding down: samples 0, 0, 0 and 8 give 2, and 0, 0, 0
    // and -1 give -1.
    position.shiftRight(2);

    matrixDirty = true;
  }

  public final void pushTarget(int x,int y,int z) {
    targetHistory[targetHistoryIndex++].set(x,y,z);
    if(targetHistoryIndex >= 4) targetHistoryIndex = 0;

    target.set(0,0,0);

    for(int i = 0;i < 4;i++) target.add(targetHistory[i]);
    target.shiftRight(2);

    directionDirty = true;
    matrixDirty = true;
  }

  public final void setPosition(int x,int y,int z) {
    position.set(x,y,z);
    for(int i = 0;i < 4;i++) positionHistory[i].set(x,y,z);

    matrixDirty = true;
  }
}
