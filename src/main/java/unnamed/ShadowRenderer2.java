/*
 * Draws one blended quad over the view in a single colour, using its own fixed look-at view; draw
 * swaps that view into the renderer's camera and then puts the previous one back.
 */
package unnamed;

public final class ShadowRenderer2
{
            private int[] quad;
            private int color;
            private Transform3D view;
    
    public ShadowRenderer2() {
                        this.quad = new int[12];
                                // Four x, y, z corners at plus and minus 4096, all at depth 64.
                                this.quad[0] = -4096;      this.quad[1] = -4096;      this.quad[2] = 64; this.quad[3] = -4096; this.quad[4] = 4096;   this.quad[5] = 64;  this.quad[6] = 4096;  this.quad[7] = 4096;   this.quad[8] = 64;        this.quad[9] = 4096;   this.quad[10] = -4096;        this.quad[11] = 64;
                        // Packed as alpha, red, green and blue, one byte each.
                        this.color = ((128 << 24) | (128 << 16) | (128 << 8) | 128);
                        this.view = new Transform3D();
                        this.view.lookAt(GameMain.unitZ, GameMain.negUnitZ, GameMain.unitY);
                }

        public final void setColor(int r, int g, int b) {
                // Alpha is forced to 255; r, g and b are shifted without masking, so each is
                // expected in 0 to 255.
                this.color = ((255 << 24) | (r << 16) | (g << 8) | b);
        }

        // draws a full-screen quad with its own view, then restores the camera
        public final void draw(Renderer renderer) {
                Transform3D saved = renderer.camera.getAffine();
                // setCamera follows each setAffine so the renderer picks up the changed transform.
                renderer.camera.setAffine(this.view);
                renderer.setCamera(renderer.camera);
                renderer.setBlending(true);
                renderer.drawQuads(this.quad, this.color, 64);
                renderer.flush();
                renderer.setBlending(false);
                renderer.camera.setAffine(saved);
                renderer.setCamera(renderer.camera);
        }
}
