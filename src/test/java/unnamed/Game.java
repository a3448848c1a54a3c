package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reaches into the game that EmulatorRunner started: its canvas, and private members by name. */
final class Game {
  private Game() {}

  /**
   * The running game at its main menu (screen 9): on a first start, fire picks the language and
   * answers the sound prompt, and then the game plays its splash screens on its own.
   */
  static RaceCanvas menu() throws Exception {
    long end = System.currentTimeMillis() + 60000;
    RaceCanvas canvas = null;
    while (canvas == null || ((Integer) get(canvas, "gamePhase")).intValue() != 5
        || ((ItemMenuScreen) get(canvas, "itemMenu")).screen != 9) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the game did not reach its main menu");
      }
      canvas = (RaceCanvas) get(FourWheelX3D.instance, "game");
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
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Field field(Class<?> type, String name) throws Exception {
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
