/*
 * Draws a flare sprite and five smaller ghost sprites for a fixed sun point, then a tinted
 * full-screen overlay through ShadowRenderer2. Each frame it turns the sun point by the view's
 * rotation, tests whether the flare reaches the screen, places the ghosts along the line through
 * the screen centre, and sizes them by how far inside the edges the flare sits. The sprites use a
 * private parallel camera, and the caller's camera is put back afterwards. A target intensity
 * taken from the flare's distance to the centre is eased by 20 a frame into the overlay colour.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class ShadowRenderer
{
        /**
         * The sprite tables are static, so each constructor call rewrites them for its window size
         * and all instances share them.
         */
        private static final int[] flarePos;
            private static final int[] flareSprite;
            private static final int[][] ghostSprites;
            private int[][] ghosts;
            private Camera screenCamera;
            private FixedVector sunPoint;
            private FixedVector projected;
            private ShadowRenderer2 overlay;
            private int intensity;
            private int shownIntensity;
    
    static {
        flarePos = new int[] { -4096, 0, 0 };
        flareSprite = new int[] { 0, 0, 0, 208, 0, 255, 47, 3 };
        ghostSprites = new int[][] { { 0, 0, 0, 192, 16, 207, 31, 3 }, { 0, 0, 0, 192, 16, 207, 31, 3 }, { 0, 0, 0, 192, 0, 207, 15, 3 } };
    }
    
    public ShadowRenderer(final int winWidth, final int winHeight) {
        super();
        ShadowRenderer.flarePos[1] = -(winHeight >> 1);
        // Flare size is 70% of window height, e.g. 320 gives 224, and the ghosts start at a fifth,
        // two thirds and a third of that (44, 149, 74).
        ShadowRenderer.flareSprite[0] = winHeight * 7 / 10;
        ShadowRenderer.flareSprite[1] = winHeight * 7 / 10;
        ShadowRenderer.ghostSprites[0][0] = ShadowRenderer.flareSprite[0] / 5;
        ShadowRenderer.ghostSprites[0][1] = ShadowRenderer.flareSprite[0] / 5;
        ShadowRenderer.ghostSprites[1][0] = ShadowRenderer.flareSprite[0] * 2 / 3;
        ShadowRenderer.ghostSprites[1][1] = ShadowRenderer.flareSprite[0] * 2 / 3;
        ShadowRenderer.ghostSprites[2][0] = ShadowRenderer.flareSprite[0] / 3;
        ShadowRenderer.ghostSprites[2][1] = ShadowRenderer.flareSprite[0] / 3;
        // Each row is an x, y, z position; z also serves as the index into ghostSprites.
        this.ghosts = new int[5][3];
        this.screenCamera = new Camera(winWidth, winHeight, 1);
        this.sunPoint = new FixedVector(-winWidth, winHeight >> 1, 0);
        this.projected = new FixedVector();
        this.overlay = new ShadowRenderer2();
        this.shownIntensity = 0;
    }
    
    public final void draw(final Renderer renderer, final TextureHolder txt) {
        final Camera camera = renderer.camera;
        final Transform3D view = camera.getAffine();
        // With the translation cleared, only the view's rotation moves the sun point, so its place
        // on screen depends only on where the camera looks.
        view.setTranslation(0, 0, 0);
        final Vector3D transformPoint = view.transformPoint(this.sunPoint);
        ShadowRenderer.flarePos[0] = transformPoint.x;
        ShadowRenderer.flarePos[1] = transformPoint.y;
        ShadowRenderer.flarePos[2] = transformPoint.z;
        final int half = ShadowRenderer.flareSprite[0] >> 1;
        final int absX = Math.abs(ShadowRenderer.flarePos[0]);
        // Shown only when the flare is in front (z > 0), overlaps the screen half-width
        // horizontally, and has y plus half its size above -centerY.
        final boolean visible = ShadowRenderer.flarePos[2] > 0 && absX - half < this.screenCamera.centerX && ShadowRenderer.flarePos[1] + half > -this.screenCamera.centerY;
        if (visible) {
            // ghost sprites mirrored along the line through the screen centre
            final int fx = ShadowRenderer.flarePos[0];
            final int fy = ShadowRenderer.flarePos[1];
            // Ghosts sit at 1/4, -1/4, 1/2, -1/2 and 1/8 of the flare offset, so the negative ones
            // land past the centre; e.g. a flare at (80, -40) puts ghost 1 at (-20, 10).
            this.ghosts[0][0] = fx >> 2;
            this.ghosts[1][0] = -(fx >> 2);
            this.ghosts[0][1] = fy >> 2;
            this.ghosts[1][1] = -(fy >> 2);
            this.ghosts[1][2] = 0;
            this.ghosts[0][2] = 0;
            this.ghosts[2][0] = fx >> 1;
            this.ghosts[3][0] = -(fx >> 1);
            this.ghosts[2][1] = fy >> 1;
            this.ghosts[3][1] = -(fy >> 1);
            this.ghosts[3][2] = 2;
            this.ghosts[2][2] = 2;
            this.ghosts[4][0] = fx >> 3;
            this.ghosts[4][1] = fy >> 3;
            this.ghosts[4][2] = 1;
            final int cx = this.screenCamera.centerX;
            // fadeX is 4096 while the flare is well inside and falls towards 0 as it leaves; e.g.
            // cx 120, half 112 and absX 200 give (32 << 12) / 120 = 1092.
            int fadeX = (cx + half - absX << 12) / cx;
            if (fadeX > 4096) {
                fadeX = 4096;
            }
            final int cy = this.screenCamera.centerY;
            // A smaller vertical margin cy + half + fy scales fadeX down further, and the result
            // is clamped to 4096.
            int fade = fadeX * (cy + half + fy) / cy;
            if (fade > 4096) {
                fade = 4096;
            }
            // At full fade the three ghost sizes are a quarter, the whole and half of the flare
            // size.
            ShadowRenderer.ghostSprites[0][0] = ShadowRenderer.ghostSprites[0][1] = ShadowRenderer.flareSprite[0] * fade >> 14;
            ShadowRenderer.ghostSprites[1][0] = ShadowRenderer.ghostSprites[1][1] = ShadowRenderer.flareSprite[0] * fade >> 12;
            ShadowRenderer.ghostSprites[2][0] = ShadowRenderer.ghostSprites[2][1] = ShadowRenderer.flareSprite[0] * fade >> 13;
        }
        if (visible) {
            // flush draws the sprites with the screen camera before the caller's camera is
            // restored.
            renderer.setCamera(this.screenCamera);
            renderer.setBlending(true);
            renderer.drawTextured(1, ShadowRenderer.flarePos, txt, ShadowRenderer.flareSprite, 64);
            for (int n = 0; n < this.ghosts.length; ++n) {
                renderer.drawTextured(1, this.ghosts[n], txt, ShadowRenderer.ghostSprites[this.ghosts[n][2]], 64);
            }
            renderer.flush();
            renderer.setCamera(camera);
            this.projected.set(ShadowRenderer.flarePos[0], ShadowRenderer.flarePos[1], ShadowRenderer.flarePos[2]);
            final FixedVector point = this.projected;
            // Intensity falls with the flare's distance from the centre: (30, -40) gives 255 - 70
            // = 185, and a distance of 255 or more gives 0.
            this.intensity = 255 - Math.min(255, Math.abs(point.x) + Math.abs(point.y));
            renderer.setBlending(true);
            renderer.setFade(this.intensity);
        }
        else {
            this.intensity = 0;
        }
        // move the shown intensity towards the target by 20 per frame
        if (this.intensity > this.shownIntensity) {
            this.shownIntensity += 20;
            if (this.intensity < this.shownIntensity) {
                this.shownIntensity = this.intensity;
            }
        }
        if (this.intensity < this.shownIntensity) {
            this.shownIntensity -= 20;
            if (this.intensity > this.shownIntensity) {
                this.shownIntensity = this.intensity;
            }
        }
        // The overlay is drawn while the eased value is above 0, even after the flare has gone, so
        // it fades out.
        if (this.shownIntensity > 0) {
            this.overlay.setColor(this.shownIntensity + 10, this.shownIntensity + 10, 10);
            this.overlay.draw(renderer);
        }
    }
}
