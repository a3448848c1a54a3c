/*
 * Renders a spinning car on a square floor, with a dimmed, upside-down copy of the car drawn first
 * so it shows through the blended floor. The constructor builds the camera, light and floor
 * geometry. Each render call runs selectVariant to choose the model, advances the spin, then draws
 * three passes in order: reflection, floor, then the car. When the selection changes,
 * selectVariant moves the camera out, swaps the model at the far point and moves back in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CarPreview {
    private Camera viewport;
    private Transform3D modelTransform;
    private Transform3D cameraTransform;
    private LightSource light;
    public CarState[] carModels;
    private int spinAngle;
    private FixedVector cameraPos = new FixedVector(0, 2300, 6500);
    /**
     * Static and shared by every instance; each constructor normalises it in place with unit().
     */
    private static FixedVector lookDirection = new FixedVector(0, -1000, -4096);
    private static int[] colorPalette = {240, 192, 255, 207};
    private int[] vertices;
    private int[] textureData;
    /**
     * Two entries per floor corner, taken from colorPalette in the same corner order as vertices.
     */
    private int[] faceColors;
    /**
     * -1 means nothing has been shown yet, so the first selection appears at once without a zoom.
     */
    public int selectedIndex;
    private int cameraZ;
    private int cameraStep;
    private boolean zooming;
    public static Renderer graphics3d;
    /**
     * Loaded lazily by the first instance and then reused by every later one.
     */
    private static TextureHolder textureTable;
    
    public CarPreview(int width, int height) {
        if (textureTable == null) {
            textureTable = GameMain.loadTexture(1);
        }
        cameraZ = 6500;
        cameraTransform = new Transform3D();
        cameraTransform.lookAt(cameraPos, lookDirection, GameMain.unitY);
        viewport = new Camera(width, height, 0);
        modelTransform = new Transform3D();
        // render never passes modelTransform to a draw call. After this point it only rewrites the
        // matrix, so this handoff is what ties the matrix to the drawing.
        viewport.setAffine(modelTransform);
        light = new LightSource(new FixedVector(0, 0, 4096), 4096, 700);
        lookDirection.unit();
        vertices = new int[12];
        faceColors = new int[8];
        int color0 = colorPalette[0];
        int color1 = colorPalette[1];
        int color2 = colorPalette[2];
        int color3 = colorPalette[3];
        // Four corners of a 6000-wide square at y=0, three ints per corner, from (-3000,0,-3000)
        // around to (3000,0,-3000).
        vertices[0] = -3000;
        vertices[1] = 0;
        vertices[2] = -3000;
        faceColors[0] = color0;
        faceColors[1] = color3;
        vertices[3] = -3000;
        vertices[4] = 0;
        vertices[5] = 3000;
        faceColors[2] = color0;
        faceColors[3] = color1;
        vertices[6] = 3000;
        vertices[7] = 0;
        vertices[8] = 3000;
        faceColors[4] = color2;
        faceColors[5] = color1;
        vertices[9] = 3000;
        vertices[10] = 0;
        vertices[11] = -3000;
        faceColors[6] = color2;
        faceColors[7] = color3;
        textureData = new int[1];
        textureData[0] = 813727792;
        selectedIndex = -1;
        cameraStep = 3000;
    }
    
    // On a change of selection the camera zooms out, switches the model at the far point and zooms back in.
    private int selectVariant(int index) {
        if (index != this.selectedIndex && !zooming) {
            if (this.selectedIndex == -1) {
                this.selectedIndex = index;
            } else {
                zooming = true;
                // The step is left at -3000 after the previous zoom-in, so it is made positive
                // again to start moving out.
                cameraStep = Math.abs(cameraStep);
            }
        }
        if (zooming) {
            cameraZ += cameraStep;
            // With steps of 3000, the camera goes 6500, 9500 and so on to 24500 after six calls,
            // which clamps to 24000. At that point the direction reverses and the new index takes
            // effect.
            if (cameraZ > 24000) {
                cameraZ = 24000;
                cameraStep = -cameraStep;
                this.selectedIndex = index;
            }
            // While moving out, the old model is still returned, so the swap only shows at the far
            // point.
            if (cameraStep > 0 && this.selectedIndex >= 0) {
                index = this.selectedIndex;
            }
            if (cameraZ < 6500) {
                cameraZ = 6500;
                zooming = false;
            }
            cameraPos.z = cameraZ;
            cameraTransform.lookAt(cameraPos, lookDirection, GameMain.unitY);
        }
        return index;
    }
    
    public final void render(Graphics graphics, int index) {
        graphics3d.bind(graphics);
        graphics3d.setCamera(this.viewport);
        int variant = selectVariant(index);
        spinAngle += 50;
        // Keeps the angle inside the 4096-unit turn; 4100 wraps to 4.
        if (spinAngle > 4096) {
            spinAngle -= 4096;
        }
        // Borrowed from GameMain and given back by releaseTransform after all three passes.
        Transform3D transform = GameMain.acquireTransform();
        {
            // flipped, dimmed copy of the car as a reflection under the floor
            modelTransform.copyFrom(cameraTransform);
            transform.setIdentity();
            transform.setRotation(0, spinAngle, 0);
            modelTransform.multiply(transform);
            // A 2048 rotation is half the 4096 turn used by spinAngle.
            transform.setRotation(2048, 0, 0);
            modelTransform.multiply(transform);
            graphics3d.setBlending(false);
            // Intensity 1000 against 4096 for the real car is what makes the reflection darker.
            light.setParallelIntensity(1000);
            graphics3d.setLight(light);
            carModels[variant].body.drawTransformed(graphics3d, null);
            graphics3d.flush();
            // floor quad
            graphics3d.setBlending(true);
            // Resetting to the bare camera matrix drops the spin and flip, so the floor stays
            // still.
            modelTransform.copyFrom(cameraTransform);
            graphics3d.drawQuads(1, vertices, null, faceColors, textureTable, 64, null);
            graphics3d.flush();
            // the car itself
            graphics3d.setBlending(false);
            modelTransform.copyFrom(cameraTransform);
            transform.setIdentity();
            transform.setRotation(0, spinAngle, 0);
            modelTransform.multiply(transform);
            light.setParallelIntensity(4096);
            carModels[variant].body.drawTransformed(graphics3d, null);
            graphics3d.flush();
        }
        GameMain.releaseTransform(transform);
        graphics3d.flush();
        graphics3d.release(graphics);
    }
}
