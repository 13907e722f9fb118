import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: MicroEmulator's Headless host starts {@code Midlet} from target/classes
 * with the Siemens device, and GameScreen is reached through the MIDlet's own class loader.
 */
final class Phone {
  /**
   * Key codes as passed to GameScreen.keyPressed. Digit keys are passed as their characters, so
   * tap('9') sends 57.
   */
  static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;

  /**
   * GameScreen as loaded by the MIDlet's class loader, so static fields read through it are the
   * running game's.
   */
  final Class<?> game;
  private final Object screen;

  private Phone(MIDlet midlet) throws Exception {
    game = Class.forName("GameScreen", true, midlet.getClass().getClassLoader());
    screen = call("getInstance");
  }

  /** Starts the MIDlet; record stores of earlier runs are wiped unless keepSaves is set (a restart). */
  static Phone start(boolean keepSaves) throws Exception {
    if (!keepSaves) {
      delete(new File(System.getProperty("user.home"), ".microemulator"));
    }
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--quiet", "--rms", "file", "--device", "device/siemens.xml",
        "--appclasspath", "target/classes", "Midlet"});
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    // Comparing with the MIDlet current before the call catches a start that left an earlier run's
    // MIDlet in place.
    if (midlet == null || midlet == before || !midlet.getClass().getName().equals("Midlet")) {
      throw new IllegalStateException("the MIDlet did not start");
    }
    return new Phone(midlet);
  }

  /** A fresh phone at the main menu; the logos' timers are run out instead of waited for. */
  static Phone atMenu() throws Exception {
    Phone phone = start(false);
    phone.toMenu();
    return phone;
  }

  /** A fresh phone in a new game (New game chosen from the main menu). */
  static Phone inNewGame() throws Exception {
    Phone phone = atMenu();
    phone.tap(FIRE);
    phone.waitFor(() -> phone.i("screen") == 3, 3000);
    return phone;
  }

  void toMenu() {
    // Set on every poll rather than once, so a logo timer started after an earlier write is run
    // out too.
    waitFor(() -> {
      set("logoStartTime", 1);
      return i("screen") == 1;
    }, 5000);
  }

  /**
   * Children go first because File.delete fails on a non-empty folder. A missing file gives null
   * children and a failed delete, both ignored.
   */
  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }

  // ---- keys and time

  void press(int key) {
    invoke("keyPressed", key);
  }

  void release(int key) {
    invoke("keyReleased", key);
  }

  void tap(int key) {
    press(key);
    release(key);
    // The pause gives the game time to act on one key before the next.
    sleep(150);
  }

  void hold(int key, long millis) {
    press(key);
    sleep(millis);
    release(key);
  }

  /**
   * Polls every 20 ms. A timeout throws AssertionError so JUnit reports a failure rather than an
   * error.
   */
  void waitFor(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out after " + millis + " ms");
      }
      sleep(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  // ---- GameScreen's state

  Object get(String name) {
    // Only static fields can be read here, since the target is null.
    try {
      return field(name).get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  int i(String name) {
    Object value = get(name);
    // Booleans read as 1 or 0. Any other field must hold a Number, which is narrowed to int.
    return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
  }

  boolean is(String name) {
    return (Boolean) get(name);
  }

  int[] ints(String name) {
    return (int[]) get(name);
  }

  byte[] bytes(String name) {
    return (byte[]) get(name);
  }

  void set(String name, long value) {
    try {
      Field field = field(name);
      Class<?> type = field.getType();
      // Each primitive type gets its own setter because Field.setInt and the rest refuse
      // narrowing, such as an int into a byte field. Any other type is taken as boolean, with
      // nonzero meaning true.
      if (type == byte.class) {
        field.setByte(null, (byte) value);
      } else if (type == int.class) {
        field.setInt(null, (int) value);
      } else if (type == long.class) {
        field.setLong(null, value);
      } else {
        field.setBoolean(null, value != 0);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** personState of person p, field k (2 place, 3 x, 5 state, 7 friendship). */
  int person(int p, int k) {
    // There are 12 ints per person, so person 6, field 3 is index 75.
    return ints("personState")[p * 12 + k];
  }

  void setPerson(int p, int k, int value) {
    ints("personState")[p * 12 + k] = value;
  }

  /** personStats of person p: 0 food, 1 work, 2 sleep, 6 partner kind. */
  int stat(int p, int k) {
    // There are 7 ints per person, so person 4, field 6 is index 34.
    return ints("personStats")[p * 7 + k];
  }

  void setStat(int p, int k, int value) {
    ints("personStats")[p * 7 + k] = value;
  }

  /** Puts the heroine in a place at x, as if she had walked there. */
  void placeHeroine(int place, int x) {
    // Both her record and currentPlace are set so the two agree.
    setPerson(0, 2, place);
    setPerson(0, 3, x);
    set("currentPlace", place);
  }

  Object call(String name, Object... args) {
    try {
      // The first declared method with this name and argument count is called. Overloads with the
      // same count are not told apart.
      for (Method method : game.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == args.length) {
          method.setAccessible(true);
          return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : screen, args);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    throw new IllegalArgumentException(name);
  }

  private void invoke(String name, int key) {
    try {
      // getMethod finds public methods, inherited ones included.
      game.getMethod(name, int.class).invoke(screen, key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private Field field(String name) throws NoSuchFieldException {
    // getDeclaredField sees only GameScreen's own fields, not inherited ones.
    Field field = game.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
