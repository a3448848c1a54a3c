/*
 * Builds a square terrain grid that wraps at its edges, holding byte heights, a texture id per
 * cell and a per-cell flag. Heights come from a file (loadHeightmap) or from random half-plane
 * hills (addHills); textures come from a file of levels (loadTexture) or from slope levels
 * computed from the heights (generateTexture), and both pass those levels to assignTextureIds,
 * which encodes corner patterns. markFlatCells reads the textures, so it has to run after them.
 * All randomness comes from a seeded linear congruential generator, so the same seed and call
 * order give the same terrain.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TerrainGenerator {
	private int seed;
	public byte[] textures;
	public byte[] heights;
	public int size;
	private int mask;
	public byte[] flags;
  
	public TerrainGenerator() {
		// 16384 is 128 x 128, so size may be at most 128.
		textures = new byte[16384];
		heights = new byte[16384];
		flags = new byte[16384];
	}
  
	public final void loadHeightmap(String path)
	{
		DataInputStream localDataInputStream = null;
		try {
			// The first byte plus one is the size (127 gives 128); the second byte is skipped, and
			// setSize resets the seed to 2603.
			int i = (localDataInputStream = new DataInputStream(getClass().getResourceAsStream(path))).read() + 1;
			localDataInputStream.read();
			setSize(i, 2603);
		
			for (i = 0; i < size; i++) {
				for (int j = 0; j < size; j++) {
					heights[i * size + j] = 
							((byte)localDataInputStream.read());
				}
			}
		} catch (IOException localIOException) { localIOException.printStackTrace(); }
		finally {
			try { localDataInputStream.close(); } catch (Exception localException) { }
		}
	
		System.gc();
	}
  
	public final void loadTexture(String path)
	{
		DataInputStream localDataInputStream = null;
		try
		{
			int i = (localDataInputStream = new DataInputStream(getClass().getResourceAsStream(path))).read() + 1;
			localDataInputStream.read();
			// A mismatched file leaves textures untouched.
			if (i != size) {
				System.out.println("ERROR> Texture size doesn't match heightmap size");
				return;
			}
		
			byte[] arrayOfByte = new byte[i * i];
		
			for (i = 0; i < size; i++) {
				for (int j = 0; j < size; j++) {
					arrayOfByte[i * size + j] = ((byte)localDataInputStream.read());
				}
			}
			assignTextureIds(arrayOfByte);
		} catch (IOException localIOException) { localIOException.printStackTrace(); }
		finally {
			try { localDataInputStream.close(); } catch (Exception localException) { }
		}
	
		System.gc();
	}
  
	public final void setSize(int size, int seed)
	{
		this.size = size;
		this.seed = seed;
		// Neighbour lookups wrap with & mask, which is a true wrap only when size is a power of
		// two: with 128, index -1 & 127 gives 127.
		mask = (size - 1);
	}
  
	public final void markFlatCells() {
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				int i1;
				// Texture 15 only arises from a uniform level-1 cell, since assignTextureIds gives
				// mixed cells pattern ids 1..14.
				if ((i1 = textures[(j + i * size)] & 0xFF) == 15) {
					int i2 = textures[((j - 1 & mask) + i * size)] & 0xFF;
					int i3 = textures[((j - 1 & mask) + (i - 1 & mask) * size)] & 0xFF;
					int i4 = textures[(j + (i - 1 & mask) * size)] & 0xFF;
				
					if ((i1 == i2) && (i2 == i3) && (i3 == i4) && 
						(nextRandom(7) == 0)) {
						flags[(j + i * size)] = 1;
					}
				}
			}
		}
	}
  
	public final void generateTexture()
	{
		new StringBuffer().append("generateTexture() ").append(size * size).append("b needed").toString();
		
		byte[] arrayOfByte = new byte[size * size];
	
		new StringBuffer().append("Allocated ").append(size * size).append(" bytes").toString();
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				// A cell's slope level comes from the spread of its four corner heights: corners
				// 10, 12, 30 and 11 spread by 20, above 15, giving level 2; a spread of 6..15
				// gives 1.
				int i2 = heights[(j + i * size)] & 0xFF;
				int i3 = heights[(j + 1 & mask) + i * size] & 0xFF;
				int i4 = heights[(j + 1 & mask) + (i + 1 & mask) * size] & 0xFF;
				int i5 = heights[(j + (i + 1 & mask) * size)] & 0xFF;
			
				int i6 = GameMain.min4(i2, i3, i4, i5);
				int i1;
				if ((i1 = GameMain.max4(i2, i3, i4, i5) - i6) > 15) {
					i1 = 2;
				} else if (i1 > 5) {
					i1 = 1;
				} else {
					i1 = 0;
				}
			
				arrayOfByte[(j + i * size)] = ((byte)i1);
			}
		}
	
		assignTextureIds(arrayOfByte);
	
		System.gc();
	}
  
	private void assignTextureIds(byte[] heightmap)
	{
		int bestHeight = 0;
		int numBest = 0;
		int tl, tr, br, bl, i1, i2, i3, i4, i5, i6;
		for (int z = 0; z < size; z++) {
			for (int x = 0; x < size; x++) {
				// Level 0 maps straight to texture 0.
				if ((tl = heightmap[(x + z * size)] & 0xFF) == 0)
				{
					textures[(x + z * size)] = 0;
				} else {
					tl = tr = br = bl = tl;
				
					// i1..i8 are the eight wrapped neighbours, clockwise from up-left with z-1 as
					// up; each corner then takes the lowest level of the four cells sharing it.
					i1 = heightmap[((x + (size - 1) & mask) + (z + (size - 1) & mask) * size)];
					i2 = heightmap[(x + (z + (size - 1) & mask) * size)];
					i3 = heightmap[((x + 1 & mask) + (z + (size - 1) & mask) * size)];
					i4 = heightmap[((x + 1 & mask) + z * size)];
					i5 = heightmap[((x + 1 & mask) + (z + 1 & mask) * size)];
					i6 = heightmap[(x + (z + 1 & mask) * size)];
					int i7 = heightmap[((x + (size - 1) & mask) + (z + 1 & mask) * size)];
					int i8 = heightmap[((x + (size - 1) & mask) + z * size)];
				
					tl = Math.min(tl, i1);
					tl = Math.min(tl, i2);
					tr = Math.min(tr, i2);
					tr = Math.min(tr, i3);
					br = Math.min(br, i4);
					br = Math.min(br, i5);
					bl = Math.min(bl, i6);
				
					bl = Math.min(bl, i7);
					bl = Math.min(bl, i8);
				
					tl = Math.min(tl, i8);
					tr = Math.min(tr, i4);
					br = Math.min(br, i6);
				
					if ((tl == tr) && (tl == br) && (tl == bl)) {
						// Uniform corners give level*15, e.g. 15 or 30.
						textures[(x + z * size)] = (byte)(tl * 15);
					}
					else {
						// Starts at 2, the highest level generateTexture produces, so any corner
						// becomes the first candidate.
						bestHeight = 2;
						numBest = 0;
						if (tl <= bestHeight) {
							if (tl == bestHeight) {
								numBest++;
							} else {
								numBest = 1;
							}
							bestHeight = tl;
						}
						if (tr <= bestHeight) {
							if (tr == bestHeight) {
								numBest++;
							} else {
								numBest = 1;
							}
							bestHeight = tr;
						}
						if (br <= bestHeight) {
							if (br == bestHeight) {
								numBest++;
							} else {
								numBest = 1;
							}
							bestHeight = br;
						}
						if (bl <= bestHeight) {
							if (bl == bestHeight) {
								numBest++;
							} else {
								numBest = 1;
							}
							bestHeight = bl;
						}
					
						// Ids 1..4 mark one lowest corner, 5..10 two and 11..14 three. Example: a
						// level-2 cell whose left neighbour is level 1 gets tl = bl = 1 and tr =
						// br = 2, so two corners at 1 give pattern 8 and texture 8 + 15 = 23.
						int textureId = 0;
						if (numBest == 1) {
							if (tl == bestHeight) {
								textureId = 1;
							} else if (tr == bestHeight) {
								textureId = 2;
							} else if (br == bestHeight) {
								textureId = 3;
							} else if (bl == bestHeight) {
								textureId = 4;
							}
						} else if (numBest == 2) {
							if ((tl == bestHeight) && (tr == bestHeight)) {
								textureId = 5;
							} else if ((tr == bestHeight) && (br == bestHeight)) {
								textureId = 6;
							} else if ((br == bestHeight) && (bl == bestHeight)) {
								textureId = 7;
							} else if ((bl == bestHeight) && (tl == bestHeight)) {
								textureId = 8;
							} else if ((tl == bestHeight) && (br == bestHeight)) {
								textureId = 9;
							} else if ((tr == bestHeight) && (bl == bestHeight)) {
								textureId = 10;
							}
						} else if (numBest == 3) {
							if (br != bestHeight) {
								textureId = 11;
							} else if (bl != bestHeight) {
								textureId = 12;
							} else if (tl != bestHeight) {
								textureId = 13;
							} else if (tr != bestHeight) {
								textureId = 14;
							}
						}
						textures[(x + z * size)] = (byte)(textureId + bestHeight * 15);
					}
				}
			} 
		}
	}
  
	/**
	 * Each hill raises every cell on one side of a random line. Early hills are taller: h runs
	 * from maxHeight down towards minHeight as i grows.
	 */
	public final void addHills(int numHills, float minHeight, float maxHeight)
	{
		for (int i = 0; i < size * size; i++) {
			heights[i] = 0;
		}
	
		for (int i = 0; i < numHills; i++) {
			int x1 = nextRandom(size);
			int y1 = nextRandom(size);
			int x2 = nextRandom(size);
			int y2 = nextRandom(size);
			int dx = x2 - x1;
			int dy = y2 - y1;
			// With min 10, max 50 and 20 hills, hill 0 adds 50 and hill 10 adds 30.
			int h = (int)(minHeight + (maxHeight - minHeight) * ((float)(numHills - i) / numHills));
		
			for (int z = 0; z < size; z++) {
				for (int x = 0; x < size; x++) {
					// The cross-product sign selects cells strictly on one side of the line
					// through the two random points; if the points coincide no cell is raised.
					if (dx * (z - y1) - (x - x1) * dy > 0) {
						int newHeight = (heights[(x + z * size)] & 0xFF) + h;
						if (newHeight > 255) {
							newHeight = 255;
						}
						heights[(x + z * size)] = ((byte)newHeight);
					}
				} 
			}
		
			// After every eighth hill (i = 7, 15, ...) the map is roughened and its wrap seams
			// smoothed.
			if ((i & 7) == 7) {
				blend(16, 0.15F);
				smoothEdges(0.3F);
			}
		}
	
		normalize(4);
	}
  
	private void blend(int range, float weight)
	{
		for (int i = 0; i < size * size; i++) {
			int j = heights[i] & 0xFF;
			int k;
			// Mixes each height with noise of about plus or minus range/2, which also scales
			// heights down: weight 0.15, height 100 and noise 4 give 85.
			if ((k = (int)(weight * (nextRandom(range) - (range >> 1)) + (1.0F - weight) * j)) < 0) {
				k = 0;
			} else if (k > 255) {
				k = 255;
			}
			heights[i] = ((byte)k);
		}
	}
  
	private void smoothEdges(float weight)
	{
		for (int i = 0; i < size; i++) {
			int j = i * size;
		
			// Each row's running filter is seeded with its last cell, so the first cell blends
			// across the wrap: weight 0.3, last 200 and first 100 give 130.
			int k = heights[(j + size - 1)] & 0xFF;
			for (int m = 0; m < size; m++) {
				k = (int)(weight * k + (1.0F - weight) * (heights[(j + m)] & 0xFF));
				heights[(j + m)] = ((byte)k);
			} 
		}
	
		for (int i = 0; i < size; i++) {
			int j = i + (size - 1) * size;
		
			// Columns do the same, seeded with the bottom cell.
			int k = heights[j] & 0xFF;
			for (int m = 0; m < size; m++) {
				k = (int)(weight * k + (1.0F - weight) * (heights[(i + m * size)] & 0xFF));
				heights[(i + m * size)] = ((byte)k);
			}
		}
	}
  
	/**
	 * Stretches heights to 0..255 after dropping the lowest cutoff levels. With min 10, max 200
	 * and cutoff 4: (h-14)*255/186. If max equals min+cutoff this divides by zero in float.
	 */
	private void normalize(int cutoff)
	{
		int j = 255;
		int k = 0;
	
		int m = size * size;
	
		for (int n = 0; n < m; n++) {
			int i1;
			if ((i1 = heights[n] & 0xFF) < j) {
				j = i1;
			}
		
			if (i1 > k) {
				k = i1;
			}
		}
	
		int i = j + cutoff;
		float f = 255.0F / (k - i);
		for (int n = 0; n < m; n++) {
			int i1 = (int)(((heights[n] & 0xFF) - i) * f);
		
			if (i1 < 0) {
				i1 = 0;
			}
		
			heights[n] = ((byte)i1);
		}
	}
  
	private int nextRandom(int bound)
	{
		// Scales a 31-bit seed into 0..bound-1 (it reaches bound only when the seed equals
		// 2^31-1).
		return (int)((long)nextSeed() * bound / 2147483647L);
	}
  
	private int nextSeed() {
		// Only the low 31 bits are kept, so seed stays non-negative and nextRandom's scaling stays
		// in range.
		return seed = (int)(seed * 1103515245L + 12345L & 0x7FFFFFFF);
	}
}
