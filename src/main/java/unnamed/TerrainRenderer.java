package unnamed;

import java.util.Random;

public final class TerrainRenderer {

  /** If true, normals are computed from the height map for every vertex. */
  public static boolean smoothNormals = true;
  
  /**
   * Texture coordinates of the trackside model quads,
   * one row per orientation.
   */
  private static final int[][] tileQuads = {
    {
       0,  0,
      47,  0,
      47, 27,
       0, 27,
       0,  0,
      47,  0,
      47, 27,
       0, 27
    },
    {
      48,  0,
      95,  0,
      95, 27,
      48, 27,
      48,  0,
      95,  0,
      95, 27,
      48, 27
    },
    {
      96,  0,
     143,  0,
     143, 27,
      96, 27,
      96,  0,
     143,  0,
     143, 27,
      96, 27
    },
    {
     144,  0,
     191,  0,
     191, 27,
     144, 27,
     144,  0,
     191,  0,
     191, 27,
     144, 27
    }
  };

  
  /** Texture coordinates of each surface type for the current orientation */
  private static final int[] tileTable = new int[16*16];
  
  /** Texture coordinates of each surface type relative to the orientation's origin */
  private static final int[] tileOffsets = new int[256];

  
  /** Cell (column, row) of each surface type in the texture */
  private static final int[][] cellPositions = {
    { 0,  0}, { 1, 1}, { 3,  0}, { 5,  1}, { 3, 2}, { 4,  0}, { 3,  1}, { 0,  2},
    { 4,  1}, { 5,  0}, { 0,  1}, { 1,  0}, { 2, 0}, { 1,  2}, { 2,  2}, { 2,  1},
    { 4,  4}, { 5,  4}, { 5,  2}, { 0,  3}, { 3, 4}, { 1,  4}, { 2,  3}, { 0,  4},
    { 4,  3}, { 3,  3}, { 2,  4}, { 0,  5}, { 5, 3}, { 1,  3}, { 4,  2}, { 1,  5} };
  
  /**
   * Origin of each orientation's 126x126 block in the terrain texture, indexed by orientation 0 to
   * 3.
   */
  private static final int[][] tileOrigins = {
    {   0,   0 },
    { 126,   0 },
    {   0, 126 },
    { 126, 126 } };
  
  /**
   * Corner offsets of one 20x20 texture cell, as (x, y) pairs in quad vertex order.
   */
  private static final int[] quadOffsets = {
    0, 0,
    20, 0,
    20, 20,
    0, 20 };

  /**
   * Byte counter compared with visitFrame; it wraps after 256 frames, and collectTiles then clears
   * visitFrame so that no old mark matches.
   */
  private byte frameCounter;

  /** The height at each point of a grid, in linear arrangement */
  private byte[] heightMap;

  /** Determines the texture to use for each grid cell */
  private byte[] surfaceTypes;

  /** A positive value places a trackside model on the cell */
  private byte[] surfaceFlags;

  /** Marks cells already collected in the current frame */
  private byte[] visitFrame;
  
  
  private int[][][] tileModels;
  
  private byte[] tileTypes;

  private int[] vertexCoords;

  private int[] vertexUvs;

  private int[] vertexNormals;

  /** Buffers for the far row */
  private int[] gridVertices = new int[20*20*15/10];
  private int[] farUvs = new int[400];
  private int[] farNormals = new int[gridVertices.length];
  
  /** eg. 4 for a 16x16 grid */
  private int logSize;

  /** eg. 63 for a 64x64 grid */
  private int sizeMask;

  public int gridSize;

  /** World extent of the map (grid size times 2048) */
  public int worldSize;

  private int cellCount;

  private int modelCount;

  private int quadCount;
  
  public int orientation;
  
  
  /** Current normal (cached for speed) */
  private static FixedVector tmpNormalA = new FixedVector();
  
  /** Cached extra normal */
  private static FixedVector tmpNormalB = new FixedVector();
  
  private static Random random = new Random();
  
  /** Normal used for cells occupied by a scene object, per orientation */
  private static final int[][] orientationNormals = {
    {    0, -4096,    0 },
    {  960,  3977,  184 },
    {  960,  3977,  184 },
    {    0, -4096,    0 } };
  

  public TerrainRenderer() {
    vertexCoords = new int[2400];
    vertexNormals = new int[vertexCoords.length];
    vertexUvs = new int[1600];
    // 16384 entries cover a grid of up to 128x128 cells.
    visitFrame = new byte[16384];
    tileTypes = new byte[16384];
    tileModels = new int[16][2][];
    for (int i=0; i<16; i++) {
      tileModels[i][0] = new int[4*6];
      tileModels[i][1] = new int[2*3];
    }
    // Builds eight offsets per surface type: cell column and row times 21 (20 pixels plus a
    // one-pixel gap), plus the quad corners; type 1 at cell (1,1) gives 21,21 41,21 41,41 21,41.
    for (int i=0; i<32; i++) {
      final int tx = cellPositions[i][0] * 21;
      final int ty = cellPositions[i][1] * 21;
      final int index = i * 8;
      for (int j=0; j<8; j++) {
        tileOffsets[index+j] = quadOffsets[j] + tx;
        tileOffsets[index+j+1] = quadOffsets[j+1] + ty;
        // Together with the loop increment this steps j by two, one (x, y) pair per pass.
        j++;
      }
    }
  }
  

  public final void setTerrain(int size, byte[] height, byte[] type, byte[] model, boolean light) {
    // Clamp surface types to the 32 available cells
    for (int i=0; i<type.length; i++) {
      // Types 32 and above have no texture cell and would index past tileOffsets, so they are
      // replaced in the caller's array.
      if ((type[i] & 0xFF) >= 32) {
        type[i] = 31;
      }
    }
    gridSize = size;
    // Each grid cell spans 2048 world units, so a 64 grid gives 131072.
    worldSize = size << 11;
    logSize = 1;
    sizeMask = size - 1;
    // Finds log2 of size; size must be a power of two for sizeMask and the row shifts to work,
    // otherwise logSize ends at 16.
    while (logSize < 16) {
      if ((1 << logSize) != size) {
        logSize++;
      } else {
        break;
      }
    }
    heightMap = height;
    surfaceTypes = type;
    surfaceFlags = model;
    setOrientation(0);
    if (light && !smoothNormals) {
      generateTileTypes();
    }
  }

  private StageScene scene;

  private void computeNormal(int x, int y, FixedVector output) {
    // Cells occupied by a scene actor get a fixed normal for the current orientation instead of
    // the height-map slope.
    if (scene != null && scene.findActor(x, y) != null) {
      output.set(
              orientationNormals[orientation][0],
              orientationNormals[orientation][1],
              orientationNormals[orientation][2]);
      return;
    }
    
    // Neighbour indices wrap with sizeMask, so the map tiles seamlessly at its edges.
    final int right = (x + 1) & sizeMask;
    final int down = (y + 1) & sizeMask;
    final int left = (x - 1) & sizeMask;
    final int up = (y - 1) & sizeMask;
    
    final int rightY = (heightMap[right + (y << logSize)] & 0xFF);
    final int downY = (heightMap[x + (down << logSize)] & 0xFF);
    
    // Slopes from the neighbouring heights
    final int x3d = ((heightMap[left + (y << logSize)] & 0xFF) - rightY) << 5;
    final int y3d = ((heightMap[x + (up << logSize)] & 0xFF) - downY) << 5;
    
    output.set(x3d, 4096, y3d);
    
  }
  
  
  /**
   * Same slope as computeNormal but without the scene override, written into an int array.
   */
  private void fillNormal(int x0, int y, int[] output) {
    final int x1 = ( x0 + 1 ) & sizeMask;
    final int z1 = ( y + 1 ) & sizeMask;
    final int x3 = ( x0 - 1 ) & sizeMask;
    final int z3 = ( y - 1 ) & sizeMask;
    final int rowA = ( y << logSize );
    final int e1 =          heightMap[ x1 + rowA ] & 0xFF;
    final int z2 =          heightMap[ x0 + ( z1 << logSize ) ] & 0xFF;
    final int x2 =          heightMap[ x3 + rowA ] & 0xFF;
    final int z0 =          heightMap[ x0 + ( z3 << logSize ) ] & 0xFF;

    // Slopes from the neighbouring heights
    output[0] = ( x2 - e1 ) << 5;
    output[1] = 4096;
    output[2] = ( z0 - z2 ) << 5;

  }

  
  private void generateTileTypes() {
    // A temporary variable to hold the surface normal
    final FixedVector v = new FixedVector();
    for (int j=0; j<gridSize; j++) {
      for (int i=0; i<gridSize; i++) {
        final int offset = i + j * gridSize;
        
        computeNormal(i, j, v);
        
        // The normal is computed but the stored type comes only from GameMain.none().
        tileTypes[offset] = (byte) GameMain.none();
      }
    }
  }

  
  /**
   * Copies the 256 type offsets shifted by the orientation's origin; orientation must be 0 to 3.
   */
  public final void setOrientation(int orientation) {
    final int[] origin = tileOrigins[orientation];
    int i = 0;
    while (i < tileTable.length) {
      for (int j=0; j<2; j++, i++) {
        tileTable[i] = origin[j] + tileOffsets[i];
      }
    }
    this.orientation = orientation;
  }


  /**
   * Find the height of the landscape at the given coordinates.
   * @param x3d world X coordinate
   * @param z3d world Z coordinate
   * @return surface Y coordinate
   */
  public final int sampleHeight(int x3d, int z3d) {
    // World units to fixed point with 4096 per cell: the value is doubled, so 2048 world units
    // make one cell.
    final int x1a = (x3d << (12) >> 11);
    final int z1a = (z3d << (12) >> 11);

    // The resolution of fixed-point fractions
    final int RES = (1<<12);

    // Coordinates scaled between 0 and 4096.
    final int x1b = (x1a & (RES - 1));
    final int z1b = (z1a & (RES - 1));

    final int x1c = RES - x1b;
    final int z1c  = RES - z1b;

    final int x0a = ( ( x1a >> 12 ) & sizeMask );
    final int x0b = ( x0a + 1 ) & sizeMask;
    // Row starts are pre-shifted by logSize so they can be added to a column to index the map.
    final int z0a = ( ( z1a >> 12 ) & sizeMask ) << logSize;
    final int z0b = ( ( ( ( z1a >> 12 ) & sizeMask ) + 1 ) & sizeMask ) << logSize;

    // c00-c11 represent the "height weights" at the corners
    // of the cell. They add up to one in fixed point.
    final int c00 = ( ( x1c * z1c ) ) >> 12;
    final int c11 = ( ( x1b * z1b ) ) >> 12;
    final int c10 = ( ( x1b * z1c ) ) >> 12;
    final int c01 = ( ( x1c * z1b ) ) >> 12;

    final int heightSum = ((heightMap[x0a + z0a]&0xFF) * c00)
            + ((heightMap[x0b + z0a]&0xFF) * c10)
            + ((heightMap[x0b + z0b]&0xFF) * c11)
            + ((heightMap[x0a + z0b]&0xFF) * c01);

    // Heights run 0 to 255 and weights sum to 4096, so shifting by 7 scales the height by 32,
    // matching the vertex Y of writeQuadVertices.
    return heightSum >> 7;

  }
  
  
  /** A cache of surface normals */
  private static int[][] cornerNormals = new int[4][3];
  
  
  /** Find the surface normal at the given position. */
  public final void sampleNormal(int x3d, int z3d, FixedVector output) {
    
    // From the above
    final int x1a = (x3d << (12) >> 11);
    final int z1a = (z3d << (12) >> 11);
    final int x1b = (x1a & (4096 - 1));
    final int z1b = (z1a & (4096 - 1));
    final int x1c = 4096 - x1b;
    final int z1c  = 4096 - z1b;
    final int x = ( ( x1a >> 12 ) & sizeMask );
    final int x1 = ( x + 1 ) & sizeMask;
    final int y = ( ( z1a >> 12 ) & sizeMask );
    final int y1 = ( y + 1 ) & sizeMask;
    
    // With smoothNormals off the cached corner normals from an earlier call are blended instead.
    if(TerrainRenderer.smoothNormals) {
      fillNormal(x, y, cornerNormals[0]);
      fillNormal(x1, y, cornerNormals[1]);
      fillNormal(x1, y1, cornerNormals[2]);
      fillNormal(x, y1, cornerNormals[3]);
    }
    
    final int[] a = cornerNormals[0];
    final int[] b = cornerNormals[1];
    final int[] c = cornerNormals[2];
    final int[] d = cornerNormals[3];
    
    final int c00 = ( ( x1c * z1c ) ) >> 12;
    final int c11 = ( ( x1b * z1b ) ) >> 12;
    final int c10 = ( ( x1b * z1c ) ) >> 12;
    final int c01 = ( ( x1c * z1b ) ) >> 12;

    // Each weight is at most 4096, so the sum is shifted by 12 to return normal-scale components.
    output.x = (((a[0] * c00)
            + (c[0] * c11)
            + (d[0] * c01)
            + (b[0] * c10)) >> 12);
    output.y = (((a[1] * c00)
            + (c[1] * c11)
            + (d[1] * c01)
            + (b[1] * c10)) >> 12);
    output.z = (((a[2] * c00)
            + (c[2] * c11)
            + (d[2] * c01)
            + (b[2] * c10)) >> 12);

    
  }


  /**
   * Draw the terrain mesh.
   *
   * @param renderer the renderer
   * @param patterns terrain texture
   * @param tiles model texture
   * @param perspectiveOn also draw the far row
   * @param withTextures lighting on or off
   * @param models render models
   * @param x3d viewpoint x
   * @param z3d viewpoint z
   * @param dir camera direction
   * @param physics perturb the texture coordinates
   * @param scene objects that override the terrain normals
   */
  public final void render(Renderer renderer,
          TextureHolder patterns, TextureHolder tiles,
          boolean perspectiveOn, boolean withTextures, boolean models,
          int x3d, int z3d, int dir, boolean nofog, boolean physics,
          StageScene scene) {

    final FixedVector pos3d = new FixedVector();

    collectTiles(renderer, perspectiveOn, withTextures, models, x3d, z3d, dir, nofog, physics, scene, pos3d);

    if (perspectiveOn) {
      // Draw the far row of cells
      renderer.setBlending(true);
      // The far row goes through its own buffers and is drawn transparent before the near cells.
      renderer.drawQuads(quadCount, gridVertices, farNormals, farUvs,
              patterns, withTextures ? 33 : 32,
              null);
      renderer.setBlending(false);
    }
    
    // Render the internal vertices and quads
    renderer.drawQuads(cellCount, vertexCoords, vertexNormals, vertexUvs, patterns,
            withTextures ? 1 : 0, null);

    // Render any models
    if (models) {
      for (int i=0; i<modelCount; ++i) {
        renderer.drawQuads(2, tileModels[i][0], tileModels[i][1], tileQuads[orientation], tiles,
                withTextures ? 17 : 16,
                null);
      }
    }

  }
  

  /** Copies eight texture coordinates from the given rotation, with optional random jitter */
  private static void copyTileUvs(int[] output, int outputStart, int[] coords, int coordsStart, int startRotation, int randBits) {
    // Jitter signs per slot; since rotation indexes both coords and signs, the jitter follows the
    // rotated coordinate.
    final int[] randomOffsets = new int[]{1, 1, -1, 1, -1, -1, 1, -1};
    // Rotation must be even so x and y stay paired; 2, 4 or 6 turns the texture by 90, 180 or 270
    // degrees.
    int rotation = startRotation;
    for (int k=0; k<8; k++) {
      output[outputStart + k] = coords[coordsStart + rotation];
      if (randBits > 0) {
        output[outputStart + k] += (random.nextInt() & randBits) * randomOffsets[rotation];
      }
      if (++rotation == 8) {
        rotation = 0;
      }
    }
  }
  
  
  /**
   * Writes the four corner vertices of a grid cell.
   */
  private int writeQuadVertices(int[] output, int outputStart,
          int x3d, int z3d, int index1, int index2, int index3, int index4) {
    // Number of units per square
    final int coordScale = (1<<11);
    
    int pos = outputStart;
    output[pos++] = x3d; output[pos++] = (heightMap[index1] & 0xFF) << 5; output[pos++] = z3d;
    output[pos++] = x3d + coordScale; output[pos++] = (heightMap[index2] & 0xFF) << 5; output[pos++] = z3d;
    output[pos++] = x3d + coordScale; output[pos++] = (heightMap[index3] & 0xFF) << 5; output[pos++] = z3d + coordScale;
    output[pos++] = x3d; output[pos++] = (heightMap[index4] & 0xFF) << 5; output[pos++] = z3d + coordScale;
    
    return pos;
    
  }
  
  
  /**
   * Generate a set of normals for a single tile.
   * The ordering of values is fairly crucial.
   */
  private int writeNormals(int[] output, int outputStart, 
          int x0, int z0, FixedVector v) {
    int pos = outputStart;
    
    if(smoothNormals) {
      computeNormal(x0, z0, v);
      v.writeTo(output, pos); pos+=3;
      computeNormal((x0 + 1) & sizeMask, z0, tmpNormalA);
      tmpNormalA.writeTo(output, pos); pos+=3;
      computeNormal((x0 + 1) & sizeMask, (z0 + 1) & sizeMask, tmpNormalA);
      tmpNormalA.writeTo(output, pos); pos+=3;
      computeNormal(x0, (z0 + 1) & sizeMask, tmpNormalA);
      tmpNormalA.writeTo(output, pos); pos+=3;
    } else {
      // Without smooth normals the slots are skipped but the index still advances by 12, keeping
      // normals aligned with vertices.
      pos += 3;
      pos += 3;
      pos += 3;
      pos += 3;
    }
    
    return pos;
    
  }

  
  /**
   * Generate all the vertices needed for the current view.
   * @param g3d the main renderer
   * @param flat also collect the far row
   * @param light write normals
   * @param models collect trackside models
   */
  private void collectTiles(Renderer g3d,
          boolean flat, boolean light, boolean models, int x3d, int z3d, int facing, 
          boolean nofog, boolean physics, StageScene scene, FixedVector tempVector) {

    // A new frame value makes every cell unvisited without clearing visitFrame, except when the
    // byte wraps: then old marks are cleared, and 0, the mark of untouched cells, is skipped.
    if (++frameCounter == 0) {
      for (int i = 0; i < visitFrame.length; i++) visitFrame[i] = 0;
      frameCounter = 1;
    }

    cellCount = 0;
    quadCount = 0;
    modelCount = 0;

    final int[] vertexData = vertexCoords;

    // Rows of the view fan, counted down to zero
    final int row_count = 38;

    final int col_count_half = 19;

    // The (x,z) play cursor's coordinates on the grid
    final int x1a = x3d << 1;
    final int z1a = z3d << 1;

    // Angle of the first row of the view fan. A row at angle a runs along (cos a, -sin a), and
    // facing h looks along (sin h, -cos h), so the fan is centred on 1024 - h.
    final int startAngle = ((1024 - facing - 266) + 4096) & 4095;

    // Loop through all visible locations
    int rowsLeft = row_count;
    int farNormalIndex = 0;
    int farVertexIndex = 0;
    int farUvIndex = 0;
    int normalIndex = 0;
    int uvIndex = 0;
    int vertexIndex = 0;
    
    this.scene = scene;
    
    int angle = startAngle;
    // Runs 39 rows, 38 down to 0, of 19 cells each, stepping along the row direction from the
    // viewpoint.
    while (rowsLeft >= 0) {
      final int lcos = GameMain.cos(angle);
      final int lsin = GameMain.sin(angle);

      angle += 14; // The next row will tilt slightly to left or right

      int x1b = x1a + lcos * col_count_half;
      int z1b = z1a - lsin * col_count_half;

      int columnsLeft = col_count_half;
      while (columnsLeft > 0) {

        final int x0 = (x1b >> 12);
        final int z0 = (z1b >> 12);

        final int x2 = ( x0 & sizeMask );
        final int y2 = ( z0 & sizeMask );

        final int x3 = x0 & sizeMask;
        final int z3 = ( z0 & sizeMask ) << logSize;
        final int index1 = x3 + z3;
        
        // Only render each mesh square once
        if (visitFrame[index1] != frameCounter) {
          visitFrame[index1] = frameCounter;

          // The indices of the vertices that make up the current "square" in our grid
          final int right = (x0 + 1) & sizeMask;
          final int down = ((z0 + 1) & sizeMask) << logSize;
          final int index2 = right + z3;
          final int index3 = right + down;
          final int index4 = x3 + down;

          // The location of the top-left of the quad relative to the player
          final int x3d2 = (x0 << 11) - tempVector.x;
          final int z3d2 = (z0 << 11) - tempVector.z;

          final boolean inFront;
          
          // With the far row enabled, the first cell of each row goes to the far buffers instead
          // of the main ones.
          if (flat && columnsLeft == col_count_half) {
            inFront = true;
          } else {
            inFront = false;
          }

          if (inFront) {
            
            if (light) {
              farNormalIndex = writeNormals(farNormals, farNormalIndex, x2, y2, tmpNormalB);
            }
            
            farVertexIndex = writeQuadVertices(gridVertices, farVertexIndex, x3d2, z3d2, index1, index2, index3, index4);

            // Texture coordinates for the cell's surface type
            int tile = surfaceTypes[index1] & 0xFF;
            System.arraycopy(tileTable, tile << 3, farUvs, farUvIndex, 8);

            farUvIndex += 8;
            quadCount++;
            
          } else {
            
            if (light) {
              normalIndex = writeNormals(vertexNormals, normalIndex, x2, y2, tmpNormalB);
            }
            
            vertexIndex = writeQuadVertices(vertexData, vertexIndex, x3d2, z3d2, index1, index2, index3, index4);
            
            int tile = surfaceTypes[index1] & 0xFF;
            
            int g = tile << 3;
            if (physics) {
              // random perturbation of the texture coordinates
              random.setSeed(x3 * 13);
              random.setSeed(z3 * 11 * random.nextInt());
              // Types 0, 15 and 30 may also be rotated in 90 degree steps, chosen per cell.
              if ((g == 0) || (g == 15 << 3) || g == 30 << 3) {
                int v = random.nextInt() & 3;
                if (v != 0) {
                  copyTileUvs(vertexUvs, uvIndex, tileTable, g, 2 * v, 7);
                } else {
                  System.arraycopy(tileTable, g, vertexUvs, uvIndex, 8);
                }
              } else {
                copyTileUvs(vertexUvs, uvIndex, tileTable, g, 0, 7);
              }
            } else {
              System.arraycopy(tileTable, g, vertexUvs, uvIndex, 8);
            }

            // Collect trackside models on odd columns, at most 16
            int flag = surfaceFlags[index1];
            if (flag > 0) {
              // Ground height of the cell
              final int v = (heightMap[index1] & 0xFF) << 5;
              // Models need an odd column, a positive flag and a free slot among the 16
              // preallocated.
              if (models && ((x3 & 1) != 0) && modelCount < 16) {
                // Two crossed upright quads
                final int[] n = tileModels[modelCount][0];
                // Two crossed quads 1664 units wide and 928 high, centred on the cell's top-left
                // corner.
                n[0] = x3d2 - 832;
                n[1] = v + 928;
                n[2] = z3d2;
                n[3] = x3d2 + 832;
                n[4] = v + 928;
                n[5] = z3d2;
                n[6] = x3d2 + 832;
                n[7] = v;
                n[8] = z3d2;

                n[9] = x3d2 - 832;
                n[10] = v;
                n[11] = z3d2;

                n[12] = x3d2;
                n[13] = v + 928;
                n[14] = z3d2 - 832;
                n[15] = x3d2;
                n[16] = v + 928;
                n[17] = z3d2 + 832;
                n[18] = x3d2;
                n[19] = v;
                n[20] = z3d2 + 832;

                n[21] = x3d2;
                n[22] = v;
                n[23] = z3d2 - 832;
                
                if (light) {
                  tmpNormalB.writeTo(tileModels[modelCount][1], 0);
                  tmpNormalB.writeTo(tileModels[modelCount][1], 3);
                }
                
                modelCount++;
                
              }
            }

            cellCount++;
            // 200 cells fill the 2400 coordinate and 1600 texture
            // slots, so stopping here prevents overflow, though this.scene stays set.
            if (cellCount >= 200) {
              // At most 200 cells are drawn per frame
              return;
            }
            uvIndex += 8;

          }
          
        }
        
        x1b -= lcos;
        z1b += lsin;
        columnsLeft--;

      }
      
      rowsLeft--;
      
    }
    
    // Cleared so later computeNormal calls outside rendering ignore the scene.
    this.scene = null;

  }

}
