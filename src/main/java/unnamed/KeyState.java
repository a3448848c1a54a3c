/*
 * Turns key codes into bits through KEY_BITS, gathers presses and releases between frames, and on
 * update folds them into held and a latched triggered mask. Queries test those masks against
 * KEY_MASKS entries, and an entry may combine several keys. SEQUENCES is static and shared by
 * every instance, and updateSequences steps it from the held mask after update, with a one-second
 * timeout on progress.
 */
package unnamed;

public final class KeyState {
  private boolean enabled;
  private int pressedThisFrame;
  private int releasedThisFrame;
  private int held;
  private int triggered;
  private long lastSequenceTime;
  private static final int[][] KEY_BITS;
  private static final int[] KEY_MASKS;
  private static int[][] SEQUENCES;

  public KeyState() {
    this.enabled = true;
  }

  public final void pressKey(int keyCode) {
    if (this.enabled) {
      int bit;
      // Codes absent from KEY_BITS are ignored; the -1 result cannot clash with a real bit, since
      // every bit in the table is positive.
      if ((bit = keyToBit(keyCode)) != -1) {
        this.pressedThisFrame |= bit;
      }

    }
  }

  public final void releaseKey(int keyCode) {
    if (this.enabled) {
      int bit;
      if ((bit = keyToBit(keyCode)) != -1) {
        this.releasedThisFrame |= bit;
      }

    }
  }

  public final void reset() {
    this.triggered = this.held = 0;
    this.pressedThisFrame = 0;
    this.releasedThisFrame = 0;
  }

  public final void update() {
    // held holds only keys pressed since the previous update, not keys still down from earlier
    // frames.
    this.held = this.pressedThisFrame;
    this.triggered |= this.pressedThisFrame;
    // Release is applied after press, so a key pressed and released in one frame ends up cleared
    // in triggered.
    this.triggered &= ~this.releasedThisFrame;
    this.pressedThisFrame = 0;
    this.releasedThisFrame = 0;
  }

  /**
   * Each SEQUENCES row is {length, progress, done flag, key masks...}; a row whose length keys
   * are held in order sets the done flag, which stays until clearSequence.
   */
  public final void updateSequences() {
    // More than a second since the last advance restarts progress of every sequence.
    if (System.currentTimeMillis() - this.lastSequenceTime >= 1000L) {
      for(int i = 0; i < 8; ++i) {
        SEQUENCES[i][1] = 0;
      }
    }

    for(int i = 0; i < 8; ++i) {
      int[] state = SEQUENCES[i];
      // Completed rows are skipped until clearSequence, and progress is kept while no key is held.
      if (!isSequenceEntered(i)) {
        int step = state[1];
        if (this.held != 0) {
          // advance while the expected key of the sequence is held, restart on any other key
          if ((this.held & state[3 + step]) != 0) {
            ++step;
            state[1] = step;
            // On the last key the done flag is set and progress rewinds for the next entry.
            if (step == state[0]) {
              state[2] = 1;
              state[1] = 0;
            }

            this.lastSequenceTime = System.currentTimeMillis();
          } else {
            state[1] = 0;
          }
        }
      }
    }

  }

  public static boolean isSequenceEntered(int index) {
    return SEQUENCES[index][2] != 0;
  }

  public final boolean hasInput() {
    return this.held != 0;
  }

  public final boolean isHeld(int mask) {
    return (this.held & mask) != 0;
  }

  public static void clearSequence(int index) {
    SEQUENCES[index][2] = 0;
  }

  public final boolean isPressed(int action) {
    return (this.held & KEY_MASKS[action]) != 0;
  }

  public final void clearHeld() {
    this.held = 0;
  }

  public final boolean isTriggered(int action) {
    return (this.triggered & KEY_MASKS[action]) != 0;
  }

  private static int keyToBit(int keyCode) {
    // Linear scan, and the first matching code wins.
    for(int i = 0; i < KEY_BITS.length; ++i) {
      if (keyCode == KEY_BITS[i][0]) {
        return KEY_BITS[i][1];
      }
    }

    return -1;
  }

  static {
    KEY_BITS = new int[][]{{48, 1}, {49, 2}, {50, 4}, {51, 8}, {52, 16}, {53, 32}, {54, 64}, {55, 128}, {56, 256}, {57, 512}, {35, 1024}, {42, 2048}, {-1, 4096}, {-2, 8192}, {-3, 16384}, {-4, 32768}, {-5, 65536}, {9, 131072}, {10, 262144}, {11, 524288}, {12, 1048576}, {-6, 2097152}, {-7, 4194304}, {-8, 8388608}, {-11, 16777216}};
    KEY_MASKS = new int[]{65568, 2048, 1, 4100, 8448, 16400, 32832, 2162720, 4194304, 2097152, 4100, 8448, 16400, 32832, 65568};
    SEQUENCES = new int[][]{{5, 0, 0, 1024, 4, 1, 1, 32}, {5, 0, 0, 1024, 64, 1, 128, 128}, {5, 0, 0, 1024, 4, 1, 1, 4}, {5, 0, 0, 1024, 4, 1, 1, 2}, {5, 0, 0, 1024, 2, 512, 512, 512}, {5, 0, 0, 1024, 4, 1, 1, 128}, {5, 0, 0, 1024, 4, 1, 1, 64}, {5, 0, 0, 1024, 4, 1, 1, 16}};
  }
}
