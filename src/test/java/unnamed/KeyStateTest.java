/*
 * Types cheat codes into a fresh KeyState and checks that RaceCanvas's handleDebugKeys toggles the
 * matching flag only for a complete, unbroken sequence. Both tests hold the canvas lock, so the
 * game's own frames don't run between the typed keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The cheat codes typed on the keypad, as the game loop folds keys and RaceCanvas acts on them. */
@RunWith(EmulatorRunner.class)
public class KeyStateTest {
  /**
   * Each character is its own key code, pressed and released with update and updateSequences after
   * each, so every key counts as one tap; the cheat is acted on once, at the end.
   */
  private static void type(RaceCanvas canvas, KeyState input, String keys) throws Throwable {
    for (char c : keys.toCharArray()) {
      input.pressKey(c);
      input.update();
      input.updateSequences();
      input.releaseKey(c);
      input.update();
      input.updateSequences();
    }
    Game.call(canvas, "handleDebugKeys");
  }

  @Test
  public void cheatSequencesToggleTheirCheatOnlyWhenTypedInOrder() throws Throwable {
    RaceCanvas canvas = Game.menu();
    synchronized (canvas) {
      KeyState input = new KeyState();
      boolean fps = GameMain.showFPS;
      type(canvas, input, "#2005");
      assertEquals(!fps, GameMain.showFPS);
      type(canvas, input, "#2005");
      assertEquals(fps, GameMain.showFPS);
      // a wrong key restarts the sequence
      type(canvas, input, "#2035");
      assertEquals(fps, GameMain.showFPS);
      type(canvas, input, "#2006");
      assertTrue(NitroCheat.enabled);
      type(canvas, input, "#2004");
      assertTrue(RaceRules.autoWin);
      // Set to 16 first, so typing #2002 is seen setting every bit.
      Game.set(Level.getLevel(0), "unlockMask", 16);
      type(canvas, input, "#2002");
      assertEquals(-1, Game.get(Level.getLevel(0), "unlockMask"));
      assertFalse(KeyState.isSequenceEntered(2));
    }
  }

  @Test
  public void aSequenceLeftIdleForASecondStartsOver() throws Throwable {
    RaceCanvas canvas = Game.menu();
    synchronized (canvas) {
      KeyState input = new KeyState();
      boolean shown = (Boolean) Game.get(canvas, "showPosition");
      type(canvas, input, "#20");
      // Idle for more than a second, so 07 alone matches nothing and the flag stays as it was.
      Thread.sleep(1100);
      type(canvas, input, "07");
      assertEquals(shown, Game.get(canvas, "showPosition"));
      type(canvas, input, "#2007");
      assertEquals(!shown, Game.get(canvas, "showPosition"));
    }
  }
}
