/*
 * Checks that the running game's data loads whole: menu items and screens, the level list and its
 * action rows, each language file with its markers and drawable characters, and the fixed-point
 * sin, cos, arcCos and sqrt against java.lang.Math. Each test first waits in Game.menu() for the
 * main menu, and by then the data is loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The data files as the game's own loaders read them back, and the math tables. */
@RunWith(EmulatorRunner.class)
public class DataTest {
  /** String id and the %-markers its caller fills (formatString, buildTitleText). */
  private static final int[][] MARKERS = {{27, 1}, {28, 1}, {43, 1}, {65, 3}, {93, 1}, {95, 1},
      {103, 1}, {119, 1}, {172, 4}, {175, 1}, {201, 1}, {203, 1}, {211, 1}, {213, 1}, {214, 2},
      {260, 3}, {104, 1}, {113, 1}, {114, 1}, {118, 1}};

  @Test
  public void menuScreensAndItemsAreReadWhole() throws Exception {
    MenuController menu = (MenuController) Game.get(Game.menu(), "itemMenu");
    for (int i = 0; i < 170; i++) {
      byte[] item = menu.getItemAt(i);
      // Byte 2 of each item is its own id, so items 0 to 169 sit at the index they name.
      assertEquals("item " + i, (byte) i, item[2]);
      assertTrue("item " + i + " has an action byte", MenuController.hasAction(item));
      assertNotNull("label of item " + i, MenuController.getLabel(item));
    }
    for (int s : new int[] {0, 1, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25,
        26, 27, 28, 29, 30, 31, 32, 34}) {
      byte[] screen = menu.getScreen(s);
      // A screen's first byte is its own id.
      assertEquals(s, screen[0]);
      assertNotNull("title of screen " + s, MenuController.getTitle(screen));
      assertTrue("screen " + s + " lists items", MenuController.slotCount(screen) > 0);
    }
  }

  @Test
  public void levelsAndTheirActionsAreReadWhole() throws Exception {
    Game.menu();
    Level[] levels = (Level[]) Game.get(Level.getLevel(0), "levels");
    byte[][] actions = (byte[][]) Game.get(Level.getLevel(0), "actions");
    assertEquals(31, levels.length);
    assertEquals(4, levels[30].typeId);
    assertNotNull(actions);
    for (byte[] a : actions) {
      assertTrue(a[0] == 0 ? a[1] >= 0 && a[1] < 7 : a[1] >= 0 && a[1] < 30);
    }
    for (int i = 0; i < 30; i++) {
      assertNotNull(GameMain.strings[levels[i].nameId]);
      assertNotNull(GameMain.strings[levels[i].titleId]);
    }
  }

  /** Each language through setLanguage: the whole file, its own texts, markers and glyphs. */
  @Test
  public void everyLanguageLoadsWithItsMarkersAndDrawableCharacters() throws Exception {
    Game.menu();
    Field table = TextRenderer.class.getDeclaredField("charTable");
    table.setAccessible(true);
    // The renderer's glyph table as a string, so that indexOf tells whether a character can be
    // drawn.
    String glyphs = new String((char[]) table.get(null));
    String[] files = {"/english.raw", "/french.raw", "/italian.raw", "/german.raw", "/spanish.raw"};
    String[] language = {"Language", "Langue", "Lingua", "Sprache", "Idioma"};
    for (int l = 0; l < 5; l++) {
      GameMain.setLanguage(l);
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(files[l]));
      // Each file opens with its string count, which must match what setLanguage loaded.
      assertEquals(GameMain.strings.length, in.readInt());
      in.close();
      // String 283 is each language's own word for language, which shows that the file just chosen
      // was the one loaded.
      assertEquals(language[l], GameMain.strings[283]);
      for (String s : GameMain.strings) {
        for (int c = 0; c < s.length(); c++) { // an escape's letter is not drawn
          // Because of the short circuit, only a character with no glyph has to be a backslash,
          // and then c++ skips the escape letter after it; so in a\tb, if the backslash has no
          // glyph, the t is never looked up.
          assertTrue(files[l] + ": " + s,
              glyphs.indexOf(s.charAt(c)) >= 0 || s.charAt(c++) == '\\');
        }
        assertTrue(files[l] + ": " + s, !s.endsWith("\\"));
      }
      for (int[] m : MARKERS) {
        String s = GameMain.strings[m[0]];
        for (int k = 1, at = -1; k <= m[1]; k++) {
          // The first place of each %k must come after the previous marker's, starting past -1, so
          // for {65, 3} string 65 holds %1, %2 and %3 in that order.
          assertTrue(files[l] + " " + m[0] + ": " + s, s.indexOf("%" + k) > at);
          at = s.indexOf("%" + k);
        }
      }
      assertEquals("%1. %2\\t%3 %4", GameMain.strings[172]);
    }
    GameMain.setLanguage(0);
  }

  @Test
  public void mathTablesFollowJavaMath() throws Exception {
    Game.menu();
    // 2048 units are half a turn, so 4096 is a full circle; the range covers negative and
    // second-turn angles, results are scaled by 4096, and the tolerance allows one unit.
    for (int a = -4096; a <= 8192; a += 7) {
      double r = a * Math.PI / 2048;
      assertEquals("sin " + a, 4096 * Math.sin(r), GameMain.sin(a), 1.01);
      assertEquals("cos " + a, 4096 * Math.cos(r), GameMain.cos(a), 1.01);
    }
    for (int v = -4096; v <= 4096; v += 4) {
      double acos = Math.acos(v / 4096.0) * 2048 / Math.PI;
      assertEquals("arcCos " + v, acos, GameMain.arcCos(v), 1.01);
    }
    // v runs 0, 1, 2, 3, 4, 6, 8, 11 and on past Integer.MAX_VALUE, held in a long; the tolerance
    // widens with the root and is about 16.6 at v = 1000000.
    for (long v = 0; v <= Integer.MAX_VALUE; v = v * 5 / 4 + 1) {
      double root = Math.sqrt(v);
      assertEquals("sqrt " + v, root, GameMain.sqrt((int) v), 1 + root / 64);
    }
    assertEquals(-1, GameMain.sqrt(-5));
  }
}
