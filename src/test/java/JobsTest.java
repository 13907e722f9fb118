/*
 * Drives the running game through Phone, one test per job, by feeding key presses and reading or
 * writing GameScreen's static fields by reflection. Most tests first put the game into a chosen
 * state directly (placeHeroine, set, setPerson, setStat) and then tap FIRE to trigger the action
 * under test. The game advances on its own, so waitFor polls a condition with a deadline, and
 * fixed Phone.sleep pauses let a value settle before checking that it no longer changes. The two
 * private helpers reach into SoundPlayer to tell whether music is really playing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of ../shared/JOBS.md, run through the MIDlet in MicroEmulator. */
public class JobsTest {

  /**
   * Loads SoundPlayer through the game's class loader so the fields read belong to the class the
   * running MIDlet uses. Returns the player held by the object in the static field playing, or
   * null when nothing is current, so callers must handle null.
   */
  private static Object player(Phone phone) throws Exception {
    Class<?> sound = Class.forName("SoundPlayer", true, phone.game.getClassLoader());
    java.lang.reflect.Field playing = sound.getDeclaredField("playing");
    playing.setAccessible(true);
    Object current = playing.get(null);
    if (current == null) {
      return null;
    }
    java.lang.reflect.Field player = sound.getDeclaredField("player");
    player.setAccessible(true);
    return player.get(current);
  }

  /**
   * True only when a player exists and its state is STARTED, so a created but stopped or closed
   * player counts as silent. Reflection failures are rethrown unchecked so this can sit inside
   * waitFor's BooleanSupplier lambdas.
   */
  private static boolean musicPlays(Phone phone) {
    try {
      Object player = player(phone);
      return player != null && ((Player) player).getState() == Player.STARTED;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void job01Start() throws Exception {
    Phone phone = Phone.start(false);
    // The clock starts right after the MIDlet starts, so both logo phases are measured from
    // launch.
    long start = System.currentTimeMillis();
    assertEquals(0, phone.i("screen"));
    assertTrue(phone.is("showLogo"));
    phone.waitFor(() -> !phone.is("showLogo"), 5000);
    long firmLogo = System.currentTimeMillis() - start;
    // The first logo must stay for more than 2500 ms, and screen stays 0 while the loading phase
    // follows it.
    assertTrue(firmLogo > 2500);
    assertEquals(0, phone.i("screen"));
    assertEquals("Loading...", ((String[]) phone.get("uiTexts"))[14]);
    phone.waitFor(() -> phone.i("screen") == 1, 5000);
    // The loading phase is timed from the end of the first logo and must also last more than 2500
    // ms before screen 1 (the menu) appears.
    assertTrue(System.currentTimeMillis() - start - firmLogo > 2500);
    assertNotNull(phone.get("objectsImage"));
    assertNotNull(((Object[]) phone.get("girlImages"))[6]);
    assertEquals(870, ((int[]) Class.forName("SpriteRenderer", true, phone.game.getClassLoader())
        .getField("end").get(null)).length);
    // Music has to start within 3 s of reaching the menu.
    phone.waitFor(() -> musicPlays(phone), 3000);
  }

  @Test
  public void job02MainMenu() throws Exception {
    Phone phone = Phone.atMenu();
    assertEquals(1, phone.i("menuCursor"));
    // Six DOWN taps from 1 stop at 5, so the cursor is clamped at the last item rather than
    // wrapping.
    for (int i = 0; i < 6; i++) {
      phone.tap(Phone.DOWN);
    }
    assertEquals(5, phone.i("menuCursor"));
    // Six UP taps stop at 1, not 0, because item 0 cannot be reached without a save.
    for (int i = 0; i < 6; i++) {
      phone.tap(Phone.UP);
    }
    assertEquals("no Continue without a save", 1, phone.i("menuCursor"));
    // From item 1, two DOWN taps reach item 3, and FIRE opens menu level 2.
    phone.tap(Phone.DOWN);
    phone.tap(Phone.DOWN);
    phone.tap(Phone.FIRE);
    assertEquals("Help", 2, phone.i("menuLevel"));
    // The left soft key closes Help, and on the next item it also selects, opening About.
    phone.tap(Phone.SOFT_LEFT);
    phone.tap(Phone.DOWN);
    phone.tap(Phone.SOFT_LEFT);
    assertEquals("About by left soft", 3, phone.i("menuLevel"));
    phone.tap(Phone.SOFT_LEFT);
    // The last item (5) closes the game: the wait ends once the current MIDlet is no longer of
    // class Midlet.
    phone.tap(Phone.DOWN);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Midlet"), 3000);
  }

  @Test
  public void job03Sound() throws Exception {
    Phone phone = Phone.atMenu();
    phone.waitFor(() -> musicPlays(phone), 3000);
    // The first player is kept so the test can later check it was closed when a new one replaced
    // it.
    Player first = (Player) player(phone);
    // Item 2 opens menu level 1, where each FIRE toggles sound: off here, then on at the next
    // FIRE, then off again.
    phone.tap(Phone.DOWN);
    phone.tap(Phone.FIRE);
    assertEquals(1, phone.i("menuLevel"));
    phone.tap(Phone.FIRE);
    assertFalse(musicPlays(phone));
    assertFalse((Boolean) Class.forName("SoundPlayer", true, phone.game.getClassLoader())
        .getMethod("isSoundEnabled").invoke(null));
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> musicPlays(phone), 3000);
    assertEquals("the player it replaced is closed", Player.CLOSED, first.getState());
    // Sound is left off, so the save written when leaving a game holds sound off for the restart
    // below.
    phone.tap(Phone.FIRE);
    phone.tap(Phone.SOFT_LEFT);
    assertEquals(0, phone.i("menuLevel"));
    // Item 1 starts a game, and the left soft key then leaves it again, which writes the save read
    // after the restart.
    phone.tap(Phone.UP);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("screen") == 3, 3000);
    phone.tap(Phone.SOFT_LEFT);

    // Passing true keeps the record stores, so the restarted MIDlet reads the setting saved above.
    // The 500 ms pause gives music time to start if the setting had not been kept.
    Phone restarted = Phone.start(true);
    restarted.toMenu();
    Phone.sleep(500);
    assertFalse("sound off read back from the save", musicPlays(restarted));
    // Turning sound on from the menu in the restarted game starts music again.
    restarted.tap(Phone.DOWN);
    restarted.tap(Phone.FIRE);
    restarted.tap(Phone.FIRE);
    restarted.waitFor(() -> musicPlays(restarted), 3000);
  }

  @Test
  public void job04Help() throws Exception {
    Phone phone = Phone.atMenu();
    phone.tap(Phone.DOWN);
    phone.tap(Phone.DOWN);
    phone.tap(Phone.FIRE);
    assertEquals(2, phone.i("menuLevel"));
    // Pages 0 to 6 follow one another on the right soft key, and the seventh tap wraps back to
    // page 0.
    for (int page = 0; page < 7; page++) {
      assertEquals(page, phone.i("helpPage"));
      phone.tap(Phone.SOFT_RIGHT);
    }
    assertEquals("after the last page comes the first", 0, phone.i("helpPage"));
    assertEquals("4/6: walk  5: act, talk", ((String[]) phone.get("menuTexts"))[4]);
    phone.tap(Phone.SOFT_LEFT);
    assertEquals(0, phone.i("menuLevel"));
  }

  @Test
  public void job05About() throws Exception {
    Phone phone = Phone.atMenu();
    // Three DOWN taps from item 1 reach item 4, which opens About (menu level 3).
    for (int i = 0; i < 3; i++) {
      phone.tap(Phone.DOWN);
    }
    phone.tap(Phone.FIRE);
    assertEquals(3, phone.i("menuLevel"));
    assertEquals("Flat Life", ((String[]) phone.get("uiTexts"))[9]);
    phone.tap(Phone.SOFT_LEFT);
    assertEquals(0, phone.i("menuLevel"));
  }

  @Test
  public void job06NewGame() throws Exception {
    Phone phone = Phone.inNewGame();
    assertEquals(429, phone.ints("placeOffsets")[31]);
    byte[] homes = phone.bytes("homePlaces");
    // Field 1 of each of the 22 people must equal that person's entry in homePlaces at the start.
    for (int p = 0; p < 22; p++) {
      assertEquals(homes[p], phone.person(p, 1));
    }
    assertEquals(3, phone.i("currentPlace"));
    assertEquals(0, phone.i("mode"));
    // The bag starts with a single entry, item 14 with a count of 26.
    assertArrayEquals(new byte[] {14}, phone.bytes("bagIds"));
    assertArrayEquals(new byte[] {26}, phone.bytes("bagCounts"));
    assertEquals(80, phone.bytes("questData").length);

    // a game with partners listed, counters raised and a person's menu open, left for the menu
    phone.set("questCount", 20);
    phone.bytes("questHistory")[3] = 7;
    phone.set("performCount", 3);
    phone.set("rejectCount", 6);
    phone.set("personMenuOpen", 1);
    // The left soft key leaves the game and FIRE starts a new one. The asserts then show that a
    // new game resets the counters, the quest history and the open person menu instead of keeping
    // the earlier values.
    phone.tap(Phone.SOFT_LEFT);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("screen") == 3, 3000);
    // A short pause lets the new game finish setting its state before it is read.
    Phone.sleep(300);
    assertEquals(0, phone.i("questCount"));
    assertEquals(0, phone.bytes("questHistory")[3]);
    assertEquals(0, phone.i("performCount") + phone.i("rejectCount"));
    assertFalse(phone.is("personMenuOpen"));
    assertEquals(0, phone.i("mode"));
  }

  @Test
  public void job07Walking() throws Exception {
    Phone phone = Phone.inNewGame();
    // Field 3 is the heroine's x, and holding RIGHT must move her more than 20 units and scroll
    // the camera.
    int x = phone.person(0, 3);
    phone.press(Phone.RIGHT);
    phone.waitFor(() -> phone.person(0, 3) > x + 20, 2000);
    phone.waitFor(() -> phone.i("cameraX") > 0, 2000);
    // The 200 ms pause lets the last step finish; a position that stays the same over a further
    // 500 ms proves she stopped.
    phone.release(Phone.RIGHT);
    Phone.sleep(200);
    int stopped = phone.person(0, 3);
    Phone.sleep(500);
    assertEquals("she stops when the key is let go", stopped, phone.person(0, 3));
    phone.press(Phone.RIGHT);
    // With RIGHT still held she comes to rest at 450 − 20 = 430 and stays there, then walking LEFT
    // stops at 10 with the camera back at 0.
    phone.waitFor(() -> phone.person(0, 3) == 450 - 20, 8000);
    Phone.sleep(300);
    assertEquals("she stays inside the room", 450 - 20, phone.person(0, 3));
    phone.release(Phone.RIGHT);
    phone.press(Phone.LEFT);
    phone.waitFor(() -> phone.person(0, 3) == 10, 8000);
    phone.waitFor(() -> phone.i("cameraX") == 0, 2000);
    phone.release(Phone.LEFT);
  }

  @Test
  public void job08Doors() throws Exception {
    Phone phone = Phone.inNewGame();
    // Standing at x 25 in place 3, FIRE goes through a door to place 0, and FIRE again comes back.
    // The 200 ms pause lets the first change of place finish first.
    phone.placeHeroine(3, 25);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("currentPlace") == 0, 2000);
    Phone.sleep(200);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("currentPlace") == 3, 2000);

    // flat 8 (door 13 on floor 1) is empty: locked, until she holds its key
    phone.placeHeroine(4, 630);
    // At the locked door she stays in place 4 and stateCode is set to 4.
    phone.tap(Phone.FIRE);
    assertEquals(4, phone.i("stateCode"));
    assertEquals(4, phone.i("currentPlace"));
    // FIRE at place 12, x 275, picks up the key, after which the same door at x 630 opens into
    // place 8.
    phone.placeHeroine(12, 275);
    phone.tap(Phone.FIRE);
    phone.placeHeroine(4, 630);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("currentPlace") == 8, 2000);

    // flat 5 is open (its owner is in); its bedroom door leads to place 31 and back
    phone.placeHeroine(4, 210);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("currentPlace") == 5, 2000);
    phone.ints("personAction")[2] = 6; // she last sat in flat 6
    // The bedroom door is at x 355 in place 5. personAction[2] goes from 6 to 5 because the
    // bedroom follows the flat she entered from.
    phone.placeHeroine(5, 355);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("currentPlace") == 31, 2000);
    assertEquals("she sees the bedroom of the flat she came from", 5, phone.ints("personAction")[2]);
    // Only her x is moved back to 23 inside place 31, since she is already in that place.
    phone.setPerson(0, 3, 23);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("currentPlace") == 5, 2000);
  }

  @Test
  public void job09Lift() throws Exception {
    Phone phone = Phone.inNewGame();
    // FIRE at x 70 in place 0 calls the lift. The 300 ms pause after the doors are more than 10
    // apart lets them open far enough before she steps in (place 30).
    phone.placeHeroine(0, 70);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("liftDoorGap") > 10, 3000);
    Phone.sleep(300);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("currentPlace") == 30, 2000);
    phone.waitFor(() -> phone.i("liftDoorGap") == 0, 3000);
    // FIRE inside the closed lift opens the floor panel (mode 3). Two DOWN taps and FIRE pick a
    // floor and close the panel.
    phone.tap(Phone.FIRE);
    assertEquals("the floor panel", 3, phone.i("mode"));
    phone.tap(Phone.DOWN);
    phone.tap(Phone.DOWN);
    phone.tap(Phone.FIRE);
    assertEquals(0, phone.i("mode"));
    // Waiting for floor 1 before floor 2 shows the lift passes each floor in turn; she leaves only
    // once the doors open at floor 2.
    phone.waitFor(() -> phone.i("liftFloor") == 1, 3000);
    phone.waitFor(() -> phone.i("liftFloor") == 2 && phone.i("liftDoorGap") > 10, 3000);
    Phone.sleep(300);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("currentPlace") == 10, 2000);
  }

  @Test
  public void job10Needs() throws Exception {
    Phone phone = Phone.inNewGame();
    // Food (stat 0) must drop by itself within 10 s.
    int food = phone.stat(0, 0);
    phone.waitFor(() -> phone.stat(0, 0) < food, 10000);

    // Each need is set to 50 before the action, so rising above 60 can only come from that action:
    // eating at place 2, then stat 2 and stat 1 at two spots in place 31.
    phone.placeHeroine(2, 115);
    phone.setStat(0, 0, 50);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.stat(0, 0) > 60, 5000);

    phone.placeHeroine(31, 100);
    phone.setStat(0, 2, 50);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.stat(0, 2) > 60, 3000);

    phone.setPerson(0, 3, 150);
    phone.setStat(0, 1, 50);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.stat(0, 1) > 60, 3000);
  }

  @Test
  public void job11FindingThings() throws Exception {
    Phone phone = Phone.inNewGame();
    phone.placeHeroine(5, 55);
    phone.tap(Phone.FIRE);
    // FIRE at this spot adds item 6 with a count of 5 after the starting entry and shows the bag.
    assertArrayEquals(new byte[] {14, 6}, phone.bytes("bagIds"));
    assertArrayEquals(new byte[] {26, 5}, phone.bytes("bagCounts"));
    assertTrue(phone.is("bagShown"));
    // A second FIRE at the same spot adds nothing.
    phone.tap(Phone.FIRE);
    assertEquals("found once", 2, phone.bytes("bagIds").length);
  }

  @Test
  public void job12Bag() throws Exception {
    Phone phone = Phone.inNewGame();
    phone.placeHeroine(6, 55);
    phone.tap(Phone.FIRE);
    phone.placeHeroine(24, 215);
    phone.tap(Phone.FIRE);
    // The two pickups give two separate bag entries of item 2, one from each place.
    assertArrayEquals(new byte[] {14, 2, 2}, phone.bytes("bagIds"));
    // Key 9 opens the bag (mode 5), and using the first ticket goes to the end screen (mode 9)
    // with endIsWin set.
    phone.tap('9');
    assertEquals(5, phone.i("mode"));
    phone.tap(Phone.DOWN);
    phone.tap(Phone.FIRE);
    assertEquals("the winning ticket", 9, phone.i("mode"));
    assertTrue(phone.is("endIsWin"));
    phone.tap(Phone.FIRE);
    assertEquals(5, phone.i("mode"));
    // The second ticket gives endIsWin false.
    phone.tap(Phone.DOWN);
    phone.tap(Phone.FIRE);
    assertFalse("the losing ticket", phone.is("endIsWin"));
    phone.tap(Phone.FIRE);
    // Two UP taps bring the cursor to item 14. Using it closes the bag and sets currentAction to
    // 14.
    phone.tap(Phone.UP);
    phone.tap(Phone.UP);
    phone.tap(Phone.FIRE);
    assertEquals("empty hands close the bag", 0, phone.i("mode"));
    assertEquals(14, phone.i("currentAction"));
    // Key 9 both opens and closes the bag.
    phone.tap('9');
    phone.tap('9');
    assertEquals(0, phone.i("mode"));
  }

  @Test
  public void job13People() throws Exception {
    Phone phone = Phone.inNewGame();
    phone.placeHeroine(21, 275); // wine, a present for person 1
    phone.tap(Phone.FIRE);
    phone.placeHeroine(5, 55); // cigars, not for person 1
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.person(1, 3) == 210, 5000); // person 1 sits down at home
    // FIRE next to person 1 opens the person menu (mode 6) with partnerId 1. The second entry then
    // raises friendship (field 7) to at least 40.
    phone.placeHeroine(5, 170);
    phone.tap(Phone.FIRE);
    assertEquals(6, phone.i("mode"));
    assertEquals(1, phone.i("partnerId"));
    phone.tap(Phone.DOWN);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.person(1, 7) >= 40 && phone.i("mode") == 0, 6000);

    // Friendship set to 95. The fifth menu entry opens the bag for offering (mode 5).
    phone.setPerson(1, 7, 95);
    phone.setPerson(0, 3, 170);
    phone.tap(Phone.FIRE);
    for (int i = 0; i < 4; i++) {
      phone.tap(Phone.DOWN);
    }
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("mode") == 5, 2000);
    // The third bag entry (cigars) is refused: the bag keeps all three entries and returns to mode
    // 5.
    phone.tap(Phone.DOWN);
    phone.tap(Phone.DOWN);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("mode") == 5, 2000);
    assertEquals("cigars refused", 3, phone.bytes("bagIds").length);
    // One entry up (wine) is accepted: stateCode 14, the wine leaves the bag, and stat 6 of person
    // 1 becomes 1.
    phone.tap(Phone.UP);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("stateCode") == 14, 2000);
    assertArrayEquals(new byte[] {14, 6}, phone.bytes("bagIds"));
    assertEquals(1, phone.stat(1, 6));
  }

  @Test
  public void job14Date() throws Exception {
    Phone phone = Phone.inNewGame();
    phone.waitFor(() -> phone.person(6, 3) == 110, 5000); // person 6 sits down at home, flat 20
    phone.placeHeroine(20, 66);
    // Friendship is set to 95 before talking, and the fourth menu entry starts the date (mode 8).
    // The date is counted at once in questCount and at questHistory[0] with value 5.
    phone.setPerson(6, 7, 95);
    phone.tap(Phone.FIRE);
    assertEquals(6, phone.i("mode"));
    for (int i = 0; i < 3; i++) {
      phone.tap(Phone.DOWN);
    }
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("mode") == 8, 2000);
    assertEquals(1, phone.i("questCount"));
    assertEquals(5, phone.bytes("questHistory")[0]);
    // DOWN shows the pose list, FIRE picks a pose, and holding FIRE for 2 s fills the meter read
    // as loveMeter[2] * 100 + loveMeter[3].
    phone.tap(Phone.DOWN);
    assertTrue("the pose list shows", phone.is("confirmFlag"));
    phone.tap(Phone.FIRE);
    phone.hold(Phone.FIRE, 2000);
    byte[] meters = phone.bytes("loveMeter");
    assertTrue(meters[2] * 100 + meters[3] > 0);
    // Keys 7 and 9 empty slotFilled[5] and slotFilled[6 * 9 + 7].
    phone.tap('7');
    phone.tap('9');
    // The array is read once, so the final check relies on the game refilling this same array
    // rather than replacing it.
    boolean[] filled = (boolean[]) phone.get("slotFilled");
    assertFalse(filled[5]);
    assertFalse(filled[6 * 9 + 7]);
    // Key 0 ends the date badly: stateCode 8, rejectCount 1, and questCount drops back to 0.
    phone.tap('0');
    assertEquals("the date went badly", 8, phone.i("stateCode"));
    assertEquals(1, phone.i("rejectCount"));
    assertEquals(0, phone.i("questCount"));
    phone.waitFor(() -> phone.i("mode") == 0, 3000);
    assertTrue("clothes back on", filled[5] && filled[6 * 9 + 7]);
  }

  @Test
  public void job15RunningOut() throws Exception {
    Phone phone = Phone.inNewGame();
    // Energy below zero leads to mode 11 and back to mode 0 within 30 s. This raises performCount
    // by one and leaves energy at 35 or more.
    phone.set("energy", -10);
    phone.waitFor(() -> phone.i("mode") == 11, 10000);
    phone.waitFor(() -> phone.i("mode") == 0, 30000);
    assertEquals(1, phone.i("performCount"));
    assertTrue(phone.i("energy") >= 35);

    // Food at −30 ends the game (mode 12, stateCode 19). Leaving it returns to the menu with no
    // save kept.
    phone.setStat(0, 0, -30);
    phone.waitFor(() -> phone.i("mode") == 12, 10000);
    assertEquals(19, phone.i("stateCode"));
    phone.tap(Phone.SOFT_LEFT);
    assertEquals(1, phone.i("screen"));
    assertFalse(phone.is("hasSave"));
  }

  @Test
  public void job16Ending() throws Exception {
    Phone phone = Phone.inNewGame();
    // The game is left and entered again through the menu before the ending state is set up.
    phone.tap(Phone.SOFT_LEFT);
    phone.tap(Phone.UP);
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("screen") == 3, 3000);
    // All 20 quest slots are filled, which partner 21 requires.
    phone.set("questCount", 20);
    for (int i = 0; i < 20; i++) {
      phone.bytes("questHistory")[i] = (byte) i;
    }
    phone.set("performCount", 3);
    phone.set("lateMealCount", 3);
    // Person 21 is put at place 29, x 260, and given the field values needed for the ending date.
    // The heroine stands at x 240 in the same place.
    phone.setPerson(21, 2, 29);
    phone.setPerson(21, 3, 260);
    phone.setPerson(21, 5, 5); // waiting
    phone.setPerson(21, 6, 10000);
    phone.setPerson(21, 7, 95);
    phone.setPerson(21, 10, 5); // the shortest step of the first meter
    phone.placeHeroine(29, 240);
    phone.tap(Phone.FIRE);
    assertEquals(21, phone.i("partnerId"));
    for (int i = 0; i < 3; i++) {
      phone.tap(Phone.DOWN);
    }
    phone.tap(Phone.FIRE);
    phone.waitFor(() -> phone.i("mode") == 8, 2000);
    // FIRE is held until loveMeter[5] reaches 1, allowing up to 25 s.
    phone.press(Phone.FIRE);
    phone.waitFor(() -> phone.bytes("loveMeter")[5] == 1, 25000);
    phone.release(Phone.FIRE);
    // Key 0 now ends the whole game: stateCode 7 and the final report (mode 14). The 300 ms pause
    // lets the report work out its page count (2).
    phone.tap('0');
    assertEquals(7, phone.i("stateCode"));
    assertEquals("the final report", 14, phone.i("mode"));
    Phone.sleep(300);
    assertEquals(2, phone.i("endPages"));
    // The right soft key pages 0 → 1 → 0, wrapping after the last page.
    phone.tap(Phone.SOFT_RIGHT);
    assertEquals(1, phone.i("endPage"));
    phone.tap(Phone.SOFT_RIGHT);
    assertEquals(0, phone.i("endPage"));
    // Leaving the report returns to the menu and deletes the record "set".
    phone.tap(Phone.SOFT_LEFT);
    assertEquals(1, phone.i("screen"));
    assertFalse("the save is deleted", (Boolean) phone.call("recordExists", "set"));
  }

  @Test
  public void job17PauseAndHud() throws Exception {
    Phone phone = Phone.inNewGame();
    // The right soft key toggles pause. tickCounter staying the same over 500 ms shows the game is
    // frozen, and a change after the second tap shows it has resumed.
    phone.tap(Phone.SOFT_RIGHT);
    assertTrue(phone.is("paused"));
    int tick = phone.i("tickCounter");
    Phone.sleep(500);
    assertEquals(tick, phone.i("tickCounter"));
    phone.tap(Phone.SOFT_RIGHT);
    phone.waitFor(() -> phone.i("tickCounter") != tick, 1000);
    // Key 3 slides the top panel away (topPanelY ≤ 0), and a second tap brings it back below 16.
    phone.tap('3');
    phone.waitFor(() -> phone.i("topPanelY") <= 0, 2000);
    phone.tap('3');
    phone.waitFor(() -> phone.i("topPanelY") > 16, 2000);
  }

  @Test
  public void job18SaveAndContinue() throws Exception {
    Phone phone = Phone.inNewGame();
    phone.placeHeroine(5, 55);
    phone.tap(Phone.FIRE);
    phone.set("questCount", 2);
    phone.bytes("questHistory")[1] = 9;
    phone.set("tiredCount", 4);
    // Leaving the game writes the record "set" and returns to the menu.
    phone.tap(Phone.SOFT_LEFT);
    assertEquals(1, phone.i("screen"));
    assertTrue((Boolean) phone.call("recordExists", "set"));
    // Field 2 (place) of each person and a copy of questData are kept so they can be compared
    // after the restart. The clone keeps the copy from following later writes to the live array.
    int[] homes = new int[22];
    for (int p = 0; p < 22; p++) {
      homes[p] = phone.person(p, 2);
    }
    byte[] quests = phone.bytes("questData").clone();

    Phone restarted = Phone.start(true);
    restarted.toMenu();
    assertTrue(restarted.is("hasSave"));
    // With a save, UP from item 1 reaches item 0, which continues the saved game.
    restarted.tap(Phone.UP);
    restarted.tap(Phone.FIRE);
    restarted.waitFor(() -> restarted.i("screen") == 3, 3000);
    assertArrayEquals(new byte[] {14, 6}, restarted.bytes("bagIds"));
    assertArrayEquals(new byte[] {26, 5}, restarted.bytes("bagCounts"));
    assertArrayEquals(quests, restarted.bytes("questData"));
    assertEquals(2, restarted.i("questCount"));
    assertEquals(9, restarted.bytes("questHistory")[1]);
    assertEquals(4, restarted.i("tiredCount"));
    assertEquals(5, restarted.i("currentPlace"));
    for (int p = 0; p < 22; p++) {
      assertEquals(homes[p], restarted.person(p, 2));
    }
  }
}
