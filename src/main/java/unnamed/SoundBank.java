/*
 * Movable collidable panel: a quad 2000 tall standing between a start point and an end point 2048
 * units away along one of four directions, with the end's height taken from the terrain. updateEnd
 * and restore need the static terrain to be set, and draw needs initTexture to have loaded the
 * shared texture. draw builds the quad around the segment's midpoint in static scratch objects
 * shared by all instances, and collision hands the same segment and height to the visitor.
 */
package unnamed;

public final class SoundBank implements Collidable
{
                /**
                 * Must be set before updateEnd or restore, which sample its height.
                 */
                public static TerrainRenderer terrain;
                /**
                 * saved is the position from setStart; restore returns to it, and translate leaves
                 * it unchanged.
                 */
                private FixedVector start, saved;
                private FixedVector end;
                /**
                 * direction is 0 to 3 for updateEnd; flipped holds the deferred-draw flag.
                 */
                private byte direction, flipped;
                /**
                 * Set by setTranslucent; picks blend value 48 instead of 16 in draw.
                 */
                private byte moving;
                private static int[] verts;
                private static final int[] texCoords;
                private static TextureHolder tex;
                private static final FixedVector mid;
                private static final FixedVector startRel;
                private static final FixedVector endRel;
                private static final Transform3D transform;
    
    static {
                        verts = new int[12];
                        texCoords = new int[] {96, 127, 96, 96, 127, 96, 127, 127};
                        mid = new FixedVector();
                        startRel = new FixedVector();
                        endRel = new FixedVector();
                        transform = new Transform3D();
                }
    
    public SoundBank() {
                        this.start = new FixedVector();
                        this.saved = new FixedVector();
                        this.end = new FixedVector();
                }
                
                public final void setDirState(final int dir) {
                        this.direction = (byte)dir;
                }
        
        public final void setStart(final int x, final int y, final int z) {
            // end is not moved here; updateEnd places it.
            this.start.set(x, y, z);
            this.saved.set(this.start);
        }
        
        @Override
        public final FixedVector getPosition() {
            return this.start;
        }
        
    public static void initTexture() {
                if(SoundBank.tex == null) SoundBank.tex = GameMain.loadTexture(1);
        }
        
        @Override
        public final byte getCellX() {
                // Reports cell 0, 0 whatever the position.
                return 0;
        }
        
        @Override
        public final byte getCellY() {
                return 0;
        }
        
        @Override
        public final void setDrawDeferred(final boolean flag) {
                this.flipped = (byte)(flag ? 1 : 0);
        }
        
        @Override
        public final boolean isDrawDeferred() {
                return this.flipped == 1;
        }
        
        @Override
        public final void setTranslucent(final boolean flag) {
                this.moving = (byte)(flag ? 1 : 0);
        }
        
        @Override
        public final void translate(final int dx, final int dy) {
                // Start and end shift together on x and z; y is not sampled again.
                this.start.x += dx;
                this.start.z += dy;
                this.end.x += dx;
                this.end.z += dy;
        }
        
        @Override
        public final void restore() {
                this.start.set(this.saved);
                // end is rebuilt from the restored start, so an earlier translate is undone for
                // both points.
                this.updateEnd();
        }
                
                // places the end point 2048 units from the start in the set direction, on the terrain
                public final void updateEnd() {
                this.end.set(this.start);
            // Any other direction leaves end on start's x and z.
            switch (this.direction) {
                case 0: {
                    this.end.z += 2048;
                    break;
                }
                case 1: {
                    this.end.x += 2048;
                    break;
                }
                case 2: {
                    // e.g. start (1000, y, 500) gives end x 3048 and z 2548.
                    this.end.x += 2048;
                    this.end.z += 2048;
                    break;
                }
                case 3: {
                    this.end.x += 2048;
                    this.end.z -= 2048;
                    break;
                }
            }
            // Only end's height is sampled; start keeps the y it was given.
            this.end.y = terrain.sampleHeight(this.end.x, this.end.z);
        }
                
                @Override
        public final void draw(final Renderer renderer, final TerrainRenderer terrainRenderer) {
            final FixedVector mid = SoundBank.mid;
            final FixedVector startRel = SoundBank.startRel;
            final FixedVector endRel = SoundBank.endRel;
            final Transform3D transform = SoundBank.transform;
            final int[] verts = SoundBank.verts;
            mid.set(this.end);
            mid.add(this.start);
            // Midpoint found by halving each component of the sum.
            mid.x >>= 1;
            mid.y >>= 1;
            mid.z >>= 1;
            transform.setIdentity();
            // The quad is built relative to the midpoint and placed by this translation.
            transform.setTranslation(mid.x, mid.y, mid.z);
            startRel.set(this.start);
            startRel.subtract(mid);
            endRel.set(this.end);
            endRel.subtract(mid);
            // Corners run start at ground, start 2000 up, end 2000 up, end at ground, matching the
            // four texture coordinate pairs.
            verts[0] = startRel.x;
            verts[1] = startRel.y;
            verts[2] = startRel.z;
            verts[3] = startRel.x;
            verts[4] = startRel.y + 2000;
            verts[5] = startRel.z;
            verts[6] = endRel.x;
            verts[7] = endRel.y + 2000;
            verts[8] = endRel.z;
            verts[9] = endRel.x;
            verts[10] = endRel.y;
            verts[11] = endRel.z;
            final int blend = (this.moving == 1) ? 48 : 16;
            renderer.setBlending(true);
            renderer.drawQuads(1, verts, null, SoundBank.texCoords, SoundBank.tex, blend, transform);
            renderer.setBlending(false);
        }
                
                @Override
        public final boolean checkMove(final CollisionVisitor visitor) {
                // The visitor gets the bottom edge and the 2000 height, the same as the drawn
                // quad.
                return visitor.tryResolve(this.start, this.end, 2000);
        }

        @Override
        public final boolean isFixed() {
                return false;
        }
    
}
