/*
 * Runs the menu and town-map front end of the game. Loading happens in steps: each call to
 * runLoadStep does a small part of the work, marking and building entries of the shared sprite
 * table and finally building every Menu into widgets, an array indexed by screen id. After that,
 * update and paint run once per frame. Key presses (onKey) and the results returned by the active
 * Menu's update set nextScreen, which the next update applies through changeScreen, or set
 * pendingState, which update hands back to its caller as the new state. Screen ids below 1000
 * index widgets; ids 1000 to 1005 are map views driven by updateTimed, with a fixed-point camera
 * gliding between points.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AssetRegistry {
   /**
    * Screen on show. It is -1 before the first changeScreen, and again after update adopts a state
    * other than 0, 2, 3 or 17. Values below 1000 index widgets.
    */
   public int screenId;
   /**
    * Screen requested for the next update; -1 means none. While a request is pending, onKey
    * ignores every key and paint draws nothing, so input never reaches a screen that is about to
    * be replaced.
    */
   public int nextScreen;
   /**
    * Screen that saveScreen replaced with pause screen 99. Command 15 on screen 99 brings it back.
    */
   public int savedScreen;
   /**
    * When set, changeScreen refreshes the target menu without calling activate. Commands 5 and 15
    * set it; handleScreenAction and any non-null menu result clear it.
    */
   private boolean redraw;
   /**
    * Shared by every instance and handed to the player in load step 0. An entry stays null until a
    * sprite load step builds it.
    */
   public static Sprite[] sprites;
   // Load state per sprite: 1 and 4 mark sprites still to load, 2 and 5 loaded ones; state 2 is freed by clearCaches.
   private byte[] spriteStates;
   /**
    * Divisors for the status progress bar, indexed by level stage. cashThresholds applies when the
    * level has a label and variant is not 1, scoreThresholds otherwise.
    */
   public static int[] cashThresholds;
   public static int[] scoreThresholds;
   /**
    * Titles of the spot panels; only indexes 0 to 4 are filled, the rest stay null.
    */
   private String[] labels;
   // Map selection moves for the left, right, up and down keys.
   private static final byte[] NAV_LEFT;
   private static final byte[] NAV_RIGHT;
   private static final byte[] NAV_UP;
   private static final byte[] NAV_DOWN;
   /**
    * Index of the selected map spot and of its panel in panels. handleScreenAction switches on it,
    * and 11 stands for the unit browser 1002.
    */
   private int tutorialAction;
   /**
    * Twice a spot panel's row height. The cursor bar is pushed down by barOffset, from 0 (fully
    * shown) to this value (hidden below the screen).
    */
   private static int listHeight;
   /**
    * Camera glide progress from 0 to 1024. At 1024 the camera rests on targetX and targetY.
    */
   private int cameraProgress;
   /**
    * Camera centre in fixed point; BaseScreen.intToFixed and fixedToInt convert to and from
    * pixels.
    */
   private int camX;
   private int camY;
   /**
    * End point of the current camera glide, in fixed point.
    */
   private int targetX;
   private int targetY;
   /**
    * Start point of the current camera glide, in fixed point.
    */
   private int startX;
   private int startY;
   /**
    * State that update reports from the next frame on. It is copied into state once and then reset
    * to 0.
    */
   private int pendingState;
   private int state;
   /**
    * Menus indexed by screen id, 107 slots. Many slots stay null when the feature flags leave
    * their screens out.
    */
   private Menu[] widgets;
   /**
    * Pixels by which the active panel is shrunk while it zooms open. Menu contents are drawn only
    * when this is 0.
    */
   private int scrollOffset;
   private boolean scrolling;
   /**
    * Direction of the slide between wardrobe lists: 1 after a left key, -1 after a right key, 0
    * when no slide is running.
    */
   private int slideDir;
   /**
    * Remaining slide distance in pixels, reduced by 35 on each update until it reaches 0.
    */
   private int slideDist;
   /**
    * List screen being slid out, drawn beside the incoming one.
    */
   private int slideFrom;
   /**
    * Images loaded in load step 1 and released by clearCaches.
    */
   private static Image tileSheet;
   private static Image stripeImage;
   /**
    * Answers that matched the unit's value in the current question round. showDetails resets it
    * and screen 2 spends it.
    */
   private int correctCount;
   /**
    * Unit shown in the browser 1002. It wraps over DCBlack.level.unitCount, and clampSelection
    * keeps it in range.
    */
   private int selectedIndex;
   private int questionIndex;
   /**
    * Size used for full panels, computed in the constructor from the screen size.
    */
   public static int panelWidth;
   public static int panelHeight;
   private int headerHeight;
   /**
    * Parallel arrays: buildCafeList shows cafeNames, and the row index of a chosen cafe picks the
    * matching entry of cafeIds.
    */
   public String[] cafeNames;
   public String[] cafeIds;
   /**
    * Set from isUnitActive for the focused unit. It places the camera to the left of the unit
    * instead of the right, and selects frame border 8 instead of 4 for dialogs.
    */
   private boolean facingLeft;
   /**
    * Countdown after a yes or no answer; -1 means idle. It stops counting while pause screen 99 is
    * shown, and the answer box is painted while it is at least 300.
    */
   private int answerTimer;
   private String answerText;
   /**
    * Answer being timed: 1 after command 2, 2 after command 7.
    */
   private int answer;
   /**
    * Arguments for the pending request, filled just before pendingState is set. Three slots.
    */
   public String[] requestArgs;
   /**
    * For each of the five categories, the list row of the item in the player's slot. It persists
    * across wardrobe rebuilds.
    */
   private int[] slotCounts;
   /**
    * Data offset of each sprite, read in load step 0. Entries of 0 or -1 are skipped by the sprite
    * load steps.
    */
   private int[] spriteOffsets;
   /**
    * Four cell coordinates visited by the map tour. They are multiplied by 24 and 12, the cell
    * size in pixels that paintMap uses for the level's width and height.
    */
   private static final int[][] gridSizes;
   /**
    * Tour point the camera is heading for, and the time spent on the tour or on the 1004 wait.
    */
   private int gridIndex;
   private int gridTime;
   /**
    * Spot panels with 15 slots; buildSpotPanels fills 0 to 13, and 11 carries the browsed unit's
    * name.
    */
   private Menu[] panels;
   /**
    * Hint banner drawn across the top of the map. overlayTime counts down and clears overlayActive
    * when it reaches 0.
    */
   private Menu overlay;
   private boolean overlayActive;
   private int overlayTime;
   private byte[] cellFlags;
   /**
    * Image for the About panel, loaded on first use and dropped by clearCaches.
    */
   private static Image cachedImage;
   /**
    * Questions asked in the current round, used by nextQuestion.
    */
   private int repeatCount;
   public static String invitedCafe;
   /**
    * Screen to return to when the busy notice 101 is closed.
    */
   private int busyReturnScreen;
   /**
    * Makes sure the first entry to the map counts toward DCBlack.streak once per instance.
    */
   private boolean firstPlayDone;
   /**
    * Set when the record form 93 is opened from screen 102, so that going back from 93 returns to
    * 102 one time.
    */
   private boolean recordPending;
   private int returnScreen;
   private String messageKeyLabel;
   private int messageKeyAction;
   /**
    * Time since the current zoom started; tickScroll maps it to scrollOffset.
    */
   private int zoomTime;
   /**
    * True while the camera flies to a unit before a dialog opens. During the flight browser keys
    * are ignored and only the map is painted.
    */
   private boolean transitioning;
   /**
    * Set by onKey on screen 1001 and consumed in updateTimed, so the spot action runs inside
    * update after the camera step rather than in the key handler.
    */
   private static boolean selectPressed;
   /**
    * Height of the ground strip in paintHeader, half the tile height plus 5.
    */
   private int listOffset;
   public boolean welcomeSeen;
   /**
    * Current offset of the cursor bar; 0 means fully shown, listHeight means hidden below the
    * screen.
    */
   private int barOffset;
   /**
    * Flag checked by handleScreenAction for spot 3; it is cleared once used, so the invitation
    * screen 76 appears one time.
    */
   public static boolean invitePending;
   public static boolean firstRun;
   public static FontWrapper bigFont;
   public static FontWrapper smallFont;
   private static boolean showHud;

   /**
    * Example for the panel size: screen width 240 with cell width 8 gives panelWidth 240 - 28 - 16
    * = 196. The height subtracts the soft-key bar, 56 and two cell widths in the same way.
    */
   public AssetRegistry() {
      this.screenId = this.nextScreen = -1;
      this.pendingState = this.state = 0;
      this.answerTimer = -1;
      this.requestArgs = new String[3];
      this.welcomeSeen = true;
      panelWidth = Resources.getWidth() - 28 - (BaseScreen.getCellWidth() << 1);
      panelHeight = Resources.getHeight() - Resources.getSoftKeyHeight() - 56 - (BaseScreen.getCellWidth() << 1);
   }

   /**
    * Player.registerTiles runs first with this registry, then the interface sprites are marked.
    * requestSprite only records state 1; the load steps from 3 on build the actual sprites.
    */
   private void loadSprites() {
      Player.registerTiles(this);
      this.requestSprite(3);
      this.requestSprite(248);
      this.requestSprite(239);
      this.requestSprite(240);
      this.requestSprite(241);
      this.requestSprite(242);
      this.requestSprite(243);
      this.requestSprite(244);
      this.requestSprite(245);
      this.requestSprite(251);
      this.requestSprite(252);
      this.requestSprite(249);
      this.requestSprite(250);
      this.requestSprite(253);
      this.requestSprite(254);
   }

   /**
    * Picks at most one message for start screen 1000, in priority order: the retry offer on first
    * run, a queued message, a random label prompt, then a roll from 0 to 8. A roll of 8, or a roll
    * whose flags do not hold, gives no message. With a message, dialog 8 is built and shown;
    * without one, the map opens on spot 0.
    */
   private void showMessage() {
      String text = null;
      this.messageKeyLabel = null;
      this.messageKeyAction = -1;
      if(DCBlack.extended && DCBlack.variant != 1) {
         // The retry check runs once per level. retryChecked is set whether or not a retry is
         // possible, so later visits skip it.
         if(firstRun && !DCBlack.level.retryChecked) {
            if(DCBlack.level.canRetry(true)) {
               text = Resources.getText(497);
               this.messageKeyLabel = Resources.getText(344);
               this.messageKeyAction = 5;
            } else {
               DCBlack.level.updateRetries(false);
            }

            DCBlack.level.retryChecked = true;
         }

         // Cleared even when the check had already run, so only the first visit in a session can
         // show the offer.
         firstRun = false;
      }

      if(text == null && DCBlack.messageReady) {
         DCBlack.messageReady = false;
         text = DCBlack.messageText;
         if(DCBlack.messageTitle != null) {
            this.messageKeyLabel = DCBlack.messageTitle;
            this.messageKeyAction = 25;
         }
      }

      // Shown only for an active player in extended builds whose level has no label, on about half
      // of the visits (nextRandom() % 2 == 0).
      if(DCBlack.extended && text == null && DCBlack.player.isActive() && DCBlack.variant != 1 && !DCBlack.level.hasLabel() && BaseScreen.nextRandom() % 2 == 0) {
         text = Resources.getText(630);
         this.messageKeyLabel = Resources.getText(328);
         this.messageKeyAction = 6;
      }

      if(text == null) {
         // Example: roll 6 shows text 624, and roll 1 shows one of the reserved-unit texts, but
         // only when invites are on and the level has a label.
         int roll = BaseScreen.nextRandom() % 9;
         if(DCBlack.statsEnabled && roll == 0) {
            text = Resources.getText(619);
         } else if(DCBlack.extended && DCBlack.level.hasLabel() && DCBlack.invitesEnabled && roll == 1) {
            if(DCBlack.level.reservedUnits > 0) {
               text = Resources.getText(620);
            } else {
               text = Resources.getText(621);
            }
         } else if(DCBlack.messageRepeats && roll >= 2 && roll <= 4) {
            text = DCBlack.messageText;
            if(DCBlack.messageTitle != null) {
               this.messageKeyLabel = DCBlack.messageTitle;
            }
         } else if(DCBlack.extended && DCBlack.level.hasLabel() && roll == 5) {
            text = Resources.getText(625);
         } else if(roll == 6) {
            text = Resources.getText(624);
         } else if(roll == 7) {
            text = Resources.getText(623);
         }
      }

      if(text != null) {
         String name = DCBlack.player.name;
         // The space is added only when a name exists, so a null or empty name is passed to format
         // unchanged.
         if(DCBlack.player.name != null && DCBlack.player.name.length() > 0) {
            name = new StringBuffer().append(" ").append(name).toString();
         }

         String message = Resources.format(text, new String[]{name});
         this.widgets[8] = createMenu(2, 1, -1);
         this.widgets[8].addItem(0, 1, message, (Image[])null, 0);
         this.widgets[8].setProperty(14, 0);
         // With a key label, soft key 102 gets that label and becomes the left command, handled in
         // updateNavigation case 102 through messageKeyAction. Command 14 moves to the right side.
         if(this.messageKeyLabel != null) {
            Resources.setSoftKeyLabel(102, this.messageKeyLabel);
            this.widgets[8].setProperty(102, 0);
            this.widgets[8].setProperty(14, 1);
         }

         // No -1 reset is needed: nextScreen makes update switch to dialog 8 on the next frame.
         this.widgets[8].setPosition(panelWidth, (Resources.getHeight() >> 1) + 0);
         this.nextScreen = 8;
         return;
      }

      this.selectMapItem(0, false);
   }

   /**
    * Creates a fresh widget array, builds the menus of one section (or of all sections for -1),
    * then the menus needed in every case. The section numbers are 2 wardrobe, 4 shop, 1 quiz, 3
    * online, 6 help, 5 settings and 7 about. Because the array is replaced, a single-section call
    * leaves the other sections' slots null.
    */
   private void buildWidgets(int screen) {
      this.widgets = new Menu[107];
      if(screen == -1 || screen == 2) {
         this.buildWardrobe();
      }

      if(screen == -1 || screen == 4) {
         this.buildShop();
      }

      if(screen == -1 || screen == 1) {
         this.buildQuizWidgets();
      }

      if(screen == -1 || screen == 3) {
         this.buildOnlineMenu();
      }

      if(screen == -1 || screen == 6) {
         this.buildHelp();
      }

      if(screen == -1 || screen == 5) {
         this.buildSettings();
      }

      if(screen == -1 || screen == 7) {
         this.buildAbout();
      }

      // Profile screens are built only for a player who is not yet active.
      if(!DCBlack.player.isActive() && this.widgets[36] == null) {
         this.buildProfileScreens();
      }

      this.widgets[46] = buildItem(370, 371, (String[])null, 2, 7);
      if(DCBlack.extended) {
         this.widgets[21] = buildItem(503, 502, (String[])null, 1, 0);
         if(!DCBlack.level.hasLabel() || DCBlack.variant == 1) {
            this.widgets[40] = buildItem(507, 508, (String[])null, 2, 7);
            this.widgets[41] = buildItem(507, 509, (String[])null, 2, 7);
         }
      }

      this.widgets[65] = buildItem(610, -1, (String[])null, 1, 0);
      // Row counter so that optional entries pack without gaps. With every flag set, all 8 rows of
      // main menu 74 are used: 0 to 7.
      int row = 0;
      if(DCBlack.altMenus) {
         this.widgets[74] = createMenu(0, 8, 628);
      } else {
         this.widgets[74] = createMenu(0, 8, -1);
      }

      if(DCBlack.altMenus) {
         this.widgets[74].addItem(row++, 0, Resources.getText(353), (Image[])null, 70);
      }

      if(DCBlack.altMenus) {
         this.widgets[74].addItem(row++, 0, Resources.getText(629), (Image[])null, 508);
      } else {
         this.widgets[74].addItem(row++, 0, Resources.getText(466), (Image[])null, 508);
      }

      // Each entry's value is its target. 1001 opens the map, 78 settings, 75 help and 17 about.
      // Codes such as 508, 507 and 502 become pending states in updateNavigation case 74.
      this.widgets[74].addItem(row++, 0, Resources.getText(474), (Image[])null, 1001);
      if(DCBlack.statsEnabled) {
         this.widgets[74].addItem(row++, 0, Resources.getText(352), (Image[])null, 507);
      }

      if(DCBlack.invitesEnabled) {
         this.widgets[74].addItem(row++, 0, Resources.getText(357), (Image[])null, 502);
      }

      this.widgets[74].addItem(row++, 0, Resources.getText(368), (Image[])null, 78);
      this.widgets[74].addItem(row++, 0, Resources.getText(524), (Image[])null, 75);
      this.widgets[74].addItem(row, 0, Resources.getText(471), (Image[])null, 17);
      // Places the main menu under the banner that paintPanel draws for screen 74.
      this.widgets[74].setPosition(panelWidth - 30, Resources.getHeight() - DCBlack.bannerImage.getHeight() - 10 - 8 - Resources.getSoftKeyHeight());
      this.widgets[74].setProperty(0, 0);
      this.widgets[74].setProperty(6, 1);
      if(DCBlack.extended) {
         this.widgets[42] = buildItem(558, 559, (String[])null, 12, 13);
      } else {
         this.widgets[42] = buildItem(558, 560, (String[])null, 12, 13);
      }

      this.widgets[43] = buildItem(561, 562, (String[])null, 12, 0);
      this.widgets[44] = buildItem(563, 564, (String[])null, 1, 0);
      if(DCBlack.extended && invitePending) {
         this.widgets[76] = buildItem(550, 551, (String[])null, 2, 7);
         this.widgets[77] = createMenu(0, 2, 553);
         this.widgets[77].addTextField(0, 0, "", Resources.getText(599), null, 20, 0);
         this.widgets[77].addItem(1, 0, Resources.getText(598), (Image[])null, 504);
         this.widgets[77].setProperty(1, 0);
         this.widgets[77].setProperty(5, 1);
         this.widgets[77].setPosition(panelWidth, panelHeight);
      }

      if(DCBlack.extended) {
         this.widgets[19] = buildItem(549, 496, (String[])null, 2, 7);
         this.widgets[20] = buildItem(615, 495, (String[])null, 2, 7);
         this.widgets[100] = buildItem(661, 662, (String[])null, 1, 0);
         this.widgets[101] = buildItem(549, 664, (String[])null, 1, 5);
         this.widgets[102] = buildItem(633, 666, (String[])null, 2, 7);
         this.widgets[103] = buildItem(633, 380, (String[])null, 1, 0);
      }

      // Pause notice 99: a single text row with command 15 on the left. Command 15 restores
      // savedScreen.
      this.widgets[99] = new Menu();
      this.widgets[99].setGrid(1, 1, 3);
      this.widgets[99].addItem(0, 1, Resources.getText(377), (Image[])null, 0);
      this.widgets[99].setPosition(panelWidth, panelHeight);
      this.widgets[99].setProperty(15, 0);
      this.widgets[99].setProperty(-1, 1);
      this.widgets[99].setFont(smallFont);
      if(DCBlack.altMenus) {
         String link;
         // A configured link other than "nolink" gives About screen 70 command 20, which opens the
         // link; otherwise the left command is 0.
         if((link = Resources.getConfig(10)) != null && !link.equals("nolink")) {
            this.widgets[70] = buildItem(353, 354, (String[])null, 20, 5);
            return;
         }

         this.widgets[70] = buildItem(353, 367, (String[])null, 0, 5);
      }
   }

   /**
    * Builds the screens for creating a profile. 36 is the prompt. 16 offers two choices: row 0
    * sets generation through command 501, and row 1 sets variant through command 500. Extended
    * builds add name entry 90, choice menu 80, and form 83, whose command 509 sends two text
    * fields as pending state 7.
    */
   private void buildProfileScreens() {
      this.widgets[36] = buildItem(505, 506, (String[])null, 1, 5);
      this.widgets[16] = createMenu(0, 3, 458);
      this.widgets[16].addChoice(0, Resources.getText(462), null, new String[]{Resources.getText(463), Resources.getText(464)}, null, 501);
      String[] options = new String[]{Resources.getText(460), Resources.getText(461)};
      // Vertical position for the choice menu: half of the screen height left above the soft-key
      // bar.
      int y = Resources.getHeight() - Resources.getSoftKeyHeight() >> 1;
      this.widgets[16].addChoice(1, Resources.getText(459), null, options, null, 500);
      this.widgets[16].setPosition(panelWidth, y);
      this.widgets[16].setProperty(4, 0);
      this.widgets[16].setProperty(10, 1);
      if(DCBlack.extended) {
         this.widgets[90] = createMenu(0, 1, 572);
         this.widgets[90].addTextField(0, 0, null, Resources.getText(552), null, 12, 0);
         this.widgets[90].setPosition(panelWidth, panelHeight);
         this.widgets[90].setProperty(3, 0);
         this.widgets[90].setProperty(5, 1);
         this.widgets[80] = createMenu(0, 2, 558);
         this.widgets[80].addItem(0, 0, Resources.getText(565), (Image[])null, 16);
         this.widgets[80].addItem(1, 0, Resources.getText(566), (Image[])null, 83);
         this.widgets[80].setPosition(panelWidth, panelHeight);
         this.widgets[80].setProperty(0, 0);
         this.widgets[80].setProperty(5, 1);
         this.widgets[83] = new Menu();
         this.widgets[83].setGrid(0, 3, 0);
         this.widgets[83].setTitle(Resources.getText(590), (Image)null, 1);
         this.widgets[83].addTextField(0, 0, "", Resources.getText(552), null, 12, 0);
         this.widgets[83].addTextField(1, 3, "", Resources.getText(591), null, 4, 0);
         this.widgets[83].addItem(2, 0, Resources.getText(590), (Image[])null, 509);
         this.widgets[83].setProperty(0, 0);
         this.widgets[83].setProperty(5, 1);
         this.widgets[83].setPosition(panelWidth, Resources.getHeight() - (Resources.getSoftKeyHeight() + 4) * 2);
         this.widgets[83].layout();
      }
   }

   /**
    * About panel 17 has a formatted text, the image kept in cachedImage, and a closing text. With
    * altMenus, an extra text is appended after a literal backslash-n sequence that the format
    * string receives.
    */
   private void buildAbout() {
      Menu menu;
      (menu = new Menu()).setGrid(1, 3, 1);
      menu.setTitle(Resources.getText(471), (Image)null, 1);
      String text;
      if(DCBlack.altMenus) {
         text = Resources.format(Resources.getText(472), new String[]{new StringBuffer().append("\\n").append(Resources.getText(720)).toString()});
      } else {
         text = Resources.format(Resources.getText(472), new String[]{""});
      }

      menu.addItem(0, 1, text, (Image[])null, 0);
      if(cachedImage == null) {
         cachedImage = Resources.loadImage(65616);
      }

      menu.addItem(1, 1, (String)null, new Image[]{cachedImage}, 0);
      menu.addItem(2, 1, Resources.getText(473), (Image[])null, 0);
      menu.setFont(smallFont);
      menu.setProperty(5, 1);
      menu.setPosition(panelWidth + 0, panelHeight);
      this.widgets[17] = menu;
   }

   /**
    * Settings panel 78 holds the volume slider (row 4) and row 8, which opens screen 37. Before
    * positioning, the menu is passed to BaseScreen.onLeaveStage with 9. Results this screen does
    * not handle itself go to BaseScreen.layoutStage.
    */
   private void buildSettings() {
      Menu menu;
      addVolumeSlider(menu = createMenu(0, 20, 368));
      menu.addItem(8, 0, Resources.getText(504), (Image[])null, 37);
      if(DCBlack.extended) {
         // Screen 37, whose right command 7 returns to settings and whose left command 2 clears
         // the overlay and sets state 4.
         this.widgets[37] = buildItem(542, 543, (String[])null, 2, 7);
      } else {
         this.widgets[37] = buildItem(542, 544, (String[])null, 2, 7);
      }

      BaseScreen.getInstance().onLeaveStage(menu, 9);
      menu.setPosition(panelWidth, panelHeight);
      menu.setProperty(0, 0);
      menu.setProperty(5, 1);
      this.widgets[78] = menu;
   }

   /**
    * Help index 75 has a page per topic in widgets 26 onward, plus fixed rows 10 to 12 for screens
    * 23 to 25. Pages whose text is missing get no row.
    */
   private void buildHelp() {
      this.widgets[75] = createMenu(0, 13, 524);
      // Pairs of title and text ids, read as topics[2t] and topics[2t + 1]. Example: topic 1 uses
      // title 11 and text 10.
      int[] topics = new int[]{9, 8, 11, 10, 13, 12, 15, 14, 17, 16, 19, 18, 21, 20, 23, 22, 25, 24, 27, 26};

      for(int topic = 0; topic < 4; ++topic) {
         this.addHelpTopic(topic, topics[topic << 1], topics[topic << 1 | 1]);
      }

      this.widgets[75].addItem(10, 0, Resources.getText(525), (Image[])null, 23);
      if(DCBlack.extended) {
         this.widgets[23] = buildItem(525, 526, (String[])null, 0, 5);
      } else {
         this.widgets[23] = buildItem(525, 527, (String[])null, 0, 5);
      }

      if(DCBlack.invitesEnabled && DCBlack.extended) {
         this.widgets[75].addItem(11, 0, Resources.getText(528), (Image[])null, 24);
         this.widgets[24] = buildItem(528, 529, (String[])null, 0, 5);
      }

      if(DCBlack.extended) {
         this.widgets[75].addItem(12, 0, Resources.getText(530), (Image[])null, 25);
         this.widgets[25] = buildItem(530, 531, (String[])null, 0, 5);
      }

      this.widgets[75].setPosition(panelWidth, panelHeight);
      this.widgets[75].setProperty(0, 0);
      this.widgets[75].setProperty(5, 1);
   }

   /**
    * Builds the question dialogs, all shown at half screen height. 0 shows unit details, 1 the
    * player's own card, 5 a question and 6 a follow-up. 3 appears when an answer matched and 4
    * when it did not; both take command 12 to continue or 28 to end the round. 2 sums up the
    * round, 10 edits the motto, and 9 confirms it.
    */
   private void buildQuizWidgets() {
      this.widgets[22] = buildItem(467, 510, (String[])null, 12, 5);
      this.widgets[0] = buildItem(467, -1, (String[])null, 2, 7);
      this.widgets[0].setPosition(panelWidth, Resources.getHeight() >> 1);
      this.widgets[1] = createMenu(2, 1, 512);
      this.widgets[1].addItem(0, 1, Resources.format(Resources.getText(513), new String[]{new StringBuffer().append("").append(DCBlack.player.name).toString(), new StringBuffer().append("").append(DCBlack.player.getGraphicName()).toString()}), (Image[])null, 0);
      this.widgets[1].setProperty(1, 0);
      this.widgets[1].setPosition(panelWidth, Resources.getHeight() >> 1);
      this.widgets[5] = buildItem(514, -1, (String[])null, 2, 7);
      this.widgets[5].setPosition(panelWidth, Resources.getHeight() >> 1);
      this.widgets[6] = buildItem(516, -1, (String[])null, 2, 7);
      this.widgets[6].setPosition(panelWidth, Resources.getHeight() >> 1);
      this.widgets[3] = buildItem(517, 518, (String[])null, 12, 28);
      this.widgets[3].setPosition(panelWidth, Resources.getHeight() >> 1);
      this.widgets[4] = buildItem(519, 520, (String[])null, 12, 28);
      this.widgets[4].setPosition(panelWidth, Resources.getHeight() >> 1);
      this.widgets[2] = buildItem(523, -1, (String[])null, 1, 0);
      this.widgets[2].setPosition(panelWidth, Resources.getHeight() >> 1);
      this.widgets[10] = createMenu(0, 2, 476);
      this.widgets[10].addTextField(0, 1, DCBlack.player.getGraphicName(), Resources.getText(488), null, 255, 1);
      this.widgets[10].setPosition(panelWidth, Resources.getHeight() >> 1);
      this.widgets[10].setProperty(1, 0);
      this.widgets[9] = buildItem(487, 490, (String[])null, 1, 0);
   }

   /**
    * Online menu 68 uses fixed row numbers 0 to 6, so rows whose flags are off stay empty. Variant
    * 1 gets only row 1, with value 41. Other extended builds also get the cafe list (67), the
    * stats screen and the text-entry forms 93, 96 and 97.
    */
   private void buildOnlineMenu() {
      this.widgets[45] = buildItem(469, 511, (String[])null, 12, 5);
      this.widgets[68] = createMenu(0, 8, 534);
      if(DCBlack.extended) {
         if(DCBlack.invitesEnabled && DCBlack.variant != 1 && DCBlack.level.hasLabel()) {
            this.widgets[68].addItem(0, 0, Resources.getText(477), (Image[])null, 502);
         }

         if(DCBlack.variant == 1) {
            // For variant 1, row 1 opens screen 41.
            if(ServiceClient.baseUrl != null && ServiceClient.baseUrl.length() > 0 || ServiceClient.baseUrl == null) {
               this.widgets[68].addItem(1, 0, Resources.getText(615), (Image[])null, 41);
            }
         } else {
            this.widgets[68].addItem(1, 0, Resources.getText(481), (Image[])null, 10);
            this.widgets[68].addItem(2, 0, Resources.getText(632), (Image[])null, 513);
            this.widgets[98] = buildItem(633, 648, (String[])null, 2, 7);
            this.widgets[94] = buildItem(633, 642, (String[])null, 1, 0);
            this.widgets[95] = buildItem(633, 643, (String[])null, 1, 0);
            this.widgets[97] = new Menu();
            this.widgets[97].setGrid(0, 2, 0);
            this.widgets[97].setTitle(Resources.getText(633), (Image)null, 1);
            this.widgets[97].addItem(0, 0, Resources.getText(644), (Image[])null, 93);
            this.widgets[97].addItem(1, 0, Resources.getText(645), (Image[])null, 96);
            this.widgets[97].setProperty(0, 0);
            this.widgets[97].setProperty(5, 1);
            this.widgets[97].setPosition(panelWidth, panelHeight);
            this.widgets[93] = new Menu();
            this.widgets[93].setGrid(0, 3, 0);
            this.widgets[93].setTitle(Resources.getText(633), (Image)null, 1);
            this.widgets[93].addTextField(0, 2, Resources.getConfig(8), Resources.getText(589), null, 12, 0);
            this.widgets[93].addItem(1, 0, Resources.getText(588), (Image[])null, 510);
            this.widgets[93].setProperty(0, 0);
            this.widgets[93].setProperty(5, 1);
            this.widgets[93].setPosition(panelWidth, panelHeight);
            this.widgets[96] = new Menu();
            this.widgets[96].setGrid(0, 3, 0);
            this.widgets[96].setTitle(Resources.getText(633), (Image)null, 1);
            this.widgets[96].addTextField(0, 3, "", Resources.getText(591), null, 4, 0);
            this.widgets[96].addItem(1, 0, Resources.getText(588), (Image[])null, 514);
            this.widgets[96].setProperty(0, 0);
            this.widgets[96].setProperty(5, 1);
            this.widgets[96].setPosition(panelWidth, panelHeight);
            this.widgets[68].addItem(4, 0, Resources.getText(479), (Image[])null, 504);
            this.widgets[68].addItem(5, 0, Resources.getText(478), (Image[])null, 66);
            // Form 66 sends its text as the first request argument with pending state 8, through
            // command 503.
            this.widgets[66] = createMenu(0, 2, 478);
            this.widgets[66].addTextField(0, 1, "", Resources.getText(483), null, 24, 0);
            this.widgets[66].setProperty(1, 0);
            this.widgets[66].setProperty(5, 1);
            this.widgets[66].addItem(1, 0, Resources.getText(478), (Image[])null, 503);
            this.widgets[66].setPosition(panelWidth, panelHeight);
            this.widgets[38] = buildItem(485, 486, (String[])null, 2, 7);
            this.buildCafeList();
         }
      }

      // Row 3 opens status screen 69 in every build; buildStatus creates it just after.
      this.widgets[68].addItem(3, 0, Resources.getText(480), (Image[])null, 69);
      this.buildStatus();
      if(DCBlack.statsEnabled) {
         this.widgets[68].addItem(6, 0, Resources.getText(352), (Image[])null, 507);
      }

      this.widgets[68].setProperty(0, 0);
      this.widgets[68].setProperty(5, 1);
      this.widgets[68].setPosition(panelWidth, panelHeight);
   }

   /**
    * Adds a help row and its page 26 + topic, but only when the text exists and is non-empty. The
    * row value 26 + topic is the page screen that updateNavigation case 75 opens. For topic 3,
    * extended builds append one or two extra paragraphs.
    */
   private void addHelpTopic(int topic, int titleId, int textId) {
      String text;
      if((text = Resources.getText(textId)) != null && text.length() > 0) {
         if(topic == 3) {
            if(DCBlack.extended) {
               text = new StringBuffer().append(text).append(Resources.getText(533)).toString();
            }

            if(DCBlack.extended && DCBlack.invitesEnabled) {
               text = new StringBuffer().append(text).append(Resources.getText(532)).toString();
            }
         }

         this.widgets[75].addItem(topic, 0, Resources.getText(titleId), (Image[])null, 26 + topic);
         this.widgets[26 + topic] = buildItem(titleId, -1, (String[])null, 0, 5);
         this.widgets[26 + topic].addItem(0, 1, text, (Image[])null, 0);
         this.widgets[26 + topic].setPosition(panelWidth, panelHeight);
      }
   }

   /**
    * Row 4 slider, set to the current volume, reports command 102. It is static so that other
    * menus can reuse it.
    */
   public static void addVolumeSlider(Menu menu) {
      menu.addSlider(4, Resources.getText(349), null, Resources.getVolumeLabels(), Resources.getVolume(), 102);
   }

   /**
    * One-row text panel at the full panel size. A textId of -1 leaves the row empty for later
    * filling, as showDetails does for dialog 0. Commands of 0 are not set. Example: buildItem(370,
    * 371, null, 2, 7) gives screen 46, where 2 exits the program and 7 returns to the main menu.
    */
   public static Menu buildItem(int titleId, int textId, String[] args, int leftCommand, int rightCommand) {
      Menu menu = createMenu(1, 1, titleId);
      if(textId != -1) {
         String text = Resources.getText(textId);
         if(args != null) {
            text = Resources.format(text, args);
         }

         menu.addItem(0, 1, text, (Image[])null, 0);
      }

      menu.setPosition(panelWidth, panelHeight);
      menu.setFont(smallFont);
      if(rightCommand != 0) {
         menu.setProperty(rightCommand, 1);
      }

      if(leftCommand != 0) {
         menu.setProperty(leftCommand, 0);
      }

      return menu;
   }

   /**
    * Shop 85. Row 0 (516) sets state 17, row 1 lists trophies, and row 2 (511), for extended
    * builds outside variant 1, goes through openLevelMenu. Extended builds show a unit chooser 86
    * with one trophy page at 48 + unit for each unit that has any count.
    */
   public final void buildShop() {
      this.widgets[85] = createMenu(0, 5, 554);
      this.widgets[85].addItem(0, 0, Resources.getText(616), (Image[])null, 516);
      this.widgets[48] = buildTrophyList(0);
      if(DCBlack.extended) {
         this.widgets[85].addItem(1, 0, Resources.getText(556), (Image[])null, 86);
         this.widgets[86] = createMenu(0, 2 + DCBlack.level.unitCount, 0);
         this.widgets[86].setTitle(Resources.getText(593), (Image)null, 1);
         this.widgets[86].addItem(0, 0, Resources.getText(597), (Image[])null, 48);
         if(DCBlack.level.hasLabel()) {
            // Unit 0 is the player and already has page 48, so the loop starts at 1.
            for(int unit = 1; unit < DCBlack.level.unitCount; ++unit) {
               if(DCBlack.level.getUnit(unit).getTotalCount() > 0) {
                  this.widgets[86].addItem(unit, 0, DCBlack.level.getUnit(unit).name, (Image[])null, 48 + unit);
                  this.widgets[48 + unit] = buildTrophyList(unit);
               }
            }
         }

         this.widgets[86].setProperty(0, 0);
         this.widgets[86].setProperty(5, 1);
         this.widgets[86].setPosition(panelWidth, panelHeight);
      } else {
         this.widgets[85].addItem(1, 0, Resources.getText(597), (Image[])null, 48);
      }

      if(DCBlack.extended && DCBlack.variant != 1) {
         this.widgets[85].addItem(2, 0, Resources.getText(592), (Image[])null, 511);
      }

      this.widgets[85].setProperty(0, 0);
      this.widgets[85].setProperty(5, 1);
      this.widgets[85].setPosition(panelWidth, panelHeight);
   }

   /**
    * Makes two passes over achievements in the same Hashtable order. The first counts the keys
    * this unit has a count above zero for, to size the grid at that count plus 3. The second adds
    * one formatted row per such key, starting at row 0. Example: 3 matching keys give rows 5 and a
    * grid of 6. With no match, unit 0 shows text 665 instead.
    */
   private static Menu buildTrophyList(int unit) {
      Menu menu = new Menu();
      int rows = 2;
      if(DCBlack.achievements != null) {
         Enumeration keys = DCBlack.achievements.keys();
         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            if((Vector)DCBlack.achievements.get(key) != null && DCBlack.level.getUnit(unit).getCount(key.intValue()) > 0) {
               ++rows;
            }
         }
      }

      menu.setGrid(2, rows + 1, 0);
      if(unit == 0) {
         menu.setTitle(Resources.getText(597), (Image)null, 1);
         if(rows == 2) {
            menu.addItem(0, 1, Resources.getText(665), (Image[])null, 0);
         }
      } else {
         menu.setTitle(DCBlack.level.getUnitName(unit), (Image)null, 1);
      }

      if(DCBlack.achievements != null && rows > 2) {
         Enumeration keys = DCBlack.achievements.keys();
         int row = 0;
         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            Vector entry;
            if((entry = (Vector)DCBlack.achievements.get(key)) != null) {
               String title = (String)entry.elementAt(0);
               ((Integer)entry.elementAt(1)).intValue();
               int count;
               if((count = DCBlack.level.getUnit(unit).getCount(key.intValue())) > 0) {
                  String text = Resources.format(Resources.getText(537), new String[]{title, new StringBuffer().append("").append(count).toString()});
                  menu.addItem(row++, 1, text, (Image[])null, 0);
               }
            }
         }
      }

      menu.setPosition(panelWidth, panelHeight);
      menu.setProperty(5, 1);
      return menu;
   }

   /**
    * Status screen 69: a row of five star images, a progress bar toward the next stage, and the
    * level description. The images are drawn into fresh mutable Images filled with the background
    * colour first.
    */
   private void buildStatus() {
      this.widgets[69] = new Menu();
      this.widgets[69].setGrid(1, 7, 1);
      if(DCBlack.variant != 1) {
         this.widgets[69].setTitle(DCBlack.level.label, (Image)null, 1);
      } else {
         this.widgets[69].setTitle(Resources.getText(606), (Image)null, 1);
      }

      Image stars = Image.createImage((DCBlack.starIcon.getWidth() + 2) * 5 + 0, DCBlack.starIcon.getHeight() + 3);
      int score = DCBlack.level.stage;
      Graphics starGraphics;
      (starGraphics = stars.getGraphics()).setColor(11712334);
      starGraphics.fillRect(0, 0, stars.getWidth(), stars.getHeight());
      int x = DCBlack.starIcon.getRefX();

      // Stars below the stage are filled. Example: stage 3 draws three filled stars and two empty
      // ones.
      for(int star = 0; star < 5; ++star) {
         if(star < score) {
            DCBlack.starIcon.draw(starGraphics, x, 0);
         } else {
            DCBlack.emptyStarIcon.draw(starGraphics, x, 0);
         }

         x += DCBlack.starIcon.getWidth() + 2;
      }

      this.widgets[69].addItem(2, 1, (String)null, new Image[]{stars}, 0);
      // From stage 5 on, no progress bar is shown.
      if(score < 5) {
         this.widgets[69].addItem(3, 1, Resources.getText(603), (Image[])null, 0);
         Image bar = Image.createImage(DCBlack.barIcon.getWidth() + 2, DCBlack.barIcon.getHeight() + 3);
         int remaining = DCBlack.level.getTargetScore() - DCBlack.level.score;
         int fill;
         if(DCBlack.variant != 1 && DCBlack.level.hasLabel()) {
            // Filled width is barWidth times the part of the threshold already earned. Example:
            // stage 1 with cash threshold 28500, remaining 9500 and barWidth 60 gives 60 * 19000 /
            // 28500 = 40 pixels.
            fill = DCBlack.barWidth * (cashThresholds[score] - remaining) / cashThresholds[score];
         } else {
            fill = DCBlack.barWidth * (scoreThresholds[score] - remaining) / scoreThresholds[score];
         }

         Graphics barGraphics;
         (barGraphics = bar.getGraphics()).setColor(11712334);
         barGraphics.fillRect(0, 0, bar.getWidth(), bar.getHeight());
         DCBlack.barIcon.draw(barGraphics, DCBlack.barIcon.getRefX(), 0);
         // The clip limits the fill icon to the first fill pixels of the bar.
         barGraphics.setClip(0, 0, fill, DCBlack.barIcon.getHeight());
         DCBlack.fillIcon.draw(barGraphics, DCBlack.barIcon.getRefX(), 0);
         this.widgets[69].addItem(4, 1, (String)null, new Image[]{bar}, 0);
      }

      if(DCBlack.variant != 1) {
         this.widgets[69].addItem(5, 1, Resources.format(Resources.getText(602), new String[]{DCBlack.level.description}), (Image[])null, 0);
         this.widgets[69].addItem(6, 1, Resources.getText(721), (Image[])null, 0);
         this.widgets[69].setProperty(29, 0);
      }

      this.widgets[69].setProperty(5, 1);
      this.widgets[69].setPosition(panelWidth, panelHeight);
   }

   /**
    * Rows are the other cafes plus two fixed rows. A cafe whose name equals the level label
    * leaves its row empty.
    */
   private void buildCafeList() {
      int rows = 2;
      if(this.cafeNames != null) {
         rows = 2 + this.cafeNames.length;
      }

      this.widgets[67] = createMenu(0, rows, 489);
      if(this.cafeNames != null) {
         for(int row = 0; row < this.cafeNames.length; ++row) {
            if(!this.cafeNames[row].equals(DCBlack.level.label)) {
               this.widgets[67].addItem(row, 0, this.cafeNames[row], (Image[])null, row);
            }
         }
      }

      // The two fixed rows sit after all cafe rows: rows - 2 opens manual entry 89, and rows - 1
      // gives command 505, which becomes pending state 10.
      this.widgets[67].addItem(rows - 2, 0, Resources.getText(494), (Image[])null, 89);
      this.widgets[67].addItem(rows - 1, 0, Resources.getText(601), (Image[])null, 505);
      this.widgets[67].setProperty(0, 0);
      this.widgets[67].setProperty(5, 1);
      this.widgets[67].setPosition(panelWidth, panelHeight);
      // Manual entry form 89: command 504 with a non-empty text becomes pending state 9, with that
      // text as argument.
      this.widgets[89] = createMenu(0, 2, -1);
      this.widgets[89].setTitle(Resources.getText(598), (Image)null, 1);
      this.widgets[89].addTextField(0, 0, "", Resources.getText(599), null, 24, 0);
      this.widgets[89].addItem(1, 0, Resources.getText(598), (Image[])null, 504);
      this.widgets[89].setProperty(0, 0);
      this.widgets[89].setProperty(5, 1);
      this.widgets[89].setPosition(panelWidth, panelHeight);
   }

   /**
    * Fills the five list screens 11 to 15, one per category, with every item that has a non-empty
    * name. Rows are numbered by a pre-incremented counter, so the first item of a category goes to
    * row 1 and row 0 stays empty. Each row's value is the item index. Items past getPrevIndex are
    * locked; the row of the item in each slot is stored in slotCounts.
    */
   private void buildWardrobe() {
      if(this.slotCounts == null) {
         this.slotCounts = new int[5];
      }

      int[] counts = new int[5];

      int screen;
      for(screen = 11; screen < 16; ++screen) {
         this.widgets[screen] = createMenu(0, 15, 0);
         this.widgets[screen].setFont(smallFont);
         this.widgets[screen].setTitle(Player.getStringById(screen - 11), (Image)null, 1);
      }

      for(int item = 0; item < Player.getItemCount(); ++item) {
         String name;
         if((name = DCBlack.player.getItemName(item)).length() > 0) {
            int category = DCBlack.player.getCategory(item);
            ++counts[category];
            // Example: with getPrevIndex 20, item 25 is added locked, and choosing it opens notice
            // 104 instead of equipping it.
            if(item > DCBlack.player.getPrevIndex()) {
               this.widgets[11 + category].addItem(counts[category], 0, name, (Image[])null, item);
               this.widgets[11 + category].setLocked(counts[category], 1);
            } else {
               if(!Player.isFlagSet(item) && DCBlack.player.getSlot(category) == item) {
                  this.slotCounts[category] = counts[category];
               }

               this.widgets[11 + category].addItem(counts[category], 0, name, (Image[])null, item);
            }
         }
      }

      for(screen = 11; screen < 16; ++screen) {
         int y = Resources.getHeight() - Resources.getSoftKeyHeight() >> 1;
         this.widgets[screen].setPosition(panelWidth, y);
         this.widgets[screen].setProperty(0, 0);
         this.widgets[screen].setProperty(10, 1);
      }

      // Notice 104 for locked items; its back command 5 reopens returnScreen.
      this.widgets[104] = buildItem(617, 618, (String[])null, 0, 5);
   }

   /**
    * A titleId of -1 leaves the menu without a title.
    */
   private static Menu createMenu(int style, int rows, int titleId) {
      Menu menu;
      (menu = new Menu()).setGrid(style, rows, 0);
      if(titleId != -1) {
         menu.setTitle(Resources.getText(titleId), (Image)null, 1);
      }

      return menu;
   }

   /**
    * 257 sprite entries plus four other steps. Step numbers run from 0 to 260, and runLoadStep
    * treats 260 as the closing step.
    */
   public static int getLoadStepCount() {
      return 257 + 4;
   }

   /**
    * Runs one load step and returns the number of the next. 0 reads offsets and marks the base
    * sprites, 1 loads images, 2 loads the level and marks the sprites its cells use, and 3 to 259
    * build one sprite each. A sprite step that finds no data skips ahead, possibly to 260. Callers
    * keep passing the returned value until it reaches getLoadStepCount().
    */
   public final int runLoadStep(int step) {
      loading: {
         if(step == 0) {
            // The table is static, so sprites built by an earlier instance are reused.
            if(sprites == null) {
               sprites = new Sprite[257];
            }

            DCBlack.player.sprites = sprites;
            DataInputStream stream = Resources.openStream(262200);

            try {
               this.spriteOffsets = new int[257];
               this.spriteStates = new byte[257];

               // Offsets are read for entries 1 to 256 only, so entry 0 keeps offset 0 and its
               // step always skips it. If a read fails, the remaining offsets stay 0 and are
               // skipped the same way.
               for(int index = 1; index < 257; ++index) {
                  this.spriteOffsets[index] = stream.readInt();
               }

               stream.close();
            } catch (IOException e) {
            }

            // Entries in state 3 are dropped and reset to 0, so they can be requested again.
            for(int index = 0; index < sprites.length; ++index) {
               if(this.spriteStates[index] == 3) {
                  sprites[index] = null;
                  this.spriteStates[index] = 0;
               }
            }

            // This must follow the creation of spriteStates, because requestSprite reads and
            // writes that array.
            this.loadSprites();
         } else if(step == 1) {
            if(tileSheet == null) {
               tileSheet = Resources.loadImage(196633);
            }

            if(stripeImage == null) {
               stripeImage = Resources.loadImage(196631);
            }
         } else if(step == 2) {
            DCBlack.level.load(sprites, tileSheet);
            this.cellFlags = DCBlack.level.cellFlags;
            int[][] cells = DCBlack.level.cells;

            // Marks the sprite type of each of the 110 map cells that holds an object, so that the
            // sprite steps build them.
            for(int cell = 0; cell < 110; ++cell) {
               if(cells[cell][0] != 0) {
                  this.requestSprite(Level.getObjectType(cells[cell][0]));
               }
            }
         } else {
            if(step < getLoadStepCount() - 1) {
               // Steps from 3 on load one sprite each, skipping entries without data.
               int index = step - 3;

               do {
                  if(this.spriteOffsets[index] != -1 && this.spriteOffsets[index] != 0) {
                     if(this.spriteOffsets[index] == -1) {
                        sprites[index] = null;
                        break loading;
                     }

                     // Sprites 240 to 242 are built from three copies of the same frame data; all
                     // others from their frames directly, with the animated flag for the listed
                     // indexes.
                     if(index != 240 && index != 241 && index != 242) {
                        if(this.spriteStates[index] != 1 && this.spriteStates[index] != 4) {
                           break loading;
                        }

                        boolean animated = index == 254 || index == 253 || index == 251 || index == 252 || index == 250 || index == 249
                              || index == 243 || index == 244 || index == 245;
                        // A sprite that already exists is kept; only its state advances.
                        if(sprites[index] == null) {
                           sprites[index] = new Sprite(Sprite.loadFrames(this.spriteOffsets[index]), animated);
                        }

                        if(this.spriteStates[index] == 1) {
                           this.spriteStates[index] = 2;
                           break loading;
                        }

                        this.spriteStates[index] = 5;
                        break loading;
                     }

                     if(this.spriteStates[index] != 1 && this.spriteStates[index] != 4) {
                        break loading;
                     }

                     if(sprites[index] == null) {
                        short[] frames = Sprite.loadFrames(this.spriteOffsets[index]);
                        sprites[index] = new Sprite(new short[][]{frames, frames, frames}, index == -1);
                     }

                     if(this.spriteStates[index] == 1) {
                        this.spriteStates[index] = 2;
                        break loading;
                     }

                     this.spriteStates[index] = 5;
                     break loading;
                  }

                  // Entry without data: clear it and try the next index. Example: step 3 maps to
                  // index 0, which has offset 0, so the loop moves on to step 4, which is index 1.
                  ++step;
                  sprites[index] = null;
                  index = step - 3;
               } while(step != getLoadStepCount() - 1);

               // Returned without adding 1, so the caller's next call runs the step that was not
               // yet handled.
               return step;
            }

            // Closing step. buildSpotPanels must run before panels is indexed below. nextScreen
            // is only chosen here when nothing else has set it already. showTour then
            // overrides that choice with the map tour, 1005 or 1003.
            this.headerHeight = DCBlack.player.getTileHeight() + 20;
            this.listOffset = (DCBlack.player.getTileHeight() >> 1) + 5;
            this.buildWidgets(-1);
            this.buildSpotPanels();
            if(this.nextScreen == -1) {
               if(!DCBlack.player.isActive()) {
                  this.welcomeSeen = false;
                  this.nextScreen = 74;
               } else {
                  this.welcomeSeen = true;
                  this.nextScreen = 1000;
               }
            }

            if(DCBlack.level.showTour) {
               if(DCBlack.extended && DCBlack.player.isActive()) {
                  this.nextScreen = 1005;
               } else {
                  this.nextScreen = 1003;
               }

               this.overlayTime = 0;
            } else {
               // Without a tour, the camera starts settled on spawn point 0 with spot 0's panel
               // active. A labelled level also shows its hint banner for 10000 units of update
               // time.
               this.cameraProgress = 1024;
               this.tutorialAction = 0;
               this.panels[this.tutorialAction].activate();
               this.camX = BaseScreen.intToFixed(DCBlack.level.getSpawnX(0));
               this.camY = BaseScreen.intToFixed(DCBlack.level.getSpawnY(0));
               if(DCBlack.level.hasLabel()) {
                  this.buildHint();
                  this.overlayActive = true;
                  this.overlayTime = 10000;
               }
            }
         }
      }

      return step + 1;
   }

   /**
    * Builds the hint banner from the level label and stage. It is sized to the full screen and
    * drawn at the top while isTimerActive holds.
    */
   private void buildHint() {
      if(DCBlack.level.hasLabel()) {
         this.overlay = null;
         this.overlay = new Menu();
         this.overlay.setGrid(1, 1, 1);
         this.overlay.setTitle(Resources.format(Resources.getText(612), new String[]{DCBlack.level.label, new StringBuffer().append("").append(DCBlack.level.stage).toString()}),
               (Image)null, 1);
         this.overlay.setPosition(Resources.getWidth(), Resources.getHeight());
      }
   }

   /**
    * Builds the spot panels. The width is two thirds of the screen, but no more than the screen
    * minus two arrow sprite widths once sprite 251 is loaded. Without that sprite it is the screen
    * width less a sixteenth.
    */
   private void buildSpotPanels() {
      this.labels = new String[14];
      this.labels[0] = Resources.getText(466);
      this.labels[2] = Resources.getText(468);
      this.labels[3] = Resources.getText(469);
      this.labels[4] = Resources.getText(470);
      this.labels[1] = Resources.getText(467);
      // Example: screen width 240 gives maxWidth 240 / 3 * 2 = 160, and with a 10-pixel arrow
      // sprite the width is min(160, 220) = 160.
      int maxWidth = Resources.getWidth() / 3 << 1;
      int width;
      if(sprites[251] != null) {
         width = Math.min(maxWidth, Resources.getWidth() - (sprites[251].getWidth() << 1));
      } else {
         width = Resources.getWidth() - (Resources.getWidth() >> 4);
      }

      this.panels = new Menu[15];

      for(int panel = 0; panel < 14; ++panel) {
         this.panels[panel] = new Menu();
         this.panels[panel].setGrid(2, 1, 1);
         this.panels[panel].setTitle(this.labels[panel], (Image)null, 1);
         this.panels[panel].setPosition(width, 100);
      }

      // Panel 11 is rebuilt with an empty title, which updateSelectionLabel later fills with the
      // browsed unit's name.
      this.panels[11] = new Menu();
      this.panels[11].setGrid(2, 1, 1);
      this.panels[11].setTitle("", (Image)null, 1);
      this.panels[11].setPosition(width, 100);
      listHeight = this.panels[0].rowHeight << 1;
      this.barOffset = listHeight;
   }

   /**
    * Only entries in state 0 move to state 1. Index 0 and indexes outside 1 to 256 are ignored,
    * and so are entries already requested or loaded.
    */
   public final void requestSprite(int index) {
      if(index > 0 && index < 257 && this.spriteStates[index] == 0) {
         this.spriteStates[index] = 1;
      }
   }

   /**
    * Turns a key event into a screen or camera change. Type 0 carries a key code, and type 3 a
    * command whose command type 0 means select and 2 or 3 mean back. fire is a select on a key
    * that maps to no characters, so text fields keep their typed letters.
    */
   public final void onKey(int type, int key) {
      if(this.nextScreen != -1) {
         return;
      }

      int action = Resources.getGameAction(key);
      boolean select = type == 0 && action == 53;
      boolean fire = select && Resources.getKeyChars(key, 1) == null;
      boolean back = false;
      if(type == 3) {
         int keyType = Resources.getCommandType(key);
         select |= keyType == 0;
         back = keyType == 2 || keyType == 3;
      }

      if(this.screenId < 1000) {
         // Left (52) and right (54) on a wardrobe list start a slide to the neighbouring list
         // instead of moving inside the menu.
         if(type == 0 && isListScreen(this.screenId) && (action == 52 || action == 54)) {
            this.startSlide(action);
            return;
         }

         // On name entry 90, fire or command 1 submits a name of 3 or more characters; shorter
         // names are ignored. On screen 10 the same keys confirm the motto. Every other key goes
         // to the active menu, unless pendingState is 19, state is 21 or no screen is set.
         if(!fire && (type != 3 || key != 1) || this.screenId != 90) {
            if((fire || type == 3 && key == 1) && this.screenId == 10) {
               this.confirmName();
               return;
            }

            if(this.pendingState != 19 && this.state != 21 && this.screenId != -1) {
               this.widgets[this.screenId].handleKey(key, type);
               return;
            }
         } else {
            String name;
            if((name = this.widgets[90].getText(0)).length() >= 3) {
               this.submitName(name);
               return;
            }
         }
      } else if(this.screenId == 1001) {
         if(select) {
            selectPressed = true;
            return;
         }

         if(type == 0) {
            if(action == 50) {
               // Moves use the NAV tables. Variant 1 has no spot 1, so a move that lands there is
               // applied a second time. Example: from spot 0 in variant 1, down gives NAV_DOWN[0]
               // = 1 and then NAV_DOWN[1] = 2.
               this.tutorialAction = NAV_UP[this.tutorialAction];
               if(DCBlack.variant == 1 && this.tutorialAction == 1) {
                  this.tutorialAction = NAV_UP[this.tutorialAction];
               }
            } else if(action == 56) {
               this.tutorialAction = NAV_DOWN[this.tutorialAction];
               if(DCBlack.variant == 1 && this.tutorialAction == 1) {
                  this.tutorialAction = NAV_DOWN[this.tutorialAction];
               }
            } else if(action == 52) {
               this.tutorialAction = NAV_LEFT[this.tutorialAction];
               if(DCBlack.variant == 1 && this.tutorialAction == 1) {
                  this.tutorialAction = NAV_LEFT[this.tutorialAction];
               }
            } else if(action == 54) {
               this.tutorialAction = NAV_RIGHT[this.tutorialAction];
               if(DCBlack.variant == 1 && this.tutorialAction == 1) {
                  this.tutorialAction = NAV_RIGHT[this.tutorialAction];
               }
            }

            // After any direction key the camera glides from its current position to the chosen
            // spawn point, and that spot's panel becomes active.
            this.setTarget(BaseScreen.fixedToInt(this.camX), BaseScreen.fixedToInt(this.camY),
                  DCBlack.level.getSpawnX(this.tutorialAction), DCBlack.level.getSpawnY(this.tutorialAction));
            this.panels[this.tutorialAction].activate();
            return;
         }

         if(back) {
            this.nextScreen = 74;
            return;
         }
      } else if(this.screenId == 1002) {
         if(this.transitioning) {
            return;
         }

         if(select && !this.transitioning) {
            this.showDetails();
            return;
         }

         if(back && !this.transitioning) {
            this.selectMapItem(1, false);
            return;
         }

         if(type == 0 && !this.transitioning && (action == 52 || action == 54)) {
            // Browsing wraps. Example: with 4 units, left from unit 0 selects unit 3, and right
            // from unit 3 selects unit 0.
            if(action == 52) {
               --this.selectedIndex;
               if(this.selectedIndex < 0) {
                  this.selectedIndex = DCBlack.level.unitCount - 1;
               }

               this.updateSelectionLabel();
            } else {
               ++this.selectedIndex;
               if(this.selectedIndex >= DCBlack.level.unitCount) {
                  this.selectedIndex = 0;
               }

               this.updateSelectionLabel();
            }

            this.setTarget(BaseScreen.fixedToInt(this.camX), BaseScreen.fixedToInt(this.camY), DCBlack.level.getUnitX(this.selectedIndex),
                  DCBlack.level.getUnitY(this.selectedIndex));
            return;
         }
      } else if(select) {
         // On the tour and intro views, select skips ahead to the screen the timer would otherwise
         // open.
         if(this.screenId == 1003) {
            this.nextScreen = 42;
            return;
         }

         if(this.screenId == 1004) {
            if(!this.welcomeSeen) {
               this.nextScreen = 43;
               return;
            }

            this.selectMapItem(0, false);
            return;
         }

         if(this.screenId == 1005) {
            if(DCBlack.invitesEnabled) {
               this.nextScreen = 47;
               return;
            }

            this.selectMapItem(0, false);
         }
      }
   }

   /**
    * Takes pixel coordinates, stores them in fixed point, and starts a new glide from the
    * beginning.
    */
   private void setTarget(int fromX, int fromY, int toX, int toY) {
      this.camX = BaseScreen.intToFixed(fromX);
      this.camY = BaseScreen.intToFixed(fromY);
      this.startX = this.camX;
      this.startY = this.camY;
      this.targetX = BaseScreen.intToFixed(toX);
      this.targetY = BaseScreen.intToFixed(toY);
      this.cameraProgress = 0;
   }

   /**
    * Cycles through list screens 11 to 15 with wraparound. slideDist starts at the screen width
    * less half of the margin beside the panel. Example: width 240 and panelWidth 196 give 240 - 22
    * = 218.
    */
   private void startSlide(int action) {
      int target = this.screenId;
      this.slideDir = action == 52?1:-1;
      this.slideFrom = this.screenId;
      this.slideDist = Resources.getWidth() - (Resources.getWidth() - panelWidth >> 1);
      if(action == 54) {
         ++target;
         if(target > 15) {
            target = 11;
         }
      } else if(action == 52) {
         --target;
         if(target < 11) {
            target = 15;
         }
      }

      this.nextScreen = target;
   }

   /**
    * Glides to the spot's spawn point and asks for map view 1001. checkDay runs after nextScreen
    * is set, so its day message screen 65 replaces 1001 when one is due.
    */
   private void selectMapItem(int item, boolean fromMenu) {
      this.setTarget(BaseScreen.fixedToInt(this.camX), BaseScreen.fixedToInt(this.camY), DCBlack.level.getSpawnX(item), DCBlack.level.getSpawnY(item));
      this.nextScreen = 1001;
      this.checkDay();
      this.tutorialAction = item;
      this.panels[this.tutorialAction].activate();
   }

   /**
    * Fills dialog 0 with the unit's name and text, then starts the camera flight. When the flight
    * ends, update opens dialog 1 for unit 0, the player's own card, and dialog 0 for any other
    * unit.
    */
   private void showDetails() {
      Player unit = DCBlack.level.getUnit(this.selectedIndex);
      String text = Resources.format(Resources.getText(573),
            new String[]{unit.getGraphicName()});
      this.widgets[0].setTitle(unit.name, (Image)null, 1);
      this.widgets[0].addItem(0, 1, text, (Image[])null, 0);
      this.widgets[0].setPosition(panelWidth, Resources.getHeight() >> 1);
      this.focusOnUnit();
      this.correctCount = 0;
   }

   /**
    * Also resets sprite 253 to frame 0, so its animation restarts for each newly selected unit.
    */
   private void updateSelectionLabel() {
      this.panels[11].setTitle(DCBlack.level.getUnit(this.selectedIndex).name, (Image)null, 1);
      this.panels[11].setPosition(Resources.getWidth() >> 1, 100);
      sprites[253].setFrame(0);
   }

   /**
    * Chooses one of four texts, depending on whether the unit has every index claimed and whether
    * correctCount is exactly 1, then opens round summary 2.
    */
   private void showFeedback() {
      Player unit = DCBlack.level.getUnit(this.selectedIndex);
      String text;
      if(unit.allClaimed()) {
         if(this.correctCount == 1) {
            text = Resources.format(Resources.getText(577),
                  new String[]{new StringBuffer().append("").append(this.correctCount).toString()});
         } else {
            text = Resources.format(Resources.getText(576),
                  new String[]{new StringBuffer().append("").append(this.correctCount).toString()});
         }
      } else if(this.correctCount == 1) {
         text = Resources.format(Resources.getText(575),
               new String[]{new StringBuffer().append("").append(this.correctCount).toString()});
      } else {
         text = Resources.format(Resources.getText(574),
               new String[]{new StringBuffer().append("").append(this.correctCount).toString()});
      }

      this.widgets[2].setTitle(unit.name, (Image)null, 1);
      this.widgets[2].addItem(0, 1, text, (Image[])null, 0);
      this.widgets[2].setPosition(panelWidth, Resources.getHeight() >> 1);
      this.nextScreen = 2;
   }

   public static boolean isListScreen(int screen) {
      return screen >= 11 && screen <= 15;
   }

   /**
    * Runs the action of the selected map spot once select is pressed on 1001. Spots 2 to 4 send
    * inactive players to prompt 36 first. Spot 3 picks the online menu, invitation 76 or notice 45
    * from the feature flags. Spots 0, 8 and 10 set pending states.
    */
   private void handleScreenAction() {
      this.redraw = false;
      switch(this.tutorialAction) {
      case 0:
         this.nextScreen = 1001;
         this.pendingState = 1;
         break;
      case 1:
         this.questionIndex = 0;
         if(!DCBlack.level.hasLabel()) {
            this.nextScreen = 22;
         } else {
            this.nextScreen = 1002;
         }
         break;
      case 2:
         if(!DCBlack.player.isActive()) {
            this.nextScreen = 36;
         } else {
            DCBlack.player.saveSlots();
            this.nextScreen = 11;
         }
         break;
      case 3:
         if(!DCBlack.player.isActive()) {
            this.nextScreen = 36;
         } else if(DCBlack.statsEnabled || DCBlack.extended) {
            if(DCBlack.variant == 1) {
               this.nextScreen = 68;
            } else {
               // invitePending is consumed here, so invitation screen 76 appears one time.
               if(invitePending) {
                  this.nextScreen = 76;
                  invitePending = false;
                  break;
               }

               if(!DCBlack.level.hasLabel()) {
                  this.nextScreen = 45;
               } else {
                  this.nextScreen = 68;
               }
            }
         } else {
            this.nextScreen = 69;
         }
         break;
      case 4:
         if(!DCBlack.player.isActive()) {
            this.nextScreen = 36;
         } else {
            // Trophies handed on by card games since the screens were built are listed too.
            this.buildShop();
            this.nextScreen = 85;
         }
         break;
      case 5:
         this.nextScreen = 78;
         break;
      case 6:
         this.nextScreen = 75;
         break;
      case 7:
         this.nextScreen = 17;
         break;
      case 8:
         this.selectMapItem(8, false);
         this.pendingState = 3;
         break;
      case 9:
         this.nextScreen = 70;
         break;
      case 10:
         StatusBar.setTitle(Resources.getText(355));
         StatusBar.setSubtitle(Resources.getText(605));
         this.selectMapItem(10, false);
         this.pendingState = 2;
      }

   }

   private void nextQuestion() {
      Player unit;
      // One round asks at most 5 questions, counted by repeatCount, or ends earlier when the unit
      // has no unclaimed index left (-1). Then the round is scored and repeatCount is reset.
      // Questions 0, 1 and 3 take a name: the unit's own slot name when its unlock value is 1,
      // otherwise the name of another item in that slot.
      this.questionIndex = (unit = DCBlack.level.getUnit(this.selectedIndex)).pickUnclaimedIndex();
      // repeatCount is incremented before the check, so a round reaches its summary on the sixth
      // call at the latest.
      ++this.repeatCount;
      if(this.questionIndex != -1 && this.repeatCount <= 5) {
         this.widgets[5].setTitle(DCBlack.level.getUnitName(this.selectedIndex), (Image)null, 1);
         String text = Resources.getText(Player.questionIds[this.questionIndex]);
         if(this.questionIndex == 3) {
            if(unit.getUnlock(this.questionIndex) == 1) {
               text = Resources.format(text, new String[]{unit.getSlotName(4)});
            } else {
               text = Resources.format(text, new String[]{unit.pickOtherItemName(4)});
            }
         } else if(this.questionIndex == 0) {
            boolean own = unit.getUnlock(this.questionIndex) == 1;
            text = Resources.format(text, new String[]{unit.pickRandomName(own)});
         } else if(this.questionIndex == 1) {
            if(unit.getUnlock(this.questionIndex) == 1) {
               text = Resources.format(text, new String[]{unit.getSlotName(2)});
            } else {
               text = Resources.format(text, new String[]{unit.pickOtherItemName(2)});
            }
         }

         // Question dialog 5. Its commands 2 and 7 record the answer and start answerTimer.
         this.widgets[5].addItem(0, 1, text, (Image[])null, 0);
         this.widgets[5].setPosition(panelWidth, Resources.getHeight() >> 1);
         this.nextScreen = 5;
      } else {
         this.repeatCount = 0;
         this.showFeedback();
      }

   }

   /**
    * Per-frame step. It applies a requested screen, advances the zoom and slide, runs the camera
    * flight or the screen logic, counts down the hint, ticks the always-animated sprites, and
    * finally adopts pendingState. It returns the state to the caller.
    */
   public final int update(int delta) {
      if(this.nextScreen != -1) {
         this.changeScreen(this.nextScreen);
         this.nextScreen = -1;
      }

      this.tickScroll(delta);
      if(this.transitioning) {
         if(this.cameraProgress < 1024) {
            this.advanceCamera(delta);
         } else {
            // Screen 8 is re-entered while transitioning is still true, so changeScreen activates
            // it without starting another flight.
            if(this.screenId == 8) {
               this.changeScreen(8);
            } else if(this.selectedIndex == 0) {
               this.nextScreen = 1;
            } else {
               this.nextScreen = 0;
            }

            this.transitioning = false;
         }
      } else if(this.screenId < 1000) {
         this.updateNavigation(delta);
      } else {
         this.updateTimed(delta);
      }

      if(this.isTimerActive()) {
         this.overlay.update(DCBlack.tickDelta);
         this.overlayTime -= delta;
         if(this.overlayTime <= 0) {
            this.overlayActive = false;
         }
      }

      // These sprites are requested in loadSprites and must be loaded before update runs.
      sprites[254].tick(DCBlack.tickDelta);
      sprites[253].tick(DCBlack.tickDelta);
      sprites[243].tick(DCBlack.tickDelta);
      sprites[244].tick(DCBlack.tickDelta);
      sprites[245].tick(DCBlack.tickDelta);
      if(this.pendingState != this.state) {
         this.state = this.pendingState;
         this.pendingState = 0;
         // For states other than 0, 2, 3 and 17, screenId is cleared, so that refresh does nothing
         // and keys go nowhere until a screen is chosen again.
         if(this.state != 3 && this.state != 2 && this.state != 0 && this.state != 17) {
            this.screenId = -1;
         }
      }

      return this.state;
   }

   /**
    * Logic for map views 1000 to 1005.
    */
   private void updateTimed(int delta) {
      switch(this.screenId) {
      case 1000:
         this.showMessage();
         break;
      case 1001:
         DCBlack.level.tickUnits(DCBlack.tickDelta);
         sprites[251].tick(DCBlack.tickDelta);
         sprites[252].tick(DCBlack.tickDelta);
         sprites[250].tick(DCBlack.tickDelta);
         sprites[249].tick(DCBlack.tickDelta);
         this.panels[this.tutorialAction].update(DCBlack.tickDelta);
         if(this.cameraProgress < 1024) {
            this.advanceCamera(delta);
         }

         // The spot action runs after the camera step, in the frame after the key press.
         if(selectPressed) {
            this.handleScreenAction();
            selectPressed = false;
         }
         break;
      case 1002:
         DCBlack.level.tickUnits(DCBlack.tickDelta);
         this.panels[11].update(DCBlack.tickDelta);
         this.advanceCamera(delta);
         break;
      case 1003:
      case 1005:
         this.gridTime += delta;
         if(this.cameraProgress < 1024) {
            this.advanceCamera(delta);
         } else {
            ++this.gridIndex;
            // Each arrival advances gridIndex. The tour goes on while under 4000 and while the
            // camera has not reached the last point, (9 * 24, 26 * 12) = (216, 312). When it ends,
            // 1003 opens 42, and 1005 opens 47 or the map.
            if(this.gridTime < 4000 && (gridSizes[3][0] * 24 != BaseScreen.fixedToInt(this.camX)
                  || gridSizes[3][1] * 12 != BaseScreen.fixedToInt(this.camY))) {
               this.setTarget(BaseScreen.fixedToInt(this.camX), BaseScreen.fixedToInt(this.camY),
                     gridSizes[this.gridIndex][0] * 24, gridSizes[this.gridIndex][1] * 12);
            } else if(this.screenId == 1003) {
               this.nextScreen = 42;
            } else if(DCBlack.invitesEnabled) {
               this.nextScreen = 47;
            } else {
               this.selectMapItem(0, false);
            }
         }
         break;
      case 1004:
         if(this.cameraProgress < 1024) {
            this.advanceCamera(delta);
         } else {
            this.gridTime += delta;
            // Waits 4000 after arriving. changeScreen starts gridTime at 4000 unless the view was
            // entered from name entry 90, so the wait happens only after a new name.
            if(this.gridTime >= 4000) {
               if(!this.welcomeSeen) {
                  this.nextScreen = 43;
               } else {
                  this.selectMapItem(0, false);
               }
            }
         }
      }

   }

   /**
    * Logic for menu screens below 1000. It finishes a timed answer, pans screen 42, then reads the
    * active menu's result. result[0] of 0 carries a command in result[1]; result[0] of 1 carries
    * the value of the chosen row.
    */
   private void updateNavigation(int delta) {
      if(this.answerTimer >= 0) {
         if(this.screenId != 99) {
            this.answerTimer -= delta;
         }

         if(this.answerTimer < 0) {
            if(this.screenId == 5) {
               // Screen 5 compares the answer with the unit's value: a match counts and opens 3,
               // otherwise 4 opens. Screen 6 stores the answer on the player and asks the next
               // question.
               if(DCBlack.level.getUnit(this.selectedIndex).getUnlock(this.questionIndex) == this.answer) {
                  ++this.correctCount;
                  this.nextScreen = 3;
               } else {
                  this.nextScreen = 4;
               }
            } else {
               DCBlack.player.setUnlock(this.questionIndex, this.answer);
               this.nextQuestion();
            }
         }
      }

      // Screen 42 keeps panning through the remaining tour points while it is shown, stopping at
      // the last one.
      if(this.screenId == 42) {
         if(this.cameraProgress < 1024) {
            this.advanceCamera(delta);
         } else if(this.gridIndex < gridSizes.length - 1) {
            ++this.gridIndex;
            this.setTarget(BaseScreen.fixedToInt(this.camX), BaseScreen.fixedToInt(this.camY), gridSizes[this.gridIndex][0] * 24,
                  gridSizes[this.gridIndex][1] * 12);
         }
      }

      int[] result;
      if((result = this.widgets[this.screenId].update(DCBlack.tickDelta)) != null) {
         this.redraw = false;
      }

      handled: {
         if(result != null && result[0] == 0) {
            switch(result[1]) {
            case 1:
               if(this.screenId == 44) {
                  this.welcomeSeen = true;
                  this.selectMapItem(0, false);
                  this.pendingState = 20;
                  break handled;
               }

               if(this.screenId == 7) {
                  this.nextScreen = 68;
                  break handled;
               }

               if(this.screenId == 9) {
                  this.nextScreen = 68;
                  break handled;
               }

               if(this.screenId == 36) {
                  if(DCBlack.extended) {
                     this.nextScreen = 80;
                     break handled;
                  }

                  this.nextScreen = 16;
                  break handled;
               }

               if(this.screenId == 1) {
                  this.nextScreen = 1002;
                  break handled;
               }

               if(this.screenId == 2) {
                  if(this.correctCount > 0) {
                     DCBlack.hadReward = true;
                  }

                  DCBlack.player.spendPoints(this.correctCount);
                  if(DCBlack.player.hasPending()) {
                     this.buildWardrobe();
                  }

                  this.nextScreen = 1002;
                  break handled;
               }

               if(this.screenId == 101) {
                  this.pendingState = 22;
                  break handled;
               }

               if(this.screenId == 65) {
                  this.nextScreen = 1001;
                  break handled;
               }

               // Command 1 on other screens returns to the map at the selected spot, except on
               // forms and trophy pages, which keep the command for their own use.
               if(this.screenId != 83 && this.screenId != 16 && this.screenId != 82 && this.screenId != 66 && this.screenId != 89
                  && (this.screenId < 48 || this.screenId > 64)) {
                  this.selectMapItem(this.tutorialAction, true);
               }

               break handled;
            case 2:
               if(this.screenId == 46) {
                  DCBlack.instance.exitRequested = true;
                  break handled;
               }

               if(this.screenId == 19) {
                  this.setPending(5);
                  return;
               }

               if(this.screenId == 18) {
                  this.setPending(5);
                  break handled;
               }

               if(this.screenId == 47) {
                  StatusBar.setTitle(Resources.format(Resources.getText(578), new String[]{DCBlack.level.description}));
                  StatusBar.setSubtitle(Resources.format(Resources.getText(604), new String[]{DCBlack.level.description}));
                  this.selectMapItem(0, false);
                  this.pendingState = 2;
                  break handled;
               }

               if(this.screenId == 40 || this.screenId == 41 || this.screenId == 20) {
                  DCBlack.variant = 0;
                  DCBlack.busy = false;
                  this.pendingState = 6;
                  break handled;
               }

               if((this.screenId == 5 || this.screenId == 6) && this.answerTimer <= 0) {
                  this.answerTimer = 1500;
                  this.answer = 1;
                  this.answerText = Resources.getText(328);
                  Resources.requestRepaint();
                  break handled;
               }

               // Screen 0 confirmed: comparison with the player starts and the first question is
               // asked.
               if(this.screenId == 0) {
                  DCBlack.level.getUnit(this.selectedIndex).beginCompare(DCBlack.player);
                  this.nextQuestion();
                  break handled;
               }

               if(this.screenId == 37) {
                  this.overlay = null;
                  this.overlayActive = false;
                  this.pendingState = 4;
                  break handled;
               }

               if(this.screenId == 76) {
                  this.nextScreen = 77;
                  break handled;
               }

               if(this.screenId == 98) {
                  this.nextScreen = 96;
                  break handled;
               }

               if(this.screenId == 102) {
                  this.buildStats();
                  this.recordPending = true;
                  this.nextScreen = 93;
               }

               break handled;
            case 5:
               this.redraw = true;
               // Command 5 is back. Each screen returns to its parent menu, and anything not
               // listed returns to the map at the current spot.
               if(this.screenId == 90) {
                  this.nextScreen = 16;
                  break handled;
               }

               if(this.screenId == 80) {
                  this.nextScreen = 42;
                  break handled;
               }

               if(this.screenId == 78) {
                  this.nextScreen = 74;
                  this.pendingState = 21;
                  break handled;
               }

               if(this.screenId == 17 || this.screenId == 75 || this.screenId == 70) {
                  this.nextScreen = 74;
                  break handled;
               }

               if(this.screenId == 89) {
                  this.nextScreen = 67;
                  break handled;
               }

               if(DCBlack.extended && (this.screenId == 67 || this.screenId == 82 || this.screenId == 69 || this.screenId == 66)) {
                  this.nextScreen = 68;
                  break handled;
               }

               if(!DCBlack.extended && this.screenId == 69) {
                  if(!DCBlack.statsEnabled) {
                     this.selectMapItem(this.tutorialAction, true);
                     break handled;
                  }

                  this.nextScreen = 68;
                  break handled;
               }

               if(this.screenId == 97 || this.screenId == 98) {
                  this.nextScreen = 82;
                  break handled;
               }

               if(this.screenId == 96) {
                  this.nextScreen = 97;
                  break handled;
               }

               // The record form returns to 102 only once after it was opened from there;
               // otherwise it returns to the stats screen, or to 97 in later phases.
               if(this.screenId == 93) {
                  if(DCBlack.phase() == 0) {
                     if(this.recordPending) {
                        this.recordPending = false;
                        this.nextScreen = 102;
                        break handled;
                     }

                     this.nextScreen = 82;
                     break handled;
                  }

                  this.nextScreen = 97;
                  break handled;
               }

               if(this.screenId == 23 || this.screenId == 24 || this.screenId == 25 || this.screenId >= 26 && this.screenId <= 35) {
                  this.nextScreen = 75;
                  break handled;
               }

               if(this.screenId == 86) {
                  this.nextScreen = 85;
                  break handled;
               }

               if(this.screenId >= 48 && this.screenId <= 64) {
                  if(DCBlack.extended && DCBlack.variant != 1) {
                     this.nextScreen = 86;
                     break handled;
                  }

                  this.nextScreen = 85;
                  break handled;
               }

               if(this.screenId == 36) {
                  this.nextScreen = 42;
                  break handled;
               }

               if(this.screenId == 104) {
                  this.nextScreen = this.returnScreen;
                  break handled;
               }

               if(this.screenId == 83) {
                  this.nextScreen = 80;
                  break handled;
               }

               if(this.screenId == 92) {
                  this.nextScreen = 91;
                  break handled;
               }

               if(this.screenId == 101) {
                  this.nextScreen = this.busyReturnScreen;
                  break handled;
               }

               if(this.screenId == 91) {
                  this.pendingState = 15;
                  this.nextScreen = 85;
                  break handled;
               }

               this.selectMapItem(this.tutorialAction, true);
               break handled;
            case 6:
               this.nextScreen = 46;
               break handled;
            case 7:
               if(this.screenId == 46) {
                  this.nextScreen = 74;
                  break handled;
               }

               if(this.screenId == 37) {
                  this.nextScreen = 78;
                  break handled;
               }

               if(this.screenId == 19 || this.screenId == 20) {
                  this.nextScreen = 1004;
                  this.pendingState = 20;
                  break handled;
               }

               if((this.screenId == 5 || this.screenId == 6) && this.answerTimer <= 0) {
                  this.answerTimer = 1500;
                  this.answerText = Resources.getText(333);
                  this.answer = 2;
                  Resources.requestRepaint();
                  break handled;
               }

               if(this.screenId == 76) {
                  if(!DCBlack.player.isActive()) {
                     this.nextScreen = 36;
                     break handled;
                  }

                  if(!DCBlack.level.hasLabel()) {
                     this.nextScreen = 41;
                  }

                  break handled;
               }

               if(this.screenId == 0) {
                  this.nextScreen = 1002;
                  break handled;
               }

               if(this.screenId == 102) {
                  this.nextScreen = 103;
                  break handled;
               }

               if(this.screenId == 41) {
                  this.pendingState = 20;
               }

               this.selectMapItem(this.tutorialAction, true);
               return;
            case 10:
               break;
            case 12:
               if(this.screenId == 22) {
                  this.nextScreen = 40;
                  break handled;
               }

               if(this.screenId == 45) {
                  this.nextScreen = 41;
                  break handled;
               }

               if(this.screenId == 42) {
                  if(DCBlack.extended) {
                     this.nextScreen = 80;
                     break handled;
                  }

                  this.nextScreen = 16;
                  break handled;
               }

               if(this.screenId == 43) {
                  this.nextScreen = 44;
                  break handled;
               }

               if(this.screenId != 3 && this.screenId != 4) {
                  if(this.screenId == 82) {
                     this.nextScreen = 97;
                  }

                  break handled;
               }

               // While questionIndex is below 5, a new index is drawn from the player. The
               // follow-up dialog 6 shows the text with the id after that question's id. When no
               // index is left, the round moves to its next question.
               if(this.questionIndex < 5) {
                  this.questionIndex = DCBlack.player.pickNewIndex(false);
                  if(this.questionIndex != -1) {
                     this.widgets[6].addItem(0, 1, Resources.getText(Player.questionIds[this.questionIndex] + 1), (Image[])null, 0);
                     this.widgets[6].setPosition(panelWidth, Resources.getHeight() >> 1);
                     this.nextScreen = 6;
                     break handled;
                  }

                  this.nextQuestion();
                  break handled;
               }

               if(!DCBlack.player.isUnlocked(this.questionIndex)) {
                  this.widgets[6].addItem(0, 1, Resources.getText(Player.questionIds[this.questionIndex] + 1), (Image[])null, 0);
                  this.widgets[6].setPosition(panelWidth, Resources.getHeight() >> 1);
                  this.nextScreen = 6;
                  break handled;
               }

               this.nextQuestion();
               break handled;
            case 13:
               this.nextScreen = 74;
               break handled;
            case 14:
               if(this.screenId == 8) {
                  this.selectMapItem(0, true);
               }

               break handled;
            case 15:
               this.redraw = true;
               if(this.screenId == 99) {
                  // Leaving the pause screen 99. pausedActivity 12 restores the saved screen with state
                  // 3. pausedActivity 5 sets screenId 85 directly, bypassing changeScreen, with state
                  // 17. Otherwise the saved screen comes back with a random sound. The sound is
                  // skipped for 78, 37 and 79, the screens on which changeScreen stops music, and
                  // for 105.
                  if(DCBlack.pausedActivity == 12) {
                     this.pendingState = 3;
                     this.nextScreen = this.savedScreen;
                  } else if(DCBlack.pausedActivity == 5) {
                     this.pendingState = 17;
                     this.screenId = 85;
                     playRandomSound();
                  } else {
                     this.nextScreen = this.savedScreen;
                     if(this.savedScreen != 78 && this.savedScreen != 37 && this.savedScreen != 79 && this.savedScreen != 105) {
                        playRandomSound();
                     }
                  }
               }

               break handled;
            case 20:
               String link;
               if(this.screenId == 70 && !(link = Resources.getConfig(10)).equals("nolink")) {
                  DCBlack.openUrl(link);
               }

               break handled;
            case 30:
               if(this.screenId == 82) {
                  this.nextScreen = 93;
                  break handled;
               }
               // falls through
            case 28:
               if(this.screenId == 3 || this.screenId == 4) {
                  this.repeatCount = 0;
                  this.showFeedback();
                  break handled;
               }

               break;
            case 29:
               this.setPending(5);
               break handled;
            case 102:
               // messageKeyAction records which message showMessage chose: 5 for the retry offer, 6
               // for the label message, and 25 for a queued message with a title. If opening the
               // link throws, the intro and queued-message flags are cleared so that message is
               // not offered again.
               if(this.messageKeyAction == 5) {
                  this.setPending(5);
                  break handled;
               }

               if(this.messageKeyAction == 6) {
                  DCBlack.variant = 0;
                  DCBlack.busy = false;
                  this.pendingState = 6;
                  break handled;
               }

               if(this.messageKeyAction == 25) {
                  try {
                     DCBlack.openUrl(DCBlack.targetUrl);
                  } catch (Exception e) {
                     DCBlack.messageRepeats = false;
                     DCBlack.messageReady = false;
                  }
               }

               break handled;
            default:
               break handled;
            }

            // Reached only through a plain break out of the switch: command 10, or commands 28 and
            // 30 when their screens did not handle them. Profile screen 16 and the wardrobe lists
            // finish here.
            if(this.screenId == 16) {
               if(DCBlack.extended) {
                  if(DCBlack.pendingName == null) {
                     this.nextScreen = 90;
                     return;
                  }

                  this.submitName(DCBlack.pendingName);
                  DCBlack.pendingName = null;
                  this.pendingState = 18;
                  return;
               }

               DCBlack.player.setActive(true);
               this.buildWardrobe();
               this.nextScreen = 1004;
               return;
            }

            // Leaving a wardrobe list with changed slots asks to share the change in extended
            // builds: screen 19 for a labelled level, 20 otherwise. Other builds report state 20.
            // Without changes the intro view 1004 opens.
            if(isListScreen(this.screenId)) {
               if(DCBlack.extended && DCBlack.player.hasSlotChanges() && DCBlack.level.hasLabel() && DCBlack.variant != 1) {
                  this.nextScreen = 19;
                  return;
               }

               if(DCBlack.extended && DCBlack.player.hasSlotChanges() && DCBlack.variant != 1) {
                  this.nextScreen = 20;
                  return;
               }

               if(DCBlack.player.hasSlotChanges()) {
                  this.pendingState = 20;
               }

               this.nextScreen = 1004;
               return;
            }
         }
      }

      if(result != null && result[0] == 1) {
         if(this.screenId >= 11 && this.screenId <= 15) {
            int category = this.screenId - 11;
            // Values above getPrevIndex belong to locked items. These are the rows buildWardrobe
            // marked with setColumn. Choosing one shows notice 104, and returnScreen lets its back
            // command reopen this list.
            if(result[1] > DCBlack.player.getPrevIndex()) {
               this.returnScreen = this.screenId;
               this.nextScreen = 104;
               return;
            }

            // Choosing the item already in the slot does nothing. A new item fills the slot and
            // clears the item's flag. The row is stored and reselected, and setPosition with the
            // menu's own size lays it out again before the refresh.
            if(result[1] != DCBlack.player.getSlot(category)) {
               DCBlack.player.setSlot(category, result[1]);
               int selected = this.widgets[this.screenId].selected;
               Player.setFlag(result[1], false);
               this.slotCounts[this.screenId - 11] = selected;
               this.widgets[this.screenId].setSelection(selected);
               this.widgets[this.screenId].setPosition(this.widgets[this.screenId].width, this.widgets[this.screenId].height);
               this.widgets[this.screenId].refresh();
               return;
            }
         } else {
            switch(this.screenId) {
            case 16:
               if(result[1] == 500) {
                  // Row 1's choice sets the player's variant; row 0's choice, through command 501,
                  // sets generation.
                  int value = this.widgets[16].getValue(1);
                  DCBlack.player.variant = value;
                  return;
               }

               if(result[1] == 501) {
                  int value = this.widgets[16].getValue(0);
                  DCBlack.player.generation = value;
                  return;
               }
               break;
            case 66:
               if(result[1] == 503) {
                  this.setPending(8);
                  this.requestArgs[0] = this.widgets[66].getText(0);
                  return;
               }
               break;
            case 67:
               if(result[1] == 89) {
                  this.nextScreen = result[1];
                  return;
               }

               if(result[1] == 505) {
                  this.setPending(10);
                  return;
               }

               this.setPending(9);
               // Cafe rows use their own index as value, so result[1] indexes cafeIds
               // directly. Values 89 and 505 come from the two fixed rows at the end.
               this.requestArgs[0] = this.cafeIds[result[1]];
               return;
            case 68:
               // Commands 504 and 66 open the busy notice 101 instead, while DCBlack.busy is set.
               if(result[1] == 504) {
                  if(DCBlack.busy) {
                     this.busyReturnScreen = this.screenId;
                     this.nextScreen = 101;
                     return;
                  }

                  this.buildCafeList();
                  this.nextScreen = 67;
                  return;
               }

               if(DCBlack.invitesEnabled && result[1] == 502) {
                  StatusBar.setTitle(Resources.format(Resources.getText(578), new String[]{DCBlack.level.description}));
                  StatusBar.setSubtitle(Resources.format(Resources.getText(604), new String[]{DCBlack.level.description}));
                  this.nextScreen = 68;
                  this.pendingState = 2;
                  return;
               }

               if(DCBlack.statsEnabled && result[1] == 507) {
                  this.nextScreen = 68;
                  this.pendingState = 3;
                  return;
               }

               if(result[1] == 513) {
                  this.buildStats();
                  this.nextScreen = 82;
                  return;
               }

               if(result[1] == 66) {
                  if(DCBlack.busy) {
                     this.busyReturnScreen = this.screenId;
                     this.nextScreen = 101;
                     return;
                  }

                  this.nextScreen = result[1];
                  return;
               }

               this.nextScreen = result[1];
               return;
            case 74:
               // Codes 506, 507, 502, 508 and 518 become pending states. 1001 opens the map, or
               // the tour 1003 for an inactive player. Any other value is opened as a screen.
               if(result[1] == 506) {
                  this.setPending(5);
                  return;
               }

               if(DCBlack.statsEnabled && result[1] == 507) {
                  this.nextScreen = 74;
                  this.pendingState = 3;
                  return;
               }

               if(DCBlack.invitesEnabled && result[1] == 502) {
                  StatusBar.setTitle(Resources.getText(355));
                  StatusBar.setSubtitle(Resources.getText(605));
                  this.nextScreen = 74;
                  this.pendingState = 2;
                  this.redraw = true;
                  return;
               }

               if(result[1] == 508) {
                  this.nextScreen = 74;
                  this.pendingState = 1;
                  return;
               }

               if(result[1] == 518) {
                  this.pendingState = 31;
                  return;
               }

               if(result[1] == 1001 && !DCBlack.player.isActive()) {
                  this.nextScreen = 1003;
                  return;
               }

               this.nextScreen = result[1];
               return;
            case 75:
               this.nextScreen = result[1];
               return;
            case 77:
               if(result[1] == 504 && this.widgets[77].getText(0).length() > 0) {
                  this.setPending(6);
                  invitedCafe = this.widgets[77].getText(0);
                  return;
               }
               break;
            case 78:
               // The slider that addVolumeSlider placed in row 4 reports command 102. Its value sets
               // both music volume and tempo.
               if(result[1] == 102) {
                  Resources.setMusicVolume(this.widgets[78].getValue(4));
                  Resources.setSoundVolume(this.widgets[78].getValue(4));
                  Resources.playSound(65621, 1);
                  return;
               }

               if(result[1] == 37) {
                  this.nextScreen = 37;
                  return;
               }

               BaseScreen.getInstance().layoutStage(result, this.widgets[78]);
               return;
            case 79:
            case 97:
               // Command 515 opens form 96 in phase 2; in other phases it becomes pending state
               // 16.
               if(result[1] == 515) {
                  if(DCBlack.phase() == 2) {
                     this.nextScreen = 96;
                     return;
                  }

                  this.setPending(16);
                  return;
               }

               this.nextScreen = result[1];
               return;
            case 83:
               if(result[1] == 509) {
                  this.requestArgs[0] = this.widgets[83].getText(0);
                  this.requestArgs[1] = this.widgets[83].getText(1);
                  this.pendingState = 7;
                  DCBlack.busy = false;
                  invitePending = false;
                  return;
               }
               break;
            case 85:
               if(result[1] == 511) {
                  this.openLevelMenu();
                  return;
               }

               if(result[1] == 516) {
                  this.nextScreen = 85;
                  this.pendingState = 17;
                  return;
               }

               this.nextScreen = result[1];
               return;
            case 89:
               if(result[1] == 504 && this.widgets[89].getText(0).length() > 0) {
                  this.setPending(9);
                  this.requestArgs[0] = this.widgets[89].getText(0);
                  return;
               }
               break;
            case 91:
               if(result[1] == 512) {
                  this.setPending(13);
                  // The request argument is the selected row index of the highlights list, as
                  // text.
                  this.requestArgs[0] = new StringBuffer().append("").append(this.widgets[91].selected).toString();
                  return;
               }
               break;
            case 93:
               if(result[1] == 510) {
                  this.requestArgs[0] = this.widgets[93].getText(0);
                  this.pendingState = 11;
                  return;
               }
               break;
            case 96:
               if(result[1] == 514) {
                  this.requestArgs[0] = DCBlack.player.name;
                  this.requestArgs[1] = this.widgets[96].getText(0);
                  this.pendingState = 14;
                  return;
               }
               break;
            default:
               // Menus without their own case open the screen named by a positive row value.
               if(result[1] > 0) {
                  this.nextScreen = result[1];
               }
               break;
            }
         }
      }

   }

   /**
    * The level menu needs an active player and a labelled level; otherwise it opens prompt 36 or
    * notice 40.
    */
   private void openLevelMenu() {
      if(!DCBlack.player.isActive()) {
         this.nextScreen = 36;
      } else if(!DCBlack.level.hasLabel()) {
         this.nextScreen = 40;
      } else {
         this.setPending(12);
      }

   }

   /**
    * Empty or all-space input is ignored. Otherwise the name is stored, confirmation 9 is filled
    * and opened, and nameDirty is set.
    */
   private void confirmName() {
      String name;
      if(!isNotBlank(name = this.widgets[10].getText(0))) {
         return;
      }

      DCBlack.player.graphicName = name;
      // The player's own card in the resident browser (screen 1) shows the new motto too.
      this.widgets[1].addItem(0, 1, Resources.format(Resources.getText(513), new String[]{DCBlack.player.name, name}), (Image[])null, 0);
      String text = Resources.format(Resources.getText(490),
            new String[]{DCBlack.player.getGraphicName()});
      this.widgets[9].addItem(0, 1, text, (Image[])null, 0);
      this.widgets[9].setPosition(panelWidth, Resources.getHeight() + 0 >> 1);
      this.nextScreen = 9;
      DCBlack.nameDirty = true;
   }

   /**
    * Returns true when any character is not a space. Returns false for the empty string and for
    * strings made only of spaces.
    */
   private static boolean isNotBlank(String text) {
      for(int index = 0; index < text.length(); ++index) {
         if(text.charAt(index) != ' ') {
            return true;
         }
      }

      return false;
   }

   /**
    * scrollOffset follows panelWidth less panelWidth * min(zoomTime, 512) / 512, capped at
    * panelWidth - 10, so it reaches 0 once zoomTime is 512. Example: panelWidth 196 and zoomTime
    * 256 give 196 - 98 = 98.
    */
   private void tickScroll(int delta) {
      if(this.scrolling) {
         int shrink = panelWidth * Math.min(this.zoomTime, 512) >> 9;
         this.zoomTime += delta;
         this.scrollOffset = Math.min(panelWidth - shrink, panelWidth - 10);
         if(this.scrollOffset < 0) {
            this.scrollOffset = 0;
            this.scrolling = false;
         }
      }

      if(this.slideDir != 0) {
         this.slideDist -= 35;
         if(this.slideDist <= 0) {
            this.slideDist = 0;
            this.slideDir = 0;
         }
      }

   }

   /**
    * Starts the flight to the unit a dialog is about. Screen 8 uses unit 1, creating a default
    * second unit when the level has fewer than 2. The unit browser uses the selected unit. The
    * target sits a third of the screen width to the unit's right, or left when facingLeft, and
    * above it.
    */
   private void focusOnUnit() {
      int unitX = 0;
      int unitY = 0;
      if(this.screenId == 8) {
         if(DCBlack.level.unitCount < 2) {
            DCBlack.level.initUnits(2);
            DCBlack.level.getUnit(1).generation = 0;
            DCBlack.level.getUnit(1).name = Resources.getText(515);
            DCBlack.level.getUnit(1).setSlotByValue(0, 10);
            DCBlack.level.getUnit(1).setSlotByValue(1, 0);
            DCBlack.level.getUnit(1).setSlotByValue(2, 3);
            DCBlack.level.getUnit(1).setSlotByValue(3, 4);
            DCBlack.level.getUnit(1).setSlotByValue(4, 5);
            DCBlack.level.assignUnitCells();
         }

         unitX = DCBlack.level.getUnitX(1);
         unitY = DCBlack.level.getUnitY(1);
         this.facingLeft = DCBlack.level.isUnitActive(1);
      } else if(this.tutorialAction == 11) {
         unitX = DCBlack.level.getUnitX(this.selectedIndex);
         unitY = DCBlack.level.getUnitY(this.selectedIndex);
         this.facingLeft = DCBlack.level.isUnitActive(this.selectedIndex);
      }

      int x = unitX + Resources.getWidth() / 3;
      if(this.facingLeft) {
         x = unitX - Resources.getWidth() / 3;
      }

      int halfHeight = Resources.getHeight() >> 1;
      // Example: screen height 320 and tile height 40 give y = unitY - (40 + 160) / 2 = unitY -
      // 100.
      int y = unitY - (DCBlack.player.getTileHeight() + halfHeight >> 1);
      // The starting y is clamped at 0, so the flight never starts above the map.
      this.setTarget(BaseScreen.fixedToInt(this.camX), Math.max(BaseScreen.fixedToInt(this.camY), 0), x, y);
      this.transitioning = true;
      Resources.requestRepaint();
   }

   /**
    * Switches to a screen and applies its entry effects. Leaving a wardrobe list drops flagged
    * items from it, except when going to notice 104 or pause 99, which return to the list. Map
    * views set the camera and soft keys. Menus get a zoom (for panels other than dialogs and
    * lists), activation and a refresh.
    */
   private void changeScreen(int target) {
      boolean zoom = !isListScreen(target) && !isDialogScreen(target);
      int previous = this.screenId;
      this.screenId = target;
      if(isListScreen(previous) && target != 104 && target != 99) {
         for(int item = 0; item < Player.getItemCount(); ++item) {
            if(DCBlack.player.getCategory(item) == previous - 11 && Player.isFlagSet(item)) {
               this.widgets[previous].clearItem(item);
               Player.setFlag(item, false);
            }
         }
      }

      // The first entry to the map counts toward the streak, up to 5. A changed level diverts to
      // screen 21. A streak of 5 in phase 0 diverts to 102 once, because the streak then moves to
      // 6.
      if(target == 1001) {
         if(DCBlack.level.hasLabel() && !this.firstPlayDone) {
            this.firstPlayDone = true;
            if(DCBlack.streak < 5) {
               ++DCBlack.streak;
            }
         }

         if(DCBlack.level.changed) {
            DCBlack.level.changed = false;
            this.screenId = 21;
            zoom = false;
         } else if(DCBlack.streak == 5 && DCBlack.phase() == 0) {
            this.screenId = 102;
            ++DCBlack.streak;
         } else {
            this.panels[this.tutorialAction].refresh();
            Resources.requestRepaint();
            Resources.setSoftKey(0, 0);
            Resources.setSoftKey(13, 0);
         }
      } else if(target == 1003) {
         Resources.requestRepaint();
         Resources.setSoftKey(14, 0);
         this.gridIndex = 1;
         this.gridTime = 0;
         this.setTarget(gridSizes[0][0] * 24, gridSizes[0][1] * 12, gridSizes[this.gridIndex][0] * 24,
               gridSizes[this.gridIndex][1] * 12);
      } else if(target == 1004) {
         Resources.requestRepaint();
         Resources.setSoftKey(14, 0);
         if(previous == 90) {
            this.gridTime = 0;
         } else {
            this.gridTime = 4000;
         }

         this.setTarget(BaseScreen.fixedToInt(this.camX), BaseScreen.fixedToInt(this.camY), DCBlack.level.getUnitX(0),
               DCBlack.level.getUnitY(0) - DCBlack.player.getTileHeight());
      } else if(target == 1005) {
         Resources.requestRepaint();
         Resources.setSoftKey(14, 0);
         int textId = DCBlack.sideFlag ? 609 : 608;
         this.widgets[47] = buildItem(607, textId, new String[]{DCBlack.level.label}, 2, 7);
         this.gridIndex = 1;
         this.gridTime = 0;
         this.setTarget(gridSizes[0][0] * 24, gridSizes[0][1] * 12, gridSizes[this.gridIndex][0] * 24,
               gridSizes[this.gridIndex][1] * 12);
      } else if(target == 1002) {
         this.setTarget(BaseScreen.fixedToInt(this.camX), BaseScreen.fixedToInt(this.camY), DCBlack.level.getUnitX(this.selectedIndex),
               DCBlack.level.getUnitY(this.selectedIndex));
         Resources.requestRepaint();
         Resources.setSoftKey(0, 0);
         Resources.setSoftKey(5, 0);
         this.updateSelectionLabel();
         this.tutorialAction = 11;
         this.panels[this.tutorialAction].activate();
      } else if(target != previous && (target == 78 || target == 37 || target == 79)) {
         Resources.stopAll();
      }

      // Dialog 8 needs the camera on its unit first; update re-enters it when the flight ends.
      if(this.screenId == 8 && !this.transitioning) {
         this.focusOnUnit();
         return;
      }

      if(this.screenId < 1000) {
         if(zoom) {
            this.scrollOffset = (panelWidth << 1) / 3;
            this.zoomTime = 0;
            this.scrolling = true;
         } else {
            this.scrollOffset = 0;
            this.scrolling = false;
         }

         // With redraw set, the menu keeps its state. redraw is cleared here, except on 78 or
         // while state is 2.
         if(!this.redraw) {
            this.widgets[this.screenId].activate();
         } else if(this.screenId != 78 && this.state != 2) {
            this.redraw = false;
         }

         this.widgets[this.screenId].refresh();
         // The text entry screens 10 and 90 are made visible at once.
         if(target == 10 || target == 90) {
            this.widgets[this.screenId].setVisible(true);
            return;
         }

         if(this.widgets[this.screenId].isAnimated()) {
            this.widgets[this.screenId].setVisible(true);
         }
      }
   }

   // Interpolates the camera in fixed point; progress runs from 0 to 1024.
   private void advanceCamera(int delta) {
      if(this.transitioning) {
         // delta is added per call, twice over during a dialog flight, so the glide ends when the
         // sum reaches 1024.
         this.cameraProgress += delta << 1;
      } else {
         this.cameraProgress += delta;
      }

      if(this.cameraProgress < 1024) {
         // Weighted blend of start and target, with weights 1024 - progress and progress, combined
         // by BaseScreen.mulFixed.
         this.camX = BaseScreen.mulFixed(1024 - this.cameraProgress, this.startX) + BaseScreen.mulFixed(this.cameraProgress, this.targetX) >> 2;
         this.camY = BaseScreen.mulFixed(1024 - this.cameraProgress, this.startY) + BaseScreen.mulFixed(this.cameraProgress, this.targetY) >> 2;
      } else {
         this.camX = this.targetX;
         this.camY = this.targetY;
         this.cameraProgress = 1024;
      }
   }

   /**
    * Draws nothing while a screen change is pending. Menus below 1000 draw as a dialog over the
    * map, a centred panel, or a sliding list with its header. Map views draw the map and, outside
    * the tour and intro views, the cursor bar. The hint banner comes last, on top.
    */
   public final void paint(Graphics g) {
      if(this.nextScreen == -1) {
         if(this.screenId <= 1000 && !this.transitioning) {
            if(isDialogScreen(this.screenId)) {
               this.paintDialog(g);
            } else if(!isListScreen(this.screenId) && this.screenId != 16) {
               if(this.screenId == 104) {
                  Menu.drawGradient(g, 0, 0, Resources.getWidth(), Resources.getHeight(), 12285730,
                        10699793, 4);
               } else {
                  // The map behind panels is drawn only when DCBlack.redrawAll asks for it, and
                  // then with the stripe overlay.
                  if(DCBlack.redrawAll) {
                     DCBlack.redrawAll = false;
                     this.paintMap(g, true);
                  }

                  if(this.barOffset < listHeight) {
                     this.paintCursorBar(g);
                  }
               }

               this.paintPanel(g);
            } else {
               this.paintSlide(g);
            }
         } else {
            this.paintMap(g, false);
            if(this.screenId != 1003 && this.screenId != 1004 && this.screenId != 1005 && !this.transitioning) {
               this.paintCursorBar(g);
            }
         }

         if(this.isTimerActive()) {
            BaseScreen.drawFrame(g, 0, 0, Resources.getWidth(), this.overlay.rowHeight, 0);
            this.overlay.drawAt(g, 0, 0);
         }

      }
   }

   public final boolean isTimerActive() {
      return this.overlayActive && !this.isMenuScreen();
   }

   /**
    * Dialogs are drawn at y 10, centred horizontally, over the map. For the last part of an
    * answer's countdown, a box with the answer text covers the right half, or the left when the
    * unit is active.
    */
   private void paintDialog(Graphics g) {
      this.paintMap(g, false);
      int width = this.widgets[this.screenId].width;
      int height = this.widgets[this.screenId].height;
      int x = Resources.getWidth() - width >> 1;
      this.paintFrame(g, x, 10, width, height, this.facingLeft ? 8 : 4);
      this.widgets[this.screenId].drawAt(g, x, 10);
      // The box is shown while the timer is at least 300, so it disappears for the final 300 units
      // before the answer is scored.
      if(this.answerTimer >= 300) {
         int boxX = Resources.getWidth() >> 1;
         int boxY = Resources.getHeight() >> 1;
         int boxWidth = (Resources.getWidth() >> 1) - 20;
         int boxHeight = Resources.getHeight() >> 2;
         int border = 8;
         if(DCBlack.level.isUnitActive(this.selectedIndex)) {
            boxX = 20;
            border = 4;
         }

         if(this.answer == 2) {
            g.setColor(13591605);
         } else {
            g.setColor(8507189);
         }

         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         BaseScreen.drawFrame(g, boxX, boxY, boxWidth, boxHeight, border);
         g.setColor(0);
         int textX = boxX + (boxWidth - bigFont.stringWidth(this.answerText) >> 1);
         int textY = boxY + (boxHeight - bigFont.getHeight() >> 1);
         bigFont.drawString(g, this.answerText, textX, textY, 20);
      }

   }

   /**
    * Centres the active panel, or places main menu 74 under the banner. While zooming, the frame
    * shrinks around its centre by scrollOffset down to at least 5 pixels, and the contents appear
    * only at full size.
    */
   private void paintPanel(Graphics g) {
      int width = this.widgets[this.screenId].width;
      int height = this.widgets[this.screenId].height;
      int x = Resources.getWidth() - width >> 1;
      int y = Resources.getHeight() - height >> 1;
      if(this.screenId == 74) {
         Resources.drawImage(g, DCBlack.bannerImage, Resources.getWidth() >> 1, 4, 17);
         y = DCBlack.bannerImage.getHeight() + 10 + 4;
      }

      if(this.scrollOffset != 0) {
         int centerX = Resources.getWidth() >> 1;
         int centerY = y + (height >> 1);
         height = Math.max(height - this.scrollOffset, 5);
         y = centerY - (height >> 1);
         width = Math.max(width - this.scrollOffset, 5);
         x = centerX - (width >> 1);
      }

      this.paintFrame(g, x, y, width, height, 0);
      if(this.scrollOffset == 0) {
         this.widgets[this.screenId].drawAt(g, x, y);
      }

   }

   /**
    * Wardrobe lists sit just above the soft keys. While zooming they grow upward from the bottom
    * edge. The category tab and both arrows are drawn at the list's top-right corner.
    */
   private void paintSlide(Graphics g) {
      int width = this.widgets[this.screenId].width;
      int height = this.widgets[this.screenId].height;
      int x = Resources.getWidth() - width >> 1;
      int y = Resources.getHeight() - Resources.getSoftKeyHeight() - height - 5;
      if(this.scrollOffset != 0) {
         int fullHeight = height;
         height = Math.max(height - this.scrollOffset, 5);
         y = y + fullHeight - height;
         width = Math.max(width - this.scrollOffset, 5);
      }

      this.paintHeader(g);
      if(this.screenId >= 11 && this.screenId <= 15) {
         int category = this.screenId - 11;
         int tabX = x + width + 0;
         sprites[239].setFrame(category);
         sprites[239].draw(g, tabX, y - 3);
         int arrowX = tabX - sprites[239].getRefX();
         int arrowY = y - 3 - sprites[239].getRefY() + (sprites[239].getHeight() >> 1);
         sprites[251].draw(g, arrowX, arrowY);
         int rightArrowX = arrowX + sprites[239].getWidth();
         sprites[252].draw(g, rightArrowX, arrowY);
      }

      // Both lists move by slideDist. Example: width 240, x 22 and slideDir 1 with slideDist 218
      // put the old list at 22 and the new one at -196. As slideDist falls to 0, the new list
      // reaches 22 and the old one 240, off the right edge.
      if(this.slideDir == -1) {
         this.paintFrame(g, x - (Resources.getWidth() - x - this.slideDist), y,
               width, height, 0);
         this.widgets[this.slideFrom].drawAt(g, x - (Resources.getWidth() - x - this.slideDist),
               y);
         this.paintFrame(g, x + this.slideDist, y, width, height, 0);
         this.widgets[this.screenId].drawAt(g, x + this.slideDist, y);
      } else if(this.slideDir == 1) {
         this.paintFrame(g, x + (Resources.getWidth() - x - this.slideDist), y,
               width, height, 0);
         this.widgets[this.slideFrom].drawAt(g, x + (Resources.getWidth() - x - this.slideDist),
               y);
         this.paintFrame(g, x - this.slideDist, y, width, height, 0);
         this.widgets[this.screenId].drawAt(g, x - this.slideDist, y);
      } else {
         this.paintFrame(g, x, y, width, height, 0);
         if(this.scrollOffset == 0) {
            this.widgets[this.screenId].drawAt(g, x, y);
         }
      }

   }

   /**
    * Screens 0 to 8 are the question and message dialogs drawn over the map.
    */
   private static boolean isDialogScreen(int screen) {
      return screen >= 0 && screen <= 8;
   }

   /**
    * Draws the visible part of the level centred on the camera, clamped to the map edges, then
    * every object cell that overlaps the screen. Player and marker cells get their extra drawings.
    * stripes tiles stripeImage over the whole screen afterwards.
    */
   public final void paintMap(Graphics g, boolean stripes) {
      int width = Resources.getWidth();
      int height = Resources.getHeight();
      int left = BaseScreen.fixedToInt(this.camX) - (width >> 1);
      int top = BaseScreen.fixedToInt(this.camY) - (height >> 1);
      // Example: camera x 100 on a 240-pixel screen gives left -20, which is clamped to 0. The
      // right edge is clamped so that the view ends at level.width * 24.
      int viewX = Math.min(Math.max(left, 0), DCBlack.level.width * 24 - width);
      int viewY = Math.min(Math.max(top, 0), DCBlack.level.height * 12 - height);
      DCBlack.level.renderer.draw(g, 0, 0, width, height, viewX, viewY);
      int[][] cells = DCBlack.level.cells;

      for(int cell = 0; cell < 110; ++cell) {
         int[] data;
         if((data = cells[cell])[0] != 0) {
            int spriteIndex = Level.getObjectType(data[0]);
            Sprite sprite;
            if((sprite = sprites[spriteIndex]) != null) {
               int y = data[2] - viewY;
               int x;
               // Culling compares the sprite's box, offset by its reference point, with the
               // screen. Positions for units and markers are still computed when the cell's own
               // sprite is off screen.
               if((x = data[1] - viewX) - sprite.getRefX() < width && y - sprite.getRefY() < height && x - sprite.getRefX() > -sprite.getWidth()
                     && y - sprite.getRefY() > -sprite.getHeight()) {
                  sprite.draw(g, x, y);
               }

               switch(data[0]) {
               case 1:
               case 2:
               case 3:
               case 45:
               case 46:
               case 47:
                  // Player tiles draw every unit whose spriteIndex is this cell. Codes 45 to 47 pass
                  // true for the unit's third draw flag. The selected unit is highlighted only in
                  // the browser, 1002.
                  for(int unitIndex = 0; unitIndex < DCBlack.level.unitCount; ++unitIndex) {
                     Player unit;
                     if((unit = DCBlack.level.getUnit(unitIndex)).cellIndex == cell) {
                        unit.draw(g, x, y,
                              data[0] == 45 || data[0] == 46 || data[0] == 47,
                              this.screenId == 1002 && unitIndex == this.selectedIndex, false);
                     }
                  }
                  break;
               case 18:
               case 19:
               case 20:
                  // Tiles 18 to 20 carry up to two markers. Their offsets are read from the
                  // sprite's frame data: skip 2 values, then take an x and y pair every 5 values.
                  // cellFlags holds two flag bytes per cell. Flag 1 picks sprite 243, 2 picks
                  // 244, and any other non-zero value picks 245.
                  short[] frame = sprite.getFrameData();
                  int offset = sprite.getFrameStart();
                  offset += 2;
                  int flagIndex = cell << 1;

                  for(int slot = 0; slot < 2; ++slot) {
                     if(this.cellFlags[flagIndex] != 0) {
                        Sprite marker = sprites[245];
                        switch(this.cellFlags[flagIndex]) {
                        case 1:
                           marker = sprites[243];
                           break;
                        case 2:
                           marker = sprites[244];
                           break;
                        default:
                           break;
                        }

                        int markerY = y + frame[offset + 1];
                        int markerX;
                        if((markerX = x + frame[offset]) - marker.getRefX() < width && markerY - marker.getRefY() < height
                              && markerX - marker.getRefX() > -marker.getWidth() && markerY - marker.getRefY() > -marker.getHeight()) {
                           marker.draw(g, markerX, markerY);
                        }
                     }

                     ++flagIndex;
                     offset += 5;
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

      if(stripes) {
         for(int x = 0; x < Resources.getWidth(); x += stripeImage.getWidth()) {
            for(int y = 0; y < Resources.getHeight(); y += stripeImage.getHeight()) {
               Resources.drawImage(g, stripeImage, x, y, 20);
            }
         }
      }

   }

   /**
    * Draws the background gradient, the ground lines and, on wardrobe lists and profile screen 16,
    * the player on its base sprite at a fifth of the width less scrollOffset. The HUD is drawn
    * once as a zoom starts; showHud re-arms when the zoom has ended.
    */
   private void paintHeader(Graphics g) {
      boolean listScreen = this.screenId >= 11 && this.screenId <= 15;
      int x = Resources.getWidth() / 5 - this.scrollOffset;
      int groundY;
      // Example: height 320, soft-key height 20 and tile height 40 give groundY = (320 - 20 + 80)
      // >> 2 = 95, and the strip starts listOffset + 5 above it.
      int stripY = (groundY = Resources.getHeight() - Resources.getSoftKeyHeight() + (DCBlack.player.getTileHeight() << 1) >> 2) - this.listOffset - 5;
      if(this.scrollOffset > 0 && showHud) {
         this.drawHud(g);
         showHud = false;
      }

      if(this.scrollOffset <= 0 && !showHud) {
         showHud = true;
      }

      Menu.drawGradient(g, 0, 0, Resources.getWidth(), Resources.getHeight() - (this.scrollOffset << 1),
            12285730, 10699793, 4);
      g.setColor(196, 119, 35);
      g.fillRect(0, groundY - this.listOffset, Resources.getWidth(), 3);
      g.fillRect(0, stripY, Resources.getWidth(), this.listOffset - 5);
      if(listScreen || this.screenId == 16) {
         sprites[3].draw(g, x, groundY);
         DCBlack.player.draw(g, x, groundY, false, false, true);
      }

   }

   /**
    * Dialogs use one gradient and every other panel another; both get the same frame with the
    * given border.
    */
   private void paintFrame(Graphics g, int x, int y, int width, int height, int border) {
      if(isDialogScreen(this.screenId)) {
         Menu.drawGradient(g, x, y, width, height, 16043373, 16051417, 4);
      } else {
         Menu.drawGradient(g, x, y, width, height, 10397814, 12632627, 4);
      }

      BaseScreen.drawFrame(g, x, y, width, height, border);
   }

   /**
    * Moves the bar 10 pixels per paint: down off screen on map views, back up into view on menus.
    * It draws the current spot panel with left and right arrows. The unit browser 1002 omits the
    * up and down arrows.
    */
   private void paintCursorBar(Graphics g) {
      DCBlack.updateBackdrop();
      if(this.screenId >= 1000 && this.barOffset > 0) {
         this.barOffset -= 10;
      } else if(this.screenId < 1000 && this.barOffset < listHeight) {
         this.barOffset += 10;
      }

      int width = this.panels[this.tutorialAction].width;
      int height = this.panels[this.tutorialAction].rowHeight;
      int x = Resources.getWidth() - width >> 1;
      int top = Resources.getHeight() - 25 - height;
      int y = top + this.barOffset;
      BaseScreen.drawFrame(g, x, y, width, this.panels[this.tutorialAction].rowHeight, 0);
      this.panels[this.tutorialAction].drawAt(g, x, y);
      sprites[251].draw(g, x - 2, y + (height >> 1));
      sprites[252].draw(g, x + width + 2, y + (height >> 1));
      if(this.screenId != 1002) {
         sprites[250].draw(g, x + (width >> 1), y - 2);
         sprites[249].draw(g, x + (width >> 1), y + height + 2);
      }

      if(this.screenId == 1002) {
         return;
      }

      sprites[250].draw(g, x + (width >> 1), y - 2);
      sprites[249].draw(g, x + (width >> 1), y + height + 2);
   }

   /**
    * Frees the sprites in state 2 and the cached images. Sprites in state 5 stay.
    */
   public final void clearCaches() {
      for(int index = 0; index < sprites.length; ++index) {
         if(this.spriteStates[index] == 2 && sprites[index] != null) {
            sprites[index] = null;
            this.spriteStates[index] = 0;
         }
      }

      stripeImage = null;
      tileSheet = null;
      cachedImage = null;
   }

   public final boolean isMenuScreen() {
      return this.screenId < 1000;
   }

   /**
    * The first call only stores today. Later, when the day has changed and BaseScreen.dayMessageId
    * gives a message for the gap, screen 65 shows it and the stored day moves to today.
    */
   private void checkDay() {
      if(DCBlack.player.lastDay == 0) {
         DCBlack.player.lastDay = today();
      }

      int messageId;
      if(DCBlack.player.lastDay != today() && (messageId = BaseScreen.dayMessageId(today() - DCBlack.player.lastDay)) != -1) {
         String text = Resources.format(Resources.getText(611),
               new String[]{Resources.getText(messageId)});
         this.widgets[65].addItem(0, 1, text, (Image[])null, 0);
         this.widgets[65].setPosition(panelWidth, panelHeight);
         this.nextScreen = 65;
         DCBlack.player.lastDay = today();
      }

   }

   /**
    * Picks one of three sounds from nextRandom() % 3, with 0 keeping the first, and plays it with
    * -1.
    */
   public static void playRandomSound() {
      int soundId = 65618;
      int roll;
      if((roll = BaseScreen.nextRandom() % 3) == 1) {
         soundId = 65619;
      } else if(roll == 2) {
         soundId = 65620;
      }

      Resources.playSound(soundId, -1);
   }

   /**
    * Whole days since the epoch in UTC, from System.currentTimeMillis.
    */
   private static int today() {
      long now = System.currentTimeMillis();
      return (int)(now / 86400000L);
   }

   /**
    * order maps the strings "0", "1" and so on to keys of tables. Row n shows the "tl" entry of
    * the table those keys name. Every row reports 512, and screen 91 turns the selected row into
    * the argument of state 13.
    */
   public final void buildHighlights(Hashtable tables, Hashtable order) {
      int count = order.size();
      this.widgets[91] = new Menu();
      this.widgets[91].setGrid(0, count, 0);
      this.widgets[91].setTitle(Resources.getText(592), (Image)null, 1);

      for(int row = 0; row < count; ++row) {
         Hashtable table = (Hashtable)tables.get(order.get(new StringBuffer().append("").append(row).toString()));
         this.widgets[91].addItem(row, 0, (String)table.get("tl"), (Image[])null, 512);
      }

      this.widgets[91].setProperty(0, 0);
      this.widgets[91].setProperty(5, 1);
      this.widgets[91].setPosition(panelWidth, panelHeight);
   }

   /**
    * Row 0 of the "td" data names the columns. Each later row is joined as text: the "rank" column
    * gets ". ", the second-to-last column ": ", the last column nothing, and any other column a
    * space. Example: {"3", "name", "120"} with rank in column 0 gives "3. name: 120".
    */
   public final void buildRanking(Hashtable tables, String key) {
      Hashtable table;
      String[][] data = (String[][])(table = (Hashtable)tables.get(key)).get("td");
      this.widgets[92] = new Menu();
      this.widgets[92].setGrid(1, data.length + 1, 0);
      this.widgets[92].setTitle((String)table.get("tl"), (Image)null, 1);
      int rankColumn = -1;

      for(int column = 0; column < data[0].length; ++column) {
         if(data[0][column].equals("rank")) {
            rankColumn = column;
            break;
         }
      }

      int lastRank = 1;
      int row = 0;
      boolean gapShown = false;

      for(int line = 1; line < data.length; ++line) {
         String text = "";

         for(int column = 0; column < data[line].length; ++column) {
            if(column == rankColumn) {
               text = new StringBuffer().append(text).append(data[line][column]).append(". ").toString();
            } else if(column == data[line].length - 2) {
               text = new StringBuffer().append(text).append(data[line][column]).append(": ").toString();
            } else if(column == data[line].length - 1) {
               text = new StringBuffer().append(text).append(data[line][column]).toString();
            } else {
               text = new StringBuffer().append(text).append(data[line][column]).append(" ").toString();
            }
         }

         // The first rank that jumps by more than one from the previous rank gets one "..." row
         // before it. Example: ranks 1, 2, 3, 7 put "..." before 7. The grid has data.length + 1
         // rows to leave room for it.
         if(rankColumn > -1 && !gapShown) {
            int rank;
            if((rank = Integer.parseInt(data[line][rankColumn])) > lastRank + 1) {
               this.widgets[92].addItem(row++, 1, "...", (Image[])null, 0);
               gapShown = true;
            }

            lastRank = rank;
         }

         this.widgets[92].addItem(row++, 1, text, (Image[])null, 0);
      }

      this.widgets[92].setProperty(5, 1);
      this.widgets[92].setPosition(panelWidth, panelHeight);
   }

   /**
    * Stats screen 82 lists the player's name, nickname (or text 649 when it is shorter than 4
    * characters), total score and accumulated amount, then a text for the current phase. Phase 0
    * adds command 30 and phases 1 and 2 command 12.
    */
   public final void buildStats() {
      this.widgets[82] = new Menu();
      this.widgets[82].setGrid(1, 5, 0);
      this.widgets[82].setTitle(Resources.getText(632), (Image)null, 1);
      String text = Resources.format(Resources.getText(634), new String[]{DCBlack.player.name});
      this.widgets[82].addItem(0, 1, text, (Image[])null, 0);
      if(DCBlack.getNickname().length() >= 4) {
         text = Resources.format(Resources.getText(635), new String[]{new StringBuffer().append("").append(
               DCBlack.getNickname()).toString()});
      } else {
         text = Resources.format(Resources.getText(635), new String[]{Resources.getText(649)});
      }

      this.widgets[82].addItem(1, 1, text, (Image[])null, 0);
      text = Resources.format(Resources.getText(636),
            new String[]{new StringBuffer().append("").append(DCBlack.player.getTotalScore()).toString()});
      this.widgets[82].addItem(2, 1, text, (Image[])null, 0);
      text = Resources.format(Resources.getText(637),
            new String[]{new StringBuffer().append("").append(DCBlack.player.getAccumulated()).toString()});
      this.widgets[82].addItem(3, 1, text, (Image[])null, 0);
      switch(DCBlack.phase()) {
      case 0:
         this.widgets[82].addItem(4, 1, new StringBuffer().append("\\n").append(Resources.getText(638)).toString(), (Image[])null, 0);
         this.widgets[82].setProperty(30, 0);
         break;
      case 1:
      case 2:
         this.widgets[82].addItem(4, 1, new StringBuffer().append("\\n").append(Resources.getText(639)).toString(), (Image[])null, 0);
         this.widgets[82].setProperty(12, 0);
         break;
      case 3:
         this.widgets[82].addItem(4, 1, new StringBuffer().append("\\n").append(Resources.getText(640)).toString(), (Image[])null, 0);
      }

      this.widgets[82].setProperty(5, 1);
      this.widgets[82].setPosition(panelWidth, panelHeight);
   }

   /**
    * Re-enters the current screen, rerunning its entry effects such as the zoom and activation.
    */
   public final void refresh() {
      if(this.screenId != -1) {
         this.changeScreen(this.screenId);
      }

   }

   /**
    * Activates the player under the given name, rebuilds the wardrobe lists and opens intro view
    * 1004.
    */
   private void submitName(String name) {
      DCBlack.player.setActive(true);
      DCBlack.player.name = name;
      this.buildWardrobe();
      this.nextScreen = 1004;
   }

   /**
    * Pauses by remembering the screen and opening 99. It does nothing when already paused, with no
    * screen set, or with 99 already requested.
    */
   public final void saveScreen() {
      if(this.screenId != 99 && this.screenId != -1 && this.nextScreen != 99) {
         this.savedScreen = this.screenId;
         this.nextScreen = 99;
      }

   }

   /**
    * Draws the map with stripes and an empty panel frame centred at full panel size, as the
    * background when a zoom begins.
    */
   private void drawHud(Graphics g) {
      this.paintMap(g, true);
      int x = Resources.getWidth() - panelWidth >> 1;
      int y = Resources.getHeight() - panelHeight >> 1;
      Menu.drawGradient(g, x, y, panelWidth, panelHeight, 10397814, 12632627, 4);
      BaseScreen.drawFrame(g, x, y, panelWidth, panelHeight, 0);
   }

   /**
    * While DCBlack.busy is set, any state other than 5 is held back: the busy notice 101 opens
    * instead and remembers this screen for its back command.
    */
   private void setPending(int newState) {
      if(DCBlack.busy && newState != 5) {
         this.busyReturnScreen = this.screenId;
         this.nextScreen = 101;
      } else {
         this.pendingState = newState;
      }

   }

   /**
    * Drops the spot panels and all menus. runLoadStep's closing step must run again before menus
    * or the map are shown.
    */
   public final void clearMenus() {
      this.labels = null;
      this.panels = null;
      this.widgets = new Menu[107];
   }

   /**
    * Resets the browsed unit to 0 when the unit count shrinks below it.
    */
   public final void clampSelection(int count) {
      if(this.selectedIndex >= count) {
         this.selectedIndex = 0;
      }

   }

   static {
      // Indexed by spot. Example: from spot 3, left goes to 4 and right to 0; from spot 4, left
      // goes to 0 and right to 3.
      NAV_LEFT = new byte[]{3, 3, 3, 4, 0};
      NAV_RIGHT = new byte[]{4, 4, 4, 0, 3};
      NAV_UP = new byte[]{2, 0, 1, 2, 2};
      NAV_DOWN = new byte[]{1, 2, 0, 1, 1};
      // Both threshold tables are indexed by the town's stage from 0 to 4. Entry 0 is reached
      // only by stage 0.
      cashThresholds = new int[]{0, 28500, 48000, 60000, 120000};
      scoreThresholds = new int[]{0, 2700, 4500, 5600, 11100};
      gridSizes = new int[][]{{23, 21}, {19, 23}, {13, 25}, {9, 26}};
      firstRun = true;
      bigFont = null;
      smallFont = null;
      showHud = true;
   }
}
