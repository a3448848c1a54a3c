/*
 * Turns the key state into the throttle and steering values it inherits, once per frame through
 * handle. While racing, updateThrottle picks one pedal action in priority order: the
 * auto-accelerate toggle, accelerate, brake or reverse, return to the last speed, or coasting.
 * Nitro and the hard speed limit are applied afterwards. Outside a race, handle brakes and
 * recentres the steering. getThrottle reports the speed, reduced while steering when option 3 is
 * set.
 */
package unnamed;

public final class DriveControl extends CameraBase {
  
  public VehicleBody state;
  
  /** Auto-accelerate toggle */
  private boolean autoAccelerate = false;

  /** Speed to return to when no pedal is held */
  private int lastThrottle = 0;


  public DriveControl(CarState carState, GameMode gameMode) {
    super(carState, gameMode);
  }
  
  public final void onToggle(boolean autoAccelerate) {
    this.autoAccelerate = autoAccelerate;
  }
  
  public final boolean isAutoAccelerating() {
    return autoAccelerate;
  }
  
  /**
   * Accelerating and braking need state.onWheels; in the air the option 1 or coasting branch runs
   * instead.
   */
  private void updateThrottle(int dt, KeyState keyState) {
    if (keyState.isPressed(2)
            && GameMain.getOption(0) != 0) {
      autoAccelerate = !autoAccelerate;
    } else if ((keyState.isTriggered(10)
            || (autoAccelerate && !keyState.isTriggered(11)))
            && state.onWheels) {
      // Accelerate
      throttle += throttle >= (0) ? car.getHandling() : (24 * 3 / 2);
      // Top speed
      if (throttle > car.getTopSpeed()) {
        throttle = car.getTopSpeed();
      }
      lastThrottle = throttle;
    } else if (keyState.isTriggered(11) && state.onWheels) {
      // Brake, then reverse
      if (throttle > 0) {
        // Braking while moving forward removes 36 per call, clamped at 0; only from 0 does reverse
        // build by the handling value, down to -getReverseSpeed().
        throttle -= 24 * 3 / 2;
        if (throttle < 0) {
          throttle = (0);
        }
      } else {
        throttle -= car.getHandling();
        if (throttle < -car.getReverseSpeed()) {
          throttle = -car.getReverseSpeed();
        }
      }
      lastThrottle = throttle;
    } else if (GameMain.getOption(1) != 0) {
      // Return to the last chosen speed
      if (throttle < lastThrottle) {
        // Option 1 pulls the throttle back towards lastThrottle: up by the handling value, down by
        // 36, never past it.
        throttle = Math.min(throttle + car.getHandling(), lastThrottle);
      } else if (throttle > lastThrottle) {
        throttle = Math.max(throttle - (24 * 3 / 2), lastThrottle);
      }
    } else {
      // Roll towards a stop
      if (throttle > (0)) {
        // Coasting loses 12 per call when moving forward but recovers 36 when reversing; both
        // clamp at 0.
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
    if(nitro.trigger((keyState.isPressed(0)), dt, false)) {
      // A nitro trigger lifts the throttle to at least two thirds of top speed, so 600 for a top
      // speed of 900.
      throttle = Math.max(throttle, (car.getTopSpeed() * 2) / 3);
    }
    // Place hard limits on the speed
    throttle = nitro.scaleSpeed(throttle,
            car.getTopSpeed());
  }
  

  public final void handle(int dt, KeyState keyState) {
    
    // With dt 0 the flags and values keep what the previous call left.
    if (dt == 0) {
      return;
    }
    
    if (state == null) {
      return;
    }
    
    // Auto-accelerate is off while the option is off
    if (GameMain.getOption(0) == 0) {
      autoAccelerate = false;
    }
    
    // Both flags are cleared each call, so only this frame's keys can set them.
    accelerating = false;
    super.braking = false;

    if (gameMode.isRacing()) {
      updateThrottle(dt, keyState);
      
      if (keyState.isTriggered(10)
              || (autoAccelerate && !keyState.isTriggered(11))) {
        // The accelerating flag is set only below three fifths of top speed.
        if (throttle < (car.getTopSpeed() * 3) / 5) {
          accelerating = true;
        }
      } else if (keyState.isTriggered(11)) {
        super.braking = true;
      }
      
      if (keyState.isTriggered(12)) {
        // Holding a steer key moves 80 per call, while releasing recentres by 200 per call; the
        // result is clamped to ±400.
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
      // A negative throttle goes straight to 0 here: -100 - 36 is clamped to 0.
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
    // Above 352 the throttle is scaled by 0.5 to 1.0 according to how straight the steering is.
    // With steer 0, straightness is 4096 and scale is 4096, so nothing changes. With steer ±400,
    // scale is 2048, so 1000 gives 500, but never less than 352.
    if(GameMain.getOption(3) == 1) {
      if (throttle > (33 * 32) / 3) {
        int straightness = (400 - Math.abs(steer)) << 12;
        straightness /= 400 * 1;
        int scale = ((1 << (11)) * straightness >> 12) + (1 << (11));
        return Math.max((throttle * scale) >> 12, (33 * 32) / 3);
      } else {
        return throttle;
      }
    } else {
      return throttle;
    }
  }
  
}
