/*
 * Abstract per-car controller holding the throttle, steer and flag state that a subclass sets in
 * handle each frame, which CarState then reads when drawing and colliding; reset zeroes throttle
 * and steer, then recharges and resets the nitro.
 */
package unnamed;

public abstract class CameraBase {
    public int throttle = 0;
    public int steer = 0;
    public boolean braking = false;
    public boolean finished = false;
    public boolean accelerating = false;
    public NitroCheat nitro = new NitroCheat();
    public CarState car;
    public GameMode gameMode;

    public CameraBase(CarState car, GameMode gameMode) {
        this.car = car;
        this.gameMode = gameMode;
    }

    public void onToggle(boolean enabled) {
    }

    public boolean isAutoAccelerating() {
        return false;
    }

    public int getThrottle() {
        return this.throttle;
    }

    public abstract void handle(int timeStep, KeyState input);

    public final void reset() {
        this.throttle = 0;
        this.steer = 0;
        this.nitro.setCharge();
        this.nitro.reset();
    }
}
