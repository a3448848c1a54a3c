/*
 * Starting the game through Game.menu must land in menu phase 5, on item-menu screen 9, with level
 * 30 current, whose type is 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartupTest {
  @Test
  public void firstStartReachesTheMainMenuWithTheDemoBehindIt() throws Exception {
    RaceCanvas canvas = Game.menu();
    synchronized (canvas) {
      assertEquals(5, Game.get(canvas, "gamePhase"));
      assertEquals(9, ((ItemMenuScreen) Game.get(canvas, "itemMenu")).screen);
      assertSame(Level.getLevel(30), Game.get(canvas, "currentLevel"));
      assertEquals(4, Level.getLevel(30).typeId);
    }
  }
}
