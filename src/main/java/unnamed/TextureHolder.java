/*
 * Holds a micro3d Texture loaded from the given name plus a .bmp suffix; load failures propagate.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Texture;

public final class TextureHolder
{
  public Texture texture;

  public TextureHolder(String file) throws Exception {
    texture = new Texture(file + ".bmp",true);
  }
}
