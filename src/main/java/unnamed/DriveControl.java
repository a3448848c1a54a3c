package unnamed;

public final class DriveControl extends CameraBase {
  
  public VehicleBody state;
  
  /** Auto-accelerate toggle */
  private boolean braking = false;

  /** Speed to return to when no pedal is held */
  private int lastSteer = 0;


  public DriveControl(CarState carState, GameMode gameMode) {
    super(carState, gameMode);
  }
  
  public final void onToggle(boolean braking) {
    this.braking = braking;
  }
  
  public final boolean isBraking() {
    return braking;
  }
  
  private void updateSteering(int dt, KeyState keyState) {
    // With option 0 on, pressing key 2 toggles auto-accelerate instead of driving this frame.
    if (keyState.isPressed(2)
            && GameMain.getOption(0) != 0) {
      braking = !braking;
    } else if ((keyState.isTriggered(10)
            || (braking && !keyState.isTriggered(11)))
            && state.leansRight) {
      // Accelerate
      throttle += throttle >= (0) ? car.getHandling() : (24 * 3 / 2);
      // Top speed
      if (throttle > car.getTopSpeed()) {
        throttle = car.getTopSpeed();
      }
      lastSteer = throttle;
    } else if (keyState.isTriggered(11) && state.leansRight) {
      // Brake, then reverse
      if (throttle > 0) {
        throttle -= 24 * 3 / 2;
        if (throttle < 0) {
          throttle = (0);
        }
      } else {
        throttle -= car.getHandling();
        if (throttle < -car.getCruiseSpeed()) {
          throttle = -car.getCruiseSpeed();
        }
      }
      lastSteer = throttle;
    } else if (GameMain.getOption(1) != 0) {
      // Return to the last chosen speed
      if (throttle < lastSteer) {
        throttle = Math.min(throttle + car.getHandling(), lastSteer);
      } else if (throttle > lastSteer) {
        throttle = Math.max(throttle - (24 * 3 / 2), lastSteer);
      }
    } else {
      // Roll towards a stop
      if (throttle > (0)) {
        // Coasting forward loses 12 per update, reversing recovers 36, both stopping at zero.
        throttle -= 12;
        if (throttle < (0)) {
          throttle = (0);
        }
      } else {
        throttle += 24 * 3 / 2;
        if (throttle > (0)) {
          throttle = (0);
        }
      }
    }
    // A triggered power-up raises speed to at least two thirds of the maximum.
    if(dynamics.trigger((keyState.isPressed(0)), dt, false)) {
      throttle = Math.max(throttle, (car.getTopSpeed() * 2) / 3);
    }
    // Place hard limits on the speed
    throttle = dynamics.scaleSpeed(throttle,
            car.getTopSpeed());
  }
  

  public final void handle(int dt, KeyState keyState) {
    
    // A zero time step changes nothing, so steering and flags keep their previous values.
    if (dt == 0) {
      return;
    }
    
    if (state == null) {
      return;
    }
    
    // Auto-accelerate is off while the option is off
    if (GameMain.getOption(0) == 0) {
      braking = false;
    }
    
    accelerating = false;
    super.braking = false;

    if (gameMode.isRacing()) {
      updateSteering(dt, keyState);
      
      if (keyState.isTriggered(10)
              || (braking && !keyState.isTriggered(11))) {
        // The accelerating flag holds only below 60 percent of top speed.
        if (throttle < (car.getTopSpeed() * 3) / 5) {
          accelerating = true;
        }
      } else if (keyState.isTriggered(11)) {
        super.braking = true;
      }
      
      // Steering moves 80 per update while held and returns 200 per update when released.
      if (keyState.isTriggered(12)) {
        steer -= 200 * 2 / 5;
      } else if (keyState.isTriggered(13)) {
        steer += 200 * 2 / 5;
      } else if (steer > 0) {
        steer -= 200;
        if (steer < 0) 
          steer = 0;
      } else if (steer < 0) {
        steer += 200;
        if (steer > 0) 
          steer = 0;
      }
      
    } else {
      // Not in control: slow down
      super.braking = true;
      throttle -= (24 * 3 / 2);
      if (throttle < (0)) {
        throttle = (0);
      }
      // Steering returns to centre
      if (steer > 0) {
        steer -= 200;
        if (steer < 0) 
          steer = 0;
      } else if (steer < 0) {
        steer += 200;
        if (steer > 0) 
          steer = 0;
      }
    }

    // Limit the steering
    steer = GameMain.clamp(steer, -400, 400);
    
  }
  
  
  /**
   * Get the current speed of the car, reduced by the steering
   * when option 3 is set.
   */
  public final int getThrottle() {
    if(GameMain.getOption(3) == 1) {
      // Below 352 speed is left unchanged.
      if (throttle > (33 * 32) / 3) {
        // Scale runs from 2048 at full lock to 4096 straight ahead: steering 200 gives 3072, so
        // speed 600 becomes 450, never below 352.
        int b2 = (400 - Math.abs(steer)) << 12;
        b2 /= 400 * 1;
        int b3 = (1 << (11)) * b2;
        int b4 = b3 >> 12;
        int b5 = ((b4 + (1 << (11))));
        return Math.max((throttle * b5) >> 12, (33 * 32) / 3);
      } else {
        return throttle;
      }
    } else {
      return throttle;
    }
  }
  
}
