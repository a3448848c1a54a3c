package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.FourWheelX3D.FourWheelX3D;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Walks the menu by keys through the frame's own input step (KeyState + processPhaseInput), as
 * the game loop does, painting every screen reached: first start, then every screen in each
 * language, and the race's pause, in-race info, results and hint screens.
 */
@RunWith(EmulatorRunner.class)
public class MenuWalkTest {
  /**
   * walk tells a row's entries apart by range: 0-169 is a menu item, 1000 and up a key sent
   * through the emulator keyboard, anything else a key code for Game.key.
   */
  private static final int RACE = -1;
  private static final int FIRE = -5;
  private static final int LSK = -6;
  private static final int BACK = -7;
  private static final int CHEAT = 1000; // + key code: the game's win cheat, # 6 0 7 7
  /** Each row: the screen reached (RACE: the race runs), then menu items to pick or keys. */
  private static final int[][] MENU = {
      {0, 43}, {9, BACK}, {16, 41}, {16, 99}, {16, 94}, {16, 96}, {16, 100}, {8, 97},
      {16, BACK}, {10, 98}, {16, 12}, {9, BACK}, {18, 40}, {12, 108}, {11, 47}, {22, FIRE},
      {11, BACK}, {12, BACK}, {18, BACK}, {13, 109}, {18, BACK}, {14, 110}, {18, BACK}, {15, 111},
      {18, BACK}, {9, BACK}};
  private static final int[][] RACES = {
      {RACE, 40, 108, 47, 133, 160}, {17, LSK}, {16, 102}, {17, BACK}, {RACE, BACK},
      {11, BACK}, {RACE, BACK}, {17, LSK}, {12, 101}, {RACE, 47, 133, 160},
      {19, CHEAT + '#', CHEAT + '6', CHEAT + '0', CHEAT + '7', CHEAT + '7'}, {1, 112}, {12, 1},
      {9, BACK, BACK}, {RACE, 45}, {17, LSK}, {RACE, 105}, {17, LSK}, {9, 7}};

  private RaceCanvas canvas;
  private ItemMenuScreen menu;
  /**
   * This is the emulator's display size.
   */
  private final Image image = Image.createImage(240, 320);

  @Test
  public void firstStartThenEveryScreenInEveryLanguage() throws Exception {
    long end = System.currentTimeMillis() + 30000;
    // The test waits up to 30 s for the language screen, 8.
    while (canvas == null || menu == null || menu.screen != 8) {
      assertTrue("language choice at first start", System.currentTimeMillis() < end);
      Thread.sleep(50);
      canvas = (RaceCanvas) Game.get(FourWheelX3D.instance, "game");
      menu = canvas == null ? null : (ItemMenuScreen) Game.get(canvas, "itemMenu");
    }
    Thread.sleep(100);
    assertEquals(2, menu.getLabelIdOf(26)); // no way back before a language is chosen
    // Item 29 sets German, checked by string 283 below; 27, 28, 30 and 31 are walked later.
    for (int i = 0; (menu.currentItem()[2] & 0xFF) != 29; i++) {
      assertTrue(i < 5);
      Game.press(canvas, -2);
    }
    Game.press(canvas, FIRE);
    while (menu.screen != 34) {
      assertTrue("sound prompt", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    assertEquals("Sprache", GameMain.strings[283]);
    Game.menu();
    walk(MENU);
    openByCall();
    walk(RACES);
    for (int language : new int[] {27, 28, 30, 31}) {
      walk(new int[][] {{8, 41, 97, language}, {9, BACK, BACK}});
      walk(MENU);
      openByCall();
    }
  }

  /** Screens no key reaches here, opened by the calls the code makes. */
  private void openByCall() throws Exception {
    synchronized (canvas) {
      menu.togglePlayMode(); // the sound prompt of every start
      menu.showCountdown(10000);
      paint(34);
      menu.showMessage(209, 210); // the dialog, as quick race opens it with no course open
      paint(31);
      // introDone is cleared so ensureIntro shows screen 20 again.
      Game.set(menu, "introDone", Boolean.FALSE);
      menu.ensureIntro(); // the notice after a failed first save
      paint(20);
      menu.exitMenu(true);
    }
  }

  private void walk(int[][] rows) throws Exception {
    for (int[] row : rows) {
      for (int i = 1; i < row.length; i++) {
        if (row[i] >= 0 && row[i] < 170) {
          // The item must be found within 12 downs on this screen.
          for (int n = 0; (menu.currentItem()[2] & 0xFF) != row[i]; n++) {
            assertTrue("item " + row[i] + " on screen " + menu.screen, n < 12);
            Game.key(canvas, -2);
          }
          Game.key(canvas, FIRE);
        } else if (row[i] >= CHEAT) {
          Game.press(canvas, row[i] - CHEAT); // held keys, which the game loop folds in itself
        } else {
          Game.key(canvas, row[i]);
        }
      }
      long end = System.currentTimeMillis() + 20000;
      // A RACE row waits for phase 2; any other row waits for phase 5 on its screen, up to 20 s.
      while (row[0] == RACE ? phase() != 2 : phase() != 5 || menu.screen != row[0]) {
        assertTrue("reached " + row[0] + ", at " + menu.screen, System.currentTimeMillis() < end);
        Thread.sleep(50);
        // Only the leading run of cheat keys is sent again.
        for (int i = 1; i < row.length && row[i] >= CHEAT; i++) {
          Game.press(canvas, row[i] - CHEAT); // again, until the countdown is over
        }
      }
      if (row[0] != RACE) {
        paint(row[0]);
      }
    }
  }

  private int phase() throws Exception {
    return ((Integer) Game.get(canvas, "gamePhase")).intValue();
  }

  /** Paints the screen as the frame does (an exception fails the test) and checks the text fits. */
  private void paint(int screen) throws Exception {
    synchronized (canvas) {
      assertEquals(screen, menu.screen);
      menu.paint(image.getGraphics());
      // Titles and labels are measured against the list's width.
      int width = ((Integer) Game.get(menu, "listWidth")).intValue();
      byte[] s = menu.currentScreen();
      String[] title = GameMain.splitStrings(MenuController.getTitleId(s), width);
      // A title may wrap to at most four lines.
      assertTrue("title of " + screen, title.length <= 4);
      // Item numbers begin at byte 12 of a screen; a screen whose byte 4 is 2 has its labels
      // skipped.
      for (int i = 12; i < s.length && s[4] != 2; i++) {
        byte[] item = menu.getItem(s[i]);
        String label = MenuController.getLabel(item);
        // A label with id 2 or a nonzero byte 7 is exempt from the width check.
        assertTrue(screen + ": " + label, MenuController.getLabelId(item) == 2 || item[7] != 0
            || TextRenderer.textWidth(label) <= width);
      }
    }
  }
}
