/*
 * Holds a world position plus a saved copy: setPosition updates both, translate moves only the
 * live position on x and z, and restore rolls back to the saved copy.
 */
package unnamed;

public class Entity
{
  public FixedVector position,lastPosition;
  public int reach,height;

  public Entity() {
    position = new FixedVector();
    lastPosition = new FixedVector();
    reach = 0;
  }

  public static int getUnitScale() {
    return 4096;
  }

  public final FixedVector getPosition() {
    return position;
  }

  public final void setPosition(int x,int y,int z) {
    position.set(x,y,z);
    lastPosition.set(position);
  }

  public final void translate(int x,int z) {
    position.x += x;
    position.z += z;
  }

  public final void restore() {
    position.set(lastPosition);
  }
}
