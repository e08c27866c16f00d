/*
 * Drives a game's front-end menus: it loads menu art, a string table and two wrapped text bodies
 * from "/lng.bin", then shows one screen at a time as a vertical list whose rows come from
 * menuItems. update(keys) handles one key per frame. It moves the highlighted entry, changes the
 * value of an option entry in an expandable row below it, commits choices through setScreen, and
 * eases the row height and the result panel toward their targets. paint draws whatever state
 * update left behind: the background and logo, then the list, the initials entry or the result
 * text, then the bar and any open panel. Option values live in the static settings array and are
 * persisted through RecordStorage. load() must run before paint or update, and only the canvas
 * constructor supplies the listener that setScreen and update call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageMenu {
   private boolean loaded = false;
   /**
    * Shared by all instances: it is set when a value row returns to 0, or when the down key lands
    * on text entries of screen 5, and the text-page cases of drawItemValue then force cursor back
    * to page 0.
    */
   private static boolean resetCursor = true;
   /**
    * Third entry of short_messages.bin, read once in the static initializer and appended to every
    * result message.
    */
   private static final String shortHint;
   /**
    * Created in load(); fonts 0 and 1 are loaded and unloaded explicitly, and index 2 is the small
    * body-text font used for wrapping and panels.
    */
   public static Font2[] fonts;
   /**
    * Shared font selector that the drawing and layout code overwrites before it measures;
    * drawItemValue reads its current value (1, as left by drawMenu) for the clip's half-line
    * before switching fonts.
    */
   protected static int fontIndex = -1;
   private String[] labels;
   private String[] wrappedLines;
   private String[] wrappedHints;
   /**
    * One row per screen id; each entry is both an index into labels and, when confirmed, the
    * screen id passed to setScreen. For option entries 7 to 17 the row's length is the number of
    * values, so cursor ranges from 0 to length minus 1.
    */
   private int[][] menuItems;
   private boolean showText = true;
   /**
    * Value index of the open option row, for example the track number, the volume step or the text
    * page.
    */
   private int cursor = 0;
   // stored option values, indexed by menu entry id minus 7
   private static int[] settings;
   /**
    * Row of menuItems being listed; -1 means nothing is shown and 6 means quitting.
    */
   private int screenId;
   /**
    * Entry currently highlighted and drawn with font 1; it only follows selection once the value
    * row has finished animating.
    */
   private int itemIndex = -1;
   private int itemCount;
   private MainCanvas listener;
   private Image logoImage;
   private SpriteSheet arrows;
   private Image bgImage;
   public Image barImage;
   private Image roosterImage;
   private Image roosterSelectImage;
   private Image lockerImage;
   private int logoX;
   private int logoY;
   private int scrollX;
   private int scrollLeft;
   private int scrollRight;
   private int scrollSpeed = 3;
   private int bgRepeat;
   private int frameTick;
   private int arrowFrame;
   /**
    * Animated height of the open value row; update halves its distance to targetHeight each frame.
    */
   private int currentHeight;
   private int targetHeight;
   /**
    * Menu entry id under the highlight, which decides how the value row is laid out and which
    * settings slot the cursor is written to.
    */
   private int currentScreen;
   private int previousScreen;
   private int selection;
   private boolean moved;
   private int playerIndex;
   private Image playerImage;
   /**
    * Stored value to load into cursor when the next entry is committed; -1 means keep cursor as it
    * is.
    */
   private int pendingCursor;
   /**
    * Text lines per page for the about and hint screens, computed in load().
    */
   private int linesPerPage;
   private int textWidth;
   private char[] initials;
   /**
    * Which of the three initials the arrows edit, from 0 to 2.
    */
   private int initialIndex;
   private String[] messageLines;
   private int score;
   private int bestMinutes;
   private int bestSeconds;
   private int bestMillis;
   private int place;
   private int resultTrack;
   private boolean arcadeMode;
   private String[] infoLines;
   private Timer record;
   private int unlockedTracks;
   private int panelWidth;
   private int panelHeight;
   /**
    * True from the moment a result message is built until the first fire press, which closes the
    * panel instead of acting on the menu.
    */
   private boolean messageReady;
   /**
    * While false the result panel is drawn and animated, and fire presses do not act on the menu.
    */
   private boolean panelSettled;
   /**
    * The panel's width and height ease toward these; both are set to 0 to close it.
    */
   private int panelTargetWidth;
   private int panelTargetHeight;
   private SpriteSheet extraMessage;
   private int[] extraValues;
   private String[] extraLines;
   private boolean lockerVisible;
   private Image trackPreview;

   /**
    * Slot 3 is entry 10 minus 7, the music volume entry.
    */
   public static final int getMusicLevel() {
      return settings[3];
   }

   /**
    * Slot 2 is entry 9 minus 7, the sound entry.
    */
   public static final int getSound() {
      return settings[2];
   }

   public static final int getAutoThrottle() {
      return settings[5];
   }

   public static final int getSlowMotion() {
      return settings[6];
   }

   /**
    * Value 0 means slow motion is on; the byte written to record slot 4 therefore equals value,
    * and the static initializer reads it back into slot 6.
    */
   public static final void setSlowMotion(int value) {
      settings[6] = value;
      RaceTrack.slowMotion = value == 0;
      RecordStorage.writeByte(4, (byte)(RaceTrack.slowMotion ? 0 : 1));
   }

   /**
    * Value 0 turns auto throttle on, and record slot 3 stores 0 for on and 1 for off, matching
    * what the static initializer loads into slot 5.
    */
   public static final void setAutoThrottle(int value) {
      settings[5] = value;
      Rider.autoThrottle = value == 0;
      RecordStorage.writeByte(3, (byte)(Rider.autoThrottle ? 0 : 1));
   }

   public static final void setVibration(int value) {
      settings[4] = value;
      RecordStorage.setVibration(value);
   }

   public static final void setSound(int value) {
      settings[2] = value;
      RecordStorage.setSoundFlag(value);
   }

   public static final void setMusicLevel(int value) {
      settings[3] = value;
      RecordStorage.setMusicVolume(value);
   }

   /**
    * Sets up the same defaults as the canvas constructor, but no listener; screenId stays 0 and
    * unlockedTracks stays 0.
    */
   public MessageMenu() {
      this.currentHeight = this.targetHeight = 0;
      this.currentScreen = this.previousScreen = -1;
      this.moved = false;
      this.playerIndex = 0;
      this.pendingCursor = -1;
      this.initials = new char[]{'A', 'A', 'A'};
      this.initialIndex = 0;
      this.score = 1000;
      this.bestMinutes = 1;
      this.bestSeconds = 23;
      this.bestMillis = 50;
      this.resultTrack = 0;
      this.arcadeMode = false;
      this.infoLines = new String[3];
      this.record = new Timer();
      this.messageReady = false;
      this.panelSettled = true;
      this.extraMessage = null;
      this.extraValues = null;
      this.extraLines = null;
      this.lockerVisible = false;
      this.trackPreview = null;
   }

   /**
    * screenId -1 makes the first update() switch to screen 0 and return without handling keys;
    * unlockedTracks is read from storage once, and only a won race increments it afterwards.
    */
   public MessageMenu(MainCanvas canvas) {
      this.currentHeight = this.targetHeight = 0;
      this.currentScreen = this.previousScreen = -1;
      this.moved = false;
      this.playerIndex = 0;
      this.pendingCursor = -1;
      this.initials = new char[]{'A', 'A', 'A'};
      this.initialIndex = 0;
      this.score = 1000;
      this.bestMinutes = 1;
      this.bestSeconds = 23;
      this.bestMillis = 50;
      this.resultTrack = 0;
      this.arcadeMode = false;
      this.infoLines = new String[3];
      this.record = new Timer();
      this.messageReady = false;
      this.panelSettled = true;
      this.extraMessage = null;
      this.extraValues = null;
      this.extraLines = null;
      this.lockerVisible = false;
      this.trackPreview = null;
      this.listener = canvas;
      this.screenId = -1;
      this.unlockedTracks = RecordStorage.getUnlockedTracks();
   }

   /**
    * Guarded by loaded, so repeated calls do nothing until unload() clears the flag. The reads
    * from lng.bin must stay in this order: string table, about text, hint text.
    */
   public final void load() {
      if (!this.loaded) {
         ResourceLoader.settleMemory();
         Thread.yield();
         int linePages = 0;
         int hintPages = 0;
         Thread.yield();
         Image arrowImage = ResourceLoader.loadImage("menu_arrows");
         // The arrow strip holds six frames side by side: frames 0 to 2 point left and frames 3 to
         // 5 point right, as the arrow drawing methods use them.
         this.arrows = new SpriteSheet(arrowImage, arrowImage.getWidth() / 6, arrowImage.getHeight());
         Thread.yield();
         this.logoImage = ResourceLoader.loadImage("menu_logo");
         Thread.yield();
         // Centres the logo on the 240-pixel-wide screen.
         this.logoX = (240 - this.logoImage.getWidth()) / 2;
         this.logoY = 0;
         this.bgImage = ResourceLoader.loadImage("menu_bg");
         this.scrollX = 0;
         this.scrollLeft = this.scrollX - this.bgImage.getWidth();
         this.scrollRight = this.scrollX + this.bgImage.getWidth();
         this.barImage = ResourceLoader.loadImage("menu_bar");
         // Ceiling of 260 divided by the tile height, for example a height of 100 gives 2 plus 1,
         // so 3 tiles.
         this.bgRepeat = 260 / this.bgImage.getHeight();
         if (260 % this.bgImage.getHeight() > 0) {
            ++this.bgRepeat;
         }

         Thread.yield();
         this.roosterImage = ResourceLoader.loadImage("rooster");
         Thread.yield();
         this.roosterSelectImage = ResourceLoader.loadImage("rooster_select");
         Thread.yield();
         this.lockerImage = ResourceLoader.loadImage("locker");
         Thread.yield();
         Thread.yield();
         this.playerImage = ResourceLoader.loadSplitImage("player", Rider.colorNames[this.playerIndex]);
         Thread.yield();

         try {
            InputStream resourceStream = "".getClass().getResourceAsStream("/lng.bin");
            DataInputStream dataStream = new DataInputStream(resourceStream);
            this.labels = ResourceLoader.readStrings(dataStream);
            // Width left after room for six arrow tiles and a margin, for example tiles 20 wide
            // give 240 minus 120 minus 15, which is 105.
            this.textWidth = 240 - this.arrows.getTileWidth() * 6 - 15;
            fonts = ResourceLoader.createFonts();
            fonts[0].load();
            fonts[1].load();
            fontIndex = 2;
            // Font 2 is selected before wrapping because wrapText measures with the font index
            // passed in.
            this.wrappedLines = this.wrapText(this.textWidth, this.readString(dataStream), fontIndex);
            // Uses about 60 percent of the 260-pixel height, less three lines. For example, a line
            // height of 13 gives 260 / 13 = 20, then 20 * 6 / 10 - 3 = 9 lines.
            this.linesPerPage = 260 / fonts[fontIndex].lineHeight * 6 / 10 - 3;
            // Ceiling division, for example 20 lines at 9 per page give 2 plus 1, so 3 pages; the
            // page count becomes the length of row 16.
            linePages = this.wrappedLines.length / this.linesPerPage;
            if (this.wrappedLines.length % this.linesPerPage > 0) {
               ++linePages;
            }

            this.wrappedHints = this.wrapText(this.textWidth, this.readString(dataStream), fontIndex);
            hintPages = this.wrappedHints.length / this.linesPerPage;
            if (this.wrappedHints.length % this.linesPerPage > 0) {
               ++hintPages;
            }

            resourceStream.close();
            dataStream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         Thread.yield();
         // Row index equals screen id. Rows 7, 16 and 17 take their sizes from the track count and
         // page counts, row 8 holds three riders, and row 10 holds ten volume steps. Row 25 holds
         // only 0, so confirming initials returns to screen 0. The empty rows make setScreen give
         // itemIndex -1.
         this.menuItems = new int[][]{{1, 2, 3, 4, 5, 6}, {7, 8, 15, 23, 0}, {7, 8, 15, 23, 0}, {9, 11, 0}, {12, 13, 14, 0}, {16, 17, 0}, new int[0], new int[RaceTrack.getTrackCount()], new int[3], {18, 19}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {18, 19}, {18, 19}, {18, 19}, {20, 21, 22}, {2, 3, 4}, new int[linePages], new int[hintPages], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {0}, {25}};
         ResourceLoader.settleMemory();
         this.loaded = true;
      }

   }

   /**
    * Releases what load() created so that load() can rebuild it later; settings, fonts and
    * shortHint are static and stay in place.
    */
   public final void unload() {
      if (this.loaded) {
         fonts[0].unload();
         fonts[1].unload();
         this.menuItems = null;
         this.arrows.release();
         this.arrows = null;
         this.logoImage = null;
         this.bgImage = null;
         this.barImage = null;
         this.roosterSelectImage = null;
         this.roosterImage = null;
         this.playerImage = null;
         this.labels = null;
         this.lockerImage = null;
         this.wrappedLines = null;
         this.wrappedHints = null;
         this.messageLines = null;
         this.loaded = false;
         ResourceLoader.settleMemory();
      }

   }

   // Splits text into lines no wider than maxWidth; '|' forces a line break.
   private final String[] wrapText(int maxWidth, String text, int font) {
      // Scans characters and keeps the current line, its pixel width and the position of its last
      // space. A break happens on '|', or once the width has reached maxWidth before the next
      // character is added, so a line can overrun by one character. On a break, text up to the
      // last space is emitted and the rest starts the next line; without a space, the whole line
      // is emitted.
      int lineWidth = 0;
      int length = text.length();
      String line = "";
      int breakAt = 0;
      int lineLength = 0;
      boolean justBroken = false;
      Vector lines = new Vector();

      for(int index = 0; index < length; ++index) {
         char ch;
         // A '|' met right after a width break, while the new line is still empty, is swallowed,
         // so a width break and a forced break never produce a blank line.
         if ((ch = text.charAt(index)) == '|' && justBroken && line.length() == 0) {
            justBroken = false;
         } else {
            justBroken = false;
            if (ch == '|' || lineWidth >= maxWidth) {
               if (breakAt != 0) {
                  lines.addElement(line.substring(0, breakAt).trim());
                  if (breakAt < line.length() - 1) {
                     // Keeps the text after the space and measures it again, because lineWidth
                     // must describe the carried-over part.
                     line = line.substring(breakAt + 1);
                     lineWidth = fonts[font].measure(line);
                     lineLength = line.length();
                  } else {
                     line = "";
                     lineWidth = 0;
                     lineLength = 0;
                  }

                  breakAt = 0;
               } else {
                  lines.addElement(line);
                  line = "";
                  lineWidth = 0;
                  lineLength = 0;
               }

               justBroken = true;
            }

            if (ch == ' ') {
               // Records where the space will go in line; a 0 means no space, because spaces at
               // the start of a line are never stored.
               breakAt = lineLength;
            }

            // Skips the '|' itself and leading spaces. For example "x | y" yields "x" and then
            // "y", since the space after '|' falls on an empty line.
            if (ch != '|' && (ch != ' ' || line.length() > 0)) {
               lineWidth += fonts[font].charWidth(ch);
               line = new StringBuffer(String.valueOf(line)).append(ch).toString();
               ++lineLength;
            }
         }
      }

      // Emits the last partial line unless it is blank.
      if ((line = line.trim()).length() != 0) {
         lines.addElement(line);
      }

      String[] result = new String[lines.size()];
      int size = lines.size();

      for(int index = 0; index < size; ++index) {
         result[index] = (String)lines.elementAt(index);
      }

      return result;
   }

   /**
    * Reads a signed 16-bit character count followed by one unsigned byte for each character, so
    * only character codes 0 to 255 can be represented.
    */
   public final String readString(DataInputStream stream) {
      char[] result = null;

      try {
         char[] chars = new char[stream.readShort()];

         for(int index = 0; index < chars.length; ++index) {
            chars[index] = (char)stream.readUnsignedByte();
         }

         result = chars;
      } catch (IOException e) {
         e.printStackTrace();
      }

      return new String(result);
   }

   public final int getPlayerIndex() {
      return this.playerIndex;
   }

   /**
    * Draws the result pop-up centred on the point (120, 130), the middle of the 240 by 260 area,
    * at the panel's current animated size, so it grows and shrinks with animatePanel.
    */
   public final void drawPanel(Graphics g, String[] lines, SpriteSheet icons, int[] frames, String[] extra) {
      int left = 120 - this.panelWidth / 2;
      int top = 130 - this.panelHeight / 2;
      g.setClip(left - 5, top - 5, this.panelWidth + 10, this.panelHeight + 10);
      g.setColor(408675);
      // The outer rounded rectangle is drawn first and is slightly larger, leaving a border round
      // the inner fill; the corner arcs scale to one fifth of the panel size.
      g.fillRoundRect(left - 6, top - 3, this.panelWidth + 9, this.panelHeight + 6, this.panelWidth / 5, this.panelHeight / 5);
      g.setColor(15856113);
      g.fillRoundRect(left - 3, top, this.panelWidth + 6, this.panelHeight, this.panelWidth / 5, this.panelHeight / 5);
      int panelLeft = left;
      int width = this.panelWidth;
      int font = fontIndex = 2;
      int lineHeight = fonts[font].lineHeight;
      int count = lines.length;

      for(int index = 0; index < count; ++index) {
         // The first line sits one line height below the panel top, and each line is centred on x
         // = 120 (anchor 1).
         top += lineHeight;
         fonts[font].drawText(g, lines[index].toUpperCase(), 120, top, 1);
      }

      int y = top + lineHeight;
      int x;
      if (icons != null) {
         // Centres the icon row using a spacing of 4/3 of a tile. For example, with 24-pixel tiles
         // and 3 icons the spacing is 32 and the row starts 48 pixels left of the centre.
         x = panelLeft + width / 2 - icons.getTileWidth() * 4 / 3 * frames.length / 2;

         for(int index = 0; index < frames.length; ++index) {
            icons.drawFrame(g, x, y, frames[index]);
            x += icons.getTileWidth() * 4 / 3;
         }

         y += icons.getTileHeight();
      }

      if (extra != null) {
         x = extra.length;

         for(int index = 0; index < x; ++index) {
            y += lineHeight;
            fonts[font].drawText(g, extra[index].toUpperCase(), 120, y, 1);
         }
      }

   }

   /**
    * Halves each gap to its target until it is within one pixel. For example, a width of 0 heading
    * for 200 goes 100, 150, 175, 187, 193, 196, 198 and stops at 199. The panel only counts as
    * settled after it has shrunk to a size of 1 or less, not when it reaches a nonzero target.
    */
   public final void animatePanel() {
      if (this.panelWidth < this.panelTargetWidth - 1 || this.panelWidth > this.panelTargetWidth + 1) {
         this.panelWidth = (this.panelWidth + this.panelTargetWidth) / 2;
      }

      if (this.panelHeight < this.panelTargetHeight - 1 || this.panelHeight > this.panelTargetHeight + 1) {
         this.panelHeight = (this.panelHeight + this.panelTargetHeight) / 2;
      }

      this.panelSettled = this.panelWidth <= 1 && this.panelHeight <= 1;
   }

   public final void paint(Graphics g) {
      // Resets the clip, because drawPanel and drawItemValue leave narrower clips behind.
      g.setClip(0, 0, 240, 260);
      this.drawBackground(g);
      switch(this.screenId) {
      // Screens -1 and 6 show only the background and logo, with no bar or panel.
      case -1:
      case 6:
         return;
      case 25:
         this.drawInitials(g);
         break;
      case 26:
         try {
            this.drawResultMessage(g);
            break;
         } catch (Exception e) {
            e.printStackTrace();
            break;
         }
      default:
         try {
            this.drawMenu(g);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // The bar sits on the bottom edge and is drawn after the content, so it covers any list text
      // that reaches that far.
      if (this.barImage != null) {
         g.drawImage(this.barImage, 0, 260 - this.barImage.getHeight(), 0);
      }

      // The panel is painted last, over everything; showText hides it at once on dismissal even
      // though its size keeps shrinking.
      if (!this.panelSettled && this.showText) {
         try {
            this.drawPanel(g, this.messageLines, this.extraMessage, this.extraValues, this.extraLines);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   private final void drawInitials(Graphics g) {
      fontIndex = 1;
      int lineHeight = fonts[fontIndex].lineHeight;
      int roosterWidth = this.roosterImage.getWidth();
      // Centres vertically the block made of two text lines and the rooster image.
      int y = (260 - this.roosterImage.getHeight() - 2 * lineHeight) / 2;
      String title;
      if (this.arcadeMode) {
         title = "NEW BEST SCORE";
      } else {
         title = "NEW BEST TIME";
      }

      fonts[fontIndex].drawText(g, title, 120, y, 1);
      fonts[fontIndex].drawText(g, "INSERT INITIALS", 120, y += lineHeight, 1);
      int left = (240 - roosterWidth) / 2;
      g.drawImage(this.roosterImage, left, y += lineHeight, 0);
      // The letters sit 3/8 of the way down the rooster image, at a quarter, a half and three
      // quarters of its width.
      y += 3 * this.roosterImage.getHeight() / 8;
      int x = left + roosterWidth / 4;
      int selectWidth = this.roosterSelectImage.getWidth();
      int selectHeight = this.roosterSelectImage.getHeight();
      lineHeight = fonts[fontIndex].lineHeight;
      int font = fontIndex = 0;

      for(int index = 0; index < 3; ++index) {
         if (index == this.initialIndex) {
            // The highlight image is centred on the letter being edited.
            g.drawImage(this.roosterSelectImage, x - selectWidth / 2, y - selectHeight / 2, 0);
         }

         String letter = String.valueOf(this.initials[index]);
         fonts[font].drawText(g, letter, x, y - lineHeight / 2, 1);
         x += roosterWidth / 4;
      }

   }

   private final void drawResultMessage(Graphics g) {
      String[] lines = this.messageLines;
      int count = lines.length;
      int font = fontIndex = 2;
      int lineHeight = fonts[font].lineHeight;
      // Centres the block of lines vertically, and each line horizontally by its measured width.
      int top = (260 - count * lineHeight) / 2;

      for(int index = 0; index < count; ++index) {
         int x = (240 - fonts[font].measure(lines[index])) / 2;
         fonts[font].drawText(g, lines[index].toUpperCase(), x, top + index * lineHeight, 0);
      }

   }

   public final void drawBackground(Graphics g) {
      g.drawImage(this.bgImage, 0, 0, 0);
      this.logoY = 8;
      g.drawImage(this.logoImage, this.logoX, this.logoY, 0);
   }

   public final void drawMenu(Graphics g) {
      // Centres the list in the space below the logo. Rows are spaced 2/3 of a font-0 line apart,
      // and the open value row adds currentHeight. For example, with the logo 60 high, 5 items, a
      // line height of 18 and a closed row, the list is 60 high and starts at 60 + (200 - 60) / 2
      // + 5 = 135.
      int y = 0 + this.logoImage.getHeight();
      fontIndex = 0;
      y += (260 - y - (fonts[fontIndex].lineHeight * this.itemCount * 2 / 3 + this.currentHeight)) / 2 + 5;
      // Moves the list down 10 pixels when the track entry shows track 2 or 3.
      if (this.currentScreen == 7 && (this.cursor == 2 || this.cursor == 3)) {
         y += 10;
      }

      int index;
      String label;
      for(index = 0; index < this.itemIndex; ++index) {
         label = this.labels[this.menuItems[this.screenId][index]].toUpperCase();
         fonts[fontIndex].drawText(g, label, 120, y, 1);
         y = y + fonts[fontIndex].lineHeight * 2 / 3;
      }

      // The highlighted entry is drawn with font 1; the entries around it use font 0.
      label = this.labels[this.menuItems[this.screenId][this.itemIndex]].toUpperCase();
      fontIndex = 1;
      if (this.itemCount == 1) {
         fonts[fontIndex].drawText(g, label, 120, y, 1);
      } else {
         fonts[fontIndex].drawText(g, label, 120, y, 1);
         y += fonts[fontIndex].lineHeight * 2 / 3;
      }

      // The value row opens under the highlighted entry only for option entries above 6, and never
      // for the play entry 23.
      if (this.currentHeight > 0 && this.currentScreen != 23 && this.currentScreen > 6) {
         this.drawItemValue(g, y);
         y += this.currentHeight;
      }

      fontIndex = 0;

      for(index = this.itemIndex + 1; index < this.itemCount; ++index) {
         String text = this.labels[this.menuItems[this.screenId][index]].toUpperCase();
         fonts[fontIndex].drawText(g, text, 120, y, 1);
         y = y + fonts[fontIndex].lineHeight * 2 / 3;
      }

   }

   /**
    * Clips to the open height, so the value's content is revealed as currentHeight grows. Each
    * case draws its content and sets centerX, valueWidth and arrowOffset, which place the arrows
    * to the left and right of the content.
    */
   private final void drawItemValue(Graphics g, int y) {
      int centerX = 0;
      int valueWidth = 0;
      int arrowOffset = 0;
      int halfLine = fonts[fontIndex].lineHeight / 2;
      g.setClip(0, y - halfLine, 240, this.currentHeight + halfLine / 2);
      switch(this.currentScreen) {
      case -1:
      case 6:
         return;
      case 7: {
         Image preview = this.trackPreview;
         centerX = 120;
         // Anchor 17 is HCENTER plus TOP in MIDP, so the preview hangs centred below y.
         g.drawImage(preview, 120, y, 17);
         if (this.lockerVisible) {
            // The lock image is centred over the preview while the selected track is locked.
            g.drawImage(this.lockerImage, 120, y + preview.getHeight() / 2 - this.lockerImage.getHeight() / 2, 17);
         }

         int infoY = y + preview.getHeight();
         fontIndex = 2;

         for(int index = 0; index < 3; ++index) {
            fonts[fontIndex].drawText(g, this.infoLines[index], 120, infoY + index * fonts[2].lineHeight, 1);
         }

         valueWidth = preview.getWidth() + 10;
         arrowOffset = this.currentHeight / 2;
         break;
      }
      case 8:
         centerX = 120;
         // Places the rider image at the bottom of the open area, 2 pixels above its edge.
         y += this.currentHeight - this.playerImage.getHeight() - 2;
         g.drawImage(this.playerImage, 120, y, 17);
         valueWidth = this.playerImage.getWidth() + 10;
         arrowOffset = this.currentHeight / 2;
         break;
      case 9:
      case 11:
      case 12:
      case 13:
      case 14: {
         // Options with named values show the label of the value at cursor, for example entry 18
         // or 19 for rows {18, 19}.
         String value = this.labels[this.menuItems[this.currentScreen][this.cursor]].toUpperCase();
         fontIndex = 1;
         centerX = 120;
         fonts[fontIndex].drawText(g, value, 120, y, 1);
         valueWidth = fonts[fontIndex].measure(value) + 10;
         arrowOffset = fonts[fontIndex].lineHeight / 2;
         break;
      }
      case 10: {
         String value = String.valueOf(Music.musicVolume);
         // At volume 1 the cursor is pinned at 0 and the left arrows are hidden below.
         if (Music.musicVolume == 1) {
            this.cursor = 0;
         }

         fontIndex = 1;
         centerX = 120;
         fonts[fontIndex].drawText(g, value, 120, y, 1);
         valueWidth = fonts[fontIndex].measure(value) + 10;
         arrowOffset = fonts[fontIndex].lineHeight / 2;
         break;
      }
      case 15: {
         String value = String.valueOf(RaceTrack.lapCount);
         fontIndex = 1;
         centerX = 120;
         fonts[fontIndex].drawText(g, value, 120, y, 1);
         valueWidth = fonts[fontIndex].measure(value) + 10;
         arrowOffset = fonts[fontIndex].lineHeight / 2;
         break;
      }
      case 16: {
         fontIndex = 2;
         if (resetCursor) {
            this.cursor = 0;
         }

         // cursor is the page number. The loop shows up to linesPerPage lines, starting at cursor
         // * linesPerPage, and fewer on the last page.
         int first = this.cursor * this.linesPerPage;

         for(int index = first; index < first + Math.min(this.linesPerPage, this.wrappedLines.length - this.cursor * this.linesPerPage); ++index) {
            try {
               fonts[fontIndex].drawText(g, this.wrappedLines[index].toUpperCase(), 120, y + (index - first) * fonts[fontIndex].lineHeight + 6, 1);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         arrowOffset = this.currentHeight / 2 - fonts[fontIndex].lineHeight / 2;
         valueWidth = this.textWidth + 10 + 4;
         centerX = 120;
         break;
      }
      case 17: {
         fontIndex = 2;
         if (resetCursor) {
            this.cursor = 0;
         }

         int first = this.cursor * this.linesPerPage;

         for(int index = first; index < first + Math.min(this.linesPerPage, this.wrappedHints.length - this.cursor * this.linesPerPage); ++index) {
            try {
               fonts[fontIndex].drawText(g, this.wrappedHints[index], 120, y + (index - first) * fonts[fontIndex].lineHeight + 6, 1);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         arrowOffset = this.currentHeight / 2 - fonts[fontIndex].lineHeight / 2;
         valueWidth = this.textWidth + 10 + 4;
         centerX = 120;
         break;
      }
      default:
         break;
      }

      // Left arrows appear when a lower value exists. On the volume screen this depends on the
      // volume rather than cursor, so they show unless the volume is 1.
      if ((this.currentScreen != 10 || Music.musicVolume != 1) && (this.cursor > 0 || this.currentScreen == 10)) {
         this.drawLeftArrows(g, centerX - (valueWidth >> 1), y + arrowOffset);
      }

      // Right arrows appear unless cursor is the last value of the row or, on the volume screen,
      // the music level is already 10.
      if (this.cursor < this.menuItems[this.currentScreen].length - 1 && (this.currentScreen != 10 || getMusicLevel() != 10)) {
         this.drawRightArrows(g, centerX + (valueWidth >> 1), y + arrowOffset);
      }

      g.setClip(0, 0, 240, 260);
   }

   private final void drawLeftArrows(Graphics g, int x, int y) {
      for(int index = 0; index < 3; ++index) {
         // Draws three arrows stepping leftwards by 2/3 of a tile. Each one's frame is offset by
         // its position plus arrowFrame modulo 3, so the animation ripples along the row as
         // arrowFrame cycles.
         this.arrows.drawFrame(g, x - this.arrows.getTileWidth() * index * 2 / 3 - this.arrows.getTileWidth(), y - this.arrows.getTileHeight() / 2, (3 - index + this.arrowFrame) % 3);
      }

   }

   private final void drawRightArrows(Graphics g, int x, int y) {
      for(int index = 0; index < 3; ++index) {
         // Same ripple as the left arrows, using frames 3 to 5 and stepping rightwards from x.
         this.arrows.drawFrame(g, x + this.arrows.getTileWidth() * index * 2 / 3, y - this.arrows.getTileHeight() / 2, 3 + (3 - index + this.arrowFrame) % 3);
      }

   }

   /**
    * Stores the race outcome for screens 26 and 25 to use; place 1 counts as a win in simulator
    * mode.
    */
   public final void showResult(int track, int place, int minutes, int seconds, int millis, int score) {
      this.resultTrack = track;
      this.place = place;
      this.bestMinutes = minutes;
      this.bestSeconds = seconds;
      this.bestMillis = millis;
      this.score = score;
      this.setScreen(26);
   }

   /**
    * Switches screens. Most cases only reset the list and remember the previous screen, while some
    * ids act instead. 1 and 2 choose simulator or arcade mode, 24 goes back, 6 quits and 23 starts
    * a race. 25 checks for a record, and 26 builds the result message. The shared tail after the
    * switch sets itemCount, itemIndex and selection from the new row.
    */
   public final void setScreen(int screen) {
      switch(screen) {
      case 1:
         this.arcadeMode = false;
         this.listener.setArcadeMode(false);
         break;
      case 2:
         this.arcadeMode = true;
         this.listener.setArcadeMode(true);
         break;
      case 24:
         // back to the previous screen
         screen = this.previousScreen;
         break;
      default:
         break;
      case 6:
         // Waits half a second, clears the screen through setScreen(-1), stops the music and asks
         // the canvas to quit, returning before the shared tail runs.
         ResourceLoader.sleep(500L);
         this.setScreen(-1);
         Music.stop();
         this.listener.quit();
         return;
      case 23:
         try {
            // On success the menu goes blank (-1) while the race runs; any Exception or Error
            // returns to the screen that was shown before.
            this.listener.beginPlaying(this.arcadeMode);
            this.screenId = -1;
            this.itemIndex = -1;
            this.selection = -1;
            return;
         } catch (Exception e) {
            e.printStackTrace();
            screen = this.previousScreen;
            break;
         } catch (Error e) {
            e.printStackTrace();
            screen = this.previousScreen;
            break;
         }
      case 25:
         boolean isRecord = true;
         // In arcade mode a score counts only if it beats the stored score strictly.
         if (this.arcadeMode) {
            RecordStorage.loadHighScore(this.resultTrack, this.record);
            if (this.score <= this.record.getScore()) {
               isRecord = false;
            }
         } else {
            // Times are compared by minutes, then seconds, then hundredths (millis / 10), and only
            // a strictly faster time is a record. For example, against a stored 1:23.45, 1:23 with
            // 449 millis gives 44, which is a record, while 450 gives 45 and is not.
            RecordStorage.loadBestTime(this.resultTrack, this.record);
            if (this.bestMinutes > this.record.getMinutes()) {
               isRecord = false;
            } else if (this.bestMinutes == this.record.getMinutes()) {
               if (this.bestSeconds > this.record.getSeconds()) {
                  isRecord = false;
               } else if (this.bestSeconds == this.record.getSeconds()) {
                  if (this.bestMillis / 10 >= this.record.getCentis()) {
                     isRecord = false;
                  }
               }
            }
         }

         // Without a record the initials screen is skipped and the main menu, screen 0, is shown.
         if (!isRecord) {
            this.setScreen(0);
            return;
         }
         break;
      case 26:
         fontIndex = 2;
         this.messageLines = null;
         StringBuffer text = new StringBuffer();
         this.extraMessage = null;
         this.extraValues = null;
         this.extraLines = null;
         if (this.arcadeMode) {
            // Arcade text: messages 0 and 1 surround the score, and when the score is above 0 an
            // entry is added from index 2 on, chosen with nextRandom.
            String[] messages = ResourceLoader.readStrings("arcade_messages.bin");
            text.append(messages[0]);
            text.append(" ");
            text.append(this.score);
            text.append(" ");
            text.append(messages[1]);
            if (this.score > 0) {
               text.append(" | ");
               text.append(messages[2 + ResourceLoader.nextRandom(messages.length - 2)]);
            }
         } else if (this.place == 1) {
            String[] messages = ResourceLoader.readStrings("simulator_win_messages.bin");
            text.append(messages[1 + ResourceLoader.nextRandom(messages.length - 1)]);
            // Unlocks the next track only when the track just won is the furthest one unlocked.
            // For example, unlockedTracks 1 and a win on track 0 give 1 <= 1, so it becomes 2 and
            // is saved.
            if (this.unlockedTracks <= this.resultTrack + 1) {
               ++this.unlockedTracks;
               RecordStorage.setUnlockedTracks(this.unlockedTracks);
               text.append(" | ");
               text.append(messages[0]);
               this.extraMessage = Bubble.getLogoSprite();
               StringBuffer bonusText = new StringBuffer();
               // The new bonus types for this track start after all the types introduced by
               // earlier tracks; their sprite frames and names fill the panel's icon row and extra
               // lines.
               int firstBonus = Bubble.typesBefore(this.resultTrack);
               int bonusCount = Bubble.newTypesPerTrack[this.resultTrack];
               this.extraValues = new int[bonusCount];

               for(int index = 0; index < bonusCount; ++index) {
                  this.extraValues[index] = Bubble.typeOrder[firstBonus + index];
                  bonusText.append(Bubble.bonusNames[Bubble.typeOrder[firstBonus + index]]);
                  bonusText.append(" | ");
               }

               Bubble.setUnlockedTypes(firstBonus + bonusCount);
               bonusText.append(shortHint);
               this.extraLines = this.wrapText(this.textWidth, bonusText.toString(), fontIndex);
            }
         } else {
            String[] messages = ResourceLoader.readStrings("simulator_lose_messages.bin");
            text.append(messages[1 + ResourceLoader.nextRandom(messages.length - 1)]);
            text.append(" | ");
            text.append(messages[0]);
         }

         // shortHint is added to the main text only when there are no bonus lines, which already
         // end with it.
         if (this.extraLines == null) {
            text.append(" | ");
            text.append(shortHint);
         }

         // The panel is as wide as the text area plus five arrow tiles, and text wraps 8 pixels
         // narrower. The height allows one blank line beyond the text, plus the icons, plus the
         // extra lines with their own spare line.
         this.panelTargetWidth = this.textWidth + this.arrows.getTileWidth() * 5;
         this.messageLines = this.wrapText(this.panelTargetWidth - 8, text.toString(), fontIndex);
         this.messageReady = true;
         this.panelSettled = false;
         this.showText = true;
         this.panelTargetHeight = (this.messageLines.length + 1) * fonts[fontIndex].lineHeight;
         if (this.extraMessage != null) {
            this.panelTargetHeight += this.extraMessage.getTileHeight();
         }

         if (this.extraLines != null) {
            this.panelTargetHeight += (this.extraLines.length + 1) * fonts[fontIndex].lineHeight;
         }

         // The panel is shown over the initials check, so a record still leads to initials entry,
         // and otherwise the menu appears under the panel.
         this.setScreen(25);
         return;
      }

      // Every switch that reaches this point records the old screen, which is what screen 24 and a
      // failed race start return to.
      this.previousScreen = this.screenId;
      this.screenId = screen;
      if (this.screenId != -1 && this.screenId != 6) {
         this.itemCount = this.menuItems[this.screenId].length;
      } else {
         this.itemCount = 0;
      }

      if (this.itemCount > 0) {
         this.itemIndex = 0;
         this.selection = 0;
      } else {
         // Empty rows leave no highlight; drawMenu and update expect a valid itemIndex only on
         // screens with entries.
         this.itemIndex = this.selection = -1;
      }

   }

   /**
    * One call is one frame. It handles at most one key, commits selection changes once the value
    * row is at rest, then advances the height easing, the arrow animation and the panel animation.
    */
   public final void update(int keys) {
      switch(this.screenId) {
      case -1:
         // Falls through into the return of case 6, so the first frame only opens screen 0.
         this.setScreen(0);
      case 6:
         return;
      default:
         this.scrollX += this.scrollSpeed;
         if (this.scrollX >= 240) {
            this.scrollX = this.scrollLeft;
         }

         this.scrollLeft = this.scrollX - this.bgImage.getWidth();
         this.scrollRight = this.scrollX + this.bgImage.getWidth();
         if (this.scrollRight >= 240) {
            this.scrollRight = this.scrollLeft;
            this.scrollLeft = this.scrollX;
            this.scrollX -= this.bgImage.getWidth();
         }

         // only one key is handled per update, in this priority order
         int key = 0x8000;
         if ((keys & 4) != 0) {
            key = 4;
         } else if ((keys & 8) != 0) {
            key = 8;
         } else if ((keys & 16) != 0) {
            key = 16;
         } else if ((keys & 1) != 0) {
            key = 1;
         } else if ((keys & 2) != 0) {
            key = 2;
         }

         int settingIndex;
         switch(key) {
         case 1:
            if (this.screenId == 25) {
               if (this.initialIndex > 0) {
                  --this.initialIndex;
               }
               return;
            } else if (this.targetHeight > 0 && this.cursor > 0 && this.currentHeight == this.targetHeight) {
               --this.cursor;
               if (this.cursor == 0) {
                  resetCursor = true;
               }

               this.moved = true;
               // Tells onValueChanged which way to move the volume on screen 10.
               Music.volumeStep = -1;
               this.onValueChanged(this.currentScreen);
            }
            break;
         case 2:
            if (this.screenId == 25) {
               if (this.initialIndex < 2) {
                  ++this.initialIndex;
               }
               return;
            } else if (this.targetHeight > 0 && this.cursor < this.menuItems[this.currentScreen].length - 1 && this.currentHeight == this.targetHeight) {
               ++this.cursor;
               resetCursor = false;
               this.moved = true;
               Music.volumeStep = 1;
               this.onValueChanged(this.currentScreen);
            }
            break;
         case 4:
            if (this.screenId == 25) {
               if (this.initials[this.initialIndex] > 'A') {
                  --this.initials[this.initialIndex];
               } else {
                  this.initials[this.initialIndex] = 'Z';
               }
               return;
            } else {
               // On screen 3 the entry at index 1 is skipped while Music.sound is 1, by stepping
               // one extra position.
               if (this.screenId == 3 && this.itemIndex == 2 && Music.sound == 1) {
                  --this.selection;
               }

               // On screens 1 and 2, while the chosen track is locked, moving up from the entry at
               // index 4 skips index 3, the play entry.
               if ((this.screenId == 2 || this.screenId == 1) && this.itemIndex == 4 && this.lockerVisible) {
                  --this.selection;
               }

               if (this.selection > 0) {
                  --this.selection;
                  this.moved = true;
                  // When the new entry is an option (id minus 7 falls inside settings), its stored
                  // value is queued so the row opens on the current setting. The text entries of
                  // screen 5 always open on page 0 instead.
                  if ((settingIndex = this.menuItems[this.screenId][this.selection] - 7) >= 0 && settingIndex <= settings.length - 1) {
                     if (this.screenId == 5) {
                        this.pendingCursor = 0;
                        break;
                     }

                     this.pendingCursor = settings[settingIndex];
                  }
               }
            }
            break;
         case 8:
            if (this.screenId == 5 && (this.itemIndex == 0 || this.itemIndex == 1)) {
               resetCursor = true;
            }

            if (this.screenId == 25) {
               if (this.initials[this.initialIndex] < 'Z') {
                  ++this.initials[this.initialIndex];
               } else {
                  this.initials[this.initialIndex] = 'A';
               }
               return;
            } else {
               if (this.screenId == 3 && this.itemIndex == 0 && Music.sound == 1) {
                  ++this.selection;
               }

               // Moving down from index 2 on screens 1 and 2 skips the locked play entry at index
               // 3 in the same way.
               if ((this.screenId == 2 || this.screenId == 1) && this.itemIndex == 2 && this.selection != 4 && this.lockerVisible) {
                  ++this.selection;
               }

               if (this.selection < this.itemCount - 1) {
                  ++this.selection;
                  this.moved = true;
                  if ((settingIndex = this.menuItems[this.screenId][this.selection] - 7) >= 0 && settingIndex <= settings.length - 1) {
                     if (this.screenId == 5) {
                        this.pendingCursor = 0;
                        break;
                     }

                     this.pendingCursor = settings[settingIndex];
                  }
               }
            }
            break;
         case 16:
            // The first confirm after a result only starts closing the panel; later presses act
            // once the panel has shrunk and counts as settled.
            if (this.messageReady) {
               this.messageReady = false;
               this.showText = false;
               this.panelTargetWidth = this.panelTargetHeight = 0;
            } else if (this.panelSettled) {
               if (this.screenId == 25) {
                  // On the initials screen, the three letters and the score or time are written to
                  // the record for resultTrack before moving on.
                  this.record.setLabel(new StringBuffer().append(this.initials[0]).append(this.initials[1]).append(this.initials[2]).toString());
                  if (this.arcadeMode) {
                     this.record.setScore(this.score);
                     RecordStorage.saveHighScore(this.resultTrack, this.record);
                  } else {
                     this.record.setMinutes(this.bestMinutes);
                     this.record.setSeconds(this.bestSeconds);
                     this.record.setCentis(this.bestMillis / 10);
                     RecordStorage.saveBestTime(this.resultTrack, this.record);
                  }
               }

               // Confirming works only on an entry with no open value row and no move pending, and
               // the play entry is ignored while its track is locked.
               if (this.itemIndex >= 0 && this.targetHeight == 0 && !this.moved) {
                  if (this.menuItems[this.screenId][this.itemIndex] != 23 || !this.lockerVisible) {
                     this.setScreen(this.menuItems[this.screenId][this.itemIndex]);
                  }

                  // Forces the commit block below to run on the new screen, which opens its first
                  // entry's value row if it has one.
                  this.moved = true;
                  if (this.itemIndex >= 0) {
                     if ((settingIndex = this.menuItems[this.screenId][this.itemIndex] - 7) >= 0 && settingIndex < settings.length) {
                        if (this.screenId == 5) {
                           this.pendingCursor = 0;
                           break;
                        }

                        this.cursor = settings[settingIndex];
                     }
                  }
               }
            }
            break;
         default:
            break;
         }

         // Commits the pending selection only when the row height has settled, so the list never
         // changes while a row is opening or closing.
         if (this.currentHeight == this.targetHeight && this.selection > -1 && this.moved || this.currentScreen == 0) {
            this.itemIndex = this.selection;
            this.currentScreen = this.menuItems[this.screenId][this.itemIndex];
            if (this.pendingCursor >= 0) {
               this.cursor = this.pendingCursor;
               this.pendingCursor = -1;
            }

            if (this.moved) {
               switch(this.currentScreen) {
               case 7:
                  this.listener.startRenderThread();
                  // The render thread is started around the preview fetch and stopped afterwards;
                  // a missing image becomes a 1 by 1 image so the layout still works.
                  this.trackPreview = this.listener.getTrackImage(this.cursor);
                  this.lockerVisible = false;
                  // Arcade mode locks one more track than simulator mode. For example, with
                  // unlockedTracks 2, simulator allows tracks 0 and 1 while arcade allows only
                  // track 0.
                  if (this.arcadeMode) {
                     if (this.cursor >= this.unlockedTracks - 1) {
                        this.lockerVisible = true;
                     }
                  } else if (this.cursor >= this.unlockedTracks) {
                     this.lockerVisible = true;
                  }

                  if (this.trackPreview == null) {
                     this.trackPreview = Image.createImage(1, 1);
                  }

                  fontIndex = 2;
                  // Leaves room for the preview and three text lines: the name, the length and the
                  // stored record.
                  this.targetHeight = this.trackPreview.getHeight() + 3 * fonts[fontIndex].lineHeight;
                  if (this.arcadeMode) {
                     RecordStorage.loadHighScore(this.cursor, this.record);
                  } else {
                     RecordStorage.loadBestTime(this.cursor, this.record);
                  }

                  this.infoLines[0] = RaceTrack.getTrackName(this.cursor);
                  this.infoLines[1] = RaceTrack.getTrackLength();
                  this.infoLines[2] = this.record.toString();
                  this.listener.stopRenderThread();
                  break;
               case 8:
                  fontIndex = 2;
                  // The rider sprite is reloaded only when the chosen colour changes.
                  if (this.playerIndex != this.cursor) {
                     this.playerIndex = this.cursor;
                     this.playerImage = ResourceLoader.loadSplitImage("player", Rider.colorNames[this.playerIndex]);
                  }

                  this.targetHeight = this.playerImage.getHeight() + fonts[fontIndex].lineHeight / 2;
                  break;
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
                  fontIndex = 0;
                  this.targetHeight = fonts[fontIndex].lineHeight * 2 / 3;
                  break;
               case 16:
                  // A page needs as many body lines as it shows, at least 2/3 of a font-1 line,
                  // plus a 6-pixel margin. For example, 20 lines at 9 per page on page 2 leave 2
                  // lines.
                  this.targetHeight = Math.max(Math.min(this.linesPerPage, this.wrappedLines.length - this.linesPerPage * this.cursor) * fonts[2].lineHeight, fonts[1].lineHeight * 2 / 3) + 6;
                  break;
               case 17:
                  this.targetHeight = Math.max(Math.min(this.linesPerPage, this.wrappedHints.length - this.linesPerPage * this.cursor) * fonts[2].lineHeight, fonts[1].lineHeight * 2 / 3) + 6;
                  break;
               default:
                  // Other entries have no value row: it collapses, and clearing moved keeps the
                  // settings write below from running.
                  this.currentHeight = this.targetHeight = 0;
                  this.moved = false;
               }

               if (this.moved) {
                  // Slots 0 to 10 match entries 7 to 17, which is why settings has eleven
                  // elements.
                  settings[this.currentScreen - 7] = this.cursor;
                  this.moved = false;
               }
            }
         }

         if (this.currentHeight < this.targetHeight && this.currentScreen != 0) {
            // Halving alone would stop one pixel short (for example, target 40 goes 20, 30, 35,
            // 37, 38, 39), so the height is snapped to the target. Shrinking reaches 0 through
            // integer division.
            this.currentHeight = (this.targetHeight + this.currentHeight) / 2;
            if (this.currentHeight == this.targetHeight - 1) {
               this.currentHeight = this.targetHeight;
            }
         } else if (this.currentHeight > this.targetHeight) {
            this.currentHeight = (this.targetHeight + this.currentHeight) / 2;
         }

         ++this.frameTick;
         // The arrow animation advances one frame every three updates and cycles through frames 0
         // to 2.
         if (this.frameTick == 3) {
            ++this.arrowFrame;
            this.arrowFrame %= 3;
            this.frameTick = 0;
         }

         if (!this.panelSettled) {
            this.animatePanel();
         }
      }

   }

   /**
    * Applies the new cursor value of the open row to the game and to storage. In the two-value
    * rows, label 18 maps to stored value 0.
    */
   private final void onValueChanged(int screen) {
      switch(screen) {
      case 9:
         if (this.menuItems[this.currentScreen][this.cursor] == 18) {
            Music.startTrack(0, 0, 0);
            setSound(0);
         } else {
            Music.startTrack(1, 0, 1);
            setSound(1);
         }
         break;
      case 10:
         // Volume moves by the step set by the key, and cursor is kept at volume minus 1, so
         // volumes 1 to 10 match the ten entries of row 10.
         Music.musicVolume += Music.volumeStep;
         this.cursor = Music.musicVolume - 1;
         setMusicLevel(Music.musicVolume);
         Music.setVolume(Music.musicVolume);
         break;
      case 11:
         if (this.menuItems[this.currentScreen][this.cursor] == 18) {
            Music.vibration = 0;
            setVibration(0);
         } else {
            Music.vibration = 1;
            setVibration(1);
         }
         break;
      case 12:
         Rider.autoThrottle = this.menuItems[this.currentScreen][this.cursor] == 18;
         setAutoThrottle(Rider.autoThrottle ? 0 : 1);
         break;
      case 13:
         RaceTrack.slowMotion = this.menuItems[this.currentScreen][this.cursor] == 18;
         setSlowMotion(RaceTrack.slowMotion ? 0 : 1);
         break;
      case 14:
         RaceTrack.difficulty = this.cursor;
         // Difficulty uses settings slot 7 and record byte 5, which the static initializer reads
         // back.
         settings[7] = RaceTrack.difficulty;
         RecordStorage.writeByte(5, (byte)RaceTrack.difficulty);
         break;
      case 15:
         // Lap count is cursor plus 2, so the first value means 2 laps; nothing is written to
         // storage here.
         RaceTrack.lapCount = this.cursor + 2;
      }

   }

   static {
      // Slots 2 to 7 start from stored sound, music, vibration, auto throttle, slow motion and
      // difficulty; the remaining slots start at 0.
      settings = new int[]{0, 0, RecordStorage.getSoundFlag(), RecordStorage.getMusicVolume(), RecordStorage.getVibration(), RecordStorage.readByte(3), RecordStorage.readByte(4), RecordStorage.readByte(5), 0, 0, 0};
      String[] messages = ResourceLoader.readStrings("short_messages.bin");
      shortHint = messages[2];
   }
}
