/*
 * Marker base that draws a pulsing, blended glow sprite plus a base sprite, and after it is
 * triggered shrinks the glow until nothing is drawn. A subclass sets the sizes and sprite arrays
 * in init and decides in canPass whether a car passes; accepts wraps that test and enlarges the
 * glow on success. draw runs once a frame: while untriggered it pulses the glow and copies the
 * glow size into the base sprite, and once triggered it shrinks the glow to zero. The texture,
 * draw position and direction vector are static and shared by every instance.
 */
package unnamed;

public abstract class ActorBase extends Marker
{
            public int width;
            public int height;
            /**
             * Multiplier on width and height that gives the starting glow size, e.g. 40 x 50 =
             * 2000.
             */
            public int scale;
            public int[] baseSprite;
            public int[] glowSprite;
            private static TextureHolder tex;
            private static int[] drawPos = {0, 0, 0};
            /**
             * Current glow size; it grows in accepts and shrinks each triggered frame, and at zero
             * or below draw does nothing.
             */
            private int glowHeight;
            private int glowWidth;
            private int pulse;
            private int pulseStep;
            private static FixedVector tmpDir = new FixedVector();
            
                public ActorBase() {
                        if(tex == null)
                                tex = GameMain.loadTexture(1);
                        // init must run first, because the glow size below reads the width, height
                        // and scale it sets.
                        this.init();
                        this.pulse = 10;
                        this.pulseStep = 2;
                        this.glowWidth = this.width * this.scale;
                        this.glowHeight = this.height * this.scale;
                }
        
        public abstract void init();
        
        public abstract boolean canPass(CarState player);
        
        public final boolean accepts(CarState player) {
                boolean result = (this.canPass(player));
                if(result) {
                        // With pulse at 10 and width 40 the glow widens by 400 for each accepted
                        // call.
                        glowWidth += this.width * this.pulse;
                        glowHeight += this.height * this.pulse;
                }
                return result;
        }
        
        public final void draw(Renderer renderer, ChaseCamera2 camera) {
                if(this.glowWidth <= 0) return;
                // sprite is pushed 300 units from the marker towards the viewer
                FixedVector viewDir;
                (viewDir = (tmpDir)).set(this.position);
                viewDir.subtract(camera.position);
                viewDir.unit();
                // The unit vector is 12-bit fixed point (4096 = 1.0). viewDir.x = 4096 gives an
                // offset of exactly 300.
                drawPos[0] = this.position.x + (300 * viewDir.x >> 12);
                drawPos[1] = this.position.y + (300 * viewDir.y >> 12);
                drawPos[2] = this.position.z + (300 * viewDir.z >> 12);
                if(!this.triggered) {
                        // pulse the glow size back and forth between 10 and 20
                        this.pulse += this.pulseStep;
                        if(pulse > 20) {
                                this.pulse = 20;
                                this.pulseStep *= -1;
                        }
                        if(pulse < 10) {
                                this.pulse = 10;
                                this.pulseStep *= -1;
                        }
                        // baseSprite[0] holds the glow width written at the end of the previous
                        // draw, or the init value on the first frame, so with width 40 the glow
                        // swings by up to 400 between pulse 10 and 20.
                        this.glowSprite[0] = this.baseSprite[0] + pulse * this.width;
                        this.glowSprite[1] = this.baseSprite[1] + pulse * this.height;
                } else {
                        // Shrinks by ten widths a frame: with width 40 and a glow of 2000 it takes
                        // five frames to reach 0, after which draw returns at the top.
                        this.glowWidth -= Math.max(this.width * 10, 0);
                        this.glowHeight -= Math.max(this.height * 10, 0);
                        this.glowSprite[0] = this.glowWidth;
                        this.glowSprite[1] = this.glowHeight;
                }
                // Blending is on only for the glow, so the base sprite below is drawn without it.
                renderer.setBlending(true);
                renderer.drawTextured(1, drawPos, tex, this.glowSprite, 64);
                renderer.setBlending(false);
                // The base sprite sits at the marker's own position, not pushed towards the
                // viewer.
                drawPos[0] = this.position.x;
                drawPos[1] = this.position.y;
                drawPos[2] = this.position.z;
                if(!this.triggered) {
                        this.baseSprite[0] = this.glowWidth;
                        this.baseSprite[1] = this.glowHeight;
                        renderer.drawTextured(1, drawPos, tex, this.baseSprite, 16);
                }
        }
        
                public final void reset() {
                        // Restores the pulse and glow size the constructor sets, so a reset marker
                        // is drawn again.
                        super.reset();
                        this.pulse = 10;
                        this.pulseStep = 2;
                        this.glowWidth = this.width * this.scale;
                        this.glowHeight = this.height * this.scale;
                }
    
}
