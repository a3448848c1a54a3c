package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Reaches into the game that EmulatorRunner started: its canvas, and private members by name. */
final class Game {
  private Game() {}

  /**
   * The running game at its main menu (screen 9): on a first start, fire picks the language and
   * answers the sound prompt, and then the game plays its splash screens on its own.
   */
  static RaceCanvas menu() throws Exception {
    // This allows up to 60 s, as a first start shows prompts and splash screens.
    long end = System.currentTimeMillis() + 60000;
    RaceCanvas canvas = null;
    while (canvas == null || ((Integer) get(canvas, "gamePhase")).intValue() != 5
        || ((ItemMenuScreen) get(canvas, "itemMenu")).screen != 9) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the game did not reach its main menu");
      }
      // The canvas is read again on each pass, since the game sets it only once it has started.
      canvas = (RaceCanvas) get(FourWheelX3D.instance, "game");
      // Fire is sent only in phase 0, the first start's choices; the later phases reach the menu
      // by themselves.
      if (canvas != null && get(canvas, "itemMenu") != null
          && ((Integer) get(canvas, "gamePhase")).intValue() == 0) {
        press(canvas, -5);
      }
      Thread.sleep(100);
    }
    return canvas;
  }

  /** A key pressed for a moment, as the emulator's keyboard sends it, then released. */
  static void press(RaceCanvas canvas, int keyCode) throws Exception {
    // Each half lasts 120 ms, longer than a 50 ms frame, so the game's loop sees the key down and
    // then up.
    canvas.keyPressed(keyCode);
    Thread.sleep(120);
    canvas.keyReleased(keyCode);
    Thread.sleep(120);
  }

  static Object get(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  static void set(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }

  /** Calls a method declared by the target's class (or a superclass) with the given arguments. */
  static Object call(Object target, String name, Object... args) throws Exception {
    // The first method with this name and argument count wins, searching from the class upward;
    // overloads with equal counts are not told apart.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          // a method handle, as Method.invoke soon spins an accessor class the MIDlet loader lacks
          MethodHandle h = MethodHandles.lookup().unreflect(m);
          try {
            // A static method takes no receiver.
            return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
          } catch (Throwable t) {
            // Anything thrown, errors too, comes out as one checked exception.
            throw new InvocationTargetException(t);
          }
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * One key through the frame's input step, as RaceCanvas.run takes it: pressed, handled,
   * released. In the menus' phase the main menu takes keys only once it has slid in.
   */
  static void key(RaceCanvas canvas, int code) throws Exception {
    ItemMenuScreen menu = (ItemMenuScreen) get(canvas, "itemMenu");
    // On screen 9 in phase 5, lowTimeWarning turning true marks the menu ready for keys, within 5
    // s; other screens are keyed at once.
    for (long end = System.currentTimeMillis() + 5000;
        ((Integer) get(canvas, "gamePhase")).intValue() == 5 && menu.screen == 9 && !menu.lowTimeWarning; ) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the main menu takes no keys");
      }
      Thread.sleep(20);
    }
    KeyState input = (KeyState) get(canvas, "input");
    // Press, handling and release happen together under the canvas lock.
    synchronized (canvas) {
      input.pressKey(code);
      // The update after each change makes it the state processPhaseInput reads, and the second
      // update clears it again.
      input.update();
      call(canvas, "processPhaseInput");
      input.releaseKey(code);
      input.update();
    }
  }

  /** Down the menu to the item, then fire on it. */
  static void pick(RaceCanvas canvas, int item) throws Exception {
    ItemMenuScreen menu = (ItemMenuScreen) get(canvas, "itemMenu");
    // & 0xFF reads the item number unsigned, as items above 127 are stored as negative bytes; -2
    // moves down.
    while ((menu.currentItem()[2] & 0xFF) != item) {
      key(canvas, -2);
    }
    key(canvas, -5);
  }

  /** n race frames as RaceCanvas.run plays them: the update, then the frame drawn. */
  static void frames(RaceCanvas canvas, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      call(canvas, "updateRace");
      call(canvas, "renderFrame", get(canvas, "screenGraphics"), Boolean.TRUE);
    }
  }

  private static Field field(Class<?> type, String name) throws Exception {
    // The search runs from the class upward, so a field in a subclass hides one of the same name
    // above it.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
