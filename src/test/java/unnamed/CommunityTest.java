package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtatec.FourWheelX3D.FourWheelX3D;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The operator community (community JAD: SPR), driven through the menus with the phone's keys.
 * The methods run in name order on one game: the player registers before the later flows.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
  private static RaceCanvas canvas;
  private static ItemMenuScreen menu;

  @Test
  public void a_startUpReachesTheCommunityStatusScreen() throws Exception {
    // Start-up has 60 seconds to reach the status screen.
    long end = System.currentTimeMillis() + 60000;
    while (menu == null || menu.screen != 27) {
      assertTrue("no community screen", System.currentTimeMillis() < end);
      canvas = (RaceCanvas) Game.get(FourWheelX3D.instance, "game");
      menu = canvas == null ? null : (ItemMenuScreen) Game.get(canvas, "itemMenu");
      Thread.sleep(100);
    }
    assertEquals(0, Game.get(canvas, "gamePhase"));
    assertEquals(3, GameMain.getCommunityStatus()); // not registered yet
    assertEquals("Join SPR community", MenuController.getLabel(menu.getItemAt(169)));
  }

  @Test
  public void b_aNameTheClientRefusesReachesItsErrorScreen() throws Exception {
    choose(129); // Register
    await(30);
    choose(131); // fire on the empty name field
    await(31);
    assertEquals(4, GameMain.getRequestStatus());
    assertEquals("This name is not valid.", MenuController.getLabel(menu.getItemAt(14)));
    choose(14);
    await(30);
  }

  @Test
  public void c_registerANameAndThenChangeIt() throws Exception {
    type(131, "23", 132, "12"); // multi-tap: A, D; then the number
    await(9);
    assertEquals(5, Game.get(canvas, "gamePhase"));
    assertEquals("AD", GameMain.getCommunityData());
    hub(141); // Name
    await(30);
    type(131, "45", 132, "12");
    assertEquals(6, GameMain.getRequestStatus());
    assertEquals("GJ", GameMain.getCommunityData());
    key(-7);
    await(23);
    choose(141); // a change the client refuses clears the name the game holds
    await(30);
    choose(131);
    await(31);
    assertEquals(null, GameMain.getCommunityData());
    choose(14);
    await(30);
    key(-7);
    await(23);
  }

  @Test
  public void d_sendingTheScoreReturnsItsAddress() throws Exception {
    mainMenu();
    choose(40); // Career, the first section, its first course, its info, the first car
    await(18);
    choose(108);
    await(12);
    choose(47);
    await(11);
    choose(133);
    await(22);
    choose(160);
    for (int i = 0; ((RaceRules) Level.currentType).track.currentMode != 1; i++) {
      assertTrue("no race", i < 300);
      Thread.sleep(100);
    }
    for (char c : "#6077".toCharArray()) { // the game's own win-now key sequence
      key(c);
    }
    await(19);
    choose(112); // Continue, to the text of the first medal's unlocks
    await(1);
    choose(1);
    await(31);
    assertEquals("Score sent: 30", MenuController.getTitle(menu.currentScreen()));
    assertEquals("http://localhost/community/scores?name=GJ&score=30&lang=EN",
        MenuController.getLabel(menu.getItemAt(14)));
    assertEquals(30, GameMain.getCommunityCode());
    int saved = 0;
    // Polled for up to 2 seconds.
    for (int i = 0; saved != 30 && i < 20; i++) { // the client saves it after answering
      Thread.sleep(100);
      RecordStore store = RecordStore.openRecordStore("communityData", false);
      // The int at offset 0 of the store's first record.
      saved = GameMain.readInt(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()), 0);
      store.closeRecordStore();
    }
    assertEquals(30, saved);
  }

  @Test
  public void e_theLeaderboardListsTheNamesAndScores() throws Exception {
    hub(138);
    await(28);
    String row = MenuController.getLabel(menu.getItemAt(32));
    assertTrue(row, row.startsWith("1. GJ\\t") && row.endsWith(" 30"));
    assertEquals(2, MenuController.getLabelId(menu.getItemAt(33))); // rows with no score hide
    assertEquals("Your rank: 1", MenuController.getLabel(menu.getItemAt(37)));
  }

  @Test
  public void f_theListShowsThePlayersOnline() throws Exception {
    hub(140);
    await(31);
    assertEquals("Players online:\n\nGJ", MenuController.getLabel(menu.getItemAt(14)));
  }

  @Test
  public void g_buyingCreditsAnswersUnpaid() throws Exception {
    hub(139);
    await(29);
    choose(127); // 10 credits, where the cursor starts
    await(31);
    assertEquals(3, GameMain.getItemStatus());
    assertEquals("Connection failed. Please try again later.", MenuController.getLabel(menu.getItemAt(14)));
  }

  private static void hub(int item) throws Exception {
    mainMenu();
    choose(39);
    await(23);
    choose(item);
  }

  /** Back to the main menu, once it takes keys. */
  private static void mainMenu() throws Exception {
    for (int i = 0; menu.screen != 9; i++) {
      assertTrue(i < 5);
      // a dialog with a link leaves by its item, others by the back key
      key(menu.screen == 31 && menu.getItemAction(14) == 1 ? -5 : -7);
    }
    // The main menu takes keys only once this flag is set.
    while (!menu.lowTimeWarning) {
      Thread.sleep(100);
    }
  }

  /** Moves the cursor down to the item and presses fire on it. */
  private static void choose(int item) throws Exception {
    // The low byte of the item's third field is its id; at most 12 presses down.
    for (int i = 0; (menu.currentItem()[2] & 0xFF) != item; i++) {
      assertTrue("no item " + item + " on screen " + menu.screen, i < 12);
      key(-2);
    }
    key(-5);
  }

  /** Types keys into text fields (item, digit keys, item, ...), then presses fire. */
  private static void type(Object... fields) throws Exception {
    for (int f = 0; f < fields.length; f += 2) {
      for (int i = 0; (menu.currentItem()[2] & 0xFF) != (Integer) fields[f]; i++) {
        assertTrue(i < 3);
        key(-2);
      }
      for (char c : ((String) fields[f + 1]).toCharArray()) {
        key(c);
      }
    }
    key(-5);
  }

  /** A key press, and the frame that takes it. */
  private static void key(int code) throws Exception {
    KeyState input = (KeyState) Game.get(canvas, "input");
    Game.press(canvas, code);
    // Waits until a frame has consumed the press.
    while (((Integer) Game.get(input, "pressedThisFrame")).intValue() != 0) {
      Thread.sleep(20);
    }
    synchronized (canvas) {
      // the frame that took the key holds the canvas until it is done
    }
  }

  private static void await(int screen) throws Exception {
    // Up to 20 seconds for the screen.
    for (int i = 0; menu.screen != screen; i++) {
      assertTrue("screen " + menu.screen + ", not " + screen, i < 200);
      Thread.sleep(100);
    }
  }
}
