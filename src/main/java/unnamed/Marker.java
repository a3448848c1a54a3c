/*
 * Places a proximity marker that latches triggered once a car's body center is within 2560 of it
 * by GameMain.chebyshevDistance and the subclass accepts that car. Subclasses also draw it, and
 * reset returns it to the home copy made by setPosition.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public abstract class Marker {
  public FixedVector position = new FixedVector();
  private FixedVector home;
  public boolean triggered;

  public Marker() {
    this.home = new FixedVector();
    this.triggered = false;
  }

  public final void setPosition(FixedVector newPosition) {
    this.position.set(newPosition);
    this.home.set(this.position);
  }

  public abstract boolean accepts(CarState carState);

  public final void updateTarget(Renderer renderer, ChaseCamera2 camera) {
    Vector3D cameraPosition = camera.position;
    // Differences are taken in long so their squares cannot overflow int.
    long dx = this.position.x - cameraPosition.x;
    long dy = this.position.y - cameraPosition.y;
    long dz = this.position.z - cameraPosition.z;
    // Squared distance avoids a square root; 1073741824 is 32768 squared, so markers draw within
    // 32768 units of the camera.
    if (dx * dx + dy * dy + dz * dz < 1073741824L) {
      this.draw(renderer, camera);
    }

  }

  public abstract void draw(Renderer renderer, ChaseCamera2 camera);

  public final void checkProximity(CarState carState) {
    FixedVector entityPosition = carState.body.center;
    // accepts is consulted only while untriggered, so the flag stays set until reset.
    if (GameMain.chebyshevDistance(entityPosition, this.position) < 2560 && !this.triggered && this.accepts(carState)) {
      this.triggered = true;
    }

  }

  public final void translate(int dx, int dz) {
    // home is left alone, so reset drops this shift.
    this.position.x += dx;
    this.position.z += dz;
  }

  public void reset() {
    this.triggered = false;
    this.position.set(this.home);
  }
}
