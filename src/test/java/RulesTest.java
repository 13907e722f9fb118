/*
 * Calls single GameScreen methods directly through Phone.call and checks the state they leave.
 * Each test either stays at the menu or pauses the game first, so values set by hand are not
 * changed by the game's own updates. Each helper sets the inputs, makes one call and returns the
 * resulting code or flag.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, called in the running game while nothing else moves. */
public class RulesTest {

  /**
   * Writes calls[i] into liftCalls[i] and zeroes every later slot, so no call left from an earlier
   * check survives. It stops the lift at floor with the doors shut and not opening, runs
   * updateStoppedLift once, and returns liftState. A zero means no call; otherwise the smallest
   * time wins. For example, at floor 2 with {0, 100, 0, 0, 200}, floor 1 (100) beats floor 4
   * (200), giving state 2.
   */
  private static int liftAfterPick(Phone phone, int floor, long... calls) {
    long[] times = (long[]) phone.get("liftCalls");
    for (int i = 0; i < times.length; i++) {
      times[i] = i < calls.length ? calls[i] : 0L;
    }
    phone.set("liftFloor", floor);
    phone.set("liftDoorGap", 0);
    phone.set("liftDoorsOpening", 0);
    phone.call("updateStoppedLift");
    return phone.i("liftState");
  }

  @Test
  public void liftHeadsForTheEarliestCall() throws Exception {
    Phone phone = Phone.atMenu();
    assertEquals("down to floor 1, called first", 2, liftAfterPick(phone, 2, 0, 100, 0, 0, 200));
    assertEquals("up to floor 4, called first", 1, liftAfterPick(phone, 2, 0, 200, 0, 0, 100));
    assertEquals("no call: it waits", 3, liftAfterPick(phone, 2));
    assertFalse(phone.is("liftDoorsOpening"));
    // A call at floor 2, where the lift stands, makes the doors start opening instead of setting a
    // direction.
    liftAfterPick(phone, 2, 0, 0, 100);
    assertTrue("called where it stands: the doors open", phone.is("liftDoorsOpening"));
    // With the gap set to 31, running the update again clears the call at the lift's floor.
    phone.set("liftDoorGap", 31);
    phone.call("updateStoppedLift");
    assertEquals("open doors answer the call", 0L, ((long[]) phone.get("liftCalls"))[2]);
  }

  /**
   * Asserts that canLove returns true exactly when stateCode is 0, then returns the code so each
   * refusal reason can be checked as its own number.
   */
  private static int refusal(Phone phone, int partner) {
    phone.set("partnerId", partner);
    boolean allowed = (Boolean) phone.call("canLove");
    int code = phone.i("stateCode");
    assertEquals(code == 0, allowed);
    return code;
  }

  @Test
  public void canLoveRefusesWithItsReasons() throws Exception {
    Phone phone = Phone.inNewGame();
    phone.tap(Phone.SOFT_RIGHT); // paused: the bars and people stay as set
    phone.placeHeroine(20, 66);
    assertEquals(0, refusal(phone, 6));

    // Each check below changes one value and then restores it, so only one reason applies at a
    // time. Here stat 1 at 99 gives code 1 and also adds to tiredCount.
    phone.setStat(0, 1, 99);
    assertEquals("too tired", 1, refusal(phone, 6));
    assertEquals(1, phone.i("tiredCount"));
    phone.setStat(0, 1, 300);
    // Each of these places refuses with code 2, even for the partner who is accepted in place 20.
    for (int place : new int[] {4, 1, 2, 3, 30}) {
      phone.placeHeroine(place, 66);
      assertEquals("not the place", 2, refusal(phone, 6));
    }
    phone.placeHeroine(20, 66);
    phone.set("energy", 190);
    assertEquals("energy full", 3, refusal(phone, 6));
    phone.set("energy", 30);

    // With the bars back in range, these partners are refused with codes 9 to 13 while no present
    // has been given. Setting partner 4's stat 6 to 1 lifts that refusal.
    assertEquals(9, refusal(phone, 1));
    assertEquals(10, refusal(phone, 18));
    assertEquals(11, refusal(phone, 10));
    assertEquals(12, refusal(phone, 9));
    assertEquals(13, refusal(phone, 4));
    phone.setStat(4, 6, 1);
    assertEquals("after a present", 0, refusal(phone, 4));
    assertEquals("twenty partners first", 5, refusal(phone, 21));
    phone.set("questCount", 20);
    assertEquals(0, refusal(phone, 21));
    phone.set("questCount", 0);

    phone.setStat(0, 0, -1);
    assertEquals("too hungry", 21, refusal(phone, 6));
    phone.setStat(0, 0, 200);
    phone.setStat(0, 2, 4);
    assertEquals("too sleepy", 23, refusal(phone, 6));
    phone.setStat(0, 2, 250);
    assertEquals("no pose for person 2 away from a sofa", 26, refusal(phone, 2));
  }

  /**
   * Sets the partner and the item id being offered (currentAction), calls presentState, and
   * returns whether the offer was taken.
   */
  private static boolean offer(Phone phone, int partner, int item) {
    phone.set("partnerId", partner);
    phone.set("currentAction", item);
    return (Boolean) phone.call("presentState");
  }

  @Test
  public void presentIsTakenOnlyWhenItMatches() throws Exception {
    Phone phone = Phone.inNewGame();
    phone.tap(Phone.SOFT_RIGHT);
    // triggerEvent 24 adds wine (id 3) at place 21, and triggerEvent 10 adds a rose (id 4) at each
    // of places 9 and 13.
    phone.placeHeroine(21, 275); // wine
    phone.call("triggerEvent", 24);
    phone.placeHeroine(9, 55); // red rose
    phone.call("triggerEvent", 10);
    phone.placeHeroine(13, 275); // white rose
    phone.call("triggerEvent", 10);
    assertArrayEquals(new byte[] {14, 3, 4, 4}, phone.bytes("bagIds"));

    // A refused offer returns false and leaves the bag unchanged.
    assertFalse("wine is not for person 11", offer(phone, 11, 3));
    assertEquals(4, phone.bytes("bagIds").length);
    assertTrue(offer(phone, 1, 3));
    assertEquals(14, phone.i("stateCode"));
    assertEquals(1, phone.stat(1, 6));
    assertArrayEquals(new byte[] {14, 4, 4}, phone.bytes("bagIds"));

    // Person 16 takes one rose and stat 6 becomes 2. The second rose sets stateCode 16 and stat 6
    // back to 1, leaving only item 14 in the bag.
    assertTrue("person 16 takes a rose", offer(phone, 16, 4));
    assertEquals("and wants another", 2, phone.stat(16, 6));
    assertTrue(offer(phone, 16, 4));
    assertEquals(16, phone.i("stateCode"));
    assertEquals(1, phone.stat(16, 6));
    assertArrayEquals(new byte[] {14}, phone.bytes("bagIds"));

    // Offering item 14 returns true and sets currentAction to 15.
    assertTrue("empty hands end the offer", offer(phone, 16, 14));
    assertEquals(15, phone.i("currentAction"));
  }

  @Test
  public void fontBreaksLinesAndMeasuresWhatItHasNoGlyphFor() throws Exception {
    Phone phone = Phone.atMenu();
    Object font = phone.get("boldFont");
    Method measure = font.getClass().getMethod("measureString", String.class);
    assertEquals("skipped like a space", measure.invoke(font, "ab "), measure.invoke(font, "ab\u00e9"));

    int line = font.getClass().getField("lineHeight").getInt(font);
    // Anchor 20 is TOP | LEFT (16 + 4). The image is two lines tall, so a newline draws the second
    // "A" in the lower half.
    Image image = Image.createImage(40, line * 2);
    font.getClass().getMethod("drawString", String.class, Graphics.class, int.class, int.class, int.class)
        .invoke(font, "A\nA", image.getGraphics(), 0, 0, 20);
    // Only the lower line's rows are read; any pixel that is not white there proves the text after
    // the newline was drawn.
    int[] second = new int[40 * line];
    image.getRGB(second, 0, 40, 0, line, 40, line);
    assertTrue("the second line is drawn", Arrays.stream(second).anyMatch(rgb -> (rgb & 0xFFFFFF) != 0xFFFFFF));
  }
}
