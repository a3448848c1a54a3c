package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

/** GameMain's text entry and its small helpers, in the running game. */
@RunWith(EmulatorRunner.class)
public class GameMainTest {
  /** One 50 ms frame of the text field with the key held, then one with nothing. */
  private static void tap(int field, KeyState keys, int keyCode, int frames) {
    // The key is pressed once, then frames more passes follow with no new press; tap(.., 20) is
    // the pause that commits a pending letter.
    keys.pressKey(keyCode);
    keys.update();
    GameMain.updateTextInput(field, keys);
    for (int i = 0; i < frames; i++) {
      keys.update();
      GameMain.updateTextInput(field, keys);
    }
  }

  @Test
  public void multiTapCyclesLettersCommitsOnPauseOrOtherKeyAndEdits() throws Exception {
    RaceCanvas canvas = Game.menu();
    synchronized (canvas) {
      KeyState keys = new KeyState();
      int field = GameMain.allocTextInput();
      // The field has room for four characters, so the fifth key below is dropped.
      GameMain.setTextCapacity(field, 4);
      // Key 50 ('2') cycles a, b, c, 2 and back to a; the field starts in capitals.
      tap(field, keys, 50, 0); // a
      tap(field, keys, 50, 0); // b
      tap(field, keys, 50, 0); // c
      tap(field, keys, 50, 0); // 2
      tap(field, keys, 50, 0); // a again
      tap(field, keys, 51, 0); // another key: d after A
      assertEquals("AD", GameMain.getTextContent(field));
      tap(field, keys, 42, 20); // lower case from here, the pending d too; a pause commits it
      tap(field, keys, 51, 0); // so the same key starts a new letter
      assertEquals("Add", GameMain.getTextContent(field));
      tap(field, keys, 48, 0);
      tap(field, keys, 35, 0); // over capacity: dropped
      assertEquals("Add0", GameMain.getTextContent(field));
      // Two lefts from the end put the cursor on index 2, the second d, so Add0 becomes Ad0.
      tap(field, keys, -3, 0);
      tap(field, keys, -3, 0);
      tap(field, keys, -8, 0); // clear deletes under the cursor
      assertEquals("Ad0", GameMain.getTextContent(field));
      GameMain.setTextMode(field, 1);
      tap(field, keys, 50, 0);
      assertEquals("Ad2", GameMain.getTextContent(field)); // written over the character there
      assertEquals(-1, GameMain.freeTextInput(field));

      // a move or a clear ends a pending letter, and the next key starts a new one where it stands
      int name = GameMain.allocTextInput();
      GameMain.setTextCapacity(name, 4);
      tap(name, keys, 50, 0);
      tap(name, keys, -4, 0); // right, past the pending a
      tap(name, keys, 51, 0);
      assertEquals("AD", GameMain.getTextContent(name));
      tap(name, keys, -8, 0); // the pending d cleared
      tap(name, keys, 53, 0);
      assertEquals("AJ", GameMain.getTextContent(name));
      GameMain.freeTextInput(name);
    }
  }

  @Test
  public void wrapFormatAndPoolHelpers() throws Exception {
    // Bounds are inclusive: 0..9 is 10 wide, so 23 - 20 = 3 and -3 + 10 = 7; 2048 is one past 2047
    // and wraps to -2048.
    assertEquals(3, GameMain.wrapAngle(23, 0, 9));
    assertEquals(7, GameMain.wrapAngle(-3, 0, 9));
    assertEquals(-2048, GameMain.wrapAngle(2048, -2048, 2047));
    // wrapOffset answers what wrapAngle adds: -20, +10, and 0 inside the range.
    assertEquals(-20, GameMain.wrapOffset(23, 0, 9));
    assertEquals(10, GameMain.wrapOffset(-3, 0, 9));
    assertEquals(0, GameMain.wrapOffset(5, 0, 9));

    assertEquals(0, TextRenderer.wrapText("", 100).length);

    StringBuffer text = new StringBuffer("%2 and %1");
    GameMain.substituteTwo(text, "one", "two");
    assertEquals("two and one", text.toString());
    // 3723450 ms is 62 min 3.45 s: minutes do not wrap at 60, and the last field is hundredths.
    String time = GameMain.formatTime(3723450);
    assertEquals(GameMain.formatString(260, "62", "03", "45", null), time);
    // A negative time shows question marks.
    assertEquals(GameMain.formatString(260, "??", "??", "??", null), GameMain.formatTime(-1));

    // The pool holds 10 vectors, so the eleventh request gets null.
    FixedVector[] taken = new FixedVector[10];
    for (int i = 0; i < 10; i++) {
      taken[i] = GameMain.acquireVector3(i, 0, 0);
      for (int j = 0; j < i; j++) {
        assertNotSame(taken[j], taken[i]);
      }
    }
    assertNull(GameMain.acquireVector3Blank());
    // A released vector is the next one handed out; the copy takes taken[9]'s x of 9.
    GameMain.releaseVector3(taken[4]);
    FixedVector again = GameMain.copyVector3(taken[9]);
    assertSame(taken[4], again);
    assertEquals(9, again.x);
    // All are returned, as later tests share this pool.
    for (FixedVector v : taken) {
      GameMain.releaseVector3(v);
    }
  }
}
