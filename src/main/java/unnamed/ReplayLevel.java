/*
 * Race rules with track markers off, where every car gets a chase controller and tryAction spins a
 * given vector about the vertical axis by an angle that grows on each advancing call. update adds
 * two timed flags to the base result: one that repeats on a cycle and one that fires a while after
 * every slot has been placed. onEvent and draw do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ReplayLevel extends RaceRules
{
                private int cycleTimer;
                private int finishTimer;
                private int angle;
    
    public ReplayLevel(HudRenderer hud, ItemMenuScreen menu, TerrainRenderer terrain, int width, int height, ChaseCamera2 cam) {
                        super(hud, menu, terrain, width, height, cam);
                        this.track.markersEnabled = false;
                        // The first cycle lasts 20000; later ones last 10000 (see update).
                        this.cycleTimer = (20000);
                }
        
        @Override
        public final boolean tryAction(FixedVector vec, boolean advance) {
                boolean finishing = (this.track.currentMode == 5);
                if(advance) {
                        // At 26 per advancing call the angle reaches 4096 after 158 calls; from
                        // then on each advancing call sets mode 1 unless the mode is 5.
                        this.angle += 13 * 2;
                        if(!finishing && this.angle >= 4096) this.track.setMode(1);
                }
                // Mode 0 is never kept: any call moves it to mode 1.
                if(this.track.currentMode == 0) this.track.setMode(1);
                Transform3D mat;
                (mat = GameMain.acquireTransform()).setIdentity();
                mat.setRotation(0, angle, 0);
                // vec is overwritten in place with its rotated copy, and the pooled matrix is
                // released before returning.
                vec.set(mat.transformPoint(vec));
                GameMain.releaseTransform(mat);
                // Returns false on every path.
                return false;
        }
        
        public final void onEvent(Renderer renderer, int heading, TextureHolder texture) {
        }
                
                public final void draw(Graphics graphics) {
        }
                
                @Override
        public final boolean isActive() {
                return false;
        }
        
                @Override
        public final void spawnUnits(int playerIndex, CarState[] out, CarState[] cars, TerrainRenderer terrain, boolean enabled) {
                // out must have exactly four entries. Every entry is cleared, the first four
                // are taken from cars, and all are placed below.
                for(int i = 0; i < out.length; i++) {
                        out[i] = null;
                }
                for(int i = 0; i < 4; i++) {
                        out[i] = cars[i];
                        out[i].boosted = false;
                        out[i].controller = new ChaseCamera(out[i], this, slots[i], null, this.chaseCamera);
                }
                // Slots past out.length get null.
                for(int i = 0; i < slots.length; i++) {
                        slots[i].car = (i < out.length?out[i]:null);
                }
                FixedVector acc = GameMain.acquireVector3Blank();
                FixedVector mov = GameMain.acquireVector3Blank();
                // computeDirection fills acc and mov. Cars are set at acc plus a per-index offset, 100
                // above the terrain, and facing from mov.
                this.track.computeDirection(acc, mov, 10000);
                int x, z;
                for(int i = 0; i < out.length; i++) {
            // GameMode.offsets needs one row for each entry of out.
            out[i].placeAt((x = acc.x + GameMode.offsets[i][0]), terrain.sampleHeight(x, (z = acc.z + GameMode.offsets[i][1])) + 100, z, GameMain.signedArcCos(mov.x, -mov.z));
        }
        GameMain.releaseVector3(acc);
        GameMain.releaseVector3(mov);
        }
        
        @Override
        public final int getPlayerCount() {
                return -128;
        }
        
        @Override
        public final int update(int dt, KeyState input) {
                int result = super.update(dt, input);
                // Counts down 50 per update whatever dt is, so the first flag comes after 400
                // updates and then every 200.
                this.cycleTimer -= 50;
                if(this.cycleTimer <= 0) {
                        this.cycleTimer = 10000;
                        // The bit with value 2 marks the end of a cycle.
                        result |= 2;
                }
                // The finish countdown runs once placedCount equals the number of slots.
                if(this.placedCount == slots.length) {
                        this.finishTimer -= 50;
                        // finishTimer is set only in reset, so before the first reset it starts at
                        // 0 and this flag is set at the first count; after a reset it takes 100
                        // updates.
                        if(this.finishTimer <= 0) result |= 1 << 2;
                }
                return result;
        }
        
        @Override
        public final void reset() {
                super.reset();
                this.cycleTimer = (20000);
                // Both timers go back to their start values, so the cycle and finish countdowns
                // restart.
                this.finishTimer = (5000);
        }
    
}
