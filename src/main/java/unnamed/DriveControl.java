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
  
  public final void setBraking(boolean braking) {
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
      speed += speed >= (0) ? carState.getAcceleration() : (24 * 3 / 2);
      // Top speed
      if (speed > carState.getMaxSpeed()) {
        speed = carState.getMaxSpeed();
      }
      lastSteer = speed;
    } else if (keyState.isTriggered(11) && state.leansRight) {
      // Brake, then reverse
      if (speed > 0) {
        speed -= 24 * 3 / 2;
        if (speed < 0) {
          speed = (0);
        }
      } else {
        speed -= carState.getAcceleration();
        if (speed < -carState.getMaxReverse()) {
          speed = -carState.getMaxReverse();
        }
      }
      lastSteer = speed;
    } else if (GameMain.getOption(1) != 0) {
      // Return to the last chosen speed
      if (speed < lastSteer) {
        speed = Math.min(speed + carState.getAcceleration(), lastSteer);
      } else if (speed > lastSteer) {
        speed = Math.max(speed - (24 * 3 / 2), lastSteer);
      }
    } else {
      // Roll towards a stop
      if (speed > (0)) {
        // Coasting forward loses 12 per update, reversing recovers 36, both stopping at zero.
        speed -= 12;
        if (speed < (0)) {
          speed = (0);
        }
      } else {
        speed += 24 * 3 / 2;
        if (speed > (0)) {
          speed = (0);
        }
      }
    }
    // A triggered power-up raises speed to at least two thirds of the maximum.
    if(powerUp.trigger((keyState.isPressed(0)), dt, false)) {
      speed = Math.max(speed, (carState.getMaxSpeed() * 2) / 3);
    }
    // Place hard limits on the speed
    speed = powerUp.limitSpeed(speed,
            carState.getMaxSpeed());
  }
  

  public final void update(int dt, KeyState keyState) {
    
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
    decelerating = false;

    if (gameMode.isRunning()) {
      updateSteering(dt, keyState);
      
      if (keyState.isTriggered(10)
              || (braking && !keyState.isTriggered(11))) {
        // The accelerating flag holds only below 60 percent of top speed.
        if (speed < (carState.getMaxSpeed() * 3) / 5) {
          accelerating = true;
        }
      } else if (keyState.isTriggered(11)) {
        decelerating = true;
      }
      
      // Steering moves 80 per update while held and returns 200 per update when released.
      if (keyState.isTriggered(12)) {
        steering -= 200 * 2 / 5;
      } else if (keyState.isTriggered(13)) {
        steering += 200 * 2 / 5;
      } else if (steering > 0) {
        steering -= 200;
        if (steering < 0) 
          steering = 0;
      } else if (steering < 0) {
        steering += 200;
        if (steering > 0) 
          steering = 0;
      }
      
    } else {
      // Not in control: slow down
      decelerating = true;
      speed -= (24 * 3 / 2);
      if (speed < (0)) {
        speed = (0);
      }
      // Steering returns to centre
      if (steering > 0) {
        steering -= 200;
        if (steering < 0) 
          steering = 0;
      } else if (steering < 0) {
        steering += 200;
        if (steering > 0) 
          steering = 0;
      }
    }

    // Limit the steering
    steering = GameMain.clamp(steering, -400, 400);
    
  }
  
  
  /**
   * Get the current speed of the car, reduced by the steering
   * when option 3 is set.
   */
  public final int getEffectiveSpeed() {
    if(GameMain.getOption(3) == 1) {
      // Below 352 speed is left unchanged.
      if (speed > (33 * 32) / 3) {
        // Scale runs from 2048 at full lock to 4096 straight ahead: steering 200 gives 3072, so
        // speed 600 becomes 450, never below 352.
        int b2 = (400 - Math.abs(steering)) << 12;
        b2 /= 400 * 1;
        int b3 = (1 << (11)) * b2;
        int b4 = b3 >> 12;
        int b5 = ((b4 + (1 << (11))));
        return Math.max((speed * b5) >> 12, (33 * 32) / 3);
      } else {
        return speed;
      }
    } else {
      return speed;
    }
  }
  
}
