/*
 * Fixed collidable model placed on a terrain grid cell: place converts the cell to world units,
 * samples the height, sets a collision radius and builds a base orientation from the terrain
 * normal and a yaw. draw combines the current position, a uniform scale and that orientation in a
 * shared scratch transform, then renders one of four shared model frames chosen by
 * terrain.orientation, so loadFrames must have filled them first. Collision goes through the body
 * Transform, and restore puts it back where place left it.
 */
package unnamed;

public final class Profiler implements Collidable
{
            /**
             * Shared by every instance and indexed by terrain.orientation in draw.
             */
            private static ModelAsset[] frames;
            private Transform3D baseTransform;
            private Transform body;
            private FixedVector startPosition;
            private byte flipped, moving;
            private short modelScale;
            public byte cellX, cellY;
    
        /**
         * Shared scratch used by place and draw; its contents last only until the next call of
         * either.
         */
        private static final Transform3D tmpTransform = new Transform3D();
    
    public static void loadFrames() {
                if(frames == null) frames = new ModelAsset[4];
                // An exception returns at once and leaves the later slots as they were, which is
                // null on a first load.
                try {
                        frames[0] = GameMain.loadModelWithTexture(4, 1);
                        frames[1] = GameMain.loadModelWithTexture(4, 1);
                        frames[2] = GameMain.loadModelWithTexture(7, 1);
                        frames[3] = GameMain.loadModelWithTexture(4, 1);
                } catch(Exception e) {
                        return;
                }
        }
    
    public Profiler()
                {                       
                        this.baseTransform = new Transform3D();
                        this.body = new Transform();
                        this.startPosition = new FixedVector();
                }
        
        public final void place(int x, int y, TerrainRenderer terrain, short ry, short scale) {
                int smask;
                // The mask keeps the cell inside the grid and acts as a modulo when gridSize is a
                // power of two, e.g. x = 37 with gridSize 32 gives cell 5.
                this.cellX = (byte)(x & (smask = terrain.gridSize - 1));
                this.cellY = (byte)(y & smask);
                // Grid to world units at 2048 per cell, so x = 3 becomes 6144.
                x <<= 11;
                y <<= 11;
                int height = terrain.sampleHeight(x, y);
                this.body.setPosition(x, height, y);
                this.startPosition.set(this.body.position);
                this.modelScale = scale;
                // Collision radius grows with model scale: 4096 (1.0) gives 1800.
                this.body.radius = scale * 1800 >> 12;
                tmpTransform.setIdentity();
                tmpTransform.setRotation(0, ry, 0);
                // align the model with the terrain normal at its position
                FixedVector pos = this.body.position;
                FixedVector normal = GameMain.acquireVector3Blank();
                FixedVector axisX = GameMain.acquireVector3(4096, 0, 0);
                terrain.sampleNormal(pos.x, pos.z, normal);
                FixedVector forward;
                (forward = (GameMain.acquireVector3Blank())).cross(axisX, normal);
                forward.unit();
                FixedVector side;
                (side = (GameMain.acquireVector3Blank())).cross(normal, forward);
                side.unit();
                Transform3D basis;
                int[][] matrix = (basis = GameMain.acquireTransform()).getMatrix();
                // The columns hold side, normal and forward, so the model's local X, Y and Z map
                // onto them.
                matrix[0][0] = side.x; matrix[0][1] = normal.x; matrix[0][2] = forward.x; matrix[1][0] = side.y; matrix[1][1] = normal.y; matrix[1][2] = forward.y; matrix[2][0] = side.z; matrix[2][1] = normal.z; matrix[2][2] = forward.z;
                basis.setMatrix(matrix);
                // The yaw rotation is combined with the terrain basis, and the result becomes the
                // stored base orientation.
                basis.multiply(tmpTransform);
                tmpTransform.copyFrom(basis);
                // Every pooled vector and the pooled transform taken above are returned here.
                GameMain.releaseVector3(normal);
                GameMain.releaseVector3(axisX);
                GameMain.releaseVector3(forward);
                GameMain.releaseVector3(side);
                GameMain.releaseTransform(basis);
                this.baseTransform.copyFrom(tmpTransform);
        }
        
        @Override
        public final FixedVector getPosition() {
                return this.body.position;
        }
        
        @Override
        public final byte getCellX() {
                return this.cellX;
        }
        
        @Override
        public final byte getCellY() {
                return this.cellY;
        }
        
        @Override
        public final void setDrawDeferred(boolean flag) {
                // The deferred-draw flag is kept in the field named flipped.
                this.flipped = (byte)(flag?1:0);
        }
        
        @Override
        public final boolean isDrawDeferred() {
                return this.flipped == 1;
        }
        
        @Override
        public final void setTranslucent(boolean flag) {
                // This flag, kept in moving, switches blending on in draw.
                this.moving = (byte)(flag?1:0);
        }
        
        private boolean isMoving() {
                return this.moving == 1;
        }
        
        @Override
        public final void draw(Renderer renderer, TerrainRenderer terrain) {
                // terrain.orientation must be 0 to 3 to index the four frames.
                ModelAsset m = frames[terrain.orientation];
                FixedVector pos = this.body.position;
                short scale = this.modelScale;
                tmpTransform.setIdentity();
                // The pose is rebuilt on every call from the current position, so translate and
                // restore show on the next draw.
                tmpTransform.setTranslation(pos.x, pos.y, pos.z);
                tmpTransform.setScale(scale, scale, scale);
                tmpTransform.multiply(this.baseTransform);
                // The model and the transform are both shared, so this pose holds only until the
                // next draw or place of any instance.
                m.pose = tmpTransform;
                renderer.setBlending(this.isMoving());
                renderer.drawModel(m);
                renderer.setBlending(false);
        }
        
        @Override
        public final boolean checkMove(CollisionVisitor visitor) {
                this.body.position.y += 0;
                boolean result = visitor.collideWith(this.body);
                this.body.position.y -= 0;
                return result;
        }

        @Override
        public final void restore() {
                // Returns to the position recorded by place, undoing any translate.
                this.body.copyPosition(this.startPosition);
        }

        @Override
        public final void translate(int x, int z) {
                // Only x and z move; the height stays as sampled at placement.
                this.body.position.x += x;
                this.body.position.z += z;
        }
        
        @Override
        public final boolean isFixed() {
                return true;
        }
    
}
