/*
 * Holds a position and a radius; the setters write into the vector made by the constructor and
 * never replace it.
 */
package unnamed;

public class Transform {

  public FixedVector position;
  
  public int radius;
  
  /**
   * radius starts at 0.
   */
  public Transform() {
    position = new FixedVector();
    radius = 0;
  }
  
  
  public final void setPosition(int x, int y, int z) {
    position.set(x, y, z);
  }


  public final void copyPosition(FixedVector vec) {
    position.set(vec);
  }

}
