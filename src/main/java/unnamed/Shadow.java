/*
 * Draws a blended ground quad: setSize builds corner offsets and allocates state, applyScale
 * writes the drawn corners, updateTransform aligns the quad to a ground normal at a height, and
 * render draws it.
 */
package unnamed;

public final class Shadow
{
  /**
   * Eight texture coordinates for the quad's four corners, two per vertex.
   */
  private static final int[] shadowUvs = {192,207,192,192,212,192,212,207};

  private int vertices[],transformedVertices[];

  private Transform3D matrix;

  private FixedVector forward, side;

  public final void setSize(FixedVector size) {
      // The caller's vector is modified: its z grows by 600.
      size.z += 600;
    transformedVertices = new int[12];
    vertices = new int[12];

    vertices[0] = -size.x / 2;
    vertices[2] = -size.z / 2;
    vertices[3] = size.x / 2;
    vertices[5] = -size.z / 2;
    vertices[6] = size.x / 2;
    vertices[8] = size.z / 2;
    vertices[9] = -size.x / 2;
    vertices[11] = size.z / 2;

    forward = new FixedVector();
    side = new FixedVector();
    matrix = new Transform3D();
  }

  public final void applyScale(int scale) {
    // Scales of 4096 or more draw the full quad; until this runs, render draws all-zero corners.
    if(scale >= 4096) {
      System.arraycopy(vertices,0,transformedVertices,0,12);
      return;
    }

    int halfX = vertices[3] * scale >> 12,halfZ = vertices[8] * scale >> 12;

    transformedVertices[0] = -halfX;
    transformedVertices[2] = -halfZ;
    transformedVertices[3] = halfX;
    transformedVertices[5] = -halfZ;
    transformedVertices[6] = halfX;
    transformedVertices[8] = halfZ;
    transformedVertices[9] = -halfX;
    transformedVertices[11] = halfZ;
  }

  public final void updateTransform(FixedVector gravity,Transform3D transform,int height,FixedVector groundVector) {
    FixedVector nUp = groundVector;
    nUp.set(groundVector);


    // forward is perpendicular to the ground normal and gravity, side to the normal and forward,
    // giving the quad's axes.
    forward.cross(nUp,gravity);
    forward.unit();
    side.cross(nUp,forward);
    side.unit();

    matrix.copyFrom(transform);

    int t[][] = matrix.getMatrix();

            
    t[0][0] = -side.x;
    t[0][1] = nUp.x;
    t[0][2] = forward.x;
    
    t[1][0] = -side.y;
    t[1][1] = nUp.y;
    t[1][2] = forward.y;
    // Only y translation is replaced; x and z keep the copied transform's values.
    t[1][3] = height;

    t[2][0] = -side.z;
    t[2][1] = nUp.z;
    t[2][2] = forward.z;
    
    matrix.setMatrix(t);
  }


  public final void render(Renderer renderer,TextureHolder textureHolder) {
    renderer.setBlending(true);
    renderer.drawQuads(1,transformedVertices,null,shadowUvs,textureHolder,96,matrix);
    renderer.setBlending(false);
  }
}
