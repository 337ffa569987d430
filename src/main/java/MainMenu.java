/*
 * Runs the front-end screens and the in-game pause screens as one state machine over a byte state
 * code, drawing everything into GameCanvas.instance.bufferGraphics. Each frame, update() first
 * applies any transition queued by requestState through changeState, which releases the old
 * state's resources and sets up the new one, then advances and draws the current state. handleKey
 * and handleKeyRelease only move the cursor, toggle options and queue transitions. Loading is
 * spread over frames: state 4 calls initState once per tick, so its steps 0 to 4 run in order
 * before lists, text panels and the bottom bar have their layout values. Scores are merged into a
 * five-row table that is stored as a 40-byte record through the save manager.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Only one instance is expected: the constructor stores itself in the static instance field, and
 * several draw methods reach state through that static field instead of this.
 */
public final class MainMenu {
   public static MainMenu instance;
   public RichText currentText;
   private RichText hintText;
   /**
    * Half the image width, taken with a right shift; most centred text and images are anchored on
    * this x.
    */
   public static final short centerX = (short)(GameCanvas.imageWidth >> 1);
   public static final short centerY = (short)(GameCanvas.imageHeight >> 1);
   /**
    * Read from the MIDlet-Version application property when the class is initialised, so
    * GameCanvas.instance and its midlet must already exist by then.
    */
   public static final String versionText = "VER. " + ((MIDlet)GameCanvas.instance.midlet).getAppProperty("MIDlet-Version");
   /**
    * Current screen code. nextState uses 0 to mean that no transition is pending, so a state
    * numbered 0 can never be requested.
    */
   private byte state;
   private byte nextState;
   /**
    * Frames spent in the current state, reset by changeState. It is a byte, so it wraps after 127;
    * states that count with it either cap it (states 5 and 8 stop at timerLimit) or leave before
    * it wraps (the logos after 31 frames, loading ticks up to 100).
    */
   private byte frameCounter;
   /**
    * Number of frames the selection bar takes to slide in. drawBar indexes barEnds with
    * frameCounter - 1, so this must not exceed barEnds.length.
    */
   private byte timerLimit = 3;
   /**
    * Shared counter whose meaning depends on the state: the loading step in state 4, the slide
    * distance in pixels in state 13, and the frame count for the blinking hint in state 9 and for
    * the line reveal in state 15.
    */
   private int counter;
   private int counterLimit;
   public Image[] logoImages;
   public Image titleImage;
   private String[] pauseItems;
   private String[] mainItems;
   private String[] settingItems;
   private String[] soundItems;
   /**
    * Rows are indexed by player variant 0 to 2. Columns 0 to 2 are always shown and columns 3 to 5
    * are bonus lines; cell [1][5] is never filled.
    */
   private String[][] missionTexts;
   /**
    * Points at one of mainItems, settingItems, soundItems or pauseItems; cursor is an index into
    * whichever array is current.
    */
   private String[] currentItems;
   public boolean introPlaying;
   /**
    * Set by updateArrowText from the scroll position and shown in the bottom bar of text panels.
    */
   private String arrowText;
   private static final short bottomY = (short)(GameCanvas.imageHeight - 1);
   /**
    * Each entry is {x, y, width, height} of a source rectangle in BattleScreen.instance.uiImage.
    * drawTextPanel uses it to draw one icon beside each item description in panel 10.
    */
   private static final byte[][] itemBoxes = new byte[][]{{48, 7, 13, 18}, {61, 7, 13, 13}, {74, 7, 13, 13}, {87, 7, 10, 10}};
   /**
    * Extra height added to the font height for row styles 0 to 2; rowX and rowOffsets in initState
    * step 0 are derived from it.
    */
   private static final byte[] barWidths = new byte[]{4, 6, 8};
   /**
    * Widths of the four high-score columns: position, score, percentage and grade, in the order
    * updateHighScoreRows fills them.
    */
   private static final byte[] columnWidths = new byte[]{14, 52, 26, 14};
   private byte startX;
   private int totalWidth;
   /**
    * Left edge of each high-score column, filled in initState step 0.
    */
   private short[] columnX;
   /**
    * Horizontal centre of each high-score column, where its text is drawn with a centred anchor.
    */
   private short[] columnTextX;
   /**
    * Visible widths of the selection bar in its three animation frames: 20%, 50% and 100% of
    * imageWidth. For a 176-pixel image they are 35, 88 and 176.
    */
   public short[] barEnds;
   /**
    * Row height for each style, not an x position: the font height plus barWidths[row].
    */
   private short[] rowX;
   /**
    * How far text sits below the top of its row strip, per row style.
    */
   private short[] rowOffsets;
   /**
    * Number of text lines that fit in a text panel. In state 15 it instead counts how many lines
    * of the message have been revealed so far.
    */
   private int maxScroll;
   private byte fontHeight;
   /**
    * Row of the high-score table holding the score just recorded, or -1 when no row is
    * highlighted.
    */
   private byte highlight;
   /**
    * Line count of currentText after wrapping. showText raises it to at least 2.
    */
   public int scrollLength;
   private short panelHeight;
   private byte arrowSize;
   private byte arrowSpacing;
   private byte bottomBarHeight;
   private byte itemGap;
   private short titleHeight;
   private short contentTop;
   private short contentBottom;
   private short sideBarWidth;
   private short rightX;
   private short barSpan;
   private short listY;
   private int[] highScores;
   /**
    * Each row holds four strings: position, score, percentage with '%', and grade letter.
    */
   private String[][] highScoreRows;
   private String scoreRank;
   /**
    * Percentage stored with each high score; it is the act average at the time the score was
    * recorded.
    */
   private int[] highScoreRanks;
   private int currentScorePercent;
   private int menuHeight;
   /**
    * False while the menus run before a game; changeState sets it when state 16 starts play, and
    * from then on lists use their pause-time variants.
    */
   private boolean gameMode;
   private boolean hasSave;
   public boolean hasResult;
   /**
    * Keeps state 13 from restarting its slide-in when it is re-entered from a sub screen; it is
    * cleared whenever play resumes.
    */
   public boolean pauseMenuOpen;
   /**
    * Cached line number at which each icon in panel 10 sits. Each entry is computed once, while it
    * is still 0.
    */
   private int[] itemMeasures;
   public boolean selectingMain;
   /**
    * True while an up or down key is held in a text panel; handleKeyRelease clears it.
    */
   private boolean scrolling;
   /**
    * handleKey ignores every key while this is false. requestState clears it, so no key can act on
    * a screen that is about to be replaced.
    */
   private boolean inputEnabled;
   /**
    * Selected item index in lists. In text panels it instead holds the scroll direction, -1 or 1,
    * which update applies every frame while scrolling is set.
    */
   public byte cursor;
   /**
    * Main-list position remembered before opening a sub screen, restored when that screen is left.
    */
   private byte savedCursor;
   private int scrollOffset;
   /**
    * Running sum of key codes pressed in text panels; see handleKey.
    */
   public int cheatCode;
   public Image menuBackground;
   public Image logoImage;
   public Image closeIcon;
   public BitmapFont smallFont;
   public BitmapFont largeFont;

   /**
    * Loads the logo and title images up front. A load failure is swallowed, leaving that image and
    * any later ones in the block null.
    */
   public MainMenu() {
      this.itemMeasures = new int[itemBoxes.length];
      // Computed once from the image width, so the bar animation widths scale with the screen.
      this.barEnds = new short[]{(short)(GameCanvas.imageWidth * 20 / 100), (short)(GameCanvas.imageWidth * 50 / 100), (short)GameCanvas.imageWidth};
      this.selectingMain = true;
      this.cheatCode = 0;
      instance = this;
      // While true, entering state 4 plays sound 0. Any answer to a confirmation prompt clears it.
      this.introPlaying = true;

      try {
         this.logoImages = new Image[3];
         this.logoImages[0] = this.loadImage("logo/marvel");
         this.logoImages[1] = this.loadImage("logo/activision");
         this.logoImages[2] = this.loadImage("logo/logo_fox");
         this.titleImage = this.loadImage("menu_ui/title");
      } catch (Exception e) {
      }

   }

   /**
    * Jumps straight to the title list without going through changeState, so no resources are
    * released and cursor keeps its current value.
    */
   public final void resetToMenu() {
      this.inputEnabled = true;
      this.state = 3;
   }

   public final void loadMenuAssets() {
      this.loadMenuImages(0);
   }

   /**
    * Runs one loading step per call; state 4 passes its counter, 0 to 5. Later steps depend on
    * earlier ones: step 3 fills the arrays that step 2 creates, and step 1 supplies the title
    * height that later layouts use, so the order must be kept. Step 5 and higher do nothing.
    */
   private void initState(int step) {
      switch(step) {
      case 0:
         BattleScreen.instance.newStage = false;
         this.totalWidth = 0;

         for(byte column = 0; column < 4; ++column) {
            this.totalWidth += columnWidths[column];
         }

         // The column widths add up to 14 + 52 + 26 + 14 = 106; adding three 10-pixel gaps gives
         // 136, and startX centres that span on centerX.
         this.totalWidth += 30;
         this.startX = (byte)(centerX - (this.totalWidth >> 1));
         this.columnX = new short[4];

         // Each column starts after the widths of the columns before it plus 10 pixels per gap.
         // This gives startX + 0, + 24, + 86 and + 122, and the last column ends at startX + 136,
         // matching totalWidth.
         for(byte column = 0; column < 4; ++column) {
            byte offset = 0;

            for(byte previous = 0; previous < column; ++previous) {
               if (column != 0) {
                  offset += columnWidths[previous];
               }
            }

            this.columnX[column] = (short)(this.startX + (byte)(offset + 10 * column));
         }

         this.columnTextX = new short[4];

         for(byte column = 0; column < 4; ++column) {
            this.columnTextX[column] = (short)(this.columnX[column] + (columnWidths[column] >> 1));
         }

         this.fontHeight = (byte)GameCanvas.instance.smallFont.getHeight();
         this.rowX = new short[3];
         this.rowOffsets = new short[3];

         // With an 8-pixel font, the row heights are 12, 14 and 16 and the text offsets are 3, 4
         // and 5.
         for(byte row = 0; row < 3; ++row) {
            this.rowX[row] = (short)(this.fontHeight + barWidths[row]);
            this.rowOffsets[row] = (short)(barWidths[row] - (row + 1));
         }

         this.arrowSize = 5;
         this.arrowSpacing = (byte)(10 + this.arrowSize);
         this.bottomBarHeight = 20;
         // The side bar width is computed only once, while it is still 0, and is kept across later
         // loads.
         if (this.sideBarWidth == 0) {
            int firstWidth = GameCanvas.instance.smallFont.stringWidth(Strings.get(9));
            int secondWidth = GameCanvas.instance.smallFont.stringWidth(Strings.get(12));
            int thirdWidth = GameCanvas.instance.smallFont.stringWidth(Strings.get(13));
            // Picks the largest of the three label widths. When the first two are equal the second
            // branch runs, which still yields the maximum.
            if (firstWidth > secondWidth) {
               if (firstWidth > thirdWidth) {
                  this.sideBarWidth = (short)firstWidth;
               } else {
                  this.sideBarWidth = (short)thirdWidth;
               }
            } else if (secondWidth > thirdWidth) {
               this.sideBarWidth = (short)secondWidth;
            } else {
               this.sideBarWidth = (short)thirdWidth;
            }

            // Eight pixels of padding around the widest label.
            this.sideBarWidth += 8;
         }

         this.rightX = (short)(GameCanvas.imageWidth - this.sideBarWidth);
         // Width of the middle strip of the bottom bar: the view width minus both side bars and
         // their 20-pixel slopes.
         this.barSpan = (short)(GameCanvas.viewWidth - (this.sideBarWidth + this.bottomBarHeight) * 2);
         break;
      case 1:
         this.loadMenuImages(1);
         this.titleHeight = (short)this.titleImage.getHeight();
         this.contentTop = (short)(this.titleHeight + 14);
         this.contentBottom = 0;
         break;
      case 2:
         // After a game result, the highlight set by recordScore is kept so the new entry stays
         // marked.
         if (!this.hasResult) {
            this.highlight = -1;
         }

         this.menuHeight = 0;
         this.cursor = 0;
         this.frameCounter = 0;
         this.gameMode = false;
         this.highScores = new int[5];
         this.highScoreRanks = new int[5];
         this.highScoreRows = new String[5][];

         for(byte row = 0; row < 5; ++row) {
            this.highScoreRows[row] = new String[4];
         }
         break;
      case 3:
         // A save exists when slot 0 has slot info. This decides whether the main list gets its
         // extra leading entry.
         this.hasSave = GameCanvas.instance.saveManager.loadSlotInfo(0) != null;
         byte[] data;
         // The record is 40 bytes: five scores at offsets 0 to 16, then five percentages at
         // offsets 20 to 36. Any other length leaves the zero arrays created in step 2.
         if ((data = GameCanvas.instance.saveManager.loadTotalScore()) != null && data.length == 40) {
            for(byte row = 0; row < this.highScores.length; ++row) {
               this.highScores[row] = GameCanvas.instance.saveManager.readInt(data, row * 4);
            }

            for(byte row = 0; row < this.highScoreRanks.length; ++row) {
               this.highScoreRanks[row] = GameCanvas.instance.saveManager.readInt(data, 20 + row * 4);
            }
         }

         // Rows are rebuilt even when no record was read, so empty tables still have strings.
         this.updateHighScoreRows();
         break;
      case 4:
         if (this.hasSave) {
            this.mainItems = new String[7];
         } else {
            this.mainItems = new String[6];
         }

         this.pauseItems = new String[5];
         this.settingItems = new String[2];
         this.soundItems = new String[1];
         this.missionTexts = new String[3][6];
         byte itemIndex = 0;

         // string ids 0, 2, 5, 7 and 9 become the pause menu entries
         byte nextId;
         // Each pass stores one string and then jumps two ids ahead, or three after id 2.
         for(byte stringId = 0; stringId < 10; stringId = (byte)(nextId + 1)) {
            this.pauseItems[itemIndex++] = Strings.get(0 + stringId);
            if (stringId != 2) {
               nextId = (byte)(stringId + 1);
            } else {
               nextId = (byte)(stringId + 2);
            }
         }

         for(byte item = 0; item < 2; ++item) {
            this.settingItems[item] = Strings.get(10 + item);
         }

         this.soundItems[0] = Strings.get(10);

         // With a save the list starts at string 3, which adds one leading entry; without one it
         // starts at string 4. handleKey maps positions to match: entry k of 2 or more opens state
         // k + 6 with a save and k + 7 without, so both lists reach the same screens.
         for(byte item = 0; item < this.mainItems.length; ++item) {
            this.mainItems[item] = Strings.get((this.hasSave ? 3 : 4) + item);
         }

         byte gridIndex = 0;

         // Fills 17 cells from string 44 onward, skipping cell [1][5].
         for(byte row = 0; row < 3; ++row) {
            for(byte column = 0; column < 6; ++column) {
               if (row != 1 || column != 5) {
                  this.missionTexts[row][column] = Strings.get(44 + gridIndex++);
                  // For key layout 1, a text containing '5' in quotes (not at index 0) has the
                  // character after its first apostrophe replaced with '7'. For example, "press
                  // '5'" becomes "press '7'".
                  if (BattleScreen.instance.player.keyLayout == 1 && this.missionTexts[row][column].indexOf("'5'") > 0) {
                     StringBuffer text;
                     (text = new StringBuffer(this.missionTexts[row][column])).setCharAt(this.missionTexts[row][column].indexOf('\'') + 1, '7');
                     this.missionTexts[row][column] = text.toString();
                  }
               }
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Resets the menu to its state without a save or high scores, after all stored data has been
    * deleted. It uses six main items starting at string 4.
    */
   private void initHighScores() {
      this.hasSave = false;
      this.mainItems = new String[6];
      this.highScoreRows = new String[5][];
      this.highScores = new int[5];

      for(byte row = 0; row < 5; ++row) {
         this.highScoreRows[row] = new String[4];
      }

      for(byte item = 0; item < this.mainItems.length; ++item) {
         this.mainItems[item] = Strings.get(4 + item);
      }

   }

   /**
    * Inserts a finished game's score into the five-row table and stores the table. The percentage
    * saved with the score is the integer average of the three act scores.
    */
   public final void recordScore(int score) {
      int source = 0;
      int total = 0;

      for(int slot = 0; slot < 3; ++slot) {
         total += GameCanvas.instance.saveManager.actScores[slot];
      }

      // For example, act scores of 90, 85 and 70 sum to 245; 245 / 3 is 81, which gives grade B.
      this.currentScorePercent = total / 3;
      this.scoreRank = this.rankText(this.currentScorePercent);
      int[] oldScores = new int[5];
      int[] oldRanks = new int[5];
      System.arraycopy(this.highScores, 0, oldScores, 0, this.highScores.length);
      System.arraycopy(this.highScoreRanks, 0, oldRanks, 0, this.highScoreRanks.length);
      this.highlight = -1;

      // Merges against copies of the old table. source advances only when an old entry is kept,
      // and score is set to 0 once it has been placed. For example, old scores {500, 400, 300,
      // 200, 100} and a new score of 350 give {500, 400, 350, 300, 200}, with highlight 2 and 100
      // dropped. A tie goes below the existing entry, and a score not above any entry leaves
      // highlight at -1.
      for(int row = 0; row < 5; ++row) {
         if (score > oldScores[source]) {
            this.highScores[row] = score;
            this.highScoreRanks[row] = this.currentScorePercent;
            this.highlight = (byte)row;
            score = 0;
         } else {
            this.highScores[row] = oldScores[source];
            this.highScoreRanks[row] = oldRanks[source];
            ++source;
         }
      }

      this.updateHighScoreRows();
      // Same 40-byte layout that initState step 3 reads back: scores at row * 4, percentages at 20
      // + row * 4.
      byte[] data = new byte[this.highScores.length * 8];

      for(int row = 0; row < this.highScores.length; ++row) {
         GameCanvas.instance.saveManager.writeInt(data, row * 4, this.highScores[row]);
      }

      for(int row = 0; row < this.highScoreRanks.length; ++row) {
         GameCanvas.instance.saveManager.writeInt(data, 20 + row * 4, this.highScoreRanks[row]);
      }

      GameCanvas.instance.saveManager.saveTotalScore(data);
   }

   /**
    * Rebuilds the display strings for every row from highScores and highScoreRanks; call it after
    * either array changes.
    */
   private void updateHighScoreRows() {
      for(byte row = 0; row < this.highScores.length; ++row) {
         this.highScoreRows[row][0] = Integer.toString(row + 1);
         this.highScoreRows[row][1] = Integer.toString(this.highScores[row]);
         this.highScoreRows[row][2] = Integer.toString(this.highScoreRanks[row]) + "%";
         this.highScoreRows[row][3] = this.rankText(this.highScoreRanks[row]);
      }

   }

   /**
    * Maps a percentage to a grade: 95 and above is A, 80 to 94 is B, 60 to 79 is C, and anything
    * lower, including negatives, is D.
    */
   private String rankText(int percent) {
      if (percent >= 95) {
         return "A";
      } else if ((percent >= 80) & (percent < 95)) {
         return "B";
      } else {
         return (percent >= 60) & (percent < 80) ? "C" : "D";
      }
   }

   /**
    * Defers the switch to the start of the next update and blocks input until then, so a
    * transition never happens in the middle of drawing or key handling.
    */
   public final void requestState(byte newState) {
      this.nextState = newState;
      this.inputEnabled = false;
   }

   /**
    * Releases the old state's resources before setting up the new one. releaseState runs while
    * nextState still holds the target, which lets it tell when the game is starting.
    */
   private void changeState(byte newState) {
      if (this.state != newState) {
         this.releaseState(this.state);
      }

      switch(newState) {
      case 3:
         this.cursor = 0;
         break;
      case 4:
         // Loading runs six ticks, counter 0 to 5, before choosing the next screen.
         this.counter = 0;
         this.counterLimit = 5;
         if (this.introPlaying) {
            GameCanvas.instance.saveManager.playSound(0);
         }
         break;
      case 5:
         this.currentItems = this.mainItems;
         this.itemGap = 4;
         // Rows start below the title area. For example, with contentTop 40, row offset 4 and
         // height 14, the first row's text is at 40 + 4 + 4 = 48, and seven items end at 40 + 4 +
         // 7 * 18 = 170.
         this.listY = (short)(this.contentTop + this.itemGap + this.rowOffsets[1]);
         this.contentBottom = (short)(this.contentTop + this.itemGap + this.mainItems.length * (this.rowX[1] + this.itemGap));
         break;
      case 7:
      case 12:
         this.cursor = 1;
         this.showText(Strings.get(newState == 12 ? 30 : 27), (byte)1);
         break;
      case 8:
         // Coming back from the reset prompt, handleKey has already set the cursor, so it is not
         // reset here.
         if (this.state != 17) {
            this.cursor = 0;
         }

         this.itemGap = 10;
         if (!this.gameMode) {
            this.currentItems = this.settingItems;
            this.listY = (short)(this.contentTop + this.itemGap + this.rowOffsets[2]);
         } else {
            // During play only the one-item sound list is shown, shifted 6 pixels below the listY
            // left by the pause menu.
            this.currentItems = this.soundItems;
            this.listY += 6;
         }

         this.contentBottom = (short)(this.contentTop + this.itemGap + 2 * (this.rowX[2] + this.itemGap));
         break;
      case 9:
         this.cursor = 0;
         // After a game, the result box shows string 23 with the grade letter, plays sound 2 and
         // prepares a blinking hint; counter drives the blink.
         if (this.hasResult) {
            this.showText(Strings.get(23) + "    " + this.scoreRank, (byte)1);
            GameCanvas.instance.saveManager.pauseSound();
            GameCanvas.instance.saveManager.playSound(2);
            this.hintText = new RichText(Strings.get(29));
            this.hintText.setWrapWidth(GameCanvas.imageWidth - 40);
            this.counter = 0;
         }

         this.itemGap = 6;
         this.listY = (short)(this.contentTop + this.itemGap + this.rowOffsets[2]);
         break;
      case 10:
      case 11:
      case 14:
         this.buildTextPanel(newState);
         break;
      case 13:
         this.currentItems = this.pauseItems;
         // The slide-in and cursor reset happen only on first opening. Returning from a sub screen
         // keeps the menu in place, and handleKey has already set the cursor.
         if (!this.pauseMenuOpen) {
            this.cursor = 0;
            this.counter = 0;
            this.counterLimit = 100;
            this.pauseMenuOpen = true;
         }

         this.itemGap = 5;
         break;
      case 15:
         this.showText(Strings.get(38), (byte)2);
         // maxScroll starts at 0 here and is raised by update to reveal the message line by line.
         this.maxScroll = 0;
         this.counter = 0;
         this.counterLimit = 120;
         GameCanvas.instance.saveManager.pauseSound();
         GameCanvas.instance.saveManager.playSound(6);
         break;
      case 16:
         this.state = 0;
         this.gameMode = true;
         // Hands control to the game; the state assignment at the end of this method still records
         // 16.
         GameCanvas.instance.setState((byte)1);
         break;
      case 17:
         this.cursor = 1;
         this.showText(Strings.get(71), (byte)1);
         break;
      default:
         break;
      }

      this.state = newState;
      this.nextState = 0;
      this.frameCounter = 0;
      // States 1, 4 and 13 keep input blocked. The logo and loading screens take no keys, and the
      // pause menu unblocks itself once its slide-in ends.
      if (newState != 4 && newState != 1 && newState != 13) {
         this.inputEnabled = true;
      }

   }

   /**
    * Builds the marked-up text for panel 10, 11 or 14, wraps it to the panel width and works out
    * how many lines are visible at once.
    */
   private void buildTextPanel(byte panel) {
      this.cursor = 0;
      this.scrollOffset = 0;
      // Text panels reach down to just above the bottom bar.
      this.contentBottom = (short)(GameCanvas.imageHeight - (this.bottomBarHeight + 6));
      StringBuffer buffer = null;
      switch(panel) {
      case 10:
         (buffer = new StringBuffer("$i]1;" + Strings.get(28))).append("$r$i]0;" + Strings.get(38));
         buffer.append("$r$r$i]1;" + Strings.get(14));
         buffer.append(Strings.get(31 + BattleScreen.instance.player.keyLayout));
         buffer.append(Strings.get(20));
         buffer.append(Strings.get(36));
         // Number of text lines each icon needs: one plus its height divided by the line height.
         // For example, an 18-pixel icon with an 8-pixel font needs 1 + 2 = 3 lines.
         int[] iconLines = new int[itemBoxes.length];
         int lineHeight = GameCanvas.instance.smallFont.getHeight();

         for(int box = 0; box < iconLines.length; ++box) {
            iconLines[box] = 1 + itemBoxes[box][3] / lineHeight;
         }

         String rest;
         // String 37 holds the item descriptions. Text before its "$T" marker precedes the first
         // icon, and each later icon follows the next "$R$R" break.
         int index = (rest = Strings.get(37)).indexOf("$T");
         buffer.append(rest.substring(0, index));
         // The wrapped line count of everything so far is the line where the icon goes.
         // drawTextPanel multiplies it by the font height to place the icon.
         if (this.itemMeasures[0] == 0) {
            RichText measure;
            (measure = new RichText(buffer.toString())).setWrapWidth(GameCanvas.imageWidth - 10);
            this.itemMeasures[0] = measure.lineCount;
         }

         // blank lines leave room for the item icon beside the text
         for(int line = 0; line < iconLines[0]; ++line) {
            buffer.append("$R");
         }

         // Each pass cuts the remaining text at the next "$R$R", records the line count for its
         // icon, adds that icon's blank lines plus one, and then skips the four marker characters.
         for(int box = 1; box < itemBoxes.length; ++box) {
            index = (rest = rest.substring(index)).indexOf("$R$R");
            buffer.append(rest.substring(0, index));
            if (this.itemMeasures[box] == 0) {
               RichText measure;
               (measure = new RichText(buffer.toString())).setWrapWidth(GameCanvas.imageWidth - 10);
               this.itemMeasures[box] = measure.lineCount;
            }

            for(int line = 0; line <= iconLines[box]; ++line) {
               buffer.append("$R");
            }

            index += 4;
         }

         // Whatever follows the last marker is appended unchanged.
         buffer.append(rest.substring(index));
         break;
      case 11:
         (buffer = new StringBuffer(Strings.get(34))).append("$i]0;$r$r" + versionText);
         break;
      case 14:
         // Variants 0 to 2 list their mission lines from missionTexts; variants 3 and 4 use fixed
         // strings from 58 onward.
         buffer = new StringBuffer("$i]1;" + Strings.get(39 + BattleScreen.instance.player.variant));
         if (BattleScreen.instance.player.variant != 3 && BattleScreen.instance.player.variant != 4) {
            buffer.append("$i]0;$r$r" + this.missionTexts[BattleScreen.instance.player.variant][0]);
            buffer.append("$r$r" + this.missionTexts[BattleScreen.instance.player.variant][1]);
            buffer.append("$r$r" + this.missionTexts[BattleScreen.instance.player.variant][2]);

            // A bonus line is added for each set slot flag. Variant 1 has no bonus 1, and its
            // bonus 2 uses column 4 because its cell [1][5] is empty. For example, with every flag
            // set, variant 1 shows columns 3 and 4.
            for(byte bonus = 0; bonus <= 2; ++bonus) {
               if (BattleScreen.instance.player.slotFlags[bonus] != 0 && (BattleScreen.instance.player.variant != 1 || bonus != 1)) {
                  buffer.append("$r$r" + this.missionTexts[BattleScreen.instance.player.variant][(BattleScreen.instance.player.variant == 1 && bonus == 2 ? (byte)1 : bonus) + 3]);
               }
            }
            break;
         }

         buffer.append("$i]0;$r$r" + Strings.get(58 + BattleScreen.instance.player.variant));
         buffer.append("$r$r" + Strings.get(60 + BattleScreen.instance.player.variant));
         break;
      default:
         break;
      }

      // Text built from the same markup is looked up and registered under the buffer string, so
      // rebuilding a panel can reuse the wrapped text.
      this.currentText = RichText.lookup(buffer.toString());
      this.currentText.setWrapWidth(GameCanvas.imageWidth - 10);
      RichText.register(buffer.toString(), this.currentText);
      this.scrollLength = this.currentText.lineCount;
      // This reduces to contentBottom - contentTop.
      this.panelHeight = (short)(GameCanvas.imageHeight - (this.contentTop + (GameCanvas.imageHeight - this.contentBottom)));
      // Visible lines, rounded up: (panelHeight - 20) divided by the font height. For example,
      // with 130 pixels and a 12-pixel font, 130 / 12 is 10 with 10 left over, giving 11.
      this.maxScroll = (this.panelHeight - 20) / GameCanvas.instance.smallFont.getHeight();
      if ((this.panelHeight - 20) % GameCanvas.instance.smallFont.getHeight() > 0) {
         ++this.maxScroll;
      }

   }

   /**
    * Wraps a message for a box or panel. Layout 2 uses nearly the full width; other layouts leave
    * 40 pixels for the box border.
    */
   private void showText(String text, byte layout) {
      this.currentText = new RichText(text);
      if (layout == 2) {
         this.currentText.setWrapWidth(GameCanvas.imageWidth - 10);
      } else {
         this.currentText.setWrapWidth(GameCanvas.imageWidth - 40);
      }

      this.scrollLength = this.currentText.lineCount;
      // At least two lines are assumed, so drawMenuBox centres short messages as if they had two
      // lines.
      if (this.scrollLength < 2) {
         this.scrollLength = 2;
      }

   }

   /**
    * Called once per frame: applies any queued transition, then advances and draws the current
    * state.
    */
   public final void update() {
      if (this.nextState != 0) {
         this.changeState(this.nextState);
      }

      switch(this.state) {
      case 1:
         // The check passes when frameCounter reaches 31, on the 32nd frame. Menu assets are
         // loaded at the end of the first logo, so the background exists before state 4.
         if (this.frameCounter++ > 30) {
            this.loadMenuAssets();
            this.requestState((byte)2);
         }

         this.drawLogo();
         break;
      case 2:
         if (this.frameCounter++ > 30) {
            this.requestState((byte)4);
         }

         this.drawLogo();
         break;
      case 3:
         this.drawMainMenu(GameCanvas.instance.largeFont, (short)15);
         break;
      case 4:
         short progressY;
         int interval;
         // With the background loaded, the progress sits below it and loading advances every 20
         // frames; without it, every 5 frames at mid-screen.
         if (this.menuBackground != null) {
            this.drawMenuBackground();
            progressY = (short)(this.menuBackground.getHeight() + 10);
            interval = 20;
         } else {
            GameCanvas.instance.fillBackground(0);
            progressY = centerY;
            interval = 5;
         }

         GameCanvas.instance.gameScreen.drawProgress((byte)this.counter, progressY, (byte)this.counterLimit);
         // Ticks fall on frames 0, 20, 40, 60, 80 and 100 for the slower rate, so the byte counter
         // never reaches its wrap point. The sixth tick runs the empty step 5 and then moves on.
         if (this.frameCounter++ % interval == 0) {
            this.initState(this.counter);
            if (this.counter > this.counterLimit - 1) {
               if (!this.hasResult) {
                  this.requestState((byte)5);
               } else {
                  this.requestState((byte)9);
               }
            } else {
               ++this.counter;
            }
         }
         break;
      case 5:
         // Counts up to timerLimit so the bar slide-in and the delayed selected item play once
         // after each cursor move.
         if (this.frameCounter < this.timerLimit) {
            ++this.frameCounter;
         }

         this.drawList(GameCanvas.instance.largeFont, this.largeFont);
         break;
      case 7:
         this.drawMenuBox(GameCanvas.instance.largeFont, GameCanvas.instance.smallFont, (short)(GameCanvas.imageWidth - 38 >> 1), (byte)42, (byte)2);
         break;
      case 8:
         if (this.frameCounter < this.timerLimit) {
            ++this.frameCounter;
         }

         if (!this.gameMode) {
            this.drawOptionList(GameCanvas.instance.smallFont, this.smallFont, this.rowX[2]);
         } else {
            this.drawOptionList(GameCanvas.instance.smallFont, (BitmapFont)null, this.rowX[2]);
         }
         break;
      case 9:
         ++this.counter;
         this.drawHighScores(GameCanvas.instance.largeFont, this.largeFont, this.rowX[2]);
         break;
      case 10:
      case 11:
         // While a key is held, the text moves one line per frame and is clamped between 0 and
         // scrollLength - maxScroll. It only scrolls when the text is longer than the panel.
         if (this.scrollLength > this.maxScroll && this.scrolling) {
            this.scrollOffset += this.cursor;
            if (this.scrollOffset < 0) {
               this.scrollOffset = 0;
            } else if (this.scrollOffset > this.scrollLength - this.maxScroll) {
               this.scrollOffset = this.scrollLength - this.maxScroll;
            }
         }

         this.drawTextPanel(Strings.get(this.state != 10 ? 8 : 7));
         break;
      case 12:
      case 17:
         this.drawMenuBox(GameCanvas.instance.largeFont, GameCanvas.instance.smallFont, (short)(GameCanvas.imageWidth - 38 >> 1), (byte)42, (byte)2);
         break;
      case 13:
         // The pause menu rises 30 pixels per frame: counter runs 0, 30, 60, 90, 120, and once it
         // exceeds 100 input is enabled.
         if (this.counter <= this.counterLimit) {
            this.counter += 30;
         } else {
            this.inputEnabled = true;
         }

         this.drawSubMenu();
         break;
      case 14:
         if (this.scrollLength > this.maxScroll && this.scrolling) {
            this.scrollOffset += this.cursor;
            if (this.scrollOffset < 0) {
               this.scrollOffset = 0;
            } else if (this.scrollOffset > this.scrollLength - this.maxScroll) {
               this.scrollOffset = this.scrollLength - this.maxScroll;
            }
         }

         this.drawTextPanel(this.pauseItems[1]);
         break;
      case 15:
         // Every sixth frame another line is revealed. When 5 lines are showing, the count jumps
         // to 8, and it stops once it covers the whole message.
         if ((this.counter++ % 6 == 0) & (this.maxScroll < this.scrollLength)) {
            if (this.maxScroll != 5) {
               ++this.maxScroll;
            } else {
               this.maxScroll += 3;
            }
         }

         this.drawEmptyPanel();
         break;
      default:
         break;
      }

   }

   /**
    * State 1 shows the first logo behind eight stripes that shrink frame by frame. State 2 shows
    * the other two logos stacked and centred as a group.
    */
   private void drawLogo() {
      GameCanvas.instance.fillBackground(0);
      int top;
      if (this.state == 1) {
         top = centerY - (this.logoImages[0].getHeight() >> 1);
         GameCanvas.instance.bufferGraphics.drawImage(this.logoImages[0], centerX, top, 17);

         for(int stripe = 0; stripe < 8; ++stripe) {
            // Stripes are spaced 12 pixels apart and start 14 pixels tall, so they overlap and
            // cover the logo. They shrink by 1 pixel every 2 frames and vanish at frame 28.
            GameCanvas.instance.bufferGraphics.fillRect(0, top - 5 + stripe * 12, GameCanvas.imageWidth, 14 - (this.frameCounter >> 1));
         }
      } else {
         // The group height is both logo heights plus the 16-pixel gap between them.
         top = centerY - (this.logoImages[1].getHeight() + this.logoImages[2].getHeight() + 16 >> 1);
         GameCanvas.instance.bufferGraphics.drawImage(this.logoImages[2], centerX, top, 17);
         GameCanvas.instance.bufferGraphics.drawImage(this.logoImages[1], centerX, top + this.logoImages[2].getHeight() + 16, 17);
      }

   }

   /**
    * Draws the title list with one rounded bar behind the selected entry.
    */
   private void drawMainMenu(BitmapFont font, short rowHeight) {
      GameCanvas.instance.fillBackground(0);
      GameCanvas.instance.bufferGraphics.drawImage(this.titleImage, centerX, 0, 17);
      int top = this.titleImage.getHeight() + 10;
      // Splits the space below the title evenly: each entry takes (space / count) pixels, of which
      // rowHeight is the bar and the rest is the gap.
      int gap = (GameCanvas.imageHeight - (top + 10)) / Strings.titleItems.length - rowHeight;
      GameCanvas.instance.bufferGraphics.setColor(33989);
      GameCanvas.instance.bufferGraphics.fillRoundRect(10, top + this.cursor * (gap + rowHeight), GameCanvas.imageWidth - 20, rowHeight, 5, 5);

      for(int item = 0; item < Strings.titleItems.length; ++item) {
         font.drawString(GameCanvas.instance.bufferGraphics, Strings.titleItems[item], GameCanvas.imageWidth >> 1, (short)(top + 5 + item * (gap + rowHeight)), 17);
      }

      // softKeyLabels holds two labels per title entry, at indexes cursor * 2 and cursor * 2 + 1.
      GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "* " + Strings.softKeyLabels[0 + (this.cursor << 1)], 5, GameCanvas.imageHeight - 7, 20);
      GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "# " + Strings.softKeyLabels[1 + (this.cursor << 1)], GameCanvas.imageWidth - 5, GameCanvas.imageHeight - 7, 24);
   }

   private void drawMenuBackground() {
      GameCanvas.instance.fillBackground(0);
      GameCanvas.instance.bufferGraphics.drawImage(this.menuBackground, centerX, 0, 17);
   }

   /**
    * A null normal font falls back to the selected font, since menu fonts may have failed to load.
    */
   private void drawList(BitmapFont selectedFont, BitmapFont normalFont) {
      if (normalFont == null) {
         normalFont = selectedFont;
      }

      GameCanvas.instance.fillBackground(0);
      this.drawTitleBar((short)(this.listY - this.rowOffsets[1]), (byte)this.currentItems.length, this.itemGap, (String)null, this.rowX[1], 12874, 15191, 28053);
      this.drawBar((short)(this.listY - this.rowOffsets[1] + this.cursor * (this.rowX[1] + this.itemGap)), this.rowX[1]);

      for(byte item = 0; item < this.currentItems.length; ++item) {
         short y = (short)(this.listY + item * (this.rowX[1] + this.itemGap));
         if (item != this.cursor) {
            normalFont.drawString(GameCanvas.instance.bufferGraphics, this.currentItems[item], centerX, y, 17);
         } else if (instance.frameCounter > 2) {
            selectedFont.drawString(GameCanvas.instance.bufferGraphics, this.currentItems[item], centerX, y, 17);
         }
      }

      this.drawBottomBar(Strings.get(13), (String)null, Strings.get(9));
   }

   /**
    * Draws the five-row table. Empty rows (score 0) show string 22 instead of columns, and the
    * highlighted row uses the selected font over a full-width bar.
    */
   private void drawHighScores(BitmapFont selectedFont, BitmapFont normalFont, short rowHeight) {
      if (normalFont == null) {
         normalFont = selectedFont;
      }

      GameCanvas.instance.fillBackground(0);
      this.drawTitleBar((short)(this.listY - this.rowOffsets[2]), (byte)5, this.itemGap, Strings.get(6), rowHeight, 12874, 15191, 28053);
      if (this.highlight != -1) {
         this.drawHighlightBar((short)(this.listY - this.rowOffsets[2] + this.highlight * (this.rowX[2] + this.itemGap)), rowHeight);
      }

      for(byte row = 0; row < 5; ++row) {
         short y = (short)(this.listY + row * (rowHeight + this.itemGap));
         if (row != this.highlight) {
            if (this.highScores[row] != 0) {
               for(byte column = 0; column < 4; ++column) {
                  GameCanvas.instance.bufferGraphics.setColor(5930);
                  GameCanvas.instance.bufferGraphics.fillRoundRect(this.columnX[column], y - 3, columnWidths[column], rowHeight - 4, 5, 5);
                  normalFont.drawString(GameCanvas.instance.bufferGraphics, this.highScoreRows[row][column], this.columnTextX[column], y, 17);
               }
            } else {
               normalFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(22), centerX, y, 17);
            }
         } else if (this.highScores[row] != 0) {
            for(byte column = 0; column < 4; ++column) {
               GameCanvas.instance.bufferGraphics.setColor(5930);
               GameCanvas.instance.bufferGraphics.fillRoundRect(this.columnX[column], y - 3, columnWidths[column], rowHeight - 4, 5, 5);
               selectedFont.drawString(GameCanvas.instance.bufferGraphics, this.highScoreRows[row][column], this.columnTextX[column], y, 17);
            }
         } else {
            selectedFont.drawString(GameCanvas.instance.bufferGraphics, Strings.get(22), centerX, y, 17);
         }
      }

      // The bottom bar's right label applies while browsing from the main list; after dismissing a
      // result the left label is shown instead.
      if (this.selectingMain) {
         instance.drawBottomBar((String)null, (String)null, Strings.get(12));
      } else {
         instance.drawBottomBar(Strings.get(19), (String)null, (String)null);
      }

      // The result box is drawn over the table until it is dismissed.
      if (this.hasResult) {
         this.drawMenuBox(GameCanvas.instance.largeFont, GameCanvas.instance.smallFont, (short)(GameCanvas.imageWidth - 38 >> 1), (byte)60, (byte)1);
      }

   }

   /**
    * Item 0 is the sound toggle: its label is right-aligned left of centre, with a panel and the
    * on/off text to the right. Other items are centred.
    */
   private void drawOptionList(BitmapFont selectedFont, BitmapFont normalFont, short rowHeight) {
      if (normalFont == null) {
         normalFont = selectedFont;
      }

      this.drawTitleBar((short)(this.listY - this.rowOffsets[2]), (byte)this.currentItems.length, this.itemGap, this.pauseItems[2], rowHeight, 12874, 3169136, 5083307);
      this.drawBar((short)(this.listY - this.rowOffsets[2] + this.cursor * (rowHeight + this.itemGap)), rowHeight);

      for(byte item = 0; item < this.currentItems.length; ++item) {
         short y;
         if (item != this.cursor) {
            y = (short)(this.listY + item * (rowHeight + this.itemGap));
            if (item == 0) {
               GameCanvas.instance.bufferGraphics.setColor(1650239);
               GameCanvas.instance.gameScreen.fillPanel(centerX + 6, y - 3, 40, rowHeight - 3);
               normalFont.drawString(GameCanvas.instance.bufferGraphics, this.currentItems[item], centerX - 20, y, 24);
               this.drawCursorSymbols(y, normalFont, 16777215);
            } else {
               normalFont.drawString(GameCanvas.instance.bufferGraphics, this.currentItems[item], centerX, y, 17);
            }
         } else if (this.frameCounter > 2) {
            y = (short)(this.listY + item * (rowHeight + this.itemGap));
            if (item == 0) {
               GameCanvas.instance.bufferGraphics.setColor(5930);
               GameCanvas.instance.gameScreen.fillPanel(centerX + 5, y - 3, 40, rowHeight - 3);
               selectedFont.drawString(GameCanvas.instance.bufferGraphics, this.currentItems[item], centerX - 20, y, 24);
               this.drawCursorSymbols(y, selectedFont, 16777215);
            } else {
               selectedFont.drawString(GameCanvas.instance.bufferGraphics, this.currentItems[item], centerX, y, 17);
            }
         }
      }

      this.drawBottomBar(Strings.get(13), (String)null, Strings.get(12));
   }

   /**
    * Draws the two edge glyphs of the toggle and, between them, string 17 when sound is on and
    * string 18 when it is off.
    */
   private void drawCursorSymbols(short y, BitmapFont font, int color) {
      font.drawString(GameCanvas.instance.bufferGraphics, "\\", centerX + 2, y, 24);
      font.drawString(GameCanvas.instance.bufferGraphics, "^", centerX + 48, y, 20);
      short textX = (short)(centerX + 26);
      if (GameCanvas.instance.saveManager.soundOn) {
         font.drawString(GameCanvas.instance.bufferGraphics, Strings.get(17), textX, y, 17);
      } else {
         font.drawString(GameCanvas.instance.bufferGraphics, Strings.get(18), textX, y, 17);
      }

   }

   /**
    * Clips a rectangle to an area before setting it as the clip. For example, a 13-pixel-high box
    * starting 5 pixels above the area top becomes 8 pixels high, starting at the top.
    */
   private void setClipRect(int x, int y, int width, int height, int areaX, int areaY, int areaWidth, int areaHeight) {
      int overflow;
      if ((overflow = areaX - x) > 0) {
         width -= overflow;
         x = areaX;
      }

      if ((overflow = areaY - y) > 0) {
         height -= overflow;
         y = areaY;
      }

      if ((overflow = x + width - (areaX + areaWidth)) > 0) {
         width -= overflow;
      }

      if ((overflow = y + height - (areaY + areaHeight)) > 0) {
         height -= overflow;
      }

      GameCanvas.instance.bufferGraphics.setClip(x, y, width, height);
   }

   /**
    * Draws a scrollable text panel with its title tab and, for panel 10, the item icons that
    * scroll with the text.
    */
   private void drawTextPanel(String title) {
      this.drawTitleBar(this.contentTop, (byte)0, (byte)0, title, (short)0, 0, 0, 0);
      GameCanvas.instance.bufferGraphics.setColor(12874);
      GameCanvas.instance.bufferGraphics.fillRect(0, this.contentTop + 2, GameCanvas.imageWidth, this.panelHeight - 3);
      if (this.state == 10) {
         for(byte box = 0; box < 4; ++box) {
            // An icon's y follows the text: its recorded line minus the scroll offset, times the
            // line height.
            int iconY = this.contentTop + 10 + (this.itemMeasures[box] - this.scrollOffset) * GameCanvas.instance.smallFont.getHeight();
            this.setClipRect(GameCanvas.imageWidth - 25, iconY, itemBoxes[box][2], itemBoxes[box][3], 0, this.contentTop + 10, GameCanvas.imageWidth, this.panelHeight - 18);
            // The whole UI image is drawn shifted so that the box's source rectangle lands at the
            // icon position, and the clip cuts away the rest of the image.
            GameCanvas.instance.bufferGraphics.drawImage(BattleScreen.instance.uiImage, 0 - itemBoxes[box][0] + (GameCanvas.imageWidth - 25), iconY - itemBoxes[box][1], 0);
         }
      }

      // Restores the full clip before drawing text, since the icon loop leaves the last clip set.
      GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.imageWidth, GameCanvas.imageHeight);
      this.currentText.draw(GameCanvas.instance.bufferGraphics, 5, this.contentTop + 10, this.scrollOffset, this.maxScroll);
      this.updateArrowText();
      // The scroll hint appears only when the text is longer than the panel.
      this.drawBottomBar((String)null, this.scrollLength > this.maxScroll ? this.arrowText + Strings.get(33) : null, Strings.get(12));
      if (this.scrollLength > this.maxScroll) {
         GameCanvas.instance.bufferGraphics.setColor(3448998);
         GameCanvas.instance.bufferGraphics.drawLine(GameCanvas.imageWidth - 5, this.contentTop + 9, GameCanvas.imageWidth - 5, this.contentBottom - 8);
         GameCanvas.instance.gameScreen.drawArrow(3448998, (byte)2, 1, GameCanvas.imageWidth - 5, this.contentTop + 6, (byte)0);
         GameCanvas.instance.gameScreen.drawArrow(3448998, (byte)2, 3, GameCanvas.imageWidth - 6, this.contentBottom - 6, (byte)1);
         GameCanvas.instance.bufferGraphics.setColor(16770560);
         // The thumb position scales the offset over the track. For example, with a track of 131
         // pixels, offset 5 and a range of 10, it is 65 pixels down. The range is positive here
         // because of the guard above.
         GameCanvas.instance.bufferGraphics.fillRect(GameCanvas.imageWidth - 6, this.contentTop + 9 + (this.panelHeight - 19) * this.scrollOffset / (this.scrollLength - this.maxScroll) + 1, 3, 1);
         GameCanvas.instance.bufferGraphics.fillRect(GameCanvas.imageWidth - 5, this.contentTop + 9 + (this.panelHeight - 19) * this.scrollOffset / (this.scrollLength - this.maxScroll), 1, 3);
      }

   }

   /**
    * Picks one glyph at the top, a different one at the bottom, and both in between.
    */
   public final void updateArrowText() {
      if (this.scrollOffset == 0) {
         this.arrowText = "`";
      } else if (this.scrollOffset == this.scrollLength - this.maxScroll) {
         this.arrowText = "_";
      } else {
         this.arrowText = "_`";
      }

   }

   /**
    * Draws the pause menu rising from the bottom edge as counter grows; the selection bar appears
    * only once the slide is complete.
    */
   private void drawSubMenu() {
      this.listY = (short)(GameCanvas.imageHeight - this.counter + this.itemGap + this.rowOffsets[1]);
      this.drawTitleBar((short)(this.listY - this.rowOffsets[1]), (byte)this.currentItems.length, this.itemGap, Strings.get(25), this.rowX[1], 0, 15191, 28053);
      if (this.counter >= this.counterLimit) {
         this.drawHighlightBar((short)(this.listY - this.rowOffsets[1] + this.cursor * (this.rowX[1] + this.itemGap)), this.rowX[1]);
      }

      for(byte item = 0; item < this.currentItems.length; ++item) {
         GameCanvas.instance.largeFont.drawString(GameCanvas.instance.bufferGraphics, this.currentItems[item], centerX, this.listY + item * (this.rowX[1] + this.itemGap), 17);
      }

      this.drawBottomBar(Strings.get(13), (String)null, Strings.get(12));
   }

   /**
    * Shows the first maxScroll lines of the message, which update raises over time.
    */
   private void drawEmptyPanel() {
      GameCanvas.instance.bufferGraphics.setColor(0);
      GameCanvas.instance.bufferGraphics.fillRect(0, this.contentTop, GameCanvas.imageWidth, GameCanvas.imageHeight - this.contentTop);
      this.currentText.draw(GameCanvas.instance.bufferGraphics, 5, this.contentTop + 10, 0, this.maxScroll);
      this.drawBottomBar(Strings.get(26), (String)null, (String)null);
   }

   /**
    * Draws a centred confirmation or result box with key hints at the bottom corners. State 7 uses
    * a different border colour from the other prompts.
    */
   public final void drawMenuBox(BitmapFont font, BitmapFont textFont, short halfWidth, byte boxHeight, byte style) {
      GameCanvas.instance.fillBackground(0);
      int borderColor;
      if (this.state == 7) {
         borderColor = 16763904;
      } else {
         borderColor = 11396863;
      }

      this.menuHeight = boxHeight;
      // Centres the text vertically. For example, a 42-pixel box with 8-pixel lines and two lines
      // gives (42 - 16) / 2 = 13.
      short textOffset = (short)(this.menuHeight - this.fontHeight * this.scrollLength >> 1);
      short boxY = (short)(centerY - (boxHeight >> 1));
      // Style 2 shows two key labels, one in each corner; other styles show only the left label.
      if (style == 2) {
         short keyY = (short)(GameCanvas.imageHeight - 7);
         GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "* " + Strings.get(15), 2, keyY, 20);
         GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "# " + Strings.get(16), GameCanvas.imageWidth - 2, keyY, 24);
      } else {
         GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "* " + Strings.get(24), 2, GameCanvas.imageHeight - 7, 20);
      }

      GameCanvas.instance.bufferGraphics.setColor(0);
      GameCanvas.instance.bufferGraphics.fillRect(centerX - halfWidth, boxY, halfWidth << 1, this.menuHeight);
      GameCanvas.instance.bufferGraphics.setColor(borderColor);
      GameCanvas.instance.bufferGraphics.drawRect(centerX - (halfWidth + 1), boxY, halfWidth << 1, boxHeight);
      short textY;
      // The result box shows the hint in 15 of every 20 frames and places the score text near the
      // bottom.
      if (this.state == 9 && this.hasResult) {
         // blinking hint above the result text
         if (this.counter % 20 < 15) {
            short hintY = (short)(boxY + this.fontHeight * 2);
            this.hintText.drawAt(GameCanvas.instance.bufferGraphics, centerX, hintY, (byte)2);
         }

         textY = (short)(boxY + this.menuHeight - this.fontHeight * 2);
         // Outlines the grade letter at the right end of the centred result text.
         byte halfTextWidth = (byte)(this.currentText.measureWidth() >> 1);
         byte rankWidth = (byte)textFont.stringWidth(this.scoreRank);
         GameCanvas.instance.bufferGraphics.setColor(26367);
         GameCanvas.instance.bufferGraphics.drawRect(centerX + halfTextWidth - (rankWidth + 2), textY - 2, rankWidth + 2, 8);
      } else {
         textY = (short)(boxY + (textOffset + 2));
      }

      this.currentText.drawAt(GameCanvas.instance.bufferGraphics, centerX, textY, (byte)2);
   }

   /**
    * Draws the shared frame of list and text screens: the title area, a title tab at the right,
    * row strips with edge lines, or, when rows is 0, a line above the bottom bar.
    */
   private void drawTitleBar(short top, byte rows, byte gap, String title, short rowHeight, int panelColor, int rowColor, int lineColor) {
      if (!this.gameMode) {
         GameCanvas.instance.bufferGraphics.setColor(0);
         GameCanvas.instance.bufferGraphics.fillRect(0, 0, GameCanvas.imageWidth, top - gap);
         if (this.titleImage != null) {
            GameCanvas.instance.bufferGraphics.drawImage(this.titleImage, centerX, 0, 17);
         }
      } else if (this.state == 13) {
         BattleScreen.instance.runFrame();
         GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.imageWidth, GameCanvas.imageHeight);
      }

      GameCanvas.instance.bufferGraphics.setColor(0);
      GameCanvas.instance.bufferGraphics.fillRect(0, top - gap, GameCanvas.imageWidth, GameCanvas.imageHeight - (top - gap));
      if (this.state != 5) {
         // The tab is as wide as the title plus room for the close icon when one was loaded.
         int tabWidth = GameCanvas.instance.smallFont.stringWidth(title) + (this.closeIcon != null ? 14 : 4);
         GameCanvas.instance.gameScreen.fillGradient(3448998, tabWidth, (byte)10, GameCanvas.imageWidth - tabWidth, top - gap - 10, (byte)1, (byte)0);
         if (this.closeIcon != null) {
            GameCanvas.instance.bufferGraphics.drawImage(this.closeIcon, GameCanvas.imageWidth - tabWidth, top - gap - 9, 20);
         }

         GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, title, GameCanvas.imageWidth - tabWidth + (this.closeIcon != null ? 12 : 2), top - gap - 7, 20);
         // A panel covering all rows and gaps is filled behind the row strips.
         if (rows != 0) {
            GameCanvas.instance.bufferGraphics.setColor(panelColor);
            GameCanvas.instance.bufferGraphics.fillRect(0, top - gap, GameCanvas.imageWidth, rows * rowHeight + gap * (rows + 1));
         }
      }

      GameCanvas.instance.bufferGraphics.setColor(3448998);
      GameCanvas.instance.bufferGraphics.drawLine(0, top - gap, GameCanvas.imageWidth, top - gap);
      if (rows != 0) {
         GameCanvas.instance.bufferGraphics.drawLine(0, top + rows * (rowHeight + gap), GameCanvas.imageWidth, top + rows * (rowHeight + gap));

         for(byte row = 0; row < rows; ++row) {
            if (this.state != 5) {
               GameCanvas.instance.bufferGraphics.setColor(0);
               GameCanvas.instance.bufferGraphics.fillRect(0, top + row * (rowHeight + gap) - 1, GameCanvas.imageWidth, rowHeight + 3);
            }

            GameCanvas.instance.bufferGraphics.setColor(rowColor);
            GameCanvas.instance.bufferGraphics.fillRect(0, top + row * (rowHeight + gap), GameCanvas.imageWidth, rowHeight);
            GameCanvas.instance.bufferGraphics.setColor(lineColor);
            GameCanvas.instance.bufferGraphics.drawLine(0, top + row * (rowHeight + gap), GameCanvas.imageWidth, top + row * (rowHeight + gap));
            GameCanvas.instance.bufferGraphics.drawLine(0, top + row * (rowHeight + gap) + rowHeight, GameCanvas.imageWidth, top + row * (rowHeight + gap) + rowHeight);
         }
      } else {
         GameCanvas.instance.bufferGraphics.drawLine(0, GameCanvas.imageHeight - (this.bottomBarHeight + 6), GameCanvas.imageWidth, GameCanvas.imageHeight - (this.bottomBarHeight + 6));
      }

      GameCanvas.instance.bufferGraphics.setClip(0, 0, GameCanvas.imageWidth, GameCanvas.imageHeight);
   }

   /**
    * Draws the selection bar sliding in from the right edge. The lower edge starts height pixels
    * further left, which gives it a slanted end.
    */
   private void drawBar(short y, short height) {
      // Frame 0 starts at the right edge and draws nothing. With a 176-pixel image, frames 1 to 3
      // start at 141, 88 and 0.
      short barStart = (short)(this.frameCounter > 0 ? GameCanvas.imageWidth - this.barEnds[this.frameCounter - 1] : GameCanvas.imageWidth);
      GameCanvas.instance.gameScreen.fillGradient(33989, GameCanvas.imageWidth, (byte)height, barStart, y, (byte)1, (byte)0);
      GameCanvas.instance.bufferGraphics.setColor(11593215);
      GameCanvas.instance.bufferGraphics.drawLine(barStart, y, GameCanvas.imageWidth, y);
      GameCanvas.instance.bufferGraphics.drawLine(barStart - height, y + height, GameCanvas.imageWidth, y + height);
   }

   /**
    * Full-width selection bar without animation, used by the high-score table and the pause menu.
    */
   private void drawHighlightBar(short y, short height) {
      GameCanvas.instance.bufferGraphics.setColor(33989);
      GameCanvas.instance.bufferGraphics.fillRect(0, y, GameCanvas.imageWidth, height);
      GameCanvas.instance.bufferGraphics.setColor(11593215);
      GameCanvas.instance.bufferGraphics.drawLine(0, y, GameCanvas.imageWidth, y);
      GameCanvas.instance.bufferGraphics.drawLine(0, y + height, GameCanvas.imageWidth, y + height);
   }

   /**
    * Draws the bottom soft-key bar with side bars and slopes. The widths come from initState step
    * 0, which must have run first. Null labels are skipped.
    */
   public final void drawBottomBar(String leftLabel, String centerLabel, String rightLabel) {
      GameCanvas.instance.bufferGraphics.setColor(0);
      GameCanvas.instance.bufferGraphics.fillRect(0, bottomY - 20, GameCanvas.imageWidth, 21);
      GameCanvas.instance.gameScreen.fillGradient(6316128, this.rightX, (byte)10, this.rightX, bottomY - 10, (byte)1, (byte)0);
      GameCanvas.instance.bufferGraphics.setColor(9737364);
      GameCanvas.instance.bufferGraphics.drawLine(this.rightX, bottomY - 10, GameCanvas.imageWidth, bottomY - 10);
      GameCanvas.instance.bufferGraphics.drawLine(this.rightX, bottomY - 10, this.rightX - this.arrowSize, bottomY - this.arrowSpacing);
      GameCanvas.instance.bufferGraphics.drawLine(this.rightX - 10, bottomY, GameCanvas.imageWidth, bottomY);
      GameCanvas.instance.bufferGraphics.drawLine(this.rightX - 10, bottomY, this.rightX - this.arrowSpacing, bottomY - this.arrowSize);
      GameCanvas.instance.gameScreen.fillGradient(6316128, this.sideBarWidth + 10, (byte)10, 0, bottomY - this.bottomBarHeight, (byte)0, (byte)1);
      GameCanvas.instance.bufferGraphics.setColor(9737364);
      GameCanvas.instance.bufferGraphics.drawLine(0, bottomY - this.bottomBarHeight, this.sideBarWidth + 10, bottomY - this.bottomBarHeight);
      GameCanvas.instance.bufferGraphics.drawLine(this.sideBarWidth + 10, bottomY - this.bottomBarHeight, this.sideBarWidth + this.arrowSpacing, bottomY - this.arrowSpacing);
      GameCanvas.instance.bufferGraphics.drawLine(0, bottomY - 10, this.sideBarWidth, bottomY - 10);
      GameCanvas.instance.bufferGraphics.drawLine(this.sideBarWidth, bottomY - 10, this.sideBarWidth + this.arrowSize, bottomY - this.arrowSize);
      GameCanvas.instance.gameScreen.fillGradient(6316128, this.arrowSpacing, (byte)10, this.rightX - this.bottomBarHeight, bottomY - this.arrowSpacing, (byte)0, (byte)1);
      GameCanvas.instance.gameScreen.fillGradient(6316128, this.arrowSpacing, (byte)10, this.sideBarWidth + this.arrowSpacing, bottomY - this.arrowSpacing, (byte)1, (byte)0);
      GameCanvas.instance.bufferGraphics.fillRect(this.sideBarWidth + this.bottomBarHeight, bottomY - this.arrowSpacing, this.barSpan, 10);
      GameCanvas.instance.bufferGraphics.setColor(9737364);
      GameCanvas.instance.bufferGraphics.drawLine(this.sideBarWidth + this.arrowSpacing, bottomY - this.arrowSpacing, this.rightX - this.arrowSize, bottomY - this.arrowSpacing);
      GameCanvas.instance.bufferGraphics.drawLine(this.sideBarWidth + this.arrowSize, bottomY - this.arrowSize, this.rightX - this.arrowSpacing, bottomY - this.arrowSize);
      // The left label gets a '*' prefix and the right label a '#' prefix, matching the keys that
      // handleKey accepts on each side.
      if (leftLabel != null) {
         GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "*" + leftLabel, this.sideBarWidth >> 1, bottomY - (this.bottomBarHeight - 3), 17);
      }

      if (centerLabel != null) {
         GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, centerLabel, centerX, bottomY - (this.arrowSpacing - 3), 17);
      }

      if (rightLabel != null) {
         GameCanvas.instance.smallFont.drawString(GameCanvas.instance.bufferGraphics, "#" + rightLabel, GameCanvas.imageWidth - (this.sideBarWidth >> 1), bottomY - 7, 17);
      }

      // The main list shows the logo in the middle of the bar.
      if (this.state == 5) {
         GameCanvas.instance.bufferGraphics.drawImage(instance.logoImage, centerX, bottomY - (this.arrowSpacing - 3), 17);
      }

   }

   /**
    * Choice 1 starts a new game: it prepares the battle, saves to slot 0 and shows the message of
    * state 15. Choice 2 continues: it restores slot 0 and starts play at once.
    */
   private void handleSaveChoice(byte choice) {
      GameCanvas.instance.saveManager.slot = 0;
      if (choice == 1) {
         BattleScreen.instance.battle.prepare((byte)1);
         GameCanvas.instance.saveManager.saveGame(GameCanvas.instance.saveManager.slot);
         this.requestState((byte)15);
         BattleScreen.instance.setState((byte)3);
      } else if (choice == 2) {
         GameCanvas.instance.saveManager.resetGame();
         GameCanvas.instance.saveManager.restoreSlot(0);
         this.requestState((byte)16);
         BattleScreen.instance.setState((byte)3);
      }

   }

   /**
    * Converts digit keys to game actions: '2' is UP, '8' is DOWN, '4' is LEFT, '6' is RIGHT, and
    * '5', '*' and code -6 are FIRE. Other keys keep the device mapping. Then it acts on the
    * current state.
    */
   public final void handleKey(int keyCode) {
      if (this.inputEnabled) {
         int gameAction = GameCanvas.instance.getGameAction(keyCode);
         if (keyCode == 50) {
            gameAction = 1;
         } else if (keyCode == 56) {
            gameAction = 6;
         } else if (keyCode != 53 && keyCode != -6 && keyCode != 42) {
            if (keyCode == 52) {
               gameAction = 2;
            } else if (keyCode == 54) {
               gameAction = 5;
            }
         } else {
            gameAction = 8;
         }

         boolean confirmed;
         switch(this.state) {
         case 3:
            // Code -7 or '#' closes the application; the switch below still runs for the same key.
            if (keyCode == -7 || keyCode == 35) {
               GameCanvas.instance.midlet.destroyApp(false);
            }

            switch(gameAction) {
            case 1:
               if (this.cursor > 0) {
                  --this.cursor;
               } else {
                  this.cursor = (byte)(Strings.titleItems.length - 1);
               }
               break;
            case 6:
               if (this.cursor < Strings.titleItems.length - 1) {
                  ++this.cursor;
               } else {
                  this.cursor = 0;
               }
               break;
            case 8:
               // Loads the string set for the chosen entry and passes the same index to
               // Battle.select before the logos start.
               new Strings().load(this.cursor);
               Battle.select((int)this.cursor);
               this.requestState((byte)1);
               break;
            default:
               break;
            }
            break;
         case 5:
         case 8:
         case 13:
            // With cheats on in the pause menu, '0' sets battle flag 49, flushes the battle and
            // resumes play. Handling then continues with the same key.
            if (keyCode == 48 && this.state == 13 && BattleScreen.instance.cheatsOn) {
               BattleScreen.instance.battle.setFlag((short)49, true);
               BattleScreen.instance.battle.flush();
               this.pauseMenuOpen = false;
               GameCanvas.instance.setState((byte)1);
            }

            if (keyCode == -7 || keyCode == 35) {
               switch(this.state) {
               case 5:
                  this.savedCursor = this.cursor;
                  this.requestState((byte)12);
                  break;
               case 8:
                  if (!this.gameMode) {
                     // Cursor returns to the entry that opened the settings: index 2 with a save
                     // (2 + 6 = 8) or 1 without (1 + 7 = 8).
                     this.cursor = (byte)(this.hasSave ? 2 : 1);
                     GameCanvas.instance.saveManager.saveOptions();
                     this.requestState((byte)5);
                  } else {
                     // Entry 2 of the pause menu opens the settings.
                     this.cursor = 2;
                     GameCanvas.instance.saveManager.saveOptions();
                     this.requestState((byte)13);
                  }
                  break;
               case 13:
                  this.pauseMenuOpen = false;
                  GameCanvas.instance.setState((byte)1);
                  break;
               default:
                  break;
               }
            }

            confirmed = false;
            // In the settings, code -6 or '*' leaves like the back key unless entry 1 is selected.
            // In that case it is treated as a confirmed FIRE, which is the only way to open the
            // reset prompt.
            if (this.state == 8 && (keyCode == -6 || keyCode == 42)) {
               if (this.cursor != 1) {
                  if (!this.gameMode) {
                     this.cursor = (byte)(this.hasSave ? 2 : 1);
                     GameCanvas.instance.saveManager.saveOptions();
                     this.requestState((byte)5);
                     return;
                  }

                  this.cursor = 2;
                  GameCanvas.instance.saveManager.saveOptions();
                  this.requestState((byte)13);
                  return;
               }

               confirmed = true;
               gameAction = 8;
            }

            switch(gameAction) {
            case 1:
               // One-item lists keep their cursor. Otherwise UP wraps from the first item to the
               // last.
               if (this.currentItems.length != 1) {
                  this.cursor = (byte)(this.cursor > 0 ? this.cursor - 1 : this.currentItems.length - 1);
                  if (this.cursor < 0) {
                     this.cursor = 0;
                  }

                  this.frameCounter = 0;
               }
               break;
            case 2:
            case 5:
               // LEFT or RIGHT on the first settings item flips the sound flag, then plays a beep
               // when it is now on and pauses sound when it is now off.
               if (this.state == 8 && this.cursor == 0) {
                  SaveManager saveManager = GameCanvas.instance.saveManager;
                  if (saveManager.soundOn = !saveManager.soundOn) {
                     GameCanvas.instance.saveManager.playBeep();
                  } else {
                     GameCanvas.instance.saveManager.pauseSound();
                  }
               }
               break;
            case 6:
               if (this.currentItems.length != 1) {
                  // DOWN wraps from the last item to the first.
                  this.cursor = (byte)((this.cursor + 1) % this.currentItems.length);
                  this.frameCounter = 0;
               }
               break;
            case 8:
               switch(this.state) {
               case 5:
                  // With a save, entry 0 continues, entry 1 asks before starting over, and later
                  // entries open state cursor + 6. Without a save, entry 0 starts a new game and
                  // later entries open state cursor + 7.
                  if (this.hasSave) {
                     if (this.cursor != 0 && this.cursor != 1) {
                        this.savedCursor = this.cursor;
                        this.requestState((byte)(this.cursor + 6));
                        break;
                     }

                     if (this.cursor == 0) {
                        this.handleSaveChoice((byte)2);
                        break;
                     }

                     this.savedCursor = this.cursor;
                     this.requestState((byte)7);
                     break;
                  }

                  if (this.cursor != 0) {
                     this.savedCursor = this.cursor;
                     this.requestState((byte)(this.cursor + 7));
                     break;
                  }

                  this.handleSaveChoice((byte)1);
                  break;
               case 8:
                  if (this.cursor == 1 && confirmed) {
                     this.savedCursor = this.cursor;
                     this.requestState((byte)17);
                  }
                  break;
               case 13:
                  // Pause entries: 0 resumes, 1 opens panel 14, 2 the sound setting, 3 panel 10,
                  // and 4 the quit prompt.
                  switch(this.cursor) {
                  case 0:
                     this.pauseMenuOpen = false;
                     GameCanvas.instance.setState((byte)1);
                     break;
                  case 1:
                     this.requestState((byte)14);
                     break;
                  case 2:
                     this.requestState((byte)8);
                     break;
                  case 3:
                     this.requestState((byte)10);
                     break;
                  case 4:
                     this.requestState((byte)12);
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            return;
         case 7:
         case 12:
         case 17:
            confirmed = false;
            // Prompts answer only to the two soft sides: code -7 or '#' means no (cursor 1), and
            // code -6 or '*' means yes (cursor 0). Any other key returns without effect.
            if (keyCode != -7 && keyCode != 35) {
               if (keyCode == -6 || keyCode == 42) {
                  confirmed = true;
                  this.cursor = 0;
                  gameAction = 8;
               }
            } else {
               confirmed = true;
               this.cursor = 1;
               gameAction = 8;
            }

            switch(gameAction) {
            case 8:
               if (!confirmed) {
                  return;
               }

               // After any answer, later visits to state 4 no longer play the intro sound.
               this.introPlaying = false;
               if (this.cursor == 0) {
                  switch(this.state) {
                  case 7:
                     // Starting over deletes the existing save first.
                     if (this.hasSave) {
                        this.hasSave = false;
                        GameCanvas.instance.saveManager.deleteSlot(0);
                     }

                     this.handleSaveChoice((byte)1);
                     break;
                  case 12:
                     // Quitting from the menu closes the application. During play it stops the
                     // battle and reloads the menu.
                     if (!this.gameMode) {
                        GameCanvas.instance.midlet.destroyApp(false);
                        break;
                     }

                     BattleScreen.instance.setState((byte)4);
                     this.pauseMenuOpen = false;
                     this.requestState((byte)4);
                     break;
                  case 17:
                     // Resetting deletes the save and the score record, turns sound back on, and
                     // clears the in-memory tables.
                     GameCanvas.instance.saveManager.deleteSlot(0);
                     GameCanvas.instance.saveManager.deleteTotalScore();
                     GameCanvas.instance.saveManager.soundOn = true;
                     GameCanvas.instance.saveManager.saveOptions();
                     this.initHighScores();
                     this.cursor = this.savedCursor;
                     this.requestState((byte)8);
                     break;
                  default:
                     break;
                  }
                  break;
               }

               switch(this.state) {
               case 7:
                  // With a save, entry 1 is the one that opened this prompt.
                  this.cursor = (byte)(this.hasSave ? 1 : 0);
                  this.requestState((byte)5);
                  break;
               case 12:
                  if (!this.gameMode) {
                     this.cursor = this.savedCursor;
                     this.requestState((byte)5);
                     break;
                  }

                  // Entry 4 of the pause menu is the quit entry.
                  this.cursor = 4;
                  this.requestState((byte)13);
                  break;
               case 17:
                  this.cursor = 1;
                  this.requestState((byte)8);
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            return;
         case 9:
            // Without a result, a table opened from the main list leaves with code -7 or '#' and
            // returns to the high-score entry (3 with a save, 2 without). After a result, code -6
            // or '*' first dismisses the box and then returns to the list.
            if (!this.hasResult) {
               if (this.selectingMain) {
                  if (keyCode != -7 && keyCode != 35) {
                     break;
                  }

                  this.highlight = -1;
                  this.cursor = (byte)(this.hasSave ? 3 : 2);
                  this.requestState((byte)5);
                  return;
               }

               if (keyCode != -6 && keyCode != 42) {
                  break;
               }

               this.highlight = -1;
               this.cursor = this.savedCursor;
               this.requestState((byte)5);
               this.selectingMain = true;
               return;
            }

            if (keyCode != -6 && keyCode != 42) {
               break;
            }

            this.hasResult = false;
            this.selectingMain = false;
            return;
         case 10:
         case 11:
         case 14:
            // key codes are summed; fixed totals unlock hidden options
            if (keyCode == 50 && this.cheatCode != 153 && this.cheatCode != 50) {
               this.cheatCode = 0;
            }

            // A '2' clears the sum unless it is at 50 or 153; when the sum hits 259 or 371 a
            // hidden option turns on and the sum restarts.
            this.cheatCode += keyCode;
            if (this.cheatCode == 259) {
               BattleScreen.instance.cheatsOn = true;
               this.cheatCode = 0;
            }

            if (this.cheatCode == 371) {
               BattleScreen.instance.browsingDialogs = true;
               BattleScreen.instance.battle.reset();
               BattleScreen.instance.showDialog((short)0);
               this.cheatCode = 0;
            }

            // UP and DOWN start scrolling in their direction; update applies it each frame until
            // the key is released.
            if (keyCode != -7 && keyCode != 35) {
               switch(gameAction) {
               case 1:
                  this.scrolling = true;
                  this.cursor = -1;
                  break;
               case 6:
                  this.scrolling = true;
                  this.cursor = 1;
                  break;
               default:
                  break;
               }
               return;
            }

            // Both branches restore the same saved position.
            if (!this.gameMode) {
               if (this.hasSave) {
                  this.cursor = this.savedCursor;
               } else {
                  this.cursor = this.savedCursor;
               }

               this.requestState((byte)5);
               return;
            }

            // Returns to the pause entry that opened the panel: 3 for panel 10 and 1 for panel 14.
            this.cursor = (byte)(this.state != 10 ? 1 : 3);
            this.requestState((byte)13);
            return;
         case 15:
            // Code -6 or '*' dismisses the new-game message and starts play.
            if (keyCode != -6 && keyCode != 42) {
               break;
            }

            this.requestState((byte)16);
            break;
         default:
            break;
         }

      }
   }

   /**
    * Stops text scrolling on any key release in a text panel.
    */
   public final void handleKeyRelease(int keyCode) {
      if (this.state == 10 || this.state == 11 || this.state == 14) {
         this.scrolling = false;
      }

   }

   /**
    * Stage 0 loads the menu background and, on the first call only, creates the sprite loader and
    * battle screen and loads options. Stage 1 loads the title, icons and menu fonts. Exceptions
    * are swallowed, so a failed load leaves that field and any later ones in the stage null.
    */
   private void loadMenuImages(int stage) {
      System.out.println("loadingmenuimage...");

      try {
         switch(stage) {
         case 0:
            this.menuBackground = this.loadImage("menu_ui/maintitle");
            if (GameCanvas.instance.spriteLoader == null) {
               System.out.println("new SpriteManager...");
               GameCanvas.instance.spriteLoader = new SpriteLoader();
               System.out.println("new GD...");
               new BattleScreen();
               System.out.println("loadOption...");
               GameCanvas.instance.saveManager.loadOptions();
            }
            break;
         case 1:
            this.titleImage = this.loadImage("menu_ui/title");
            this.closeIcon = this.loadImage("menu_ui/X_image");
            this.logoImage = this.loadImage("menu_ui/logo");
            FontManager.getInstance();
            this.smallFont = FontManager.getInstance().loadFont("font_small", 5083307);
            this.largeFont = FontManager.getInstance().loadFont("font_large", 5083307);
            break;
         default:
            break;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Drops references held only by the state being left, then calls System.gc.
    */
   private void releaseState(int oldState) {
      switch(oldState) {
      case 1:
         this.logoImages[0] = null;
         break;
      case 2:
         this.logoImages[1] = null;
         this.logoImages[2] = null;
         break;
      case 4:
         this.menuBackground = null;
         this.pauseMenuOpen = false;
         break;
      case 5:
      case 7:
      case 15:
         if (this.currentText != null) {
            this.currentText = null;
         }

         // When the target is state 16 (play starting), the menu fonts and images are dropped too;
         // loading state 4 brings them back.
         if (this.nextState == 16) {
            this.logoImage = null;
            this.smallFont = null;
            this.largeFont = null;
            this.titleImage = null;
         }
         break;
      case 9:
      case 10:
      case 11:
      case 12:
      case 14:
         if (this.currentText != null) {
            this.currentText = null;
         }
         break;
      default:
         break;
      }

      System.gc();
   }

   /**
    * Images are read from the application's resources under /image/ with a .png extension.
    */
   public final Image loadImage(String name) throws IOException {
      return Image.createImage("/image/" + name + ".png");
   }
}
