/*
 * Runs the whole game on one 132×176 canvas. A background thread repaints about every 66 ms, and
 * paint dispatches on `screen` to the splash, the main menu, the one-frame new-game setup, or the
 * in-game view, whose simulated modes also advance the world before drawing. All state is static
 * and shared. People live in flat int/byte arrays indexed as personIndex*fields+field, and places
 * are parallel tables addressed as placeOffsets[place]+slot. A person's behaviour is a script in
 * personAction (kind, step, target place, follow-up): updatePersonAction turns each step into a
 * movement state in personState field 5 with a parameter in field 6, and updatePeople runs that
 * state every frame and calls advanceAction when it finishes. Key handlers only change mode,
 * pendingAction and cursors, which the next frame reads, and progress is written to and read back
 * from the record store "set".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Singleton canvas that is also the Runnable for its own repaint thread, which the constructor
 * starts at once.
 */
public final class GameScreen extends Canvas implements Runnable {
  /**
   * Created lazily by getInstance.
   */
  private static GameScreen instance = null;
  /**
   * Top-level screen read by drawScene: 0 splash, 1 main menu, 2 new-game setup (changes itself to
   * 3 within one frame), 3 in game.
   */
  public static int screen = 0;
  /**
   * In-game mode read by drawGame and the key handlers: 0 free walking, 3 lift floor panel, 5 bag
   * open, 6 person action menu, 7 object-or-person choice, 8 love scene, 9 ticket screen, 10
   * dialog running, 11 energy exhausted, 12 blackout, 13 redressing, 14 ending.
   */
  public static int mode = 0;
  /**
   * Main-menu page: 0 item list, 1 sound submenu, 2 help pages, 3 options text.
   */
  public static int menuLevel = 0;

  /**
   * Start time of the current splash phase; 0 means the phase has not started its clock yet.
   */
  public static long logoStartTime = 0L;
  /**
   * True during the first splash phase, which shows the firm logo.
   */
  public static boolean showLogo = true;
  /**
   * Set when the first splash phase ends so that the next splash frame runs checkSave exactly
   * once.
   */
  public static boolean pendingLoad = false;

  /**
   * Left edge of the view in room coordinates; scrollCamera keeps it within 0..roomWidth-132.
   */
  public static int cameraX;
  /**
   * Place shown on screen; set from the player's place field whenever the player changes place.
   */
  public static byte currentPlace = 0;
  /**
   * Floor the lift is at, 0..5, matching the six entries of liftCalls.
   */
  public static byte liftFloor = 0;

  /**
   * Per floor, the time in milliseconds of a pending lift call, 0 meaning none; updateStoppedLift
   * heads for the earliest nonzero call.
   */
  public static long[] liftCalls = {0L, 0L, 0L, 0L, 0L, 0L};
  /**
   * Highlighted floor in the floor panel; the up and down keys wrap it within 0..5.
   */
  public static byte floorCursor = 0;
  /**
   * Lift state: 0 idle, 1 moving up, 2 moving down, 3 stopped and handling doors and the next
   * call.
   */
  public static byte liftState = 0;
  /**
   * While true, updateGame skips updateLift so the lift does not move; useLift clears it.
   */
  public static boolean liftStopped = false;

  /**
   * Time of the lift's last floor change; in states 1 and 2 the next floor step happens 400 ms
   * later.
   */
  public static long liftStepTime;
  /**
   * How far the lift doors are open, 0..35, changed by 3 per frame in updateLiftDoors.
   */
  public static byte liftDoorGap = 0;
  /**
   * Door direction; set when a call is served and cleared automatically once the doors reach 35.
   */
  public static boolean liftDoorsOpening = false;
  /**
   * placeTypes value that marks a lift door; drawPlace draws the animated doors for it and
   * liftDoorX searches for it.
   */
  public static byte liftDoorType = 25;
  /**
   * True while the bag is open (mode 5); it slides the bag panel in and switches the bottom help
   * text.
   */
  public static boolean talking = false;

  /**
   * Ids of the carried items, parallel to bagCounts; each id selects an icon in bagRects.
   */
  public static byte[] bagIds;
  /**
   * Value stored with each bag entry; drawBagPanel uses it as an index into questTexts, and for
   * item 2 a value of 0 means the ticket screen shows the win text.
   */
  public static byte[] bagCounts;
  /**
   * Index of the highlighted bag entry; reset to 0 whenever an item is removed.
   */
  public static byte selectedBagIndex = 0;
  /**
   * Visible height of the bottom bag panel, sliding between 0 and 16 by 3 per frame.
   */
  public static byte panelHeight = 16;
  /**
   * Bag item chosen by the player and tested by presentState; 15 means nothing chosen and 14 is
   * the cancel value set by key 9.
   */
  public static byte currentAction = 15;
  /**
   * True while newly added items are flashed in the middle of the screen for about one second.
   */
  public static boolean bagShown = false;

  /**
   * Time the current flash started; 0 means it has not started.
   */
  public static long bagTimer = 0L;
  /**
   * Items added since the last flash; drawBagItems clears it when the flash ends.
   */
  public static byte[] bagItems = new byte[0];
  /**
   * When true, drawActionMenu shows the action list for partnerId and switches to mode 6.
   */
  public static boolean personMenuOpen = false;
  /**
   * Limits the action-list cursor: with 0 it may reach the last entry, with 1 it stops at the
   * second.
   */
  public static int listIndex = 0;

  /**
   * Thirteen strings from text.dat: 0..5 action-menu labels, 6..7 the object/person choice, 8 the
   * blackout line, 9 the pose-list prefix, 10..12 labels of the first three doors in place 0.
   */
  public static String[] dialogTexts = new String[13];
  /**
   * Last action-list entry chosen; passed to applyChoice.
   */
  public static byte questSelection;
  /**
   * Number of entries in the action menu, recomputed every frame from the partner's attitude and
   * status.
   */
  public static byte actionCount = 2;
  /**
   * Highlighted entry in the action menu.
   */
  public static byte listCursor = 0;
  /**
   * Person index the player is dealing with (menu target, dialog or love-scene partner).
   */
  public static byte partnerId;
  /**
   * Set when a tap hits both a person and an object; drawPartnerMenu then shows the two-way choice
   * and switches to mode 7.
   */
  public static boolean hasPartnerMenu = false;
  /**
   * Choice in that menu: 0 the object, 1 the person.
   */
  public static byte dialogChoice = 0;

  /**
   * Whether the partner's attitude bar is drawn; updateDialog keeps it on until the dialog
   * finishes.
   */
  public static boolean showBar = false;
  /**
   * Ticket screen visible; fire in mode 9 clears it and reopens the bag.
   */
  public static boolean showEndScreen = false;
  /**
   * Picks which block of questTexts the ticket screen prints.
   */
  public static boolean endIsWin = false;

  // Animation frame table for every person pose
  public static final byte[] frameIndex = {21, 22, 23, 24, 17, 18, 19, 20, 30, 27, 28, 29, 0, 1, 2, 3, 0, 1, 4, 5, 6, 7, 8,
    8, 9, 10, 11, 12, 13, 14, 4, 5, 8, 8, 6, 7, 15, 16, 4, 5, 13, 14, 6, 7, 6, 7, 9, 10, 9, 10, 13, 14, 26, 25,
    4, 5, 6, 7, 0, 1, 2, 3, 8, 9, 10, 11, 12, 35, 13, 34, 13, 34, 14, 15, 15, 14, 16, 17, 18, 19, 20, 21, 22,
    23, 24, 25, 26, 27, 28, 29, 30, 31, 29, 28, 31, 30, 32, 33, 30, 31, 13, 34, 12, 35, 24, 25};
  /**
   * Four bytes per pose (the value stored in questHistory): partner dx,dy for the even frame, then
   * dx,dy for the odd frame, added to the player's position in the love scene; 80 bytes cover 20
   * poses.
   */
  public static final byte[] moveOffsets = {-20, -10, -21, -11, -20, -5, -20, -5, -20, -4, -20, -5, -17, 13, -16, 13, -37, 23,
    -37, 23, -20, 3, -20, 2, -29, 24, -28, 24, -11, 1, -10, 1, 2, 12, 2, 12, -10, 12, -9, 12, 17, -20, 17, -20,
    -19, 12, -20, 12, -13, 18, -14, 18, -2, 3, 0, 3, -2, 14, -1, 14, -32, 26, -32, 26, -23, 23, -24, 23, -12,
    16, -11, 16, -10, 12, -10, 12, -12, 13, -12, 13};
  /**
   * Vertical draw offset per frame number from frameIndex, used for the player and, in mode 8, for
   * everyone.
   */
  public static final byte[] frameDy = {-33, -32, -32, -32, -33, -33, -44, -44, -20, -59, -59, -20, -20, -32, -32, -59,
    -59, -59, -59, -58, -58, -59, -59, -58, -59, -58, -58, -58, -58, -59, -58, -59, -59, -56, -56, -47};
  /**
   * Horizontal draw offset per frame number, paired with frameDy.
   */
  public static final byte[] frameDx = {0, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, -1};
  /**
   * Vertical draw offset for non-player people outside mode 8, indexed by frameIndex[pose + 54].
   */
  public static final byte[] peopleDy = {-63, -63, -63, -63, -63, -63, -63, -63, -65, -49, -49, -49, -49, -49, -47, -47,
    -24, -19, -20, -20, -20, -18, -19, -33, -33, -19, -19, -22, -22, -22, -22, -41, -41, -32, -32, -20, -20,
    -19, -19, -19, -24};
  /**
   * Horizontal counterpart of peopleDy.
   */
  public static final byte[] peopleDx = {-1, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 0, 0, 0, 0, 0, 0, 0, 0,
    0, -2, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, -1};
  /**
   * Extra left shift per pose when the player is placed at a seat during the love scene; 20
   * entries, one per pose.
   */
  public static final byte[] itemOffsets = {0, 0, 0, 28, 0, 31, 13, 32, 28, 28, 31, 0, 14, 28, 28, 0, 0, 14, 14, 28};
  /**
   * Names for people 1..21; person i reads personNames[i - 1], so the player at index 0 has none.
   */
  public static final String[] personNames = new String[21];
  /**
   * Home place of each of the 22 people; a new game copies it into personState fields 1 and 2.
   */
  public static byte[] homePlaces = {3, 5, 6, 14, 21, 25, 20, 15, 17, 24, 7, 9, 12, 27, 19, 13, 26, 18, 8, 11, 23, 29};
  /**
   * Pose list: each added entry is partnerId - 1; only the first questCount entries are in use.
   */
  public static byte[] questHistory = new byte[21];

  /**
   * Number of valid questHistory entries; the ending person (index 21) refuses until it reaches
   * 20.
   */
  public static byte questCount = 0;
  /**
   * True while the pose list belongs to a running love scene.
   */
  public static boolean dialogOpen = false;
  /**
   * Whether the love scene started with the player on an object whose action is 2 (a seat); it
   * changes placement and which poses may be chosen.
   */
  public static boolean atSeat = false;
  /**
   * Pose list shown; the first up or down press in mode 8 only sets it, and fire clears it.
   */
  public static boolean confirmFlag = false;
  /**
   * Highlighted pose-list entry, moved within 0..questCount-1.
   */
  public static byte questPosition = 0;
  /**
   * Pose being played; fire on another entry switches to it when allowed.
   */
  public static byte questCurrent = 0;
  /**
   * True while fire is held in mode 8; keyReleased clears it.
   */
  public static boolean performing = false;
  /**
   * Toggled every performing frame so the two frames of a pose alternate.
   */
  public static boolean partnerFlip = false;
  /**
   * Six love-scene counters: [0] left bar 0..20 and [1] its sub-counter, [2] right bar and [3] its
   * sub-counter, [4] frames counted with the right bar full, [5] success flag passed to
   * endLoveDialog.
   */
  public static byte[] loveMeter = {
    0, 0, 0, 0, 0, 0
  };

  /**
   * While true, drawStatus shows the message for stateCode instead of the help text; it expires 3
   * s after stateTime.
   */
  public static boolean stateTimerActive = false;
  /**
   * Toggled by key 1.
   */
  public static boolean soundOn = false;
  /**
   * Time the current status message started.
   */
  public static long stateTime = 0L;
  /**
   * Status message lines from text.dat, chosen by drawStatus from stateCode.
   */
  public static String[] statusTexts = new String[27];
  /**
   * Selects the status message; codes 1..26 are set across the game logic and mapped to one or two
   * lines in drawStatus.
   */
  public static int stateCode;

  /**
   * Eighty-six strings used by the help pages and the bottom help lines.
   */
  public static String[] menuTexts = new String[86];
  /**
   * Current help page, cycled by soft key -4 back to 0 after helpPages.
   */
  public static byte helpPage = 0;
  /**
   * Seven pages of 13 lines cover indices 0..90, past the 86 texts, which is why drawHelp checks
   * the index.
   */
  public static byte helpPages = 7;
  /**
   * Current ending page, cycled by soft key -4 in mode 14.
   */
  public static byte endPage = 0;
  /**
   * Ending pages, recomputed by drawEnding from the number of lines.
   */
  public static byte endPages = 1;
  /**
   * Ending paragraphs; drawEnding picks blocks of them from the four counters below.
   */
  public static String[] endingTexts = new String[30];

  /**
   * Times a state-20 stretch finished; above 2 it adds a paragraph to the ending.
   */
  public static byte performCount = 0;
  /**
   * Meals started with the player's first need at exactly 20; above 2 adds an ending paragraph.
   */
  public static byte lateMealCount = 0;
  /**
   * Love attempts refused for low second need; above 2 adds an ending paragraph.
   */
  public static byte tiredCount = 0;
  /**
   * Failed love scenes; above 5 adds an ending paragraph.
   */
  public static byte rejectCount = 0;
  /**
   * Y of the seated player; movePerson puts anyone at this y or seatY back on floorY.
   */
  public static int heroineSeatY = 121;
  /**
   * Y of seated non-player people.
   */
  public static int seatY = 115;

  /**
   * Player y for seated poses during the love scene.
   */
  public static int seatDateY = 98;
  /**
   * Standing y for everyone.
   */
  public static int floorY = 120;
  /**
   * Last walking direction of the player; scrollCamera keeps more room visible ahead of it.
   */
  public static boolean walkingRight = true;
  /**
   * Player movement request from the keys, read by updateSelection: 0 stop, 1 walk right, 2 walk
   * left, 3 nothing to do.
   */
  public static byte pendingAction;
  /**
   * 1 or 0: drawGame's people loop runs to peopleCount + heroineShown, so the player (drawn last
   * as index 0) disappears while working.
   */
  public static byte heroineShown = 1;

  /**
   * Player energy: a state-20 stretch adds 50, a full love cycle adds 50 up to 200, and it falls
   * by one per tick cycle outside mode 8.
   */
  public static int energy = 50;
  /**
   * Set to 5 after a full love cycle and reduced once per tick cycle; while positive, poses 8 and
   * up stop performing.
   */
  public static int loveTimer = 0;
  /**
   * Set every frame for the player and cleared while walking; when set the camera centres on the
   * player.
   */
  public static boolean cameraFollow = false;
  /**
   * Step 0..9 of the talk animation run by updateDialog option 2.
   */
  public static byte talkPhase = 0;
  /**
   * True while the player's second need refills in state 9; drawPlace then draws the work sprite.
   */
  public static boolean working = false;

  /**
   * Twenty-two people; index 0 is the player (type 0), the rest are type 1.
   */
  public static byte peopleCount = 22;
  public static byte playerIndex = 0;
  /**
   * Nine clothing slots per person: slot 0 is the body value, slots 1..8 layered extras, -1
   * meaning empty.
   */
  public static byte slotFields = 9;
  /**
   * Cycles 0..2 in dressAgain so one layer is restored every third frame.
   */
  public static byte animFrame = 0;
  /**
   * Sprite set per slot; the frame drawn is the pose frame plus frameStep times this value.
   */
  public static byte[] personSlots = new byte[peopleCount * slotFields];
  /**
   * False for a layer removed during the love scene; drawPerson skips it until dressAgain restores
   * it.
   */
  public static boolean[] slotFilled = new boolean[peopleCount * slotFields];

  /**
   * Seven stats per person: 0..2 are three needs that fall together once per tick cycle and refill
   * in states 11, 9 and 8; 6 is the relationship status read by the menus and quest checks.
   */
  public static byte statFields = 7;
  public static int[] personStats = new int[peopleCount * statFields];
  /**
   * Twelve state fields: 0 type, 1 home place, 2 current place, 3 x, 4 y, 5 movement state, 6 its
   * parameter, 7 attitude to the player, 8 cleared at start, 9 pose (-1 hidden), 10 and 11 love
   * thresholds 5..10; the player also stores in 11 the place to return to from place 31.
   */
  public static byte personFields = 12;
  public static int[] personState = new int[personFields * peopleCount];
  /**
   * Four script fields: 0 script kind, 1 step, 2 target place, 3 follow-up script kind (0 none).
   */
  public static byte actionFields = 4;
  public static int[] personAction = new int[actionFields * peopleCount];

  /**
   * Counts 0..50 (51 frames); person i loses needs on the frame where tickCounter equals i, and
   * the warning icons flash in the 5..9, 15..19 ... windows.
   */
  public static byte tickCounter = 0;
  /**
   * Start of the current one-second frame count.
   */
  public static long fpsTimer = 0L;
  public static int fpsCount = 0;

  /**
   * Toggled by key 3; drawTopPanel slides the panel in or out.
   */
  public static boolean showHud = true;
  /**
   * Current bottom edge of the top panel; the icons and the partner bar are positioned from it.
   */
  public static byte topPanelY = 16;
  /**
   * Whether the record store "set" exists; enables the "continue" entry and makes generatePeople
   * load instead of starting fresh.
   */
  public static boolean hasSave = false;
  /**
   * Seventeen interface strings: main-menu entries, soft-key labels, option lines, splash hint and
   * sound on/off.
   */
  public static String[] uiTexts = new String[17];

  /**
   * Main-menu cursor; entry 0 is reachable only with a save, otherwise the cursor is held at 1 or
   * more.
   */
  public static byte menuCursor = 1;
  /**
   * Entry last chosen, also used as the title of the submenu pages.
   */
  public static byte menuChoice = 1;
  public static Image firmLogo;
  public static Image gameLogo;
  public static Image menuImage;

  public static Image objectsImage;
  public static Image objectsPressedImage;
  public static Image panelImage;
  public static Image bagImage;
  /**
   * Twenty-eight slots of which loadImages fills the first seven.
   */
  public static Image[] girlImages = new Image[28];
  public static final BitmapFont smallFont = new BitmapFont("fntSW");
  public static final BitmapFont boldFont = new BitmapFont("fntSB");
  /**
   * When music was last resumed; the menu and love scene resume it once more than 70 s have
   * passed, and 0 makes that happen on the next frame.
   */
  public static long musicStartTime = 0L;

  public static final SoundPlayer music = new SoundPlayer("/Zastavka.mid", true);

  /**
   * Freezes updateGame and draws "Pause"; set by hideNotify and toggled by soft key -4.
   */
  public static boolean paused = false;
  /**
   * Counts 0..5 in drawGame; the eating animation changes pose on counts 2 and 5.
   */
  private static byte frameCounter = 0;
  private static boolean firstFrameFlag = true;

  /**
   * Groups of four bytes: place, object type, item id, item value; triggerEvent grants the item
   * when the player uses a matching object there. A new game replaces it from questthings.dat and
   * a load from the save.
   */
  public static byte[] questData = {
    5, 10, 6, 5, 6, 24, 2, 0, 7, 24, 1, 9, 8, 10, 12, 15, 9, 10, 4, 3, 11, 10, 13, 16, 12, 24, 9, 11, 13, 10, 4, 10, 14,
    10, 0, 1, 15, 24, 7, 6, 17, 24, 8, 7, 18, 10, 3, 2, 18, 10, 3, 2, 19, 24, 11, 13, 20, 10, 5, 4, 21, 24, 3, 2, 24, 10,
    2, 8, 25, 24, 4, 14, 26, 24, 3, 2, 27, 10, 10, 12
  };

  /**
   * Item labels and ticket text; bag labels index it through bagCounts, the ticket screen reads
   * 17..20 or 21..25.
   */
  public static final String[] questTexts = new String[27];
  /**
   * Sixteen-pixel icons in Bag.png indexed by bag id; entry 14 has no area and the last entry is
   * the scroll marker drawn at the right of the bag panel.
   */
  public static final int[][] bagRects = {
    { 0, 0, 16, 16 },
    { 16, 0, 16, 16 },
    { 32, 0, 16, 16 },
    { 48, 0, 16, 16 },
    { 64, 0, 16, 16 },
    { 0, 16, 16, 16 },
    { 16, 16, 16, 16 },
    { 32, 16, 16, 16 },
    { 48, 16, 16, 16 },
    { 64, 16, 16, 16 },
    { 0, 32, 16, 16 },
    { 16, 32, 16, 16 },
    { 32, 32, 16, 16 },
    { 48, 32, 16, 16 },
    { 0, 0, 0, 0 },
    { 64, 32, 7, 16 }
  };
  /**
   * Areas in menu.png; entry 2 is the highlight drawn behind the selected main-menu entry.
   */
  public static final int[][] titleRects = {
    { 0, 0, 10, 10 }, { 10, 0, 14, 14 }, { 24, 0, 50, 16 }
  };
  /**
   * Areas in panel.png: entries 0..3 are the filled need and energy icons, 4..7 their empty
   * backgrounds.
   */
  public static final int[][] panelRects = {
    { 0, 0, 16, 16 },
    { 16, 0, 16, 16 },
    { 32, 0, 16, 16 },
    { 48, 0, 16, 16 },
    { 0, 16, 16, 16 },
    { 16, 16, 16, 16 },
    { 32, 16, 16, 16 },
    { 48, 16, 16, 16 }
  };
  // Sprite rectangles; seven-element entries are stretchable (left width, middle width, middle repeat count)
  public static final int[][] spriteRects = {
    { 0, 0, 40, 70 },
    { 262, 75, 10, 16 },
    { 152, 26, 10, 30 },
    { 345, 83, 25, 8, 7, 11, 5 },
    { 283, 69, 29, 22 },
    { 313, 65, 32, 26 },
    { 241, 72, 20, 20 },
    { 40, 0, 32, 33, 11, 10, 9 },
    { 0, 0, 56, 0 },
    { 283, 0, 64, 53, 20, 24, 3 },
    { 40, 41, 28, 30, 10, 5, 5 },
    { 345, 65, 27, 18 },
    { 0, 0, 26, 38 },
    { 26, 0, 26, 38 },
    { 52, 0, 26, 38 },
    { 78, 0, 29, 36 },
    { 107, 0, 33, 36 },
    { 0, 39, 52, 52 },
    { 52, 38, 31, 41 },
    { 83, 36, 27, 42 },
    { 110, 36, 41, 18 },
    { 110, 54, 37, 35, 13, 10, 5 },
    { 96, 78, 14, 8 },
    { 140, 16, 11, 13 },
    { 208, 0, 35, 16 },
    { 0, 0, 40, 0 },
    { 52, 79, 37, 10 },
    { 0, 0, 0, 0 },
    { 52, 79, 6, 10 },
    { 58, 79, 6, 10 },
    { 64, 79, 6, 10 },
    { 70, 79, 6, 10 },
    { 76, 79, 7, 10 },
    { 83, 79, 6, 10 },
    { 158, 0, 23, 11 },
    { 181, 0, 14, 9 },
    { 140, 0, 18, 9 },
    { 222, 25, 10, 14 },
    { 151, 57, 16, 34 },
    { 168, 15, 41, 76 },
    { 140, 30, 9, 3 },
    { 151, 12, 17, 14 },
    { 347, 0, 15, 22 },
    { 347, 22, 17, 7 },
    { 347, 29, 13, 9 },
    { 361, 29, 8, 13 },
    { 347, 41, 4, 11 },
    { 351, 40, 6, 12 },
    { 357, 39, 4, 13 },
    { 347, 52, 18, 13 },
    { 283, 53, 44, 4 },
    { 364, 0, 6, 29 },
    { 283, 57, 15, 3 },
    { 209, 23, 32, 68 }
  };
  /**
   * Width in pixels of each of the 32 places, used for camera clamping, walk clamping and walk
   * targets.
   */
  public static final int[] roomWidths = {
    561, 198, 380, 450, 840, 380, 380, 380, 380, 380, 840, 380, 380, 380, 380, 380, 840, 380, 380, 380, 380, 380, 840,
    380, 380, 380, 380, 380, 840, 380, 200, 200
  };
  /**
   * Four colours per background colour index: [0] upper wall and a line at y 71, [1] lower wall
   * from y 70, [2] a line at y 73, [3] floor from y 103.
   */
  public static final int[] palette = {
    16568229, 14462593, 8937013, 6242339, 13978713, 14462593, 8937013, 6242339, 4679112, 14462593, 8937013, 6242339,
    6862917, 14462593, 8937013, 6242339, 12172610, 14462593, 8937013, 6242339, 9257915, 14462593, 8937013, 6242339,
    15586493, 14599340, 12296584, 6242339, 10921381, 4868939, 0, 6242339, 15582847, 13411937, 4013626, 6242339, 15586493,
    14599340, 12296584, 6242339, 15586493, 14599340, 12296584, 6242339, 10921381, 4868939, 0, 6242339, 15582847, 13411937,
    4013626, 6242339, 7645377, 1210792, 5145296, 6397369, 14673649, 10795481, 7966896, 5336468
  };
  // Filled in by startNewGame with the running sum of placeCounts
  public static final int[] placeOffsets = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };
  /**
   * Number of objects in each place; startNewGame turns these into placeOffsets.
   */
  public static final byte[] placeCounts = {
    10, 32, 27, 16, 14, 15, 21, 16, 8, 16, 14, 10, 19, 11, 13, 9, 14, 17, 15, 16, 10, 6, 14, 5, 13, 15, 18, 14, 6, 12, 3,
    6
  };
  /**
   * Sprite index into spriteRects for each object, also tested as a kind: 0, 7 and 10 use the
   * pressed sheet, 26 the floor indicator, liftDoorType the lift door, 7/8/9/50 seats and 42 the
   * work spot.
   */
  public static final byte[] placeTypes = {0, 0, 0, 1, 1, 1, 1, 1, 26, 25, 0, 44, 44, 44, 44, 44, 44, 43, 43, 43, 43, 43, 43, 43, 43, 46,
    47, 49, 47, 46, 46, 48, 46, 46, 45, 47, 46, 40, 41, 42, 8, 42, 0, 14, 17, 13, 1, 1, 41, 41, 41, 50, 50,
    50, 51, 51, 51, 42, 42, 42, 42, 42, 42, 52, 52, 52, 52, 52, 52, 0, 1, 1, 1, 1, 18, 12, 9, 9, 4, 4, 4, 4,
    24, 5, 5, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 26, 25, 0, 10, 23, 13, 7, 1, 1, 1, 16, 1, 1, 11, 11, 11,
    0, 0, 24, 23, 1, 1, 12, 7, 1, 19, 1, 13, 1, 14, 1, 4, 4, 11, 11, 11, 11, 0, 0, 24, 22, 23, 18, 7, 1, 1,
    1, 14, 1, 1, 11, 11, 11, 0, 0, 10, 22, 16, 9, 1, 1, 0, 0, 10, 23, 1, 1, 20, 7, 1, 1, 1, 18, 1, 1, 11,
    11, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 26, 25, 0, 10, 22, 13, 7, 11, 11, 11, 11, 0, 0, 24, 23, 14,
    7, 1, 18, 1, 19, 1, 15, 1, 6, 6, 11, 11, 11, 11, 0, 0, 10, 23, 1, 1, 18, 9, 1, 1, 16, 0, 0, 10, 23, 1,
    1, 16, 9, 1, 1, 1, 1, 1, 0, 0, 24, 22, 14, 9, 1, 1, 13, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 26, 25,
    0, 24, 22, 7, 1, 14, 1, 1, 14, 1, 6, 6, 11, 11, 11, 11, 0, 0, 10, 23, 16, 9, 1, 19, 1, 14, 1, 19, 1, 4,
    4, 0, 0, 24, 23, 22, 12, 9, 1, 13, 1, 19, 1, 18, 1, 4, 4, 0, 0, 10, 22, 1, 1, 12, 9, 1, 1, 0, 0, 24, 22,
    12, 9, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 26, 25, 0, 9, 1, 1, 0, 0, 10, 23, 1, 1, 18, 9, 1, 1, 1, 1,
    1, 0, 0, 24, 23, 1, 1, 7, 1, 1, 1, 20, 1, 1, 11, 11, 0, 0, 24, 23, 1, 1, 13, 7, 1, 1, 1, 13, 1, 1, 11,
    11, 11, 11, 0, 0, 10, 23, 22, 1, 1, 12, 9, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 26, 25, 0, 24, 1, 1, 18, 7, 1,
    1, 14, 11, 11, 0, 25, 26, 27, 0, 1, 1, 6, 38, 39};
  /**
   * Object x in room coordinates; findObjectAt treats it as the object's centre.
   */
  public static final int[] placeX = {210, 350, 490, 0, 140, 280, 420, 560, 70, 70, 35, 82, 97, 111, 85, 100, 114, 133, 151, 169, 187,
    138, 156, 174, 192, 82, 87, 99, 169, 177, 183, 89, 94, 99, 146, 155, 191, 82, 188, 105, 133, 161, 35,
    115, 215, 315, 165, 265, 115, 215, 315, 115, 215, 315, 115, 215, 315, 87, 143, 187, 243, 287, 343, 87,
    143, 187, 243, 287, 343, 25, 70, 214, 286, 430, 142, 358, 142, 358, 70, 216, 288, 432, 250, 249, 259,
    210, 350, 490, 630, 770, 0, 140, 280, 420, 560, 700, 840, 70, 70, 135, 55, 41, 55, 245, 185, 215, 245,
    245, 275, 305, 224, 245, 268, 355, 135, 55, 51, 25, 85, 55, 245, 155, 185, 215, 245, 275, 305, 335, 172,
    318, 224, 236, 257, 263, 355, 195, 275, 265, 285, 275, 85, 25, 55, 85, 85, 115, 145, 64, 85, 108, 355,
    195, 275, 261, 275, 85, 55, 115, 355, 295, 55, 69, 25, 85, 55, 185, 125, 155, 185, 185, 215, 245, 173,
    197, 355, 210, 350, 490, 630, 770, 0, 140, 280, 420, 560, 700, 840, 70, 70, 35, 275, 261, 275, 145, 124,
    136, 157, 163, 355, 35, 275, 271, 275, 145, 55, 85, 115, 145, 175, 205, 235, 72, 218, 124, 136, 157,
    163, 355, 35, 275, 271, 245, 305, 275, 145, 115, 175, 145, 355, 135, 55, 41, 25, 85, 55, 245, 185, 215,
    245, 275, 305, 355, 135, 55, 51, 55, 245, 215, 275, 245, 355, 210, 350, 490, 630, 770, 0, 140, 280, 420,
    560, 700, 840, 70, 70, 295, 225, 221, 135, 45, 75, 105, 165, 195, 225, 62, 208, 114, 126, 147, 153, 355,
    35, 115, 101, 115, 245, 155, 185, 215, 245, 275, 305, 335, 172, 318, 355, 35, 115, 105, 125, 115, 245,
    155, 185, 215, 245, 275, 305, 335, 172, 318, 355, 35, 275, 289, 245, 305, 275, 145, 115, 175, 355, 35,
    275, 279, 275, 145, 355, 210, 350, 490, 630, 770, 0, 140, 280, 420, 560, 700, 840, 70, 70, 295, 155,
    125, 185, 355, 295, 215, 229, 185, 245, 215, 85, 25, 55, 85, 115, 145, 355, 295, 215, 219, 185, 245, 85,
    25, 55, 85, 85, 115, 145, 73, 97, 355, 35, 115, 111, 85, 145, 115, 245, 185, 215, 245, 245, 275, 305,
    224, 236, 257, 263, 355, 35, 115, 101, 129, 85, 145, 115, 245, 185, 215, 245, 275, 305, 355, 210, 0,
    140, 280, 70, 70, 195, 275, 245, 305, 275, 85, 55, 115, 85, 73, 97, 355, 64, 64, 104, 23, 23, 72, 54,
    100, 150};
  /**
   * Object top y in screen coordinates.
   */
  public static final byte[] placeY = {33, 33, 33, 12, 12, 12, 12, 12, 13, 23, 33, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27,
    27, 45, 44, 43, 44, 45, 45, 60, 62, 62, 60, 60, 62, 82, 71, 98, 98, 98, 33, 14, 5, 14, 14, 14, 74, 74,
    74, 88, 88, 88, 92, 92, 92, 98, 98, 98, 98, 98, 98, 95, 95, 95, 95, 95, 95, 33, 14, 14, 14, 14, 14, 14,
    65, 65, 96, 96, 96, 96, 98, 39, 29, 33, 33, 33, 33, 33, 12, 12, 12, 12, 12, 12, 12, 13, 23, 33, 80, 67,
    12, 85, 47, 31, 17, 39, 31, 47, 77, 78, 77, 33, 33, 95, 82, 37, 37, 27, 85, 17, 17, 17, 17, 17, 17, 17,
    90, 90, 79, 78, 79, 77, 33, 33, 95, 87, 82, 27, 85, 37, 21, 7, 29, 21, 37, 77, 78, 77, 33, 33, 80, 72,
    12, 65, 13, 13, 33, 33, 80, 67, 22, 22, 12, 85, 37, 21, 7, 29, 21, 37, 77, 77, 33, 33, 33, 33, 33, 33,
    12, 12, 12, 12, 12, 12, 12, 13, 23, 33, 80, 72, 12, 85, 79, 78, 79, 77, 33, 33, 95, 82, 27, 85, 17, 17,
    17, 17, 17, 17, 17, 95, 95, 79, 78, 79, 77, 33, 33, 80, 67, 22, 22, 12, 65, 31, 31, 17, 33, 33, 80, 67,
    22, 22, 12, 65, 47, 31, 17, 31, 47, 33, 33, 95, 87, 27, 65, 31, 31, 17, 33, 33, 33, 33, 33, 33, 12, 12,
    12, 12, 12, 12, 12, 13, 23, 33, 95, 87, 85, 17, 17, 17, 17, 17, 17, 95, 95, 79, 78, 79, 77, 33, 33, 80,
    67, 12, 65, 17, 17, 17, 17, 17, 17, 17, 90, 90, 33, 33, 95, 82, 87, 27, 65, 17, 17, 17, 17, 17, 17, 17,
    90, 90, 33, 33, 80, 72, 22, 22, 12, 65, 13, 13, 33, 33, 95, 87, 27, 65, 33, 33, 33, 33, 33, 33, 12, 12,
    12, 12, 12, 12, 12, 13, 23, 33, 65, 13, 13, 33, 33, 80, 67, 22, 22, 12, 65, 47, 31, 17, 31, 47, 33, 33,
    95, 82, 37, 37, 85, 47, 31, 17, 39, 31, 47, 77, 77, 33, 33, 95, 82, 37, 37, 27, 85, 27, 11, -3, 19, 11,
    27, 78, 77, 78, 77, 33, 33, 80, 67, 72, 22, 22, 12, 65, 47, 31, 17, 31, 47, 33, 33, 12, 12, 12, 13, 23,
    33, 95, 37, 37, 27, 85, 31, 31, 17, 77, 77, 33, 23, 13, 34, 33, 11, 35, 84, 69, 27};
  /**
   * What fire does at each object, dispatched by applyAction: 0 nothing, 1 door, 2 seat, 3 lift, 4
   * enter place 31, 5 sleep, 6 work, 7 pick up quest items, 8 and 9 flat doors.
   */
  public static final byte[] placeActions = {1, 1, 1, 0, 0, 0, 0, 0, 0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 1, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 8, 8, 8, 9, 8, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 7, 0,
    0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7,
    0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 2, 0, 0, 4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0,
    0, 0, 4, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 7, 0, 0, 2, 0, 0, 0, 0, 4, 1, 7, 0, 0, 2, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 0, 4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 4,
    1, 7, 0, 0, 2, 0, 0, 0, 4, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 7, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 4, 1, 7, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 4, 1, 7, 0, 0, 2, 4, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 0, 0,
    4, 1, 7, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 0,
    2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 1, 7, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 4, 8, 0, 0, 0, 0, 3, 1, 0, 0,
    0, 0, 2, 0, 0, 0, 0, 0, 4, 3, 0, 0, 1, 0, 0, 0, 5, 6};
  /**
   * Per-place offset added to 6 to pick the background colour index of places that are not the
   * first slot of a room.
   */
  public static final byte[] roomColors = {
    0, 1, 0, 0, 0, 3, 3, 2, 3, 3, 0, 3, 1, 2, 1, 0, 0, 0, 3, 1, 3, 2, 0, 3, 3, 1, 1, 2, 0, 1, 2, 2
  };

  /**
   * Starts the repaint thread, takes the full screen and reads all string tables from text.dat.
   */
  public GameScreen() {
    System.out.println("Main()");
    new Thread(this).start();
    setFullScreenMode(true);
    loadTexts();
  }

  /**
   * Lazily creates the single canvas; every later call returns the same one.
   */
  public static final GameScreen getInstance() {
    if (instance == null) {
      instance = new GameScreen();
    }
    return instance;
  }

  public final void showNotify() {
    super.showNotify();
  }

  /**
   * Hiding the canvas pauses the game and stops sound; showNotify does not unpause, so the player
   * resumes with soft key -4.
   */
  public final void hideNotify() {
    super.hideNotify();
    paused = true;
    SoundPlayer.stopCurrent();
  }

  /**
   * Paint loop: the first serviceRepaints flushes any pending paint, then one repaint is requested
   * and completed before sleeping 66 ms, about 15 frames per second.
   */
  public final void run() {

    while (true) {
      serviceRepaints();
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(66);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * After the scene, a two-pixel black strip is filled at y 176 at the bottom edge.
   */
  public final void paint(Graphics graphics) {
    drawScene(graphics);
    graphics.setClip(0, 0, 132, 178);
    graphics.setColor(0);
    graphics.fillRect(0, 0x0000b0, 132, 2);
  }

  /**
   * Reads text.dat: one byte with the string count, then count little-endian 16-bit end offsets,
   * then all string bytes back to back; string k spans offsets[k]..offsets[k+1]. Example: offsets
   * 0, 5, 12 give strings of 5 and 7 bytes. The seven tables are filled in a fixed order totalling
   * 221 strings, each at most 50 bytes because of the buffer, and any exception stops filling with
   * the remaining entries left null.
   */
  private static final void loadTexts() {
    System.out.println("Start text read!");
    byte[] buffer = new byte[50];
    try {
      InputStream stream = Midlet.instance.getClass().getResourceAsStream("/text.dat");
      // The count is a single byte, so at most 255 strings can be indexed.
      short count = (short) stream.read();
      System.out.println(count);
      int[] offsets = new int[count + 1];
      offsets[0] = 0;
      for (int i = 0; i < count; i++) {
        // Low byte first, then the high byte shifted by 8.
        offsets[i + 1] = stream.read();
        offsets[i + 1] += stream.read() << 8;
      }
      int index = 0;
      for (int i = 0; i < 17; i++) {
        stream.read(buffer, 0, offsets[index + 1] - offsets[index]);
        // Bytes are turned into a String with the platform default encoding.
        uiTexts[i] = new String(buffer, 0, offsets[index + 1] - offsets[index]);
        index++;
      }
      for (int i = 0; i < 13; i++) {
        stream.read(buffer, 0, offsets[index + 1] - offsets[index]);
        dialogTexts[i] = new String(buffer, 0, offsets[index + 1] - offsets[index]);
        index++;
      }
      for (int i = 0; i < 21; i++) {
        stream.read(buffer, 0, offsets[index + 1] - offsets[index]);
        personNames[i] = new String(buffer, 0, offsets[index + 1] - offsets[index]);
        index++;
      }
      for (int i = 0; i < 27; i++) {
        stream.read(buffer, 0, offsets[index + 1] - offsets[index]);
        questTexts[i] = new String(buffer, 0, offsets[index + 1] - offsets[index]);
        index++;
      }
      for (int i = 0; i < 27; i++) {
        stream.read(buffer, 0, offsets[index + 1] - offsets[index]);
        statusTexts[i] = new String(buffer, 0, offsets[index + 1] - offsets[index]);
        index++;
      }
      for (int i = 0; i < 86; i++) {
        stream.read(buffer, 0, offsets[index + 1] - offsets[index]);
        menuTexts[i] = new String(buffer, 0, offsets[index + 1] - offsets[index]);
        index++;
      }
      for (int i = 0; i < 30; i++) {
        stream.read(buffer, 0, offsets[index + 1] - offsets[index]);
        endingTexts[i] = new String(buffer, 0, offsets[index + 1] - offsets[index]);
        index++;
      }
      stream.close();
      System.gc();
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Dispatches on screen; drawing code for screens 0..2 also changes screen, which is how the game
   * advances between them.
   */
  private static void drawScene(Graphics graphics) {
    switch (screen) {
      case 0:
        drawSplash(graphics);
        return;
      case 1:
        drawMainMenu(graphics);
        return;
      case 2:
        drawNewGame(graphics);
        return;
      case 3:
        drawGame(graphics);
        break;
      default:
        break;
    }
  }

  /**
   * Resumes the music when more than 70 s have passed since the last resume, then draws the logo
   * and the current menu page.
   */
  private static final void drawMainMenu(Graphics graphics) {
    if (System.currentTimeMillis() - musicStartTime > 70000L) {
      music.resume();
      musicStartTime = System.currentTimeMillis();
    }
    graphics.setClip(0, 0, 132, 176);
    graphics.drawImage(gameLogo, 0, 0, 20);
    switch (menuLevel) {
      case 0:
        drawMenuItems(graphics);
        return;
      case 1:
        drawSubmenu(graphics);
        return;
      case 2:
        drawHelp(graphics);
        return;
      case 3:
        drawOptions(graphics);
        break;
      default:
        break;
    }
  }

  /**
   * Lists five entries, or six with a save, centred vertically: top = 118 - 20*count/2, so 68 with
   * five and 58 with six, and entry i sits at top + 15*i. Without a save a cursor of 0 is pushed
   * to 1 because entry 0 is not drawn.
   */
  private static final void drawMenuItems(Graphics graphics) {
    int count = 5;
    if (hasSave) {
      count = 6;
    } else if (menuCursor == 0) {
      menuCursor = 1;
    }
    int top = 118 - 20 * count / 2;
    // The highlight bar is drawn first so the selected entry's text lands on it, 8 pixels above
    // the entry.
    drawSprite(graphics, menuImage, titleRects[2], 5, top + menuCursor * 15 - 8, 6);
    // Entry 0 is drawn outside the loop, so its colour is set here from the cursor.
    if (menuCursor == 0) {
      graphics.setColor(16332554);
    } else {
      graphics.setColor(-1);
    }
    graphics.setClip(0, 0, 132, 176);
    if (hasSave) {
      smallFont.drawString(uiTexts[0], graphics, 64, top, 36);
    }
    for (int i = 1; i < 6; i++) {
      if (i == menuCursor) {
        graphics.setColor(16332554);
      } else {
        graphics.setColor(-1);
      }
      smallFont.drawString(uiTexts[i], graphics, 64, top + 15 * i, 36);
    }
  }

  /**
   * Sound page: heading from the chosen entry, back label, sound label and the on or off word from
   * SoundPlayer; while sound is enabled the music is kept resumed every 70 s.
   */
  private static final void drawSubmenu(Graphics graphics) {
    graphics.setClip(0, 0, 132, 176);
    graphics.setColor(-1);
    smallFont.drawString(uiTexts[menuChoice], graphics, 39, 4, 20);
    smallFont.drawString(uiTexts[6], graphics, 4, 172, 36);
    smallFont.drawString(uiTexts[8], graphics, 29, 88, 20);
    if (SoundPlayer.isSoundEnabled()) {
      smallFont.drawString(uiTexts[15], graphics, 79, 88, 20);
      if (System.currentTimeMillis() - musicStartTime > 70000L) {
        music.resume();
        musicStartTime = System.currentTimeMillis();
        return;
      }
    } else {
      smallFont.drawString(uiTexts[16], graphics, 79, 88, 20);
    }
  }

  /**
   * Shows 13 lines of menuTexts starting at 13*helpPage. Indices 0, 1, 9, 15, 22 and 28 are
   * headings drawn centred; others are left-aligned, and those at 86 or beyond are skipped.
   * Example: page 1 covers 13..25 with 15 and 22 centred.
   */
  private static final void drawHelp(Graphics graphics) {
    graphics.setClip(0, 0, 132, 176);
    graphics.setColor(3684408);
    graphics.fillRect(0, 0, 132, 176);
    graphics.setColor(-1);
    smallFont.drawString(uiTexts[menuChoice], graphics, 39, 4, 20);
    smallFont.drawString(uiTexts[6], graphics, 4, 172, 36);
    smallFont.drawString(uiTexts[7], graphics, 128, 172, 40);
    for (int i = 0; i < 13; i++) {
      if (i + 13 * helpPage != 0
          && i + 13 * helpPage != 1
          && i + 13 * helpPage != 9
          && i + 13 * helpPage != 15
          && i + 13 * helpPage != 22
          && i + 13 * helpPage != 28) {
        if (i + 13 * helpPage < 86) {
          smallFont.drawString(menuTexts[i + 13 * helpPage], graphics, 3, 20 + 10 * i, 20);
        }
      } else {
        smallFont.drawString(menuTexts[i + 13 * helpPage], graphics, 64, 20 + 10 * i, 17);
      }
    }
  }

  /**
   * Static page of five option lines from uiTexts 9..13.
   */
  private static final void drawOptions(Graphics graphics) {
    graphics.setClip(0, 0, 132, 176);
    graphics.setColor(-1);
    smallFont.drawString(uiTexts[menuChoice], graphics, 39, 4, 20);
    smallFont.drawString(uiTexts[6], graphics, 4, 172, 36);
    smallFont.drawString(uiTexts[9], graphics, 64, 48, 33);
    smallFont.drawString(uiTexts[10], graphics, 64, 68, 33);
    smallFont.drawString(uiTexts[11], graphics, 64, 88, 33);
    smallFont.drawString(uiTexts[12], graphics, 64, 118, 33);
    smallFont.drawString(uiTexts[13], graphics, 64, 138, 33);
  }

  /**
   * Two phases of 3 s each: the firm logo, then the game logo with a hint line. The first frame of
   * the second phase loads data through checkSave, and when it ends the main menu starts with
   * sound enabled, current sound stopped and the saved sound setting applied.
   */
  private static final void drawSplash(Graphics graphics) {
    if (firmLogo == null && showLogo) {
      firmLogo = loadImage("/LogoFirm.png");
    }
    if (gameLogo == null) {
      gameLogo = loadImage("/LogoGame.png");
    }
    // Runs before the clock at 599 is set, because 605 zeroed it, so load time does not eat into
    // the second phase.
    if (pendingLoad) {
      pendingLoad = false;
      checkSave();
    }
    if (logoStartTime == 0L) {
      logoStartTime = System.currentTimeMillis();
    }
    if (System.currentTimeMillis() - logoStartTime > 3000L) {
      if (showLogo) {
        showLogo = false;
        // Zeroing the start time restarts the 3 s clock for the second phase; the firm logo is
        // released as it is no longer drawn.
        logoStartTime = 0L;
        firmLogo = null;
        pendingLoad = true;
      } else {
        screen = 1;
        SoundPlayer.setSoundEnabled(true);
        SoundPlayer.stopCurrent();
        loadSettings();
      }
    }
    // In the first phase only the firm logo is drawn.
    if (showLogo) {
      graphics.drawImage(firmLogo, 0, 0, 20);
      return;
    }
    graphics.drawImage(gameLogo, 0, 0, 20);
    graphics.setColor(-1);
    smallFont.drawString(uiTexts[14], graphics, 64, 156, 17);
  }

  /**
   * Reads only the leading boolean of save record 1, which saveGame writes first, so the sound
   * setting is restored before any game is loaded. A missing store leaves the setting unchanged
   * and errors only close the store and print the trace.
   */
  private static final void loadSettings() {
    RecordStore store = null;
    try {
      if (recordExists("set")) {
        store = RecordStore.openRecordStore("set", false);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
        DataInputStream dataStream = new DataInputStream(byteStream);
        SoundPlayer.setSoundEnabled(dataStream.readBoolean());
        store.closeRecordStore();
      }
      return;
    } catch (Exception e) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreException ex) {}
      e.printStackTrace();
      return;
    }
  }

  /**
   * Sets hasSave from the existence of the store, then loads sprite data and images; an exception
   * stops the remaining loads silently.
   */
  private static final void checkSave() {
    try {
      hasSave = recordExists("set");
      SpriteRenderer.loadData();
      loadImages();
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * One simulation step, skipped while paused: the tick counter cycles through 0..50, the lift
   * moves unless stopped, every person's state runs, the key request is applied to the player, the
   * camera follows the player's x, and the doors move. updateSelection runs after updatePeople, so
   * a key change takes effect on the next frame.
   */
  private static final void updateGame() {
    if (!paused) {
      if (tickCounter == 50) {
        tickCounter = 0;
      } else {
        tickCounter++;
      }
      if (!liftStopped) {
        updateLift();
      }
      updatePeople();
      updateSelection();
      // The camera centres on the player in the love scene or while standing, and leads ahead
      // while walking.
      scrollCamera(personState[playerIndex * personFields + 3], walkingRight, mode == 8 || cameraFollow);
      updateLiftDoors();
    }
  }

  /**
   * frameCounter cycles 0..5 every frame, even in modes that do not simulate, and the eating
   * animation reads it.
   */
  private static final void drawGame(Graphics graphics) {
    frameCounter++;
    if (frameCounter == 6) {
      frameCounter = 0;
    }
    switch (mode) {
      case 0:
      case 1:
      case 2:
      case 8:
      case 10:
      case 11:
        // No break: the simulating modes fall through into the drawing block below.
        updateGame();
      // Modes 4..7 and 13 draw the world without advancing it, so menus and the bag freeze
      // everyone in place.
      case 4:
      case 5:
      case 6:
      case 7:
      case 13:
        {
          // Redressing restores one layer every third frame and returns to mode 0 when nothing is
          // left to restore.
          if (mode == 13) {
            dressAgain();
          }
          graphics.setClip(0, 0, 132, 128);
          drawBackground(graphics, currentPlace);
          drawPlace(graphics, currentPlace);
          // People 1..21 are drawn first and the player last (i == peopleCount maps to index 0) so
          // the player is on top; with heroineShown 0 the loop stops before the player.
          for (int i = 1; i < peopleCount + heroineShown; i++) {
            int personIndex = i;
            if (i == peopleCount) {
              personIndex = 0;
            }
            // In the love scene the pair is skipped here and drawn together when the player's turn
            // comes.
            if (mode == 8 && personIndex != playerIndex && personIndex != partnerId) {
              drawPerson(graphics, personIndex);
            } else if (mode != 8) {
              drawPerson(graphics, personIndex);
            }
            if (mode == 8 && personIndex == 0) {
              // Draw order decides who overlaps whom: for poses 3, 9, 13, 14 and 19 the partner is
              // drawn first and the player on top; otherwise the partner is on top.
              if (questHistory[questCurrent] != 3
                  && questHistory[questCurrent] != 9
                  && questHistory[questCurrent] != 13
                  && questHistory[questCurrent] != 14
                  && questHistory[questCurrent] != 19) {
                drawPerson(graphics, playerIndex);
                drawPerson(graphics, partnerId);
              } else {
                drawPerson(graphics, partnerId);
                drawPerson(graphics, playerIndex);
              }
            }
          }
          // Overlays are drawn after the world in a fixed back-to-front order, and several of them
          // also switch mode when their flag is set.
          drawTopPanel(graphics);
          drawStatIcons(graphics);
          drawBagPanel(graphics);
          drawBagItems(graphics);
          drawActionMenu(graphics, partnerId);
          drawPartnerMenu(graphics);
          drawPartnerBar(graphics);
          drawStatus(graphics);
          if (mode == 8) {
            drawLoveMeter(graphics);
          }
          drawDialogText(graphics);
          Runtime.getRuntime().freeMemory();
          graphics.setClip(0, 0, 132, 128);
          graphics.setColor(-1);
          System.gc();
          // Counts frames and restarts the count each second.
          if (System.currentTimeMillis() - fpsTimer >= 1000L) {
            fpsTimer = System.currentTimeMillis();
            fpsCount = 0;
          }
          fpsCount++;
          break;
        }
      case 3:
        drawFloorPanel(graphics);
        break;
      case 9:
        drawTicket(graphics);
        break;
      // Blackout screen: black background, the player alone, the blackout line and the status
      // area; nothing is simulated.
      case 12:
        {
          graphics.setClip(0, 0, 132, 128);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 132, 128);
          drawPerson(graphics, 0);
          graphics.setColor(-1);
          graphics.setClip(0, 0, 132, 128);
          smallFont.drawString(dialogTexts[8], graphics, 64, 83, 17);
          drawStatus(graphics);
          break;
        }
      case 14:
        drawEnding(graphics);
        break;
      default:
        break;
    }
    // The pause label is drawn over every mode.
    if (paused) {
      drawPause(graphics);
    }
    if (firstFrameFlag) {
      firstFrameFlag = false;
    }
  }

  private static final void drawPause(Graphics graphics) {
    graphics.setClip(0, 0, 132, 128);
    graphics.setColor(-1);
    smallFont.drawString("Pause", graphics, 64, 64, 17);
  }

  /**
   * Fills placeOffsets with running sums of placeCounts (counts 10, 32, 27 give offsets 0, 10,
   * 42), which generatePeople needs before it looks up any object. It switches to the game screen,
   * clears everyone's pose, creates or loads the people, sets clothing and shows the player's
   * place.
   */
  private static final void startNewGame() {
    System.out.println("start_new_game");
    int offset = 0;
    for (int i = 0; i < placeOffsets.length; i++) {
      placeOffsets[i] = offset;
      offset += placeCounts[i];
    }
    System.out.println("Game Started!!!");
    screen = 3;
    pendingAction = 3;
    for (int i = 0; i < peopleCount; i++) {
      personState[i * personFields + 9] = 0;
    }
    generatePeople();
    initPeople();
    currentPlace = (byte) personState[playerIndex * personFields + 2];
  }

  /**
   * Runs only for one frame, because startNewGame sets screen to 3 and the next frame draws the
   * game.
   */
  private static final void drawNewGame(Graphics graphics) {
    startNewGame();
    graphics.setClip(0, 0, 132, 128);
    drawBackground(graphics, currentPlace);
  }

  /**
   * Six black boxes 14 pixels apart from y 29, each with a floor digit from spriteRects 28..33,
   * and a white outline around the floorCursor box.
   */
  private static final void drawFloorPanel(Graphics graphics) {
    graphics.setColor(11649234);
    graphics.setClip(0, 0, 132, 176);
    graphics.fillRect(0, 0, 132, 176);
    graphics.setColor(0);
    for (int i = 0; i < 6; i++) {
      graphics.fillRect(48, i * 14 + 29, 33, 13);
    }
    for (int i = 0; i < 6; i++) {
      drawSprite(graphics, objectsImage, spriteRects[28 + i], 64, i * 14 + 1 + 29, 17);
    }
    graphics.setColor(16777215);
    graphics.setClip(0, 0, 132, 176);
    graphics.drawRect(48, floorCursor * 14 + 29, 33, 13);
  }

  /**
   * The camera aims so that the target x sits at 64 (centred) when following, 32 when walking
   * right, or 96 when walking left, and moves 1/7 of the gap per frame. Example: cameraX 100,
   * target 200, walking right: desired 132, gap 68, cameraX becomes 109; gaps under 7 move
   * nothing. The result is clamped to 0..roomWidth-132.
   */
  private static final void scrollCamera(int target, boolean right, boolean follow) {
    int desired = cameraX;
    if (follow) {
      desired += 64;
    } else if (right) {
      desired += 32;
    } else {
      desired += 96;
    }
    if (desired < target) {
      cameraX += (target - desired) / 7;
    } else if (desired > target) {
      cameraX -= (desired - target) / 7;
    }
    if (cameraX >= roomWidths[currentPlace] - 132) {
      cameraX = roomWidths[currentPlace] - 132;
    }
    if (cameraX <= 0) {
      cameraX = 0;
    }
  }

  /**
   * Place 1 gets a fixed striped scene whose left part starts at 70 - cameraX while that is
   * positive; all other places are filled from four palette colours.
   */
  private static final void drawBackground(Graphics graphics, int place) {
    if (place == 1) {
      graphics.setColor(1118578);
      graphics.fillRect(0, 0, 132, 128);
      graphics.setColor(4539759);
      graphics.fillRect(0, 103, 132, 25);
      int startX = cameraX < 70 ? 70 - cameraX : 0;
      graphics.setColor(1842204);
      graphics.fillRect(startX, 22, 132, 96);
      graphics.setColor(11399167);
      graphics.fillRect(startX, 27, 132, 58);
      graphics.setColor(3750201);
      graphics.drawLine(startX, 22, 132, 22);
      graphics.drawLine(startX, 26, 132, 26);
      graphics.drawLine(startX, 40, 132, 40);
      graphics.drawLine(startX, 56, 132, 56);
      graphics.drawLine(startX, 73, 132, 73);
      graphics.drawLine(startX, 85, 132, 85);
      graphics.drawLine(startX, 89, 132, 89);
      graphics.setColor(6381921);
      graphics.drawLine(startX, 25, 132, 25);
      graphics.drawLine(startX, 42, 132, 42);
      graphics.drawLine(startX, 58, 132, 58);
      graphics.drawLine(startX, 75, 132, 75);
      graphics.drawLine(startX, 88, 132, 88);
      graphics.setColor(8355711);
      graphics.drawLine(startX, 24, 132, 24);
      graphics.drawLine(startX, 41, 132, 41);
      graphics.drawLine(startX, 57, 132, 57);
      graphics.drawLine(startX, 74, 132, 74);
      graphics.drawLine(startX, 87, 132, 87);
      graphics.setColor(12763584);
      graphics.drawLine(startX, 23, 132, 23);
      graphics.drawLine(startX, 86, 132, 86);
      return;
    }
    int colorIndex;
    // Colour index: the first place of a room uses the room number, places 2, 3, 30 and 31 have
    // fixed indices, others use 6 + roomColors[currentPlace]. Example: place 10 is the first slot
    // of room 2 and uses 2, while place 12 uses 6 + roomColors[12] = 7.
    if (firstSlotOfRoom(roomOfSlot(place)) == place) {
      colorIndex = roomOfSlot(place);
    } else if (place == 1) {
      colorIndex = 10;
    } else if (place == 2) {
      colorIndex = 11;
    } else if (place == 3) {
      colorIndex = 12;
    } else if (place == 30) {
      colorIndex = 13;
    } else if (place == 31) {
      colorIndex = 14;
    } else {
      colorIndex = 6 + roomColors[currentPlace];
    }
    graphics.setColor(palette[colorIndex * 4]);
    graphics.fillRect(0, 0, 132, 70);
    graphics.setColor(palette[colorIndex * 4 + 1]);
    graphics.fillRect(0, 70, 132, 58);
    graphics.setColor(palette[colorIndex * 4 + 3]);
    graphics.fillRect(0, 103, 132, 128);
    graphics.setColor(palette[colorIndex * 4]);
    graphics.drawLine(0, 71, 132, 71);
    graphics.setColor(palette[colorIndex * 4 + 2]);
    graphics.drawLine(0, 73, 132, 73);
  }

  /**
   * Draws each object of the place centred at placeX - cameraX with its sprite from spriteRects,
   * plus extras per kind: floor indicator, work sprite, room and door labels, and animated lift
   * doors.
   */
  private static final void drawPlace(Graphics graphics, byte place) {
    for (int i = 0; i < placeCounts[place]; i++) {
      Image image;
      if (placeTypes[placeOffsets[place] + i] != 10
          && placeTypes[placeOffsets[place] + i] != 7
          && placeTypes[placeOffsets[place] + i] != 0) {
        image = objectsImage;
      } else {
        image = objectsPressedImage;
      }
      // Floor indicator: a 36-pixel box with a 6-pixel highlight at liftFloor*6, one cell per
      // floor.
      if (placeTypes[placeOffsets[place] + i] == 26) {
        graphics.setClip(placeX[placeOffsets[place] + i] - cameraX - 18, placeY[placeOffsets[place] + i], 36, 9);
        graphics.setColor(7818274);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX - 18, placeY[placeOffsets[place] + i], 36, 9);
        graphics.setColor(15901267);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX - 18 + liftFloor * 6,
              placeY[placeOffsets[place] + i], 6, 9);
      }
      drawSprite(graphics, image, spriteRects[placeTypes[placeOffsets[place] + i]], placeX[placeOffsets[place] + i] - cameraX, placeY[placeOffsets[place] + i], 17);
      // While the player works, the work sprite is drawn at the action-6 object of place 31.
      if (working) {
        drawSprite(graphics, image, spriteRects[53], findActionValue(31, 6) - cameraX - 1, 31, 17);
      }
      // Door labels in the first place of a room: the number room*10 + i when above 4, else
      // dialogTexts 10..12 for the first three objects. Example: room 2, object 3 reads "23".
      if (placeTypes[placeOffsets[place] + i] == 0 && place == firstSlotOfRoom(roomOfSlot(place))) {
        graphics.setClip(0, 0, 132, 128);
        graphics.setColor(0);
        if (roomOfSlot(place) * 10 + i > 4) {
          boldFont.drawString("" + (roomOfSlot(place) * 10 + i), graphics, placeX[placeOffsets[place] + i] - cameraX, placeY[placeOffsets[place] + i] + 15, 17);
        } else {
          if (i == 0) {
            boldFont.drawString(dialogTexts[10], graphics, placeX[placeOffsets[place] + i] - cameraX, placeY[placeOffsets[place] + i] + 15, 17);
          }
          if (i == 1) {
            boldFont.drawString(dialogTexts[11], graphics, placeX[placeOffsets[place] + i] - cameraX, placeY[placeOffsets[place] + i] + 15, 17);
          }
          if (i == 2) {
            boldFont.drawString(dialogTexts[12], graphics, placeX[placeOffsets[place] + i] - cameraX, placeY[placeOffsets[place] + i] + 15, 17);
          }
        }
      }
      // Lift door: a frame and two side posts, the background of the other side through the
      // 50-pixel opening (the hall of liftFloor when inside the lift, the lift place 30 when
      // outside), then two 25-pixel leaves.
      if (placeTypes[placeOffsets[place] + i] == liftDoorType) {
        graphics.setClip(placeX[placeOffsets[place] + i] - cameraX - 37, placeY[placeOffsets[place] + i], 74, 82);
        graphics.setColor(11854303);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX - 37, placeY[placeOffsets[place] + i], 74, 12);
        graphics.setColor(13558239);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX - 37, placeY[placeOffsets[place] + i] + 12, 12, 70);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX + 25, placeY[placeOffsets[place] + i] + 12, 12, 70);
        graphics.setClip(placeX[placeOffsets[place] + i] - cameraX - 25, placeY[placeOffsets[place] + i] + 12, 50, 70);
        drawBackground(graphics, currentPlace == 30 ? firstSlotOfRoom(liftFloor) : 30);
        byte shift = 0;
        // The leaves part by liftDoorGap only when the lift is at this floor or the viewer is
        // inside it; elsewhere they stay closed.
        if (liftFloor == roomOfSlot(currentPlace) || currentPlace == 30) {
          shift = liftDoorGap;
        }
        graphics.setColor(12307145);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX - 25 - shift, placeY[placeOffsets[place] + i] + 12, 25, 70);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX + shift, placeY[placeOffsets[place] + i] + 12, 25, 70);
        graphics.setColor(6189681);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX - 2 - shift, placeY[placeOffsets[place] + i] + 12, 1, 70);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX + 2 + shift, placeY[placeOffsets[place] + i] + 12, 1, 70);
        graphics.setColor(526601);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX - 1 - shift, placeY[placeOffsets[place] + i] + 12, 1, 70);
        graphics.fillRect(placeX[placeOffsets[place] + i] - cameraX + 1 + shift, placeY[placeOffsets[place] + i] + 12, 1, 70);
      }
    }
  }

  /**
   * Applies the key request to the player. Stop sets state 0 and an idle pose (right-walk poses
   * 0..3 become 0, left 4..7 become 7) and then clears the request to 3 so it runs once. Walking
   * sets state 2 or 1 with the room width or 0 as target, so the player walks until released or
   * clamped, and leaving work makes the player visible again.
   */
  private static final void updateSelection() {
    switch (pendingAction) {
      case 0:
        personState[playerIndex * personFields + 5] = 0;
        personState[playerIndex * personFields + 6] = 0;
        if (personState[playerIndex * personFields + 9] < 4) {
          personState[playerIndex * personFields + 9] = 0;
        }
        if (personState[playerIndex * personFields + 9] > 3) {
          personState[playerIndex * personFields + 9] = 7;
        }
        pendingAction = 3;
        return;
      case 1:
        personState[playerIndex * personFields + 5] = 2;
        personState[playerIndex * personFields + 6] = roomWidths[currentPlace];
        if (working) {
          heroineShown = 1;
          working = false;
          return;
        }
        break;
      case 2:
        personState[playerIndex * personFields + 5] = 1;
        personState[playerIndex * personFields + 6] = 0;
        if (working) {
          heroineShown = 1;
          working = false;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Inclusive overlap test: it checks whether an endpoint of the shorter range lies inside the
   * longer one, which covers every overlap since the shorter range cannot contain the longer.
   * Example: (0,20) and (15,100): 20 lies in 15..100, so true; touching ends count.
   */
  private static final boolean rangesOverlap(int a1, int a2, int b1, int b2) {
    if (a2 - a1 >= b2 - b1) {
      if ((a1 <= b1 && b1 <= a2) || (a1 <= b2 && b2 <= a2)) {
        return true;
      }
      return false;
    }
    if ((b1 <= a1 && a1 <= b2) || (b1 <= a2 && a2 <= b2)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the slot, within the current place, of the last object with a nonzero action whose
   * span overlaps the player's x±10, or -1. Width is rect[2] for plain sprites and rect[2] +
   * rect[5]*rect[6] for stretchable ones; example {345,83,25,8,7,11,5} gives 80, a span of x±40.
   */
  private static final byte findObjectAt() {
    byte found = -1;
    for (byte i = 0; i < placeCounts[currentPlace]; i++) {
      if (placeActions[placeOffsets[currentPlace] + i] != 0) {
        int width =
            spriteRects[placeTypes[placeOffsets[currentPlace] + i]].length == 4
                ? spriteRects[placeTypes[placeOffsets[currentPlace] + i]][2]
                : (spriteRects[placeTypes[placeOffsets[currentPlace] + i]][2]
                    + (spriteRects[placeTypes[placeOffsets[currentPlace] + i]][5]
                        * spriteRects[placeTypes[placeOffsets[currentPlace] + i]][6]));
        if (rangesOverlap(personState[playerIndex * personFields + 3] - 10,
                personState[playerIndex * personFields + 3] + 10,
                placeX[placeOffsets[currentPlace] + i] - width / 2,
                placeX[placeOffsets[currentPlace] + i] + width / 2)) {
          found = i;
        }
      }
    }
    return found;
  }

  /**
   * Returns the last other person in the player's place whose x±40 overlaps the player's x±10, or
   * -1.
   */
  private static final byte findPersonAt() {
    byte found = -1;
    for (byte i = 0; i < peopleCount; i++) {
      if ((playerIndex != i)
          && (personState[playerIndex * personFields + 2] == personState[i * personFields + 2])
          && rangesOverlap(personState[playerIndex * personFields + 3] - 10,
              personState[playerIndex * personFields + 3] + 10,
              personState[i * personFields + 3] - 40,
              personState[i * personFields + 3] + 40)) {
        found = i;
      }
    }
    return found;
  }

  /**
   * In place 31 people are ignored. Only an object runs its action, only a person opens that
   * person's menu with cursors reset, and both together raise the choice menu that asks which one
   * was meant.
   */
  private static final void handleTap() {
    byte objectIndex = findObjectAt();
    byte personIndex = -1;
    if (currentPlace != 31) {
      personIndex = findPersonAt();
    }
    System.out.println("ObjId " + objectIndex + " PeopleId " + personIndex);
    if (personIndex == -1 && objectIndex != -1) {
      applyAction(objectIndex);
      return;
    }
    if (personIndex != -1 && objectIndex == -1) {
      personMenuOpen = true;
      partnerId = personIndex;
      listCursor = 0;
      questSelection = 0;
      listIndex = 0;
      return;
    }
    if (personIndex != -1 && objectIndex != -1) {
      hasPartnerMenu = true;
    }
  }

  /**
   * Dispatches on the object's placeActions value; the slot is relative to currentPlace.
   */
  private static final void applyAction(byte slot) {
    switch (placeActions[placeOffsets[currentPlace] + slot]) {
      case 0:
        return;
      case 1:
        setPersonAction(slot);
        return;
      case 2:
        sitDown();
        return;
      case 3:
        useLift();
        return;
      case 4:
        // The player enters place 31 if any person whose home is this place is not inside it yet;
        // each such person repeats the same call, which gives the same result.
        for (int i = 0; i < peopleCount; i++) {
          if (personState[i * personFields + 1] == currentPlace && personState[i * personFields + 2] != 31) {
            setPersonAction((byte) 31);
          }
        }
        break;
      case 5:
        actionSleep();
        return;
      case 6:
        actionWork();
        return;
      case 7:
        triggerEvent(placeTypes[placeOffsets[currentPlace] + slot]);
        return;
      case 8:
      case 9:
        openFlatDoor(slot, placeActions[placeOffsets[currentPlace] + slot]);
        break;
      default:
        break;
    }
  }

  /**
   * A flat door leads to place currentPlace + slot + 1 (example: hall 4, slot 1 leads to 6). The
   * player may enter if someone other than the player is there, or holds bag item 9 and the place
   * is 8; otherwise status 4 shows for 3 s.
   */
  private static final void openFlatDoor(byte slot, byte kind) {
    if (isOccupied(slot + currentPlace + 1)) {
      setPersonAction(slot);
      return;
    }
    if (hasFlatKey() && slot + currentPlace + 1 == 8) {
      setPersonAction(slot);
      return;
    }
    stateCode = 4;
    stateTimerActive = true;
    stateTime = System.currentTimeMillis();
  }

  private static final boolean hasFlatKey() {
    boolean found = false;
    for (int i = 0; i < bagIds.length; i++) {
      if (bagIds[i] == 9) {
        found = true;
      }
    }
    return found;
  }

  /**
   * Looks at people 1..21 only, so the player's own presence does not count.
   */
  private static final boolean isOccupied(int place) {
    boolean found = false;
    for (int i = 1; i < peopleCount; i++) {
      if (personState[i * personFields + 2] == place) {
        found = true;
      }
    }
    return found;
  }

  /**
   * Grants every questData group matching this place and the used object's type, then sets its
   * place byte to 0 so that group is spent.
   */
  private static final void triggerEvent(int kind) {
    for (int i = 0; i < questData.length; i += 4) {
      if (questData[i] == currentPlace && questData[i + 1] == kind) {
        addItem(questData[i + 2], questData[i + 3]);
        questData[i] = 0;
      }
    }
  }

  /**
   * Removes the first entry with this id from both parallel arrays by copying around it, then
   * selects the first entry and makes it the chosen item; an absent id changes nothing.
   */
  private static final void removeItem(byte item) {
    for (int i = 0; i < bagIds.length; i++) {
      if (bagIds[i] == item) {
        byte[] tmpIds = new byte[bagIds.length - 1];
        System.arraycopy(bagIds, 0, tmpIds, 0, i);
        System.arraycopy(bagIds, i + 1, tmpIds, i, bagIds.length - i - 1);
        bagIds = null;
        bagIds = new byte[tmpIds.length];
        System.arraycopy(tmpIds, 0, bagIds, 0, bagIds.length);
        byte[] tmpCounts = new byte[bagCounts.length - 1];
        System.arraycopy(bagCounts, 0, tmpCounts, 0, i);
        System.arraycopy(bagCounts, i + 1, tmpCounts, i, bagCounts.length - i - 1);
        bagCounts = null;
        bagCounts = new byte[tmpCounts.length];
        System.arraycopy(tmpCounts, 0, bagCounts, 0, bagCounts.length);
        selectedBagIndex = 0;
        currentAction = bagIds[selectedBagIndex];
        return;
      }
    }
  }

  /**
   * Appends the item and its value to the bag and to the flash list, so a repeated id gets a
   * second entry, and starts the one-second flash.
   */
  private static final void addItem(byte item, byte count) {
    byte[] tmpIds = new byte[bagIds.length + 1];
    System.arraycopy(bagIds, 0, tmpIds, 0, bagIds.length);
    bagIds = null;
    bagIds = new byte[tmpIds.length];
    System.arraycopy(tmpIds, 0, bagIds, 0, bagIds.length - 1);
    bagIds[bagIds.length - 1] = item;
    byte[] tmpCounts = new byte[bagCounts.length + 1];
    System.arraycopy(bagCounts, 0, tmpCounts, 0, bagCounts.length);
    bagCounts = null;
    bagCounts = new byte[tmpCounts.length];
    System.arraycopy(tmpCounts, 0, bagCounts, 0, bagCounts.length - 1);
    bagCounts[bagCounts.length - 1] = count;
    byte[] tmpItems = new byte[bagItems.length + 1];
    System.arraycopy(bagItems, 0, tmpItems, 0, bagItems.length);
    bagItems = null;
    bagItems = new byte[tmpItems.length];
    System.arraycopy(tmpItems, 0, bagItems, 0, bagItems.length - 1);
    bagItems[bagItems.length - 1] = item;
    bagShown = true;
  }

  /**
   * Inside the lift (place 30): with doors more than 10 open the player steps out to liftFloor's
   * hall, else the floor panel opens. Outside: if the lift stands here with doors open the player
   * steps in; otherwise a stopped lift is released and called to this floor.
   */
  private static final void useLift() {
    if (currentPlace == 30) {
      if (liftDoorGap > 10) {
        setPersonAction(firstSlotOfRoom(liftFloor));
        return;
      }
      mode = 3;
      return;
    }
    if (liftFloor == roomOfSlot(currentPlace) && liftDoorGap > 10) {
      setPersonAction((byte) 30);
      return;
    }
    if (liftStopped) {
      liftStopped = !liftStopped;
    }
    callLift(roomOfSlot(currentPlace));
  }

  /**
   * Starts script 3 for the player at the current place: walk to the nearest seat, sit, eat in
   * places 1 and 2, wait, then stand idle.
   */
  private static final void sitDown() {
    personAction[playerIndex * actionFields] = 3;
    personAction[playerIndex * actionFields + 1] = 0;
    personAction[playerIndex * actionFields + 2] = personState[playerIndex * personFields + 2];
    personAction[playerIndex * actionFields + 3] = 0;
    updatePersonAction(playerIndex);
  }

  /**
   * Puts the player 8 pixels left of place 31's action-5 object in state 8 (second need refills)
   * with pose 11. Script 8 at step -1 means the finishing advanceAction moves to step 0, a
   * 100-frame wait, then idle.
   */
  private static final void actionSleep() {
    personState[playerIndex * personFields + 3] = findActionValue(31, 5) - 8;
    personState[playerIndex * personFields + 5] = 8;
    personState[playerIndex * personFields + 9] = 11;
    personAction[playerIndex * actionFields] = 8;
    personAction[playerIndex * actionFields + 1] = -1;
  }

  /**
   * Like actionSleep but state 9 refills the player's need 1 at the action-6 object, and the
   * player is hidden while working.
   */
  private static final void actionWork() {
    personState[playerIndex * personFields + 3] = findActionValue(31, 6);
    personState[playerIndex * personFields + 5] = 9;
    personAction[playerIndex * actionFields] = 8;
    personAction[playerIndex * actionFields + 1] = -1;
    heroineShown = 0;
  }

  /**
   * Turns the chosen target into a state-3 move. From a room's first place the target is a slot,
   * giving place currentPlace + 1 + slot (hall 10, slot 2 reaches 13); from place 31 the stored
   * return place; 31 stores where to come back to; 30 is the lift; from the lift the given hall;
   * from any other place its own hall. Script 8 at step -1 adds a 100-frame wait after arriving.
   */
  private static final void setPersonAction(byte target) {
    if (currentPlace == firstSlotOfRoom(roomOfSlot(currentPlace)) && target != 30) {
      target += currentPlace + 1;
    } else if (currentPlace == 31) {
      target = (byte) personState[playerIndex * personFields + 11];
    } else if (target == 31) {
      personState[playerIndex * personFields + 11] = currentPlace;
      personAction[playerIndex * actionFields + 2] = currentPlace;
    } else if (target == 30) {
      personAction[playerIndex * actionFields + 2] = 30;
    } else if (currentPlace == 30) {
      personAction[playerIndex * actionFields + 2] = firstSlotOfRoom(roomOfSlot(target));
    } else {
      target = firstSlotOfRoom(roomOfSlot(currentPlace));
    }
    personState[playerIndex * personFields + 5] = 3;
    personState[playerIndex * personFields + 6] = target;
    personAction[playerIndex * actionFields] = 8;
    personAction[playerIndex * actionFields + 1] = -1;
  }

  /**
   * Draws a person who is inside the view, in the current place, visible (pose ≥ 0) and, in place
   * 31, in the same sub-place as the player (equal script targets). The player uses frames from 0
   * in steps of 31; others use frameIndex from offset 54, base 186 and steps of 36. Example:
   * non-player pose 0 gives frameIndex[54] = 4, frame 190, and body set 13 gives 190 + 36*13 =
   * 658.
   */
  private static final void drawPerson(Graphics graphics, int personIndex) {
    int[] clip = {0, 0, 132, 128};
    if (rangesOverlap(cameraX, cameraX + 132,
            personState[personIndex * personFields + 3] - 10,
            personState[personIndex * personFields + 3] + 10)
        && personState[personIndex * personFields + 2] == currentPlace
        && (currentPlace != 31
            || currentPlace == 31
                && personAction[playerIndex * actionFields + 2]
                    == personAction[personIndex * actionFields + 2])
        && personState[personIndex * personFields + 9] >= 0) {
      int frameStep;
      int frameBase;
      int frameShift;
      byte offY;
      byte offX;
      if (personState[personIndex * personFields] == 0) {
        frameStep = 31;
        frameBase = 0;
        frameShift = 0;
        offY = frameDy[frameIndex[personState[personIndex * personFields + 9]]];
        offX = frameDx[frameIndex[personState[personIndex * personFields + 9]]];
      } else {
        frameStep = 36;
        frameBase = 186;
        frameShift = 54;
        // In the love scene the partner's offsets come from the player's tables, because the pose
        // frames come from the shared pose list.
        if (mode == 8) {
          offY = frameDy[frameIndex[personState[personIndex * personFields + 9]]];
          offX = frameDx[frameIndex[personState[personIndex * personFields + 9]]];
        } else {
          offY = peopleDy[frameIndex[personState[personIndex * personFields + 9] + 54]];
          offX = peopleDx[frameIndex[personState[personIndex * personFields + 9] + 54]];
        }
      }

      int drawX = personState[personIndex * personFields + 3] - cameraX + offX;
      int drawY = personState[personIndex * personFields + 4] + offY;
      SpriteRenderer.drawFrame(graphics, frameIndex[personState[personIndex * personFields + 9] + frameShift] + frameBase,
          drawX, drawY, 20, clip);
      // Slot 0 is the body; slots 1..8 are layered clothing and accessories
      for (int step = 1; step < 9; step++) {
        byte slot = personSlots[personIndex * slotFields + step];
        if (slotFilled[personIndex * slotFields + step] && slot != -1) {
          SpriteRenderer.drawFrame(graphics,
                  frameIndex[personState[personIndex * personFields + 9] + frameShift] + frameStep * slot + frameBase,
                  drawX, drawY, 20,
                  clip);
        }
      }
      // For other people the body set in slot 0 is drawn after the layers, on top of them.
      if (personState[personIndex * personFields] == 1) {
        SpriteRenderer.drawFrame(graphics, frameIndex[personState[personIndex * personFields + 9] + frameShift] + frameBase
                + frameStep * personSlots[personIndex * slotFields], drawX, drawY, 20, clip);
      }
      if (personState[personIndex * personFields] == 1) {
        drawNameLabel(graphics, drawX, drawY, personIndex);
      }
    }
  }

  /**
   * Outside the love scene, shows the name above a non-player with a background whose colour
   * depends on whether relationship status is 0; the name is personNames[index - 1].
   */
  private static final void drawNameLabel(Graphics graphics, int x, int y, int personIndex) {
    if (mode != 8) {
      graphics.setClip(0, 0, 132, 128);
      if (personStats[personIndex * statFields + 6] == 0) {
        graphics.setColor(10658553);
      } else {
        graphics.setColor(16355215);
      }
      graphics.fillRect(x - 2, y - 22, boldFont.measureString(personNames[personIndex - 1]) + 2, boldFont.lineHeight + 2);
      boldFont.drawString(personNames[personIndex - 1], graphics, x, y - 20, 20);
    }
  }

  /**
   * The player gets sets 0..5 in slots 0..5 and empty slots 6..8. Others take body 13..18 in
   * rotation, alternating slots 1, 3 and 5, slots 2 and 4 for two of every five people, slots 6
   * and 7 from a cycle of four, and slot 8 only for person 21. Example: person 1 gets 13, 2, 9, 3,
   * 1, 5, 10, 7, -1, and person 2 gets 14, -1, 9, -1, 1, 6, 10, 11, -1. All slots start filled.
   */
  private static final void initPeople() {
    for (int i = 0; i < slotFields; i++) {
      personSlots[0 * slotFields + i] = i < 6 ? (byte) i : (byte) -1;
    }
    byte bodySlot = 13;
    int flip = 1;
    byte counter2 = 0;
    byte counter3 = 0;
    for (int i = 1; i < peopleCount; i++) {
      personSlots[i * slotFields + 0] = bodySlot;
      personSlots[i * slotFields + 1] = (byte) (flip != 0 ? 2 : -1);
      personSlots[i * slotFields + 2] = (byte) (counter2 < 2 ? 9 : -1);
      personSlots[i * slotFields + 3] = (byte) (flip != 0 ? 3 : -1);
      personSlots[i * slotFields + 4] = (byte) (counter2 < 2 ? 1 : -1);
      personSlots[i * slotFields + 5] = (byte) (flip != 0 ? 5 : 6);
      personSlots[i * slotFields + 6] = (byte) (counter3 < 3 ? 10 : 12);
      personSlots[i * slotFields + 7] = (byte) (counter3 == 0 ? 7 : counter3 == 1 ? 11 : counter3 == 2 ? 8 : -1);
      personSlots[i * slotFields + 8] = (byte) (i == 21 ? 4 : -1);
      if (++bodySlot == 19) {
        bodySlot = 13;
      }
      flip = flip == 0 ? 1 : 0;
      if (++counter2 == 5) {
        counter2 = 0;
      }
      if (++counter3 == 4) {
        counter3 = 0;
      }
    }
    for (int i = 0; i < peopleCount; i++) {
      for (int j = 0; j < slotFields; j++) {
        slotFilled[i * slotFields + j] = true;
      }
    }
  }

  /**
   * Chooses the next script when a person goes idle. In a room's first place: script 0 for a
   * target in the same room, else script 2 for a lift trip; in the lift, script 2 from step 3; in
   * place 31, script 4 from step 5; elsewhere script 1 back to the hall. At the target place the
   * follow-up kind is used once, or chooseAction picks a new goal and script 7 idles at once, so
   * the next frame routes towards it.
   */
  private static final void resetPerson(int personIndex) {
    int sub = 0;
    int newAction;
    if (personState[personIndex * personFields + 2] == firstSlotOfRoom(roomOfSlot(personState[personIndex * personFields + 2]))) {
      if (roomOfSlot(personState[personIndex * personFields + 2]) == roomOfSlot(personAction[personIndex * actionFields + 2])) {
        newAction = 0;
      } else {
        newAction = 2;
      }
    } else if (personState[personIndex * personFields + 2] == 30) {
      newAction = 2;
      sub = 3;
    } else if (personState[personIndex * personFields + 2] == 31) {
      newAction = 4;
      sub = 5;
    } else {
      newAction = 1;
    }
    if (personAction[personIndex * actionFields + 2] == personState[personIndex * personFields + 2]) {
      if (personAction[personIndex * actionFields + 3] == 0) {
        chooseAction(personIndex);
        newAction = 7;
      } else {
        newAction = personAction[personIndex * actionFields + 3];
        personAction[personIndex * actionFields + 3] = 0;
      }
    }
    personAction[personIndex * actionFields] = newAction;
    personAction[personIndex * actionFields + 1] = sub;
    updatePersonAction(personIndex);
  }

  /**
   * Takes the lowest of needs 0..2, the earlier index winning ties. If all are above 35 the person
   * goes home with follow-up 3; need 0 sends them to place 1 or 2 at random with follow-up 3
   * (eat); need 1 sends them home with 5 (work); need 2 sends them home with 4 (sleep). Example:
   * needs 40, 10, 20 pick home and follow-up 5.
   */
  private static final void chooseAction(int personIndex) {
    int sub = 3;
    int lowest = personStats[personIndex * statFields];
    int best = 0;
    for (int i = 1; i < 3; i++) {
      if (personStats[personIndex * statFields + i] < lowest) {
        lowest = personStats[personIndex * statFields + i];
        best = i;
      }
    }
    if (lowest > 35) {
      best = personState[personIndex * personFields + 1];
    } else {
      switch (best) {
        case 0:
          best = SpriteRenderer.randomInRange(0, 1) == 0 ? 2 : 1;
          sub = 3;
          break;
        case 1:
          best = personState[personIndex * personFields + 1];
          sub = 5;
          break;
        case 2:
          best = personState[personIndex * personFields + 1];
          sub = 4;
          break;
        default:
          break;
      }
    }
    personAction[personIndex * actionFields + 2] = best;
    personAction[personIndex * actionFields + 3] = sub;
  }

  /**
   * Sets a target and follow-up, then reroutes through resetPerson. With kind -1 the person walks
   * off: in the rooms' first places (0, 4, 10, 16, 22, 28), 30 and 31 with script 16 in place,
   * from places 1..3 to place 0 first, and from other places with script 17. Kind 30 sends them to
   * their own hall with script 18; any other kind is a target place with follow-up 3.
   */
  private static final void setAction(int personIndex, int target, int kind) {
    int sub = 3;
    int actionKind = 1;
    if (kind == -1) {
      switch (currentPlace) {
        case 0:
        case 4:
        case 10:
        case 16:
        case 22:
        case 28:
        case 30:
          target = currentPlace;
          sub = 16;
          actionKind = 0;
          break;
        case 1:
        case 2:
        case 3:
          target = 0;
          sub = 16;
          actionKind = 0;
          break;
        case 31:
          target = currentPlace;
          sub = 16;
          actionKind = 0;
          break;
        default:
          break;
      }
      if (actionKind != 0) {
        target = currentPlace;
        sub = 17;
      }
    } else if (kind == 30) {
      target = firstSlotOfRoom(roomOfSlot(personState[personIndex * personFields + 2]));
      sub = 18;
    } else {
      target = kind;
      sub = 3;
    }
    personAction[personIndex * actionFields + 2] = target;
    personAction[personIndex * actionFields + 3] = sub;
    resetPerson(personIndex);
  }

  /**
   * Returns the x of the seat (types 7, 9, 50, 8) nearest to x, shifted by +11 for the player, -35
   * for type 1 and 2 and 0 for -1; with no seat it uses object 0. Example: seats at 100 and 200, x
   * 170, player: 211.
   */
  private static final int nearestPlace(int place, int personType, int x) {
    int bestIndex = 0;
    int offset = 0;
    if (personType == 0) {
      offset = 11;
    } else if (personType == 1 || personType == 2) {
      offset = -35;
    }
    for (int i = 0; i < placeCounts[place]; i++) {
      if (placeTypes[placeOffsets[place] + i] == 7
          || placeTypes[placeOffsets[place] + i] == 9
          || placeTypes[placeOffsets[place] + i] == 50
          || placeTypes[placeOffsets[place] + i] == 8) {
        if (bestIndex > 0) {
          if (Math.abs(placeX[placeOffsets[place] + bestIndex] - x) > Math.abs(placeX[placeOffsets[place] + i] - x)) {
            bestIndex = i;
          }
        } else {
          bestIndex = i;
        }
      }
    }
    return placeX[placeOffsets[place] + bestIndex] + offset;
  }

  /**
   * X of the first work spot (type 42) in the place, or of object 0 if there is none.
   */
  private static final int placeAtPlace(int place) {
    int index = 0;
    for (int i = 0; i < placeCounts[place]; i++) {
      if (placeTypes[placeOffsets[place] + i] == 42) {
        index = i;
        break;
      }
    }
    return placeX[placeOffsets[place] + index];
  }

  /**
   * Maps the script kind and step to a movement state (field 5) and its parameter (field 6). Walk
   * steps set state 1 when the person is right of the target x and 2 otherwise. A step with no
   * case leaves the state as it was.
   */
  private static final void updatePersonAction(int personIndex) {
    switch (personAction[personIndex * actionFields]) {
      // Script 0, into an inner place from its hall: walk to that place's door in the hall, move
      // in, stand idle.
      case 0:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 6] = placeTimeOf(personAction[personIndex * actionFields + 2]);
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 3;
            personState[personIndex * personFields + 6] = personAction[personIndex * actionFields + 2];
            break;
          case 2:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 1, back to the hall: walk to object 0, move to the room's first place, idle.
      case 1:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 6] = placeX[placeOffsets[personState[personIndex * personFields + 2]]];
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 3;
            personState[personIndex * personFields + 6] = firstSlotOfRoom(roomOfSlot(personState[personIndex * personFields + 2]));
            break;
          case 2:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 2, lift trip: walk to the lift door, wait for the lift with doors open, enter place
      // 30, ride to the target's floor, step out into that floor's hall, idle.
      case 2:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 6] = liftDoorX(personState[personIndex * personFields + 2]);
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 6;
            break;
          case 2:
            personState[personIndex * personFields + 5] = 3;
            personState[personIndex * personFields + 6] = 30;
            break;
          case 3:
            personState[personIndex * personFields + 5] = 7;
            personState[personIndex * personFields + 6] = roomOfSlot(personAction[personIndex * actionFields + 2]);
            break;
          case 4:
            personState[personIndex * personFields + 5] = 3;
            personState[personIndex * personFields + 6] = firstSlotOfRoom(roomOfSlot(personAction[personIndex * actionFields + 2]));
            break;
          case 5:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 3, seat: walk to the nearest seat, sit, eat only in places 1 and 2, wait 100
      // frames, idle. In other places step 2 leaves state 4, so the next frame sits again and
      // moves on to step 3.
      case 3:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 6] = nearestPlace(personState[personIndex * personFields + 2], personState[personIndex * personFields], personState[personIndex * personFields + 3]);
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 4;
            break;
          case 2:
            if (personState[personIndex * personFields + 2] != 2
                && personState[personIndex * personFields + 2] != 1) {
              break;
            }
            personState[personIndex * personFields + 5] = 11;
            break;
          case 3:
            personState[personIndex * personFields + 5] = 5;
            personState[personIndex * personFields + 6] = 100;
            break;
          case 4:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 4, sleep: walk to the action-4 entrance, enter place 31, walk to the nearest seat,
      // sit, refill need 2, walk to object 0, return to the target place, idle.
      case 4:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 6] = findActionValue(personState[personIndex * personFields + 2], 4);
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 3;
            personState[personIndex * personFields + 6] = 31;
            break;
          case 2:
            personState[personIndex * personFields + 6] = nearestPlace(personState[personIndex * personFields + 2], -1, personState[personIndex * personFields + 3]);
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 3:
            personState[personIndex * personFields + 5] = 4;
            break;
          case 4:
            personState[personIndex * personFields + 5] = 8;
            break;
          case 5:
            personState[personIndex * personFields + 6] = placeX[placeOffsets[personState[personIndex * personFields + 2]]];
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 6:
            personState[personIndex * personFields + 5] = 3;
            personState[personIndex * personFields + 6] = personAction[personIndex * actionFields + 2];
            break;
          case 7:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 5, work: enter place 31 like script 4, walk to the work spot, refill need 1, walk
      // to object 0, return, idle.
      case 5:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 6] = findActionValue(personState[personIndex * personFields + 2], 4);
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 3;
            personState[personIndex * personFields + 6] = 31;
            break;
          case 2:
            personState[personIndex * personFields + 6] = placeAtPlace(personState[personIndex * personFields + 2]);
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 3:
            personState[personIndex * personFields + 5] = 9;
            break;
          case 4:
            personState[personIndex * personFields + 6] = placeX[placeOffsets[personState[personIndex * personFields + 2]]];
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 5:
            personState[personIndex * personFields + 5] = 3;
            personState[personIndex * personFields + 6] = personAction[personIndex * actionFields + 2];
            break;
          case 6:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 6: walk to a seat, sit, state 10 advances at once, idle.
      case 6:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 6] = nearestPlace(personState[personIndex * personFields + 2], -1, personState[personIndex * personFields + 3]);
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 4;
            break;
          case 2:
            personState[personIndex * personFields + 5] = 10;
            break;
          case 3:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 7: idle at once so resetPerson runs next frame with the target chosen by
      // chooseAction.
      case 7:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 8: wait 100 frames, then idle; used after moving places, sleeping and working.
      case 8:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 5] = 5;
            personState[personIndex * personFields + 6] = 100;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 9, chat: dialog option 0 until updateDialog ends it, wait 30 frames, idle.
      case 9:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 5] = 13;
            personState[personIndex * personFields + 6] = 0;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 5;
            personState[personIndex * personFields + 6] = 30;
            break;
          case 2:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 11, talk: dialog option 2 plays the ten-step animation, wait 40 frames, idle.
      case 11:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 5] = 13;
            personState[personIndex * personFields + 6] = 2;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 5;
            personState[personIndex * personFields + 6] = 40;
            break;
          case 2:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 12, present: state 14 until an item is accepted or cancelled, wait 20, idle.
      case 12:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 5] = 14;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 5;
            personState[personIndex * personFields + 6] = 20;
            break;
          case 2:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 13, love: state 15 decides between the scene and a refusal, wait 20, idle.
      case 13:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 5] = 15;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 5;
            personState[personIndex * personFields + 6] = 20;
            break;
          case 2:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 14, partner side of a menu action: state 16 has no handler, so the partner stays
      // until the player's flow advances partnerId, then waits 30 frames.
      case 14:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 5] = 16;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 5;
            personState[personIndex * personFields + 6] = 30;
            break;
          case 2:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 15: state 19 shows status 5 and advances, wait 30, idle; person 21 starts a new
      // game with it.
      case 15:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 5] = 19;
            personState[personIndex * personFields + 6] = 5;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 5;
            personState[personIndex * personFields + 6] = 30;
            break;
          case 2:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 16, walk off: go to 30 pixels from the right wall, stand in state 20 for 30 frames,
      // idle; steps 5..7 repeat 0..2.
      case 16:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 6] = roomWidths[currentPlace] - 30;
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 20;
            personState[personIndex * personFields + 6] = 30;
            break;
          case 2:
            personState[personIndex * personFields + 5] = 0;
            break;
          case 5:
            personState[personIndex * personFields + 6] = roomWidths[currentPlace] - 30;
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 6:
            personState[personIndex * personFields + 5] = 20;
            personState[personIndex * personFields + 6] = 30;
            break;
          case 7:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 17: go to the action-4 entrance, enter place 31 remembering the origin in field 11,
      // walk to the right wall, state 20 for 30 frames, idle.
      case 17:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 6] = findActionValue(personState[personIndex * personFields + 2], 4);
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 1:
            personState[personIndex * personFields + 5] = 3;
            personState[personIndex * personFields + 6] = 31;
            personState[personIndex * personFields + 11] = personState[personIndex * personFields + 2];
            break;
          case 2:
            personState[personIndex * personFields + 6] = roomWidths[currentPlace] - 30;
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            break;
          case 3:
            personState[personIndex * personFields + 5] = 20;
            personState[personIndex * personFields + 6] = 30;
            break;
          case 4:
            personState[personIndex * personFields + 5] = 0;
            break;
          default:
            break;
        }
        return;
      // Script 18: walk to the lift door, wait for the lift, enter it, show status 26 and wait 80
      // frames, idle.
      case 18:
        switch (personAction[personIndex * actionFields + 1]) {
          case 0:
            personState[personIndex * personFields + 6] = liftDoorX(personState[personIndex * personFields + 2]);
            personState[personIndex * personFields + 5] = personState[personIndex * personFields + 3] > personState[personIndex * personFields + 6] ? 1 : 2;
            return;
          case 1:
            personState[personIndex * personFields + 5] = 6;
            return;
          case 2:
            personState[personIndex * personFields + 5] = 3;
            personState[personIndex * personFields + 6] = 30;
            return;
          case 3:
            stateCode = 26;
            stateTimerActive = true;
            stateTime = System.currentTimeMillis();
            personState[personIndex * personFields + 5] = 5;
            personState[personIndex * personFields + 6] = 80;
            return;
          case 4:
            personState[personIndex * personFields + 5] = 0;
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * X of the last object in the place with this action value, or 0 if none.
   */
  private static final int findActionValue(int place, int kind) {
    int value = 0;
    for (int i = 0; i < placeCounts[place]; i++) {
      if (placeActions[placeOffsets[place] + i] == kind) {
        value = placeX[placeOffsets[place] + i];
      }
    }
    return value;
  }

  /**
   * X of the last lift door in the place, or of object 0 if none.
   */
  private static final int liftDoorX(int place) {
    int index = 0;
    for (int i = 0; i < placeCounts[place]; i++) {
      if (placeTypes[placeOffsets[place] + i] == liftDoorType) {
        index = i;
      }
    }
    return placeX[placeOffsets[place] + index];
  }

  /**
   * First place of a room: room 0 starts at 0 and room r at 4 + 6(r-1), giving 4, 10, 16, 22 and
   * 28 for rooms 1..5.
   */
  private static final byte firstSlotOfRoom(int room) {
    byte result;
    if (room == 0) {
      result = 0;
    } else {
      result = (byte) (4 + (room - 1) * 6);
    }
    return result;
  }

  /**
   * Inverse of firstSlotOfRoom: places 0..3 are room 0, then six places per room; 28 and above,
   * including 30 and 31, count as room 5.
   */
  private static final int roomOfSlot(int slot) {
    return slot < 4 ? 0
        : (slot < 10 ? 1 : (slot < 16 ? 2 : (slot < 22 ? 3 : (slot < 28 ? 4 : 5))));
  }

  /**
   * X of the door to a place, which is object (place - first slot - 1) of its hall. Example: place
   * 13 is object 2 of hall 10.
   */
  private static final int placeTimeOf(int place) {
    byte firstSlot = firstSlotOfRoom(roomOfSlot(place));
    return placeX[placeOffsets[firstSlot] + (place - firstSlot) - 1];
  }

  /**
   * Allocates fresh person arrays and a bag holding item 14, then either builds a new world or
   * loads the save into these arrays, which loadGame needs at their full size. A new world sets
   * everyone at home, x 128, floor y, love thresholds 5..10 and script 3; needs start at cap -
   * 150, for example person 2 gets 70, 170, 120, and person 3 gets 20 for need 0.
   */
  private static final void generatePeople() {
    System.out.println("Generated People");
    personState = null;
    personState = new int[peopleCount * personFields];
    personAction = null;
    personAction = new int[peopleCount * actionFields];
    personStats = null;
    personStats = new int[peopleCount * statFields];
    bagIds = null;
    bagIds = new byte[1];
    bagIds[0] = 14;
    bagCounts = null;
    bagCounts = new byte[1];
    bagCounts[0] = 26;
    questData = null;
    if (!hasSave) {
      try {
        loadQuestThings();
      } catch (IOException e) {
        e.printStackTrace();
      }
      for (int i = 0; i < peopleCount; i++) {
        personState[(i * personFields) + 0] = (i == 0 ? 0 : 1);
        personState[(i * personFields) + 1] = homePlaces[i];
        personState[(i * personFields) + 2] = personState[(i * personFields) + 1];
        personState[(i * personFields) + 3] = 128;
        personState[(i * personFields) + 4] = floorY;
        personState[(i * personFields) + 5] = 0;
        personState[(i * personFields) + 6] = 0;
        personState[(i * personFields) + 7] = 0;
        personState[(i * personFields) + 8] = 0;
        personState[(i * personFields) + 9] = 0;
        personState[(i * personFields) + 10] = SpriteRenderer.randomInRange(5, 10);
        personState[(i * personFields) + 11] = SpriteRenderer.randomInRange(5, 10);
        personAction[(i * actionFields) + 0] = 3;
        personAction[(i * actionFields) + 1] = 0;
        personAction[(i * actionFields) + 2] = personState[(i * personFields) + 2];
        personAction[(i * actionFields) + 3] = 0;
        personStats[(i * statFields) + 0] = (i == 3 ? 20 : (personStartX(i) - 150));
        personStats[(i * statFields) + 1] = (personStartY(i) - 150);
        personStats[(i * statFields) + 2] = (personStartZ(i) - 150);
        personStats[(i * statFields) + 3] = 0;
        personStats[(i * statFields) + 4] = 0;
        personStats[(i * statFields) + 5] = 0;
        // Initial relationship status: 2 for the listed people, 3 for person 16, 0 for person 21,
        // 1 for the rest.
        personStats[(i * statFields) + 6] = (i == 1 || i == 7 || i == 9 || i == 10 || i == 15 || i == 18 || i == 19 || i == 3
                || i == 4 || i == 5 || i == 8 || i == 11
                || i == 13 || i == 14 || i == 20 ? 2 : (i == 16 ? 3 : (i == 21 ? 0 : 1)));
      }
      // Player overrides: script 8 (wait), x 146, idle pose 7.
      personAction[0 * actionFields] = 8;
      personAction[0 * actionFields + 1] = 0;
      personAction[0 * actionFields + 2] = 0;
      personAction[0 * actionFields + 3] = 0;
      personState[21 * personFields + 2] = 3;
      personState[0 * personFields + 3] += 18;
      personState[0 * personFields + 9] = 7;
      // Person 18 starts seated in place 3 at the seat nearest x 350 with pose 9; updatePeople
      // skips this person's states while status is 2 or more, so they stay seated.
      personState[18 * personFields + 2] = 3;
      personState[18 * personFields + 9] = 9;
      personState[18 * personFields + 3] = nearestPlace(personState[18 * personFields + 2], 1, 350);
      personState[18 * personFields + 4] = seatY;
      // Person 21 runs script 15, whose state 19 shows status 5 at the start.
      personAction[21 * actionFields + 0] = 15;
      personAction[21 * actionFields + 1] = 0;
      personAction[21 * actionFields + 2] = personState[21 * personFields + 1];
      personAction[21 * actionFields + 3] = 0;
      // Converts everyone's first script step except the player's into a movement state; the
      // player's is set later by the keys.
      for (int i = 1; i < peopleCount; i++) {
        updatePersonAction(i);
      }
      // The player's needs start at their caps, while energy starts at 30.
      energy = 30;
      personStats[(0 * statFields) + 0] = personStartX(0);
      personStats[(0 * statFields) + 1] = personStartY(0);
      personStats[(0 * statFields) + 2] = personStartZ(0);
      mode = 0;
      questCount = 0;
      questHistory = new byte[21];
      performCount = lateMealCount = tiredCount = rejectCount = 0;
      personMenuOpen = false;
      return;
    }
    loadGame();
  }

  /**
   * Reads a big-endian unsigned 16-bit length and that many bytes into questData.
   */
  private static final void loadQuestThings() throws IOException {
    System.out.println("load_quest_things");
    InputStream stream = Midlet.instance.getClass().getResourceAsStream("/questthings.dat");
    DataInputStream dataStream = new DataInputStream(stream);
    int count = dataStream.readUnsignedShort();
    questData = new byte[count];
    for (int i = 0; i < count; i++) {
      questData[i] = dataStream.readByte();
    }
    dataStream.close();
  }

  /**
   * Caps for needs 0, 1 and 2: 200, 300 and 250 plus 10 per person index; refills stop at them and
   * the top bars use them as full.
   */
  private static final int personStartX(int i) {
    return 200 + i * 10;
  }

  private static final int personStartY(int i) {
    return 300 + i * 10;
  }

  private static final int personStartZ(int i) {
    return 250 + i * 10;
  }

  /**
   * Full value of the energy bar.
   */
  private static final int goalEnergy() {
    return 200;
  }

  /**
   * Runs every person's movement state once per frame, then lowers needs for person i on the frame
   * where tickCounter equals i, so each person once per 51 frames.
   */
  private static final void updatePeople() {
    for (int i = 0; i < peopleCount; i++) {
      if (i == playerIndex) {
        cameraFollow = true;
      }
      // Person 18 is frozen while relationship status is 2 or more.
      if (i != 18 || (i == 18 && personStats[i * statFields + 6] < 2)) {
        switch (personState[i * personFields + 5]) {
          case 0:
            // The player idles here, except in mode 11 where resetPerson carries out the forced
            // exit.
            if (i == playerIndex && (i != playerIndex || mode != 11)) {
              break;
            }
            resetPerson(i);
            break;
          case 1:
            // Arrival is a 15-pixel window around the target, wider than the largest step of 10,
            // so a walker cannot step over it.
            if (personState[i * personFields + 6] - 7 <= personState[i * personFields + 3]
                && personState[i * personFields + 6] + 7 >= personState[i * personFields + 3]) {
              advanceAction(i);
              break;
            }
            if (i == playerIndex) {
              walkingRight = false;
              cameraFollow = false;
            }
            movePerson(i, false);
            break;
          case 2:
            if (personState[i * personFields + 6] - 7 <= personState[i * personFields + 3]
                && personState[i * personFields + 6] + 7 >= personState[i * personFields + 3]) {
              advanceAction(i);
              break;
            }
            if (i == playerIndex) {
              walkingRight = true;
              cameraFollow = false;
            }
            movePerson(i, true);
            break;
          // State 3 moves the person to the place in field 6 at once. While the player heads for
          // place 31, only people in a different sub-place move, and the player moves only if
          // someone from this place is still outside.
          case 3:
            {
              int move = 0;
              if (personState[playerIndex * personFields + 6] != 31) {
                move = 1;
              } else if (i == playerIndex) {
                for (int j = 0; j < peopleCount; j++) {
                  if (personState[j * personFields + 1] == currentPlace
                      && personState[j * personFields + 2] != 31) {
                    move = 1;
                  }
                }
              } else if (personState[playerIndex * personFields + 2] != 31) {
                move = 1;
              } else if (personState[playerIndex * personFields + 2] == 31
                  && personAction[playerIndex * actionFields + 2] != personState[i * personFields + 2]) {
                move = 1;
              }
              if (move != 0) {
                // Sets the new x from the old place: from 31 the entrance of the origin place,
                // from the lift its door on the target floor, into a hall the door of the place
                // being left, otherwise object 0 of the target; 10 is then subtracted and the
                // camera jumps for the player.
                if (personState[i * personFields + 6] == 30) {
                  personState[i * personFields + 3] = placeX[placeOffsets[30]];
                }
                if (personState[i * personFields + 2] == 31) {
                  if (i == playerIndex) {
                    personState[i * personFields + 3] = findActionValue(personState[i * personFields + 11], 4);
                  } else {
                    personState[i * personFields + 3] = findActionValue(personAction[i * actionFields + 2], 4);
                  }
                } else if (personState[i * personFields + 2] == 30) {
                  personState[i * personFields + 3] = liftDoorX(personState[i * personFields + 6]);
                } else if (personState[i * personFields + 6] == firstSlotOfRoom(roomOfSlot(personState[i * personFields + 2]))) {
                  personState[i * personFields + 3] = placeTimeOf(personState[i * personFields + 2]);
                } else {
                  personState[i * personFields + 3] = placeX[placeOffsets[personState[i * personFields + 6]]];
                }
                personState[i * personFields + 2] = personState[i * personFields + 6];
                personState[i * personFields + 3] -= 10;
                if (i == playerIndex) {
                  cameraX = personState[i * personFields + 3];
                  currentPlace = (byte) personState[i * personFields + 2];
                }
                advanceAction(i);
              }
              break;
            }
          // Sitting happens in one frame and the script moves on.
          case 4:
            if (i == playerIndex) {
              walkingRight = false;
            }
            sitPerson(i);
            advanceAction(i);
            break;
          // Countdown: field 6 falls by one per frame, then the script advances.
          case 5:
            if (personState[i * personFields + 6] > 0) {
              personState[i * personFields + 6]--;
              break;
            }
            advanceAction(i);
            break;
          // Waiting for the lift at this floor: it must be idle or stopped with doors open past
          // 25; until then the call is repeated, and callLift keeps the first call time.
          case 6:
            if (liftFloor == roomOfSlot(personState[i * personFields + 2])
                && (liftState == 3 || liftState == 0)
                && liftDoorGap > 25) {
              advanceAction(i);
              break;
            }
            callLift(roomOfSlot(personState[i * personFields + 2]));
            break;
          // Riding: field 6 is the target floor; the person steps out once the lift is there with
          // doors open past 25.
          case 7:
            if (liftFloor == personState[i * personFields + 6] && liftDoorGap > 25) {
              advanceAction(i);
              break;
            }
            callLift(personState[i * personFields + 6]);
            break;
          // Sleep refill: need 2 rises by one per frame to its cap, then pose 7.
          case 8:
            if (personStats[i * statFields + 2] < personStartZ(i)) {
              personStats[i * statFields + 2]++;
              break;
            }
            advanceAction(i);
            personState[i * personFields + 9] = 7;
            break;
          // Work refill: need 1 rises to its cap, with the player marked as working meanwhile.
          case 9:
            if (personStats[i * statFields + 1] < personStartY(i)) {
              personStats[i * statFields + 1]++;
              if (i == playerIndex) {
                working = true;
              }
              break;
            }
            if (i == playerIndex) {
              working = false;
              heroineShown = 1;
            }
            advanceAction(i);
            break;
          case 10:
            advanceAction(i);
            break;
          // Eating: need 0 rises to its cap. A player meal counts as late when it passes through
          // exactly 20. The pose swaps on frameCounter 2 and 5, every three frames, and the player
          // shifts ±2 pixels with it.
          case 11:
            if (personStats[i * statFields] < personStartX(i)) {
              if (i == playerIndex && personStats[i * statFields] == 20) {
                lateMealCount++;
              }
              personStats[i * statFields]++;
              if (frameCounter == 2) {
                personState[i * personFields + 9] = personState[i * personFields] == 0 ? 9 : 10;
                if (personState[i * personFields] == 0) {
                  personState[i * personFields + 3] += 2;
                }
              }
              if (frameCounter == 5) {
                personState[i * personFields + 9] = personState[i * personFields] == 0 ? 10 : 11;
                if (personState[i * personFields] == 0) {
                  personState[i * personFields + 3] -= 2;
                }
              }
              break;
            }
            advanceAction(i);
            personState[i * personFields + 9] = 7;
            break;
          case 12:
            advanceAction(i);
            break;
          case 13:
            {
              updateDialog(personState[i * personFields + 6]);
              break;
            }
          case 14:
            if (presentState()) {
              advanceAction(i);
            }
            break;
          case 15:
            loveState();
            break;
          case 17:
            // Love-scene state for the player: keeps music going, places the player, updates the
            // two bars, positions the partner by pose, and converts a filled right bar into
            // energy.
            if (System.currentTimeMillis() - musicStartTime > 70000L) {
              music.resume();
              musicStartTime = System.currentTimeMillis();
            }
            // At a seat, poses 0, 1, 2, 6, 12, 17 and 18 keep floor y and the others use
            // seatDateY. X is the nearest seat minus 11, undoing nearestPlace's player offset,
            // minus the pose's itemOffsets value.
            if (atSeat
                && (questHistory[questCurrent] == 0
                    || questHistory[questCurrent] == 1
                    || questHistory[questCurrent] == 2
                    || questHistory[questCurrent] == 6
                    || questHistory[questCurrent] == 12
                    || questHistory[questCurrent] == 17
                    || questHistory[questCurrent] == 18)) {
              personState[i * personFields + 4] = floorY;
              personState[i * personFields + 3] = nearestPlace(currentPlace, 0, personState[i * personFields + 3]) - 11
                  - itemOffsets[questHistory[questCurrent]];
            } else if (atSeat) {
              personState[i * personFields + 4] = seatDateY;
              personState[i * personFields + 3] = nearestPlace(currentPlace, 0, personState[i * personFields + 3]) - 11
                  - itemOffsets[questHistory[questCurrent]];
            } else {
              personState[i * personFields + 4] = floorY;
            }
            // While loveTimer is positive, poses 8 and up stop performing and show status 24.
            if (loveTimer > 0
                && questHistory[questCurrent] != 0
                && questHistory[questCurrent] != 1
                && questHistory[questCurrent] != 2
                && questHistory[questCurrent] != 3
                && questHistory[questCurrent] != 4
                && questHistory[questCurrent] != 5
                && questHistory[questCurrent] != 6
                && questHistory[questCurrent] != 7) {
              performing = false;
              stateCode = 24;
              stateTimerActive = true;
              stateTime = System.currentTimeMillis();
            }
            // While fire is held, sub-counter [1] grows except in poses 3..6 and [3] grows except
            // in poses 0..2. Each reaching the partner's threshold (fields 10 and 11, 5..10) moves
            // its bar up one; a full left bar with [1] above 5 resets and sets the success flag.
            if (performing) {
              partnerFlip = !partnerFlip;
              if (questHistory[questCurrent] != 3
                  && questHistory[questCurrent] != 4
                  && questHistory[questCurrent] != 5
                  && questHistory[questCurrent] != 6) {
                loveMeter[1]++;
              }
              if (questHistory[questCurrent] != 0
                  && questHistory[questCurrent] != 1
                  && questHistory[questCurrent] != 2) {
                loveMeter[3]++;
              }
              if (loveMeter[1] >= personState[partnerId * personFields + 10] && loveMeter[0] < 20) {
                loveMeter[0]++;
                loveMeter[1] = 0;
              }
              if (loveMeter[3] >= personState[partnerId * personFields + 11]) {
                loveMeter[2]++;
                loveMeter[3] = 0;
              }
              if (loveMeter[0] == 20 && loveMeter[1] > 5) {
                loveMeter[0] = 0;
                loveMeter[5] = 1;
              }
            } else {
              // When idle both sub-counters fall; at 0 the bar drops one and the sub-counter
              // refills to twice the threshold. Example: threshold 7 loses one bar step every 14
              // idle frames.
              loveMeter[1]--;
              loveMeter[3]--;
              if (loveMeter[1] <= 0) {
                if (loveMeter[0] > 0) {
                  loveMeter[0]--;
                }
                loveMeter[1] = (byte) personState[partnerId * personFields + 10];
                loveMeter[1] += loveMeter[1];
              }
              if (loveMeter[3] <= 0) {
                if (loveMeter[2] > 0) {
                  loveMeter[2]--;
                }
                loveMeter[3] = (byte) personState[partnerId * personFields + 11];
                loveMeter[3] += loveMeter[3];
              }
            }
            // Pose p alternates frames 2p+12 and 2p+13; the partner sits at the player's position
            // plus moveOffsets[4p..4p+1] or [4p+2..4p+3]. Example: pose 3 puts the partner at
            // x-17, y+13 on the even frame.
            if (partnerFlip) {
              personState[i * personFields + 9] = (questHistory[questCurrent] * 2 + 12);
              personState[partnerId * personFields + 9] = (questHistory[questCurrent] * 2 + 12);
              personState[partnerId * personFields + 3] = (personState[i * personFields + 3]
                  + moveOffsets[questHistory[questCurrent] * 4]);
              personState[partnerId * personFields + 4] = (personState[i * personFields + 4]
                  + moveOffsets[(questHistory[questCurrent] * 4) + 1]);
            } else {
              personState[i * personFields + 9] = (questHistory[questCurrent] * 2 + 12 + 1);
              personState[partnerId * personFields + 9] = (questHistory[questCurrent] * 2 + 12 + 1);
              personState[partnerId * personFields + 3] = (personState[i * personFields + 3]
                  + moveOffsets[(questHistory[questCurrent] * 4) + 2]);
              personState[partnerId * personFields + 4] = (personState[i * personFields + 4]
                  + moveOffsets[(questHistory[questCurrent] * 4) + 3]);
            }
            // Once the right bar has been counted at 20 five times, it resets, energy gains 50 up
            // to 200 and loveTimer starts at 5.
            if (loveMeter[2] == 20) {
              loveMeter[4]++;
              if (loveMeter[4] == 5) {
                loveMeter[2] = 0;
                loveMeter[4] = 0;
                energy += 50;
                if (energy > 200) {
                  energy = 200;
                }
                loveTimer = 5;
              }
            }
            break;
          // Hidden: pose -1 keeps drawPerson from drawing this person.
          case 18:
            personState[i * personFields + 9] = -1;
            break;
          case 19:
            stateTimerActive = true;
            stateCode = 5;
            stateTime = System.currentTimeMillis();
            advanceAction(i);
            break;
          // Stands for field 6 frames alternating poses 52 and 53; if anyone else is in the same
          // place, status 17 shows and their attitude drops. At the end performCount and energy
          // (+50) rise and play returns to mode 0.
          case 20:
            if (personState[i * personFields + 6] > 0) {
              personState[i * personFields + 6]--;
              if (personState[i * personFields + 9] == 52) {
                personState[i * personFields + 9] = 53;
              } else {
                personState[i * personFields + 9] = 52;
              }
              if (anyPartnerNearby()) {
                stateTimerActive = true;
                stateCode = 17;
                stateTime = System.currentTimeMillis();
              }
              break;
            }
            performCount++;
            energy += 50;
            mode = 0;
            personState[i * personFields + 9] = 7;
            advanceAction(i);
            break;
          default:
            break;
        }
      }
      // Once per 51-frame cycle per person, all three needs drop by one.
      if (i == tickCounter) {
        personStats[i * statFields]--;
        personStats[i * statFields + 1]--;
        personStats[i * statFields + 2]--;
        if (i == playerIndex) {
          loveTimer--;
          if (mode != 8) {
            energy--;
            // Energy falls once per cycle outside the love scene; below -10 in modes 0..3 the game
            // enters mode 11 and the player is sent off with setAction kind -1. Starting from 30,
            // 41 drops reach -11.
            if (energy < -10 && (mode == 0 || mode == 1 || mode == 2 || mode == 3)) {
              mode = 11;
              pendingAction = 3;
              setAction(playerIndex, 0, -1);
            }
          }
          // The player's first need below -30 causes a blackout.
          if (personStats[i * statFields] < -30) {
            triggerBlackout();
          }
        }
        // When need 2 drops below -10, need 1 is set to -50 and need 2 back to its cap.
        if (personStats[i * statFields + 2] < -10) {
          personStats[i * statFields + 1] = -50;
          personStats[i * statFields + 2] = personStartZ(i);
        }
      }
    }
  }

  /**
   * Shows the player in pose 22 with status 19 and enters mode 12, which draws the blackout screen
   * and no longer simulates.
   */
  private static final void triggerBlackout() {
    personState[playerIndex * personFields + 9] = 22;
    stateCode = 19;
    stateTimerActive = true;
    stateTime = System.currentTimeMillis();
    mode = 12;
  }

  /**
   * True if anyone other than the player shares the player's place outside 31; each such person's
   * attitude is also set to -100.
   */
  private static final boolean anyPartnerNearby() {
    boolean found = false;
    for (int i = 1; i < peopleCount; i++) {
      if (personState[i * personFields + 2] == personState[playerIndex * personFields + 2]
          && personState[playerIndex * personFields + 2] != 31) {
        personState[i * personFields + 7] = -100;
        found = true;
      }
    }
    return found;
  }

  /**
   * Moves the script one step and applies the new step at once.
   */
  private static final void advanceAction(int personIndex) {
    personAction[personIndex * actionFields + 1]++;
    updatePersonAction(personIndex);
  }

  /**
   * Walking right cycles poses 0..3, walking left 4..7, and x moves by the step listed for the new
   * pose (player or other table). Example: walking right from pose 3 gives pose 0 and 10 pixels
   * for the player. Seated people stand up, and x is clamped to 10..roomWidth-20.
   */
  private static final void movePerson(int personIndex, boolean forward) {
    byte[] playerSteps = {10, 2, 10, 2, 10, 7, 10, 7};
    byte[] otherSteps = {4, 6, 2, 7, 2, 7, 2, 6};
    if (forward) {
      if (personState[personIndex * personFields + 9] >= 3) {
        personState[personIndex * personFields + 9] = 0;
      } else {
        personState[personIndex * personFields + 9]++;
      }
      if (personState[personIndex * personFields] == 0) {
        personState[personIndex * personFields + 3] += playerSteps[personState[personIndex * personFields + 9]];
      }
      if (personState[personIndex * personFields] == 1) {
        personState[personIndex * personFields + 3] += otherSteps[personState[personIndex * personFields + 9]];
      }
    } else {
      if (personState[personIndex * personFields + 9] < 7
          && personState[personIndex * personFields + 9] >= 4) {
        personState[personIndex * personFields + 9]++;
      } else {
        personState[personIndex * personFields + 9] = 4;
      }
      if (personState[personIndex * personFields] == 0) {
        personState[personIndex * personFields + 3] -= playerSteps[personState[personIndex * personFields + 9]];
      }
      if (personState[personIndex * personFields] == 1) {
        personState[personIndex * personFields + 3] -= otherSteps[personState[personIndex * personFields + 9]];
      }
    }
    if (personState[personIndex * personFields + 4] == heroineSeatY
        || personState[personIndex * personFields + 4] == seatY) {
      personState[personIndex * personFields + 4] = floorY;
    }
    if (personState[personIndex * personFields + 3] < 10) {
      personState[personIndex * personFields + 3] = 10;
    }
    if (personState[personIndex * personFields + 3] > roomWidths[personState[personIndex * personFields + 2]]
        - 20) {
      personState[personIndex * personFields + 3] = roomWidths[personState[personIndex * personFields + 2]] - 20;
    }
  }

  /**
   * If canLove passes the scene starts; otherwise canLove's code shows as a status and both the
   * player and partner move on to their waiting steps.
   */
  private static final void loveState() {
    System.out.println("love_state");
    if (canLove()) {
      startLoveDialog();
      return;
    }
    stateTimerActive = true;
    stateTime = System.currentTimeMillis();
    advanceAction(playerIndex);
    advanceAction(partnerId);
  }

  /**
   * Checks run in order and the first failure sets the code: 1 need 1 under a third of its cap
   * (300 gives 100) and tiredCount rises, 2 wrong place, 3 energy 190 or more, 9..13
   * partner-specific status blocks, 5 person 21 before 20 entries, 21 need 0 negative, 23 need 2
   * under 5, 26 no pose. The result is true only when the code stays 0.
   */
  private static final boolean canLove() {
    int code = 0;
    boolean result;
    if (personStats[playerIndex * statFields + 1] < personStartY(playerIndex) / 3) {
      result = false;
      code = 1;
      tiredCount++;
    } else {
      result = true;
    }
    if (code == 0) {
      if (!isLoveRoom()) {
        result = false;
        code = 2;
      } else {
        result = true;
      }
    }
    if (code == 0) {
      if (energy < 190) {
        result = true;
      } else {
        result = false;
        code = 3;
      }
    }
    if (code == 0) {
      if (partnerId != 1 && partnerId != 7 && partnerId != 15 && partnerId != 19
          || personStats[partnerId * statFields + 6] != 2) {
        result = true;
      } else {
        result = false;
        code = 9;
      }
    }
    if (code == 0) {
      if (partnerId == 18 && personStats[partnerId * statFields + 6] == 2) {
        result = false;
        code = 10;
      } else {
        result = true;
      }
    }
    if (code == 0) {
      if (partnerId == 10 && personStats[partnerId * statFields + 6] == 2) {
        result = false;
        code = 11;
      } else {
        result = true;
      }
    }
    if (code == 0) {
      if (partnerId == 9 && personStats[partnerId * statFields + 6] == 2) {
        result = false;
        code = 12;
      } else {
        result = true;
      }
    }
    if (code == 0) {
      if ((partnerId == 3
              || partnerId == 4
              || partnerId == 5
              || partnerId == 8
              || partnerId == 11
              || partnerId == 13
              || partnerId == 14
              || partnerId == 16
              || partnerId == 20)
          && personStats[partnerId * statFields + 6] > 1) {
        result = false;
        code = 13;
      } else {
        result = true;
      }
    }
    if (code == 0) {
      if (partnerId == 21 && questCount < 20) {
        result = false;
        code = 5;
      } else {
        result = true;
      }
    }
    if (code == 0) {
      if (personStats[playerIndex * statFields] < 0) {
        result = false;
        code = 21;
      } else {
        result = true;
      }
    }
    if (code == 0) {
      if (personStats[playerIndex * statFields + 2] < 5) {
        result = false;
        code = 23;
      } else {
        result = true;
      }
    }
    if (code == 0) {
      if (findLoveTarget() == -1) {
        result = false;
        code = 26;
      } else {
        result = true;
      }
    }
    stateCode = code;
    return result;
  }

  /**
   * At a seat, or with a partner whose id-1 is not 0, 1, 2, 17 or 18, the answer is questCount,
   * the index of the entry about to be added. Otherwise it is the most recent entry whose pose is
   * not in that set, or -1.
   */
  private static final int findLoveTarget() {
    int target = -1;
    if (findObjectAt() == -1 || placeActions[placeOffsets[currentPlace] + findObjectAt()] != 2) {
      if (partnerId - 1 != 0
          && partnerId - 1 != 1
          && partnerId - 1 != 2
          && partnerId - 1 != 17
          && partnerId - 1 != 18) {
        target = questCount;
      }
      if (target == -1) {
        for (int i = questCount - 1; i >= 0; i--) {
          if (questHistory[i] != 0
              && questHistory[i] != 1
              && questHistory[i] != 2
              && questHistory[i] != 17
              && questHistory[i] != 18) {
            return i;
          }
        }
        return target;
      }
    } else {
      target = questCount;
    }
    return target;
  }

  /**
   * Not allowed in the first place of a room or in places 1, 2, 3 and 30.
   */
  private static final boolean isLoveRoom() {
    boolean result = true;
    if (currentPlace == firstSlotOfRoom(roomOfSlot(currentPlace))) {
      result = false;
    }
    if (currentPlace == 1) {
      result = false;
    }
    if (currentPlace == 2) {
      result = false;
    }
    if (currentPlace == 3) {
      result = false;
    }
    if (currentPlace == 30) {
      result = false;
    }
    return result;
  }

  /**
   * Enters mode 8 with both in love states (player 17, partner 16). A partner with status 1 adds
   * their pose (partnerId - 1) to the list before findLoveTarget is asked, so it can select the
   * new entry; the count rises only after.
   */
  private static final void startLoveDialog() {
    dialogOpen = true;
    mode = 8;
    if (findObjectAt() != -1 && placeActions[placeOffsets[currentPlace] + findObjectAt()] == 2) {
      atSeat = true;
    } else {
      atSeat = false;
    }
    if (personStats[partnerId * statFields + 6] == 1) {
      questHistory[questCount] = (byte) (partnerId - 1);
      questCurrent = (byte) findLoveTarget();
      questPosition = questCurrent;
      questCount++;
    } else {
      questCurrent = (byte) findLoveTarget();
      questPosition = questCurrent;
    }
    personState[playerIndex * personFields + 5] = 17;
    personState[partnerId * personFields + 5] = 16;
  }

  /**
   * Resets the meters, puts both back on the floor and advances both scripts. Success lowers
   * status 1 to 0 and shows status 7; failure removes the entry added at the start for a status-1
   * partner, sets their attitude to -90, shows status 8 and counts a rejection. Success with
   * person 21 opens the ending.
   */
  private static final void endLoveDialog(byte kind) {
    performing = false;
    loveMeter[0] = 0;
    loveMeter[1] = 0;
    loveMeter[2] = 0;
    loveMeter[3] = 0;
    loveMeter[4] = 0;
    loveMeter[5] = 0;
    dialogOpen = false;
    personState[playerIndex * personFields + 4] = floorY;
    personState[partnerId * personFields + 4] = floorY;
    personState[playerIndex * personFields + 9] = 7;
    personState[partnerId * personFields + 9] = 0;
    if (kind == 1) {
      if (personStats[partnerId * statFields + 6] == 1) {
        personStats[partnerId * statFields + 6] = 0;
      }
      stateCode = 7;
    } else {
      if (personStats[partnerId * statFields + 6] == 1) {
        questCount--;
      }
      personState[partnerId * personFields + 7] = -90;
      stateCode = 8;
      rejectCount++;
    }
    stateTimerActive = true;
    stateTime = System.currentTimeMillis();
    personStats[playerIndex * statFields + 1] -= 2;
    advanceAction(playerIndex);
    advanceAction(partnerId);
    SoundPlayer.stopCurrent();
    if (partnerId == 21 && kind == 1) {
      mode = 14;
    }
  }

  /**
   * Builds the ending: seven intro lines, a three-line block if performCount > 2, four lines for
   * late meals, three for tiredness, five for rejections, then five closing lines if none applied,
   * otherwise two. Example: performCount 3 and rejectCount 6 give 10 + 5 + 2 = 17 lines and two
   * pages of 13; all counters low give 12 lines on one page.
   */
  private static final void drawEnding(Graphics graphics) {
    System.out.println("End game!");
    byte count = 7;
    if (performCount > 2) {
      count = 10;
    }
    if (lateMealCount > 2) {
      count += 4;
    }
    if (tiredCount > 2) {
      count += 3;
    }
    if (rejectCount > 5) {
      count += 5;
    }
    byte total;
    if (performCount <= 2 && lateMealCount <= 2 && tiredCount <= 2 && rejectCount <= 5) {
      total = (byte) (count + 5);
    } else {
      total = (byte) (count + 2);
    }
    String[] lines = new String[total];
    if (total > 26) {
      endPages = 3;
    } else if (total > 13) {
      endPages = 2;
    } else {
      endPages = 1;
    }
    byte lineIndex = 7;
    for (int i = 0; i < 7; i++) {
      lines[i] = endingTexts[i];
    }
    if (performCount > 2) {
      lines[7] = endingTexts[8];
      lines[8] = endingTexts[9];
      lines[9] = endingTexts[10] + " " + performCount + endingTexts[7];
      lineIndex = 10;
    }
    if (lateMealCount > 2) {
      lines[lineIndex++] = endingTexts[11];
      lines[lineIndex++] = endingTexts[12];
      lines[lineIndex++] = endingTexts[13];
      lines[lineIndex++] = endingTexts[14] + " " + lateMealCount + endingTexts[7];
    }
    if (tiredCount > 2) {
      lines[lineIndex++] = endingTexts[15];
      lines[lineIndex++] = endingTexts[16];
      lines[lineIndex++] = endingTexts[17] + " " + tiredCount + endingTexts[7];
    }
    if (rejectCount > 5) {
      lines[lineIndex++] = endingTexts[18];
      lines[lineIndex++] = endingTexts[19];
      lines[lineIndex++] = endingTexts[20];
      lines[lineIndex++] = endingTexts[21];
      lines[lineIndex++] = endingTexts[22] + " " + rejectCount + endingTexts[7];
    }
    if (performCount <= 2 && lateMealCount <= 2 && tiredCount <= 2 && rejectCount <= 5) {
      lines[lineIndex++] = endingTexts[25];
      lines[lineIndex++] = endingTexts[26];
      lines[lineIndex++] = endingTexts[27];
      lines[lineIndex++] = endingTexts[28];
      lines[lineIndex++] = endingTexts[29];
    } else {
      lines[lineIndex++] = endingTexts[23];
      lines[lineIndex++] = endingTexts[24];
    }
    graphics.setClip(0, 0, 132, 176);
    graphics.setColor(3684408);
    graphics.fillRect(0, 0, 132, 176);
    smallFont.drawString(uiTexts[6], graphics, 4, 172, 36);
    if (endPages > 1) {
      smallFont.drawString(uiTexts[7], graphics, 128, 172, 40);
    }
    for (int i = 0; i < 13; i++) {
      if (i + 13 * endPage != 0 && i + 13 * endPage != 1) {
        if (i + 13 * endPage < total) {
          smallFont.drawString(lines[i + 13 * endPage], graphics, 3, 20 + 10 * i, 20);
        }
      } else {
        smallFont.drawString(lines[i + 13 * endPage], graphics, 64, 20 + 10 * i, 17);
      }
    }
  }

  /**
   * On every third frame it checks slots in order; at the first index where the player or the
   * partner has a removed layer, it restores that index for both and returns. A pass with nothing
   * to restore sets mode 0.
   */
  private static final void dressAgain() {
    int restored = 0;
    if (animFrame == 2) {
      animFrame = 0;
    } else {
      animFrame++;
    }
    if (animFrame == 1) {
      for (int i = 0; i < slotFields; i++) {
        if (!slotFilled[playerIndex * slotFields + i]) {
          slotFilled[playerIndex * slotFields + i] = true;
          restored = 1;
        }
        if (!slotFilled[partnerId * slotFields + i]) {
          slotFilled[partnerId * slotFields + i] = true;
          restored = 1;
        }
        if (restored != 0) {
          return;
        }
        if (i == slotFields - 1) {
          mode = 0;
        }
      }
    }
  }

  /**
   * Runs every frame for the player in state 14. If the bag is closed it reopens it, and fire in
   * the bag sets currentAction. Matching items and partners are accepted with status 16 or 14; for
   * person 16 with item 4, status above 1 only drops by one and consumes the item. On acceptance
   * the bag closes, status becomes 1 unless it was 0, and the item is removed; cancel value 14
   * ends the present.
   */
  private static final boolean presentState() {
    boolean result = false;
    int accepted = 0;
    System.out.println("present_state");
    if (!talking) {
      updateInput();
    }
    if ((currentAction == 5 && partnerId == 11)
          || (currentAction == 10 && partnerId == 14)
          || (currentAction == 0 && partnerId == 3)
          || (currentAction == 12 && partnerId == 8)
          || (currentAction == 13 && partnerId == 20)
          || (currentAction == 1 && partnerId == 4)
          || (currentAction == 8 && partnerId == 13)
          || (currentAction == 7 && partnerId == 5)) {
      accepted = 1;
      stateCode = 16;
      stateTimerActive = true;
      stateTime = System.currentTimeMillis();
    }
    if ((currentAction == 3 && partnerId == 1)
          || (currentAction == 3 && partnerId == 7)
          || (currentAction == 3 && partnerId == 15)
          || (currentAction == 3 && partnerId == 19)
          || (currentAction == 11 && partnerId == 9)
          || (currentAction == 6 && partnerId == 10)
          || (currentAction == 9 && partnerId == 18)) {
      accepted = 1;
      stateCode = 14;
      stateTimerActive = true;
      stateTime = System.currentTimeMillis();
    }
    if (currentAction == 4 && partnerId == 16) {
      if (personStats[partnerId * statFields + 6] > 1) {
        personStats[partnerId * statFields + 6]--;
        removeItem(currentAction);
        stateCode = 16;
        stateTimerActive = true;
        stateTime = System.currentTimeMillis();
      } else {
        accepted = 1;
        stateCode = 16;
        stateTimerActive = true;
        stateTime = System.currentTimeMillis();
      }
    }
    if (accepted != 0) {
      result = true;
      updateInput();
      if (personStats[partnerId * statFields + 6] == 0) {
        personStats[partnerId * statFields + 6] = 0;
      } else {
        personStats[partnerId * statFields + 6] = 1;
      }
      removeItem(currentAction);
    }
    if (currentAction == 14) {
      result = true;
      currentAction = 15;
      updateInput();
      advanceAction(partnerId);
    }
    return result;
  }

  /**
   * Runs the dialog for field 6's option in mode 10; when it finishes both scripts advance and
   * mode returns to 0.
   */
  private static final boolean updateDialog(int option) {
    boolean result = false;
    mode = 10;
    // Option 0 raises attitude by one per frame and ends at thresholds. From below 40 it climbs to
    // 40 and stops at 41; a later chat climbs from 41 to 80; from 80 each chat adds one. Example:
    // from -90 it takes 130 frames to reach 40.
    if (option == 0) {
      if (personState[partnerId * personFields + 7] > 40
          && personState[partnerId * personFields + 7] < 80) {
        personState[partnerId * personFields + 7]++;
      } else if (personState[partnerId * personFields + 7] >= 80) {
        result = true;
        personState[partnerId * personFields + 7]++;
      }
      if (personState[partnerId * personFields + 7] < 40) {
        personState[partnerId * personFields + 7]++;
      } else if (personState[partnerId * personFields + 7] == 40) {
        result = true;
        personState[partnerId * personFields + 7]++;
      }
    }
    // Option 2 plays ten frames, moving the player beside the partner, and at step 7 adds 10
    // attitude while it is under 90.
    if (option == 2) {
      switch (talkPhase) {
        case 0:
          personState[playerIndex * personFields + 3] = personState[partnerId * personFields + 3] + 10;
          personState[playerIndex * personFields + 9] = 4;
          talkPhase++;
          break;
        case 1:
          personState[playerIndex * personFields + 3] = personState[partnerId * personFields + 3] + 5;
          personState[playerIndex * personFields + 9] = 5;
          talkPhase++;
          break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          talkPhase++;
          break;
        case 7:
          if (personState[partnerId * personFields + 7] < 90) {
            personState[partnerId * personFields + 7] += 10;
          }
          personState[playerIndex * personFields + 3] = personState[partnerId * personFields + 3] + 10;
          personState[playerIndex * personFields + 9] = 4;
          talkPhase++;
          break;
        case 8:
          personState[playerIndex * personFields + 3] = personState[partnerId * personFields + 3] + 18;
          personState[playerIndex * personFields + 9] = 7;
          talkPhase++;
          break;
        case 9:
          result = true;
          talkPhase = 0;
          break;
        default:
          break;
      }
    }
    showBar = !result;
    if (result) {
      advanceAction(partnerId);
      advanceAction(playerIndex);
      mode = 0;
    }
    return result;
  }

  /**
   * Records the call time only if this floor has no pending call, so the earliest time is kept; an
   * idle lift switches to state 3 to pick a direction.
   */
  private static final void callLift(int floor) {
    if (liftCalls[floor] == 0L) {
      liftCalls[floor] = System.currentTimeMillis();
    }
    if (liftState == 0) {
      liftState = 3;
    }
  }

  /**
   * The player takes pose 8 at the nearest seat at heroineSeatY; others pose 9, or 10 in places 1
   * and 2, at seatY.
   */
  private static final void sitPerson(int personIndex) {
    if (personState[personIndex * personFields] == 0) {
      personState[personIndex * personFields + 9] = 8;
      personState[personIndex * personFields + 3] = nearestPlace(personState[personIndex * personFields + 2], 0, personState[personIndex * personFields + 3]);
      personState[personIndex * personFields + 4] = heroineSeatY;
      return;
    }
    personState[personIndex * personFields + 9] = personState[personIndex * personFields + 2] != 1
            && personState[personIndex * personFields + 2] != 2 ? 9 : 10;
    personState[personIndex * personFields + 3] = nearestPlace(personState[personIndex * personFields + 2], 1, personState[personIndex * personFields + 3]);
    personState[personIndex * personFields + 4] = seatY;
  }

  /**
   * Action-menu entries: 0 nothing, 1 chat, 2 talk, 3 love, 4 send the partner home, 5 present. In
   * 1..3 and 5 the partner waits in script 14 while the player runs the matching script. When the
   * menu has the extra entry (attitude above 90 and a good or bad partner), its last entry maps to
   * 5.
   */
  private static final void applyChoice(int personIndex, int choice) {
    if (personState[personIndex * personFields + 7] > 90
        && (isGoodPartner(personIndex) || isBadPartner(personIndex))
        && choice == actionCount - 1) {
      choice = 5;
    }
    switch (choice) {
      case 0:
        return;
      case 1:
        personAction[personIndex * actionFields] = 14;
        personAction[personIndex * actionFields + 1] = 0;
        updatePersonAction(personIndex);
        personAction[playerIndex * actionFields] = 9;
        personAction[playerIndex * actionFields + 1] = 0;
        updatePersonAction(playerIndex);
        return;
      case 2:
        personAction[personIndex * actionFields] = 14;
        personAction[personIndex * actionFields + 1] = 0;
        updatePersonAction(personIndex);
        personAction[playerIndex * actionFields] = 11;
        personAction[playerIndex * actionFields + 1] = 0;
        updatePersonAction(playerIndex);
        return;
      case 3:
        personAction[personIndex * actionFields] = 14;
        personAction[personIndex * actionFields + 1] = 0;
        updatePersonAction(personIndex);
        personAction[playerIndex * actionFields] = 13;
        personAction[playerIndex * actionFields + 1] = 0;
        updatePersonAction(playerIndex);
        return;
      case 4:
        // Sends the partner home through setAction; person 18 unless at status 1 shows status 10,
        // everyone else 20.
        setAction(partnerId, 0, personState[partnerId * personFields + 1]);
        if (partnerId == 18 && personStats[partnerId * statFields + 6] != 1) {
          stateCode = 10;
        } else {
          stateCode = 20;
        }
        stateTimerActive = true;
        stateTime = System.currentTimeMillis();
        return;
      case 5:
        personAction[personIndex * actionFields] = 14;
        personAction[personIndex * actionFields + 1] = 0;
        updatePersonAction(personIndex);
        personAction[playerIndex * actionFields] = 12;
        personAction[playerIndex * actionFields + 1] = 0;
        updatePersonAction(playerIndex);
        break;
      default:
        break;
    }
  }

  /**
   * Called each frame while the action menu is open: keeps the player standing 18 pixels right of
   * the partner in pose 7; a seated partner uses pose 10, a standing one pose 0.
   */
  private static final void updatePartnerState() {
    if (personState[partnerId * personFields + 4] == seatY) {
      personState[partnerId * personFields + 9] = 10;
      if (personState[playerIndex * personFields + 4] == floorY) {
        personState[playerIndex * personFields + 3] = personState[partnerId * personFields + 3] + 18;
        personState[playerIndex * personFields + 9] = 7;
      }
    }
    if (personState[partnerId * personFields + 4] == floorY) {
      personState[playerIndex * personFields + 3] = personState[partnerId * personFields + 3] + 18;
      personState[partnerId * personFields + 9] = 0;
      personState[playerIndex * personFields + 9] = 7;
    }
  }

  /**
   * White screen listing four questTexts lines from 17 when endIsWin, else five from 21.
   */
  private static final void drawTicket(Graphics graphics) {
    if (showEndScreen) {
      graphics.setClip(0, 0, 132, 128);
      graphics.setColor(-1);
      graphics.fillRect(0, 0, 132, 128);
      int start = endIsWin ? 17 : 21;
      int count = endIsWin ? 4 : 5;
      graphics.setColor(0);
      for (int i = 0; i < count; i++) {
        boldFont.drawString(questTexts[i + start], graphics, 10, 10 + i * 15, 20);
      }
    }
  }

  /**
   * Two bars 40 pixels tall at the screen edges, filled upward 2 pixels per unit from y 64, so 20
   * units fill them; a full bar changes colour.
   */
  private static final void drawLoveMeter(Graphics graphics) {
    graphics.setClip(0, 0, 132, 64);
    if (loveMeter[0] == 20) {
      graphics.setColor(16777215);
    } else {
      graphics.setColor(16512056);
    }
    graphics.drawRect(5, 23, 5, 40);
    graphics.fillRect(5, 64 - loveMeter[0] * 2, 5, loveMeter[0] * 2);
    if (loveMeter[2] == 20) {
      graphics.setColor(16777215);
    } else {
      graphics.setColor(16512056);
    }
    graphics.drawRect(122, 23, 5, 40);
    graphics.fillRect(122, 64 - loveMeter[2] * 2, 5, loveMeter[2] * 2);
  }

  /**
   * Shows up to five pose-list entries around questPosition (two before, two after, within
   * 0..questCount-1), each labelled with the prefix plus its index. Without a seat, poses 0, 1, 2,
   * 17 and 18 get a different colour, and the highlighted entry has its own colour otherwise.
   */
  private static final void drawDialogText(Graphics graphics) {
    if (dialogOpen && confirmFlag) {
      graphics.setClip(0, 0, 132, 128);
      if (questPosition - 2 >= 0) {
        if (!atSeat
            && (questHistory[questPosition - 2] == 0
                || questHistory[questPosition - 2] == 1
                || questHistory[questPosition - 2] == 2
                || questHistory[questPosition - 2] == 17
                || questHistory[questPosition - 2] == 18)) {
          graphics.setColor(15889524);
        } else {
          graphics.setColor(7635954);
        }
        graphics.setClip(0, 0, 132, 128);
        graphics.fillRect(8, 35, boldFont.measureString(dialogTexts[9]) + 8, boldFont.lineHeight + 2);
        boldFont.drawString(dialogTexts[9] + (questPosition - 2), graphics, 10, 36, 20);
      }
      if (questPosition - 1 >= 0) {
        if (!atSeat
            && (questHistory[questPosition - 1] == 0
                || questHistory[questPosition - 1] == 1
                || questHistory[questPosition - 1] == 2
                || questHistory[questPosition - 1] == 17
                || questHistory[questPosition - 1] == 18)) {
          graphics.setColor(15889524);
        } else {
          graphics.setColor(7635954);
        }
        graphics.setClip(0, 0, 132, 128);
        graphics.fillRect(8, 49, boldFont.measureString(dialogTexts[9]) + 8, boldFont.lineHeight + 2);
        boldFont.drawString(dialogTexts[9] + (questPosition - 1), graphics, 10, 50, 20);
      }
      if (!atSeat
          && (questHistory[questPosition] == 0
              || questHistory[questPosition] == 1
              || questHistory[questPosition] == 2
              || questHistory[questPosition] == 17
              || questHistory[questPosition] == 18)) {
        graphics.setColor(15889524);
      } else {
        graphics.setColor(11137652);
      }
      graphics.setClip(0, 0, 132, 128);
      graphics.fillRect(8, 63, boldFont.measureString(dialogTexts[9]) + 8, boldFont.lineHeight + 2);
      boldFont.drawString(dialogTexts[9] + questPosition, graphics, 10, 64, 20);
      if (questPosition + 1 <= questCount - 1) {
        if (!atSeat
            && (questHistory[questPosition + 1] == 0
                || questHistory[questPosition + 1] == 1
                || questHistory[questPosition + 1] == 2
                || questHistory[questPosition + 1] == 17
                || questHistory[questPosition + 1] == 18)) {
          graphics.setColor(15889524);
        } else {
          graphics.setColor(7635954);
        }
        graphics.setClip(0, 0, 132, 128);
        graphics.fillRect(8, 77, boldFont.measureString(dialogTexts[9]) + 8, boldFont.lineHeight + 2);
        boldFont.drawString(dialogTexts[9] + (questPosition + 1), graphics, 10, 78, 20);
      }
      if (questPosition + 2 <= questCount - 1) {
        if (!atSeat
            && (questHistory[questPosition + 2] == 0
                || questHistory[questPosition + 2] == 1
                || questHistory[questPosition + 2] == 2
                || questHistory[questPosition + 2] == 17
                || questHistory[questPosition + 2] == 18)) {
          graphics.setColor(15889524);
        } else {
          graphics.setColor(7635954);
        }
        graphics.setClip(0, 0, 132, 128);
        graphics.fillRect(8, 91, boldFont.measureString(dialogTexts[9]) + 8, boldFont.lineHeight + 2);
        boldFont.drawString(dialogTexts[9] + (questPosition + 2), graphics, 10, 92, 20);
      }
    }
  }

  private static final void drawStatus(Graphics graphics) {
    String line1 = "";
    String line2 = "";
    String line3 = "";
    switch (stateCode) {
      case 1:
      case 2:
      case 3:
        line1 = statusTexts[0];
        line2 = statusTexts[stateCode];
        break;
      case 4:
        line3 = statusTexts[stateCode];
        break;
      case 5:
        line1 = statusTexts[stateCode];
        line2 = statusTexts[stateCode + 1];
        break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
        line3 = statusTexts[stateCode];
        break;
      case 14:
        line1 = statusTexts[stateCode];
        line2 = statusTexts[stateCode + 1];
        break;
      case 16:
        line3 = statusTexts[stateCode];
        break;
      case 17:
        line1 = statusTexts[stateCode];
        line2 = statusTexts[stateCode + 1];
        break;
      case 19:
        line3 = statusTexts[stateCode];
        break;
      case 20:
        line3 = statusTexts[stateCode];
        break;
      case 21:
        line1 = statusTexts[stateCode];
        line2 = statusTexts[stateCode + 1];
        break;
      case 23:
        line1 = statusTexts[21];
        line2 = statusTexts[stateCode];
        break;
      case 24:
        line1 = statusTexts[stateCode];
        line2 = statusTexts[stateCode + 1];
        break;
      case 26:
        line3 = statusTexts[stateCode];
        break;
      default:
        break;
    }
    if (stateTimerActive) {
      graphics.setClip(0, 128, 132, 48);
      graphics.setColor(1746241);
      graphics.fillRect(0, 128, 132, 48);
      graphics.setColor(16381790);
      graphics.fillRect(3, 131, 126, 42);
      if (System.currentTimeMillis() - stateTime > 3000L) {
        stateTime = 0L;
        stateTimerActive = false;
      }
      // A single-line message is centred vertically; otherwise two lines are drawn.
      if (line3 != "") {
        boldFont.drawString(line3, graphics, 74, 161, 33);
        return;
      }
      boldFont.drawString(line1, graphics, 74, 156, 33);
      boldFont.drawString(line2, graphics, 74, 168, 33);
      return;
    }
    graphics.setClip(0, 128, 132, 48);
    graphics.setColor(1746241);
    graphics.fillRect(0, 128, 132, 48);
    graphics.setColor(11202770);
    graphics.fillRect(3, 131, 126, 42);
    String t1;
    String t2;
    String t3;
    String t4;
    if (talking) {
      t1 = menuTexts[24];
      t2 = menuTexts[25];
      t3 = menuTexts[26];
      t4 = menuTexts[27];
    } else if (mode == 8) {
      t1 = menuTexts[16];
      t2 = menuTexts[17];
      t3 = menuTexts[18];
      t4 = menuTexts[19];
    } else {
      t1 = menuTexts[4];
      t2 = menuTexts[5];
      t3 = menuTexts[6];
      t4 = menuTexts[23];
    }
    boldFont.drawString(t1, graphics, 64, 145, 33);
    boldFont.drawString(t2, graphics, 64, 154, 33);
    boldFont.drawString(t3, graphics, 64, 163, 33);
    boldFont.drawString(t4, graphics, 64, 172, 33);
  }

  /**
   * Deletes the save store if present and forgets that a save exists.
   */
  private static final void deleteSave() {
    try {
      if (recordExists("set")) {
        RecordStore.deleteRecordStore("set");
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    hasSave = false;
  }

  /**
   * Partner attitude bar below the top panel: the width in pixels is the absolute attitude, green
   * when non-negative and red when negative, clipped to the 90-pixel frame. Example: -40 shows 40
   * red pixels.
   */
  private static final void drawPartnerBar(Graphics graphics) {
    int direction = 1;
    if (showBar) {
      graphics.setClip(19, 0, 91, 128);
      if (personState[partnerId * personFields + 7] < 0) {
        graphics.setColor(16711680);
        direction = -1;
      } else {
        graphics.setColor(65280);
      }
      graphics.drawRect(19, topPanelY + 10, 90, 4);
      graphics.fillRect(19, topPanelY + 10, personState[partnerId * personFields + 7] * direction, 4);
    }
  }

  /**
   * While set, shows the object-or-person choice and switches to mode 7 so the keys drive it.
   */
  private static final void drawPartnerMenu(Graphics graphics) {
    if (hasPartnerMenu) {
      mode = 7;
      graphics.setClip(0, 0, 132, 128);
      graphics.setColor(-1);
      graphics.fillRect(34, 48, 60, 32);
      graphics.setColor(16711680);
      graphics.drawRect(34, 50 + dialogChoice * 14 - 1, 60, 13);
      graphics.setColor(0);
      boldFont.drawString(dialogTexts[6], graphics, 64, 50, 17);
      boldFont.drawString(dialogTexts[7], graphics, 64, 64, 17);
    }
  }

  /**
   * Builds the action menu for the partner each frame. It has 2 entries, 3 above attitude 80, 4
   * above 90 for partners who are not good, 5 if such a partner is also away from home, and one
   * extra entry (label 5) above 90 for good or bad partners. Example: attitude 95, a bad partner
   * away from home has 6 entries. The list is centred with top = 64 - count*6.
   */
  private static final void drawActionMenu(Graphics graphics, int personIndex) {
    int hasExtra = 0;
    if (personMenuOpen) {
      updatePartnerState();
      mode = 6;
      actionCount = 2;
      if (personState[personIndex * personFields + 7] > 80) {
        actionCount = 3;
      }
      if (personState[personIndex * personFields + 7] > 90 && !isGoodPartner(personIndex)) {
        actionCount = 4;
      }
      if (personState[personIndex * personFields + 7] > 90
          && !isGoodPartner(personIndex)
          && personState[personIndex * personFields + 1] != personState[personIndex * personFields + 2]) {
        actionCount = 5;
      }
      if (personState[personIndex * personFields + 7] > 90
          && (isGoodPartner(personIndex) || isBadPartner(personIndex))) {
        hasExtra = 1;
        actionCount++;
      }
      int top = 64 - actionCount * 6;
      graphics.setClip(0, 0, 132, 128);
      graphics.setColor(-1);
      graphics.fillRect(34, top - 2, 60, actionCount * 14 + 4);
      graphics.setColor(16711680);
      graphics.drawRect(34, top + listCursor * 14 - 1, 60, 13);
      graphics.setColor(0);
      for (int i = 0; i < actionCount; i++) {
        if (hasExtra != 0 && i == actionCount - 1) {
          boldFont.drawString(dialogTexts[5], graphics, 64, top + i * 14, 17);
        } else {
          boldFont.drawString(dialogTexts[i], graphics, 64, top + i * 14, 17);
        }
      }
    }
  }

  /**
   * True for the listed people while relationship status is above 1.
   */
  private static final boolean isGoodPartner(int personIndex) {
    boolean result = false;
    if (personStats[personIndex * statFields + 6] > 1
        && (personIndex == 3
            || personIndex == 4
            || personIndex == 5
            || personIndex == 8
            || personIndex == 11
            || personIndex == 13
            || personIndex == 14
            || personIndex == 16
            || personIndex == 20)) {
      result = true;
    }
    return result;
  }

  /**
   * True for the listed people while relationship status is exactly 2.
   */
  private static final boolean isBadPartner(int personIndex) {
    boolean result = false;
    if (personStats[personIndex * statFields + 6] == 2
        && (personIndex == 1
            || personIndex == 7
            || personIndex == 15
            || personIndex == 19
            || personIndex == 9
            || personIndex == 10
            || personIndex == 18)) {
      result = true;
    }
    return result;
  }

  /**
   * Centres the newly added icons 16 pixels apart at y 56 (x starts at 64 - 8*count) and clears
   * the list one second after the flash started.
   */
  private static final void drawBagItems(Graphics graphics) {
    if (bagShown) {
      if (bagTimer == 0L) {
        bagTimer = System.currentTimeMillis();
      }
      int x = 64 - bagItems.length * 8;
      for (int i = 0; i < bagItems.length; i++) {
        drawSprite(graphics, bagImage, bagRects[bagItems[i]], x + i * 16, 56, 20);
      }
      if (bagTimer < System.currentTimeMillis() - 1000L) {
        bagShown = false;
        bagTimer = 0L;
        bagItems = null;
        bagItems = new byte[0];
      }
    }
  }

  /**
   * Slides the panel toward 16 while the bag is open and toward 0 otherwise, 3 pixels per frame.
   * It shows the selected item's icon and label and the scroll marker, with the top stripe lit at
   * the first item and the bottom stripe at the last.
   */
  private static final void drawBagPanel(Graphics graphics) {
    if (talking) {
      if (panelHeight < 16) {
        panelHeight += 3;
      }
      if (panelHeight > 16) {
        panelHeight = 16;
      }
    } else {
      if (panelHeight > 0) {
        panelHeight -= 3;
      }
      if (panelHeight < 0) {
        panelHeight = 0;
      }
    }
    if (panelHeight > 0) {
      graphics.setColor(-1);
      graphics.setClip(0, 128 - panelHeight, 132, panelHeight);
      graphics.fillRect(0, 128 - panelHeight, 132, panelHeight);
      graphics.setColor(0);
      graphics.drawLine(18, 128 - panelHeight, 18, 128 + panelHeight);
      if (bagIds.length > 0) {
        drawSprite(graphics, bagImage, bagRects[bagIds[selectedBagIndex]], 0, 128 - panelHeight, 20);
      }
      graphics.setClip(0, 128 - panelHeight, 132, panelHeight);
      if (selectedBagIndex == 0) {
        graphics.setColor(12885883);
      } else {
        graphics.setColor(15919326);
      }
      graphics.fillRect(132 - bagRects[bagRects.length - 1][2], 128 - panelHeight,
          132 - bagRects[bagRects.length - 1][2], 5);
      if (selectedBagIndex == bagIds.length - 1) {
        graphics.setColor(12885883);
      } else {
        graphics.setColor(15919326);
      }
      graphics.fillRect(132 - bagRects[bagRects.length - 1][2], 139 - panelHeight,
          132 - bagRects[bagRects.length - 1][2], 5);
      drawSprite(graphics, bagImage, bagRects[bagRects.length - 1], 132 - bagRects[bagRects.length - 1][2],
          128 - panelHeight, 20);
      graphics.setClip(0, 128 - panelHeight, 132, panelHeight);
      graphics.setColor(0);
      if (bagIds.length > 0) {
        boldFont.drawString("" + questTexts[bagCounts[selectedBagIndex]], graphics, 80,
            128 - panelHeight + panelHeight / 4, 17);
      }
    }
  }

  /**
   * Draws empty icons just below the panel for needs under 20 and for energy under 20; with need 0
   * under -50 the first icon flashes red in the second half of every ten ticks.
   */
  private static final void drawStatIcons(Graphics graphics) {
    for (int i = 0; i < 4; i++) {
      if (personStats[playerIndex * statFields + i] < 20) {
        if (i == 3 && energy < 20) {
          drawSprite(graphics, panelImage, panelRects[i + 4], 10 + i * 32, topPanelY + 5,
              20);
        } else if (i != 3) {
          drawSprite(graphics, panelImage, panelRects[i + 4], 10 + i * 32, topPanelY + 5,
              20);
        }
        if (i == 0
            && personStats[playerIndex * statFields + i] < -50
            && ((tickCounter >= 5 && tickCounter < 10)
                || (tickCounter >= 15 && tickCounter < 20)
                || (tickCounter >= 25 && tickCounter < 30)
                || (tickCounter >= 35 && tickCounter < 40)
                || (tickCounter >= 45 && tickCounter < 50))) {
          graphics.setClip(10 + i * 32, topPanelY + 5, 16, 16);
          graphics.setColor(16711680);
          graphics.fillRect(10 + i * 32, topPanelY + 5, 16, 16);
        }
      }
    }
  }

  /**
   * Slides the panel 3 pixels per frame. Each icon is drawn empty and then filled from the bottom
   * in proportion: barValue = 16*value/cap. Example: need 0 of 100 with cap 200 fills 8 pixels.
   * Low values flash in the same tick windows.
   */
  private static final void drawTopPanel(Graphics graphics) {
    if (showHud) {
      if (topPanelY < 17) {
        topPanelY += 3;
      }
    } else if (topPanelY > 0) {
      topPanelY -= 3;
    }
    if (topPanelY > 0) {
      graphics.setClip(0, 0, 132, 128);
      graphics.setColor(7105644);
      graphics.fillRect(0, 0, 132, topPanelY);
      for (int i = 0; i < 4; i++) {
        drawSprite(graphics, panelImage, panelRects[i + 4], 10 + i * 32, topPanelY - 17, 20);
        int barValue = 16 * personStats[playerIndex * statFields + i]
            / (i == 0
                ? personStartX(playerIndex)
                : i == 1 ? personStartY(playerIndex)
                    : i == 2 ? personStartZ(playerIndex) : goalEnergy());
        if (i == 3) {
          barValue = 16 * energy / goalEnergy();
        }
        drawSprite(graphics, panelImage, panelRects[i], 10 + i * 32, topPanelY - 17, barValue, 20);
        if ((personStats[playerIndex * statFields + i] < 20 && i != 3)
            || (i == 3 && energy < 20)) {
          if (i == 0 && personStats[playerIndex * statFields + i] < -10) {
            graphics.setColor(16199174);
          } else {
            graphics.setColor(16235270);
          }
          if ((tickCounter >= 5 && tickCounter < 10)
              || (tickCounter >= 15 && tickCounter < 20)
              || (tickCounter >= 25 && tickCounter < 30)
              || (tickCounter >= 35 && tickCounter < 40)
              || (tickCounter >= 45 && tickCounter < 50)) {
            graphics.setClip(10 + i * 32, topPanelY - 17, 16, 16);
            graphics.fillRect(10 + i * 32, topPanelY - 17, 16, 16);
          }
        }
      }
    }
  }

  /**
   * Moving states change floor once 400 ms have passed since the last step, then check for a call
   * there; state 3 handles the doors and the next target.
   */
  private static final void updateLift() {
    switch (liftState) {
      case 0:
        return;
      case 1:
        if (liftStepTime < System.currentTimeMillis() - 400L) {
          liftFloor++;
          liftArrived();
          return;
        }
        break;
      case 2:
        if (liftStepTime < System.currentTimeMillis() - 400L) {
          liftFloor--;
          liftArrived();
          return;
        }
        break;
      case 3:
        updateStoppedLift();
        break;
      default:
        break;
    }
  }

  /**
   * Restarts the step timer and stops the lift if this floor has a pending call; otherwise it
   * keeps moving.
   */
  private static final void liftArrived() {
    liftStepTime = System.currentTimeMillis();
    if (liftCalls[liftFloor] != 0L) {
      liftState = 3;
    }
  }

  /**
   * Opens the doors for a call at this floor, clears the call once they are past 30, and when they
   * are shut again sets the direction toward the earliest pending call, staying in state 3 when
   * there is none. Example: at floor 2 with calls at floor 4 (t=1000) and floor 0 (t=500), it goes
   * down.
   */
  private static final void updateStoppedLift() {
    if (liftCalls[liftFloor] != 0L && liftDoorGap <= 0) {
      liftDoorsOpening = true;
    }
    if (liftDoorGap > 30) {
      liftCalls[liftFloor] = 0L;
    }
    if (!liftDoorsOpening && liftDoorGap <= 0) {
      int best = 3;
      long bestTime = 0L;
      // Head towards the floor that was called earliest
      for (int i = 0; i < liftCalls.length; i++) {
        if (liftCalls[i] > 0L) {
          if (bestTime > 0L) {
            if (liftCalls[i] < bestTime) {
              best = i > liftFloor ? 1 : 2;
              bestTime = liftCalls[i];
            }
          } else {
            best = i > liftFloor ? 1 : 2;
            bestTime = liftCalls[i];
          }
        }
      }
      liftState = (byte) best;
      if (liftState != 0) {
        liftStepTime = System.currentTimeMillis();
        return;
      }
      liftStepTime = 0L;
    }
  }

  /**
   * Doors move 3 per frame and start closing on their own at 35, so once opened they close without
   * further input.
   */
  private static final void updateLiftDoors() {
    if (liftDoorsOpening) {
      liftDoorGap += 3;
    } else {
      liftDoorGap -= 3;
    }
    if (liftDoorGap >= 35) {
      liftDoorGap = 35;
      liftDoorsOpening = false;
    }
    if (liftDoorGap <= 0) {
      liftDoorGap = 0;
    }
  }

  /**
   * Toggles the bag from modes 0 and 4 into mode 5 and back. In the love scene it instead removes
   * the partner's outermost filled layer, searching from slot 8 down to 1.
   */
  private static final void updateInput() {
    switch (mode) {
      case 0:
      case 4:
        mode = 5;
        talking = true;
        return;
      case 5:
        mode = 0;
        talking = false;
        return;
      case 8:
        for (int i = slotFields - 1; i > 0; i--) {
          if (slotFilled[partnerId * slotFields + i] && personSlots[partnerId * slotFields + i] != -1) {
            slotFilled[partnerId * slotFields + i] = false;
            return;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * In game, only the key table below applies; negative codes are handled like the numeric key
   * next to them. Each key acts according to mode.
   */
  public final void keyPressed(int keyCode) {
    if (screen == 3) {
      switch (keyCode) {
        case -62:
        case KEY_NUM6:
          switch (mode) {
            case 0:
              pendingAction = 1;
              break;
            default:
              break;
          }
          break;
        case -61:
        case KEY_NUM4:
          switch (mode) {
            case 0:
              pendingAction = 2;
              break;
            default:
              break;
          }
          break;
        case -60:
        case KEY_NUM8:
          switch (mode) {
            case 3:
              floorCursor++;
              if (floorCursor > 5) {
                floorCursor = 0;
              }
              break;
            case 5:
              if (selectedBagIndex < bagIds.length - 1) {
                selectedBagIndex++;
              }
              break;
            case 6:
              // With listIndex 0 the cursor may reach the last entry; with 1 it stops at the
              // second.
              if (listCursor < actionCount - 1 && listIndex == 0) {
                listCursor++;
              }
              if (listCursor < 1 && listIndex == 1) {
                listCursor++;
              }
              break;
            case 7:
              if (dialogChoice < 1) {
                dialogChoice++;
              }
              break;
            case 8:
              // In the love scene the first up or down press only shows the pose list.
              if (!confirmFlag) {
                confirmFlag = true;
                break;
              }
              if (questPosition < questCount - 1) {
                questPosition++;
              }
              break;
            default:
              break;
          }
          break;
        case -59:
        case KEY_NUM2:
          switch (mode) {
            case 3:
              floorCursor--;
              if (floorCursor < 0) {
                floorCursor = 5;
              }
              break;
            case 5:
              if (selectedBagIndex > 0) {
                selectedBagIndex--;
              }
              break;
            case 6:
              if (listCursor > 0) {
                listCursor--;
              }
              break;
            case 7:
              if (dialogChoice > 0) {
                dialogChoice--;
              }
              break;
            case 8:
              if (!confirmFlag) {
                confirmFlag = true;
                break;
              }
              if (questPosition > 0) {
                questPosition--;
              }
              break;
            default:
              break;
          }
          break;
        case -26:
        case KEY_NUM5:
          switch (mode) {
            case 0:
            case 1:
              handleTap();
              break;
            case 3:
              // Registers a call for the chosen floor, stops the lift at once if it is already
              // there, forces state 3 so it picks a direction, and returns to walking.
              if (floorCursor < 6) {
                liftCalls[floorCursor] = System.currentTimeMillis();
                if (liftFloor == floorCursor) {
                  liftArrived();
                }
              }
              if (floorCursor == 6 && personStats[10 * statFields + 6] < 2) {
                liftStopped = true;
              }
              if (floorCursor == 7 && personStats[10 * statFields + 6] < 2) {
                liftStopped = false;
              }
              liftState = 3;
              floorCursor = 0;
              firstFrameFlag = true;
              mode = 0;
              break;
            case 5:
              mode = 0;
              // The selected bag entry becomes the chosen item; item 2 opens the ticket screen,
              // showing the win text when its stored value is 0.
              currentAction = bagIds[selectedBagIndex];
              if (currentAction == 2) {
                showEndScreen = true;
                mode = 9;
                if (bagCounts[selectedBagIndex] == 0) {
                  endIsWin = true;
                } else {
                  endIsWin = false;
                }
              }
              talking = false;
              break;
            case 6:
              questSelection = listCursor;
              applyChoice(partnerId, questSelection);
              mode = 0;
              personMenuOpen = false;
              break;
            case 7:
              mode = 0;
              if (dialogChoice == 0) {
                applyAction(findObjectAt());
              } else if (dialogChoice == 1) {
                personMenuOpen = true;
                listCursor = 0;
                partnerId = findPersonAt();
              }
              hasPartnerMenu = false;
              dialogChoice = 0;
              break;
            case 8:
              // Fire on a different pose switches to it at a seat, or away from a seat when the
              // pose is not 0, 1, 2, 17 or 18; otherwise it only hides the list. Fire on the
              // current pose starts performing until release.
              if (questPosition != questCurrent) {
                if (!atSeat
                    && questHistory[questPosition] != 0
                    && questHistory[questPosition] != 1
                    && questHistory[questPosition] != 2
                    && questHistory[questPosition] != 17
                    && questHistory[questPosition] != 18) {
                  questCurrent = questPosition;
                  confirmFlag = false;
                  break;
                }
                if (atSeat) {
                  questCurrent = questPosition;
                  confirmFlag = false;
                  break;
                }
                confirmFlag = false;
                break;
              }
              performing = true;
              confirmFlag = false;
              break;
            case 9:
              if (showEndScreen) {
                showEndScreen = false;
                mode = 5;
                talking = true;
              }
              break;
            default:
              break;
          }
          break;
        case -4:
          if (mode == 14) {
            endPage++;
            if (endPage == endPages) {
              endPage = 0;
            }
          } else {
            paused = !paused;
          }
          SoundPlayer.stopCurrent();
          break;
        // Back to the menu: the game is saved, except after a blackout or the ending, where the
        // save is deleted so "continue" no longer appears.
        case -1:
          screen = 1;
          if (mode != 12 && mode != 14) {
            saveGame();
            hasSave = true;
            break;
          }
          deleteSave();
          break;
        case KEY_NUM0:
          switch (mode) {
            // Ends the love scene with the success flag; redressing follows unless the ending was
            // opened.
            case 8:
              endLoveDialog(loveMeter[5]);
              if (mode != 14) {
                mode = 13;
              }
              break;
            default:
              break;
          }
          break;
        case KEY_NUM1:
          soundOn = !soundOn;
          break;
        case KEY_NUM3:
          showHud = !showHud;
          break;
        case KEY_NUM7:
          switch (mode) {
            case 8:
              {
                // Removes the player's outermost filled layer, searching from slot 8 down to 1.
                for (int i = slotFields - 1; i > 0; i--) {
                  if (slotFilled[playerIndex * slotFields + i] && personSlots[playerIndex * slotFields + i] != -1) {
                    slotFilled[playerIndex * slotFields + i] = false;
                    break;
                  }
                }
                break;
              }
            default:
              break;
          }
          break;
        // Chooses the cancel value and toggles the bag.
        case KEY_NUM9:
          currentAction = 14;
          updateInput();
          break;
        default:
          break;
      }
      return;
    }
    // Main menu: the cursor stays within 0..5, with 0 only when a save exists. Fire, and soft key
    // -1 at the top level, open the chosen entry: continue, new game (which clears hasSave so the
    // save is not loaded), sound, help, options or exit. In the sound page fire toggles sound and
    // zeroes musicStartTime so music restarts on the next frame.
    if (screen == 1) {
      switch (keyCode) {
        case -60:
        case KEY_NUM8:
          switch (menuLevel) {
            case 0:
              menuCursor++;
              if (menuCursor > 5) {
                menuCursor = 5;
              }
              break;
            default:
              break;
          }
          return;
        case -59:
        case KEY_NUM2:
          switch (menuLevel) {
            case 0:
              menuCursor--;
              if (hasSave && menuCursor < 0) {
                menuCursor = 0;
              }
              if (!hasSave && menuCursor < 1) {
                menuCursor = 1;
              }
              break;
            default:
              break;
          }
          return;
        case -26:
        case KEY_NUM5:
          switch (menuLevel) {
            case 0:
              menuChoice = menuCursor;
              switch (menuChoice) {
                case 0:
                  screen = 2;
                  break;
                case 1:
                  hasSave = false;
                  screen = 2;
                  break;
                case 2:
                  menuLevel = 1;
                  break;
                case 3:
                  helpPage = 0;
                  menuLevel = 2;
                  break;
                case 4:
                  menuLevel = 3;
                  break;
                case 5:
                  try {
                    Midlet.instance.destroyApp(true);
                    break;
                  } catch (MIDletStateChangeException e) {
                    break;
                  }
                default:
                  break;
              }
              break;
            case 1:
              SoundPlayer.toggleSound();
              musicStartTime = 0L;
              break;
            default:
              break;
          }
          return;
        // Soft key -4 turns help pages and wraps back to 0 after the last.
        case -4:
          switch (menuLevel) {
            case 0:
              return;
            case 1:
              return;
            case 2:
              helpPage++;
              if (helpPage == helpPages) {
                helpPage = 0;
              }
              break;
            default:
              break;
          }
          break;
        case -1:
          switch (menuLevel) {
            case 0:
              menuChoice = menuCursor;
              switch (menuChoice) {
                case 0:
                  screen = 2;
                  break;
                case 1:
                  hasSave = false;
                  screen = 2;
                  break;
                case 2:
                  menuLevel = 1;
                  break;
                case 3:
                  helpPage = 0;
                  menuLevel = 2;
                  break;
                case 4:
                  menuLevel = 3;
                  break;
                case 5:
                  try {
                    Midlet.instance.destroyApp(true);
                    break;
                  } catch (MIDletStateChangeException e) {
                    break;
                  }
                default:
                  break;
              }
              break;
            case 1:
              menuLevel = 0;
              break;
            case 2:
              menuLevel = 0;
              break;
            case 3:
              menuLevel = 0;
              break;
            default:
              break;
          }
          return;
        default:
          break;
      }
    }
  }

  /**
   * Releasing a walk key in mode 0 requests a stop, which updateSelection turns into 3 after one
   * frame. Releasing fire stops performing and clears the request; the screen is not checked.
   */
  public final void keyReleased(int keyCode) {
    switch (keyCode) {
      case -62:
      case KEY_NUM6:
        switch (mode) {
          case 0:
            pendingAction = 0;
            break;
          default:
            break;
        }
        return;
      case -61:
      case KEY_NUM4:
        switch (mode) {
          case 0:
            pendingAction = 0;
            break;
          default:
            break;
        }
        return;
      case -26:
      case KEY_NUM5:
        switch (mode) {
          case 8:
            performing = false;
            break;
          default:
            break;
        }
        pendingAction = 3;
        break;
      default:
        break;
    }
  }

  public final void keyRepeated(int keyCode) {}

  /**
   * Loads an image and returns null on an IOException; drawSprite ignores null images.
   */
  public static final Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage(path);
      System.gc();
      System.out.println("loaded>" + path + " < > " + Runtime.getRuntime().freeMemory());
    } catch (IOException e) {
      e.printStackTrace();
    }
    return image;
  }

  /**
   * Draws the rect area of a sheet at x,y with offsets from SpriteRenderer.alignX and alignY. A
   * plain sprite resets the clip to the whole screen, clips to its own box and draws the sheet
   * shifted so the rect corner lands there, skipping empty clips. A seven-element rect is drawn as
   * a left cap rect[4] wide, a middle rect[5] wide repeated rect[6] times and a right cap. Example
   * {40,0,32,33,11,10,9}: 11 + 90 + 11 = 112 pixels.
   */
  public static final void drawSprite(Graphics graphics, Image image, int[] rect, int x, int y, int anchor) {
    if (image == null) {
      return;
    }
    if (rect.length > 4) {
      // Stretchable sprite: left cap, repeated middle, right cap
      int drawX = x + SpriteRenderer.alignX(rect[2] + rect[5] * (rect[6] - 1), anchor);
      int drawY = y + SpriteRenderer.alignY(rect[3], anchor);
      int[] part = {rect[0], rect[1], rect[4], rect[3]};
      drawSprite(graphics, image, part, drawX, drawY, 0);
      int cursorX = drawX + rect[4];
      part[0] = rect[0] + rect[4];
      part[2] = rect[5];
      for (int i = 0; i < rect[6]; i++) {
        drawSprite(graphics, image, part, cursorX, drawY, 0);
        cursorX += rect[5];
      }
      part[0] = rect[0] + rect[4] + rect[5];
      part[2] = rect[2] - (rect[4] + rect[5]);
      drawSprite(graphics, image, part, cursorX, drawY, 0);
      return;
    }
    graphics.setClip(0, 0, 132, 176);
    int drawX = x + SpriteRenderer.alignX(rect[2], anchor);
    int drawY = y + SpriteRenderer.alignY(rect[3], anchor);
    graphics.clipRect(drawX, drawY, rect[2], rect[3]);
    if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
      graphics.drawImage(image, drawX - rect[0], drawY - rect[1], 0);
    }
  }

  /**
   * Draws only the bottom height rows of the sprite at the same bottom edge, so bars fill upward.
   * Example: a 16-row icon with height 8 takes source rows 8..15 and draws them 8 pixels lower.
   */
  public static final void drawSprite(Graphics graphics, Image image, int[] rect, int x, int y, int height, int anchor) {
    int[] part = {rect[0], rect[1], rect[2], rect[3]};
    if (image == null) {
      return;
    }
    // Draw only the bottom "height" rows of the sprite
    part[1] += part[3] - height;
    int adjustedY = y + (part[3] - height);
    part[3] = height;
    graphics.setClip(0, 0, 132, 176);
    int drawX = x + SpriteRenderer.alignX(part[2], anchor);
    int drawY = adjustedY + SpriteRenderer.alignY(part[3], anchor);
    graphics.clipRect(drawX, drawY, part[2], part[3]);
    if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
      graphics.drawImage(image, drawX - part[0], drawY - part[1], 0);
    }
  }

  /**
   * Loads the game sheets and the first seven girl images.
   */
  private static void loadImages() {
    menuImage = loadImage("/menu.png");
    objectsImage = loadImage("/Objects.png");
    objectsPressedImage = loadImage("/ObjectsP.png");
    panelImage = loadImage("/panel.png");
    bagImage = loadImage("/Bag.png");
    for (int i = 0; i < 7; i++) {
      girlImages[i] = loadImage("/girl_" + i + ".png");
    }
  }

  /**
   * Recreates store "set" with a single record, so it gets record id 1, which loadSettings and
   * loadGame read. Order: sound flag; length-prefixed int arrays personState, personAction,
   * personStats; length-prefixed byte arrays bag ids, bag values, questData, questHistory; then
   * questCount, energy as an int, partnerId, mode and the four ending counters as bytes. The size
   * only sets the buffer's starting capacity, and errors close the store and print the trace.
   */
  private static final void saveGame() {
    System.out.println("SAVING");
    RecordStore store = null;
    try {
      try {
        if (recordExists("set")) {
          RecordStore.deleteRecordStore("set");
        }
      } catch (RecordStoreException e) {
        e.printStackTrace();
      }
      int size = (personFields + statFields + actionFields) * 2 * peopleCount + bagIds.length
              + bagCounts.length + questData.length + 7;
      store = RecordStore.openRecordStore("set", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size);
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      dataStream.writeBoolean(SoundPlayer.isSoundEnabled());
      dataStream.writeInt(personState.length);
      for (int i = 0; i < personState.length; i++) {
        dataStream.writeInt(personState[i]);
      }
      dataStream.writeInt(personAction.length);
      for (int i = 0; i < personAction.length; i++) {
        dataStream.writeInt(personAction[i]);
      }
      dataStream.writeInt(personStats.length);
      for (int i = 0; i < personStats.length; i++) {
        dataStream.writeInt(personStats[i]);
      }
      dataStream.writeInt(bagIds.length);
      for (int i = 0; i < bagIds.length; i++) {
        dataStream.writeByte(bagIds[i]);
      }
      dataStream.writeInt(bagCounts.length);
      for (int i = 0; i < bagCounts.length; i++) {
        dataStream.writeByte(bagCounts[i]);
      }
      dataStream.writeInt(questData.length);
      for (int i = 0; i < questData.length; i++) {
        dataStream.writeByte(questData[i]);
      }
      dataStream.writeInt(questHistory.length);
      for (int i = 0; i < questHistory.length; i++) {
        dataStream.writeByte(questHistory[i]);
      }
      dataStream.writeByte(questCount);
      dataStream.writeInt(energy);
      dataStream.writeByte(partnerId);
      dataStream.writeByte(mode);
      dataStream.writeByte(performCount);
      dataStream.writeByte(lateMealCount);
      dataStream.writeByte(tiredCount);
      dataStream.writeByte(rejectCount);
      store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
      store.closeRecordStore();
    } catch (Exception e) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreException closeError) {}
      e.printStackTrace();
    }
    System.out.println("SAVING END");
  }

  /**
   * Reads the record in saveGame's order. Person arrays are filled in place and must already exist
   * at the saved sizes, which generatePeople ensures; bag, quest and history arrays are
   * reallocated to the saved lengths. A missing store leaves the state as generatePeople set it.
   */
  private static final void loadGame() {
    System.out.println("Load start");
    RecordStore store = null;
    try {
      if (recordExists("set")) {
        store = RecordStore.openRecordStore("set", false);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
        DataInputStream dataStream = new DataInputStream(byteStream);
        SoundPlayer.setSoundEnabled(dataStream.readBoolean());
        int stateCount = dataStream.readInt();
        for (int i = 0; i < stateCount; i++) {
          personState[i] = dataStream.readInt();
        }
        int actionCountRead = dataStream.readInt();
        for (int i = 0; i < actionCountRead; i++) {
          personAction[i] = dataStream.readInt();
        }
        int statsCount = dataStream.readInt();
        for (int i = 0; i < statsCount; i++) {
          personStats[i] = dataStream.readInt();
        }
        int bagIdCount = dataStream.readInt();
        bagIds = null;
        bagIds = new byte[bagIdCount];
        for (int i = 0; i < bagIdCount; i++) {
          bagIds[i] = dataStream.readByte();
        }
        int bagCountCount = dataStream.readInt();
        bagCounts = null;
        bagCounts = new byte[bagCountCount];
        for (int i = 0; i < bagCountCount; i++) {
          bagCounts[i] = dataStream.readByte();
        }
        int questDataCount = dataStream.readInt();
        questData = null;
        questData = new byte[questDataCount];
        for (int i = 0; i < questDataCount; i++) {
          questData[i] = dataStream.readByte();
        }
        int historyCount = dataStream.readInt();
        questHistory = null;
        questHistory = new byte[historyCount];
        for (int i = 0; i < historyCount; i++) {
          questHistory[i] = dataStream.readByte();
        }
        questCount = dataStream.readByte();
        energy = dataStream.readInt();
        partnerId = dataStream.readByte();
        mode = dataStream.readByte();
        performCount = dataStream.readByte();
        lateMealCount = dataStream.readByte();
        tiredCount = dataStream.readByte();
        rejectCount = dataStream.readByte();
        store.closeRecordStore();
      }
    } catch (Exception e) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreException ex) {}
      e.printStackTrace();
    }
    System.out.println("Loaded");
  }

  /**
   * Opening without create fails when the store is missing, so any exception means no store; an
   * existing one is closed again at once.
   */
  public static final boolean recordExists(String name) {
    try {
      RecordStore.openRecordStore(name, false).closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
