package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import javax.microedition.lcdui.Graphics;

/**
 * The game's wrapper over the Micro3D Graphics3D: every 3D draw goes through it with the current
 * camera's layout and the current light and blending. Draw flags (1 lighting, 16 colour key,
 * 32/64/96 blend half/add/sub) pass through unchanged.
 */
public final class Renderer {
  // command bits of this wrapper, above the callers' flag bits
  private static final int QUADS = 1 << 24, POINT_SPRITES = 2 << 24;
  /**
   * These bits sit at 16..25, above the callers' flag bits at 1..96, so an OR of both keeps them
   * apart.
   */
  private static final int UV = 1 << 16, COLOR_PER_COMMAND = 1 << 17, SPRITE_PARAMS = 1 << 18;
  private static final int NORMAL_PER_FACE = 1 << 19, NORMAL_PER_VERTEX = 1 << 20;

  public Camera camera;
  public LightSource light;
  private final Graphics3D g3d = new Graphics3D();
  private final Effect3D effect = new Effect3D();
  /** view times model */
  private final Transform3D scratch = new Transform3D();
  private final int[] colorBuf = new int[1];
  private int fade;

  public Renderer() {
    // Blending starts off until setBlending turns it on.
    effect.setSemiTransparentEnabled(false);
  }

  public final void bind(Graphics g) {
    g3d.bind(g);
  }

  /** Flushes first, since some frames release without a flush of their own. */
  public final void release(Graphics g) {
    g3d.flush();
    g3d.release(g);
  }

  public final void flush() {
    g3d.flush();
  }

  public final void setCamera(Camera c) {
    camera = c;
  }

  /** The effect keeps the Light itself, so intensity changes between draws take effect. */
  public final void setLight(LightSource l) {
    light = l;
    effect.setLight(l == null ? null : l.light);
  }

  public final void setBlending(boolean on) {
    effect.setSemiTransparentEnabled(on);
  }

  /** Stored only: the overlay tint is drawn by ShadowRenderer2 with its own colour. */
  public final void setFade(int level) {
    fade = level;
  }

  public final void drawModel(ModelAsset m) {
    g3d.renderFigure(m.model, 0, 0, layout(m.pose), effect);
  }

  /** Textured quads; normals are sent only with the lighting flag, per vertex when long enough. */
  public final void drawQuads(int count, int[] v, int[] normals, int[] uv, TextureHolder t,
      int flags, Transform3D xf) {
    int cmd = QUADS | UV | flags;
    if (normals != null && (flags & 1) != 0) {
      // Per-vertex normals need 12 ints per quad (4 vertices of x, y, z): 2 quads need 24.
      cmd |= normals.length >= count * 12 ? NORMAL_PER_VERTEX : NORMAL_PER_FACE;
    } else {
      // Without the lighting flag no normals are passed, matching a command with no normal bit.
      normals = null;
    }
    g3d.renderPrimitives(t.texture, 0, 0, layout(xf), effect, cmd, count, v, normals, uv, null);
  }

  /** One flat-colour quad. */
  public final void drawQuads(int[] v, int color, int flags) {
    // One shared buffer, so each call overwrites the colour of the last.
    colorBuf[0] = color;
    g3d.renderPrimitives(null, 0, 0, layout(null), effect, QUADS | COLOR_PER_COMMAND | flags, 1,
        v, null, null, colorBuf);
  }

  /** Point sprites; params are {w, h, angle, u0, v0, u1, v1, spriteFlags}. */
  public final void drawTextured(int count, int[] pos, TextureHolder t, int[] params, int flags) {
    g3d.renderPrimitives(t.texture, 0, 0, layout(null), effect,
        POINT_SPRITES | SPRITE_PARAMS | flags, count, pos, null, params, null);
  }

  /** The camera's layout with the view times model; a camera without an affine keeps its own. */
  private FigureLayout layout(Transform3D model) {
    // getAffine may give null; the layout then keeps the affine it already holds.
    Transform3D m = camera.getAffine();
    if (model != null) {
      if (m != null) {
        // scratch is shared, and the layout takes its affine on every draw, so each draw sets the
        // layout again.
        scratch.setProduct(m, model);
      } else {
        scratch.copyFrom(model);
      }
      m = scratch;
    }
    if (m != null) {
      camera.layout.setAffineTrans(m.affine);
    }
    return camera.layout;
  }
}
