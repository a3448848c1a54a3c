package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarFile;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game from its jar and JAD (system property "jad") in MicroEmulator, headless on a
 * 240x320 display with RMS in memory, once per test JVM; then runs each test class through the
 * MIDlet's own class loader, so the tests share the running game's classes and resources.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
  private static MIDletClassLoader loader;

  public EmulatorRunner(Class<?> test) throws Exception {
    // The test class is loaded again through the MIDlet's loader, so its statics reach the game's
    // own classes, not copies from the test class path.
    super(boot().loadClass(test.getName()));
  }

  /**
   * One emulator per JVM: later runners reuse the loader, and synchronized keeps two runners from
   * booting it twice.
   */
  private static synchronized MIDletClassLoader boot() throws Exception {
    if (loader == null) {
      // Headless keeps its Common private, so it is read by reflection.
      java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      Common emulator = (Common) field.get(new Headless());
      emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
              new File(System.getProperty("jad")).toURI().toString())),
          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
              false), J2SEDevice.class);
      emulator.initMIDlet(true);
      loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      // This lets the same loader also find the test classes.
      loader.addURL(EmulatorRunner.class.getProtectionDomain().getCodeSource().getLocation());
      // JUnit stays with the test runner's class loader, so the annotations are the runner's own;
      // the loader's lock keeps the game's thread from loading classes meanwhile
      synchronized (loader) {
        disableProcessing();
      }
    }
    return loader;
  }

  /**
   * Every class in the jars holding JUnit and Hamcrest is exempt from the loader's preprocessing.
   * Each must come from a jar file, as a directory cannot be opened as a JarFile.
   */
  private static void disableProcessing() throws Exception {
      for (Class<?> c : new Class<?>[] {org.junit.Test.class, org.hamcrest.Matcher.class}) {
        JarFile jar = new JarFile(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()));
        for (Enumeration<?> e = jar.entries(); e.hasMoreElements(); ) {
          String name = e.nextElement().toString();
          if (name.endsWith(".class")) {
            // Entry names lose ".class" (6 characters) and turn from paths into class names.
            loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
          }
        }
        jar.close();
      }
  }
}
