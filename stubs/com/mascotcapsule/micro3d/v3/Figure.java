/*
 * Stand-in for the MascotCapsule Micro3D v3 API (not served by any registry): opens the model
 * resource and keeps its bytes; the renderer stand-in draws nothing with it.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Figure {
  final byte[] data;
  private Texture texture;

  public Figure(String name) throws IOException {
    data = read(name);
  }

  public final void setTexture(Texture texture) {
    this.texture = texture;
  }

  static byte[] read(String name) throws IOException {
    InputStream in = Figure.class.getResourceAsStream(name);
    if (in == null) {
      throw new IOException(name);
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[512];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
