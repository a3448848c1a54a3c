/*
 * Saves level records to the record store, changes them in memory and reloads them. Level.load
 * returns false after reading a written store, and true when it had to reset instead, which both a
 * deleted store and an empty one cause.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Level records written to the phone's record store and read back. */
@RunWith(EmulatorRunner.class)
public class LevelSaveTest {
  @Test
  public void savedRecordsComeBackAndAMissingStoreResetsThem() throws Exception {
    RaceCanvas canvas = Game.menu();
    synchronized (canvas) {
      Level last = Level.getLevel(30);
      Level.getLevel(3).status = 2;
      Level.getLevel(3).rank = 1;
      Level.getLevel(3).score = 123456;
      last.score = 77;
      Game.set(last, "unlockMask", 0x31);
      assertTrue(Level.save());
      // Changed after saving, so the asserts below pass only if load reads the values back from
      // the store.
      Level.getLevel(3).status = 0;
      Level.getLevel(3).score = 5;
      last.score = 0;
      Game.set(last, "unlockMask", 16);
      assertFalse(Level.load());
      assertEquals(2, Level.getLevel(3).status);
      assertEquals(1, Level.getLevel(3).rank);
      assertEquals(123456, Level.getLevel(3).score);
      assertEquals(77, last.score);
      assertEquals(0x31, Game.get(last, "unlockMask"));

      RecordStore.deleteRecordStore("Buggy3D.sav");
      assertTrue(Level.load());
      // The reset values are a score of -1 and an unlockMask of 16 on the last level.
      assertEquals(-1, Level.getLevel(3).score);
      assertEquals(16, Game.get(last, "unlockMask"));

      // a store made but never written, as when the first save finds the phone full
      Level.getLevel(3).score = 5;
      RecordStore.deleteRecordStore("Buggy3D.sav");
      // The store is created but holds no record.
      RecordStore.openRecordStore("Buggy3D.sav", true).closeRecordStore();
      assertTrue(Level.load());
      assertEquals(-1, Level.getLevel(3).score);
    }
  }
}
