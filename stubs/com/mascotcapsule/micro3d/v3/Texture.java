/*
 * Stand-in for the MascotCapsule Micro3D v3 API (not served by any registry): opens the texture
 * resource and keeps its bytes; the renderer stand-in draws nothing with it.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
  final byte[] data;

  public Texture(String name, boolean forModel) throws IOException {
    data = Figure.read(name);
  }
}
