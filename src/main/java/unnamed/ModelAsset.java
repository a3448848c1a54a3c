/*
 * Holds a mesh loaded from the given path with ".mbac" appended, plus the transform used as its
 * pose.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Figure;

public final class ModelAsset {

  /** Base mesh */
  public Figure model;
  
  /** Currently held pose */
  public Transform3D pose;

  
  public ModelAsset(String path) throws Exception {
    model = new Figure(path + ".mbac");
  }


  public final void applyTexture(TextureHolder texture) {
    model.setTexture(texture.texture);
  }
  
}
