import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDlet: ends the start-up, plays the menu's song and runs the city as the game screen
 */
public final class House extends GameMIDlet {
   /** Resources: the glyph sheet, its metrics and the menu song */
   private static final int FONT_IMAGE = 1, FONT_METRICS = 2, SONG = 3;

   /** Values of the four piece types */
   public static final int[] pieceValues = { 20, 60, 150, 400 };

   /** Progress of the city's loading */
   public static final LoadingBar loadingBar = new LoadingBar();

   private static ImageFont font;
   private static int fontLanguage = -1;
   private static final Random random = new Random();
   private static Image popupIcon;
   private static int popupY;

   private boolean cityLoaded, cityInitialized, leavePending, songOn;
   private Command backCommand;

   /** Percentage of the loading bar; stopped when the game is paused while loading */
   public static final class LoadingBar {
      int percent;
      boolean stopped;

      public final void reset() {
         percent = 0;
         stopped = false;
      }
   }

   /**
    * The font of the chosen language: the glyph sheet, or the fallback Font
    */
   public static final ImageFont getFont() {
      // Setting 2 is the language, so the glyph sheet and its metrics are reloaded whenever it
      // changes.
      if (font == null || fontLanguage != SettingsStore.getSetting(2)) {
         fontLanguage = SettingsStore.getSetting(2);
         font = new ImageFont(StringResources.loadImage(FONT_IMAGE),
               new DataInputStream(new ByteArrayInputStream(StringResources.readResource(FONT_METRICS))),
               Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      }
      return font;
   }

   /**
    * Breaks text into lines no wider than maxWidth; the two characters \n break a line
    */
   public static final String[] wrapText(String text, ImageFont font, int maxWidth) {
      Vector lines = new Vector();
      int start = 0;
      // Uses <= so text ending in the marker gets an empty last line, and empty text gives one
      // empty line.
      while (start <= text.length()) {
         // The marker is the two characters backslash and n, not a newline.
         int end = text.indexOf("\\n", start);
         if (end < 0) {
            end = text.length();
         }
         String line = "";
         int pos = start;
         while (pos < end) {
            int space = text.indexOf(' ', pos);
            // A word also stops at the marker, so it never runs into the next line.
            if (space < 0 || space > end) {
               space = end;
            }
            String word = text.substring(pos, space);
            // The first word of a line is always kept, so one word wider than maxWidth stays whole
            // on its own line.
            if (line.length() > 0 && font.stringWidth(line + " " + word) > maxWidth) {
               lines.addElement(line);
               line = word;
            } else {
               line = line.length() > 0 ? line + " " + word : word;
            }
            pos = space + 1;
         }
         lines.addElement(line);
         // Skips both characters of the marker. For "a\\nb" the lines are "a" then "b".
         start = end + 2;
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Shows a popup panel over the city, with an optional icon above it
    */
   public static final void showPopup(String text, String title, Image icon) {
      popupIcon = icon;
      // The panel drops by the icon's height so the icon fits above it. A 24-pixel icon puts the
      // panel top at 64.
      popupY = icon == null ? 40 : 40 + icon.getHeight();
      // Leaves 8 pixels at each side and 48 below.
      DialogUi.drawPanel(8, popupY, screenWidth - 16, screenHeight - popupY - 48, 0xFF, 0, new int[] { -1, -1, -1 });
      // The title and the text are joined by the same two-character marker, so the title becomes
      // the first line.
      DialogUi.setText(title == null ? text : title + "\\n" + text);
   }

   /**
    * Scrolls the popup: -1 up, 1 down, 0 OK
    * @return whether the popup is done: down past its end, or OK
    */
   public static final boolean scrollPopup(int direction) {
      // Down closes the popup only once DialogUi allows dismissal; until then it scrolls.
      if (direction == 0 || (direction > 0 && DialogUi.canDismiss())) {
         DialogUi.closeDialog();
         return true;
      }
      DialogUi.moveCursor(direction);
      return false;
   }

   public static final void paintPopup(Graphics g) {
      DialogUi.paint(g);
      if (popupIcon != null) {
         // The BOTTOM anchor puts the icon's lower edge on the panel's top edge.
         g.drawImage(popupIcon, screenWidth / 2, popupY, Graphics.HCENTER | Graphics.BOTTOM);
      }
   }

   /**
    * Draws the loading bar
    * @return false when loading must stop
    */
   public static final boolean setLoadingProgress(int percent) {
      loadingBar.percent = percent;
      getInstance().repaintNow();
      // onPause sets stopped, and only reset() clears it again.
      return !loadingBar.stopped;
   }

   public static final int random(int n) {
      // Gives 0 to n-1. Random.nextInt throws IllegalArgumentException when n is 0 or less.
      return random.nextInt(n);
   }

   // -------------------------------------------------------------------------
   // GameMIDlet
   // -------------------------------------------------------------------------

   protected void initialize() {
   }

   protected void loadGame() {
   }

   protected void onPause() {
      // Clearing songOn lets refreshMenu start the song again after a resume, if music is on.
      loadingBar.stopped = true;
      songOn = false;
   }

   protected void onExit() {
   }

   protected void onEnterMenu() {
   }

   protected void onExitGame() {
   }

   /** The start-up ends after the music question */
   protected boolean runFrame(int deltaTime, int totalTime) {
      return false;
   }

   protected void paintGame(Graphics g) {
   }

   /** Clears the screen behind the menu's dialogs */
   protected void paintOverlay(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   protected void updateGame(int deltaTime, int totalTime) {
   }

   /** Runs the script's reset record, and plays the song while the menu shows and music is on */
   protected void refreshMenu() {
      // initializeCity runs at most once, so a reset before the first Play still initializes the
      // city before its data is reset.
      if (SettingsStore.getScreenMode() == 3) {
         initializeCity();
         CityScreen.resetData();
         menuScreen.navigate(1);
      }
      // A value of 0 in setting 3 means music on.
      boolean on = SettingsStore.getSetting(3) == 0;
      // The song starts only when the setting changes, so refreshing the menu again does not
      // restart it.
      if (on != songOn) {
         songOn = on;
         music.setEnabled(on);
         music.play(SONG, -1);
      }
   }

   /** The score tables: the city, with its coins */
   public int[][] getTables() {
      return new int[][] { { 24, 25 } };
   }

   public String getText(int table, int column, int value) {
      // Table and column are ignored. A value of 150 gives "150 coins".
      return StringResources.getFormattedString(26, new String[] { "" + value });
   }

   // -------------------------------------------------------------------------
   // The city as the game screen
   // -------------------------------------------------------------------------

   /** The run loop switches to the city */
   public void exit() {
      // With songOn false, the next refreshMenu starts the menu song again.
      songOn = false;
      music.halt();
      // cityLoaded is cleared so update loads the city's resources again and paint shows the
      // loading bar.
      cityLoaded = leavePending = false;
      // A new command each time. handleCommand matches it by identity, and leaveCity clears this
      // same one.
      backCommand = new Command(StringResources.getString(7), Command.BACK, 1);
      canvas.setSoftKey(backCommand, null);
   }

   public void enter() {
   }

   private void initializeCity() {
      if (!cityInitialized) {
         CityScreen.initialize();
         cityInitialized = true;
      }
   }

   public void update(int frameDeltaMs, int totalTimeMs) {
      // Back only sets a flag. The city is left here, at the start of a frame, before anything
      // else updates.
      if (leavePending) {
         leaveCity();
         return;
      }
      if (!cityLoaded) {
         // Until loading returns true nothing else runs and paint shows the loading bar.
         if (!(cityLoaded = CityScreen.loadResources())) {
            return;
         }
         // The city is initialized once, but started on every entry.
         initializeCity();
         CityScreen.start();
      }
      CityScreen.update(frameDeltaMs, frameDeltaMs);
      if (CityScreen.isFinished()) {
         // Folds the selection into types 1 to 4, so 5 gives 1 and 6 gives 2.
         int type = (CityScreen.getSelectedPiece() - 1) % 4 + 1;
         // With the cheat the piece costs 0. The last argument is 0, 1 or 2.
         CityScreen.placePiece(type, CityScreen.isCheatingEnabled() ? 0 : pieceValues[type - 1], random(3));
      }
   }

   /** Back to the high scores when the city changed, else to the menu */
   private void leaveCity() {
      // Both flags are cleared before the resources are freed, so paint and update stop using the
      // city.
      leavePending = cityLoaded = false;
      canvas.clearSoftKey(backCommand);
      CityScreen.freeResources();
      if (CityScreen.hasDataChanged()) {
         // Table 0, with the coins as its only column.
         highScoreScreen.submitScore(0, new int[] { CityScreen.getCoins() }, null);
         SettingsStore.setScreenMode(2);
      } else {
         menuScreen.navigate(2);
      }
   }

   public void paint(Graphics g, boolean clear) {
      if (cityLoaded) {
         CityScreen.paint(g, clear);
         return;
      }
      // Leaves 20 pixels at each side.
      int barWidth = screenWidth - 40;
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.drawRect(20, screenHeight / 2 - 5, barWidth, 10);
      // The fill sits 2 pixels inside the frame. On a 240-pixel screen the bar is 200 wide, so 50%
      // fills 98 pixels.
      g.fillRect(22, screenHeight / 2 - 3, (barWidth - 3) * loadingBar.percent / 100, 7);
   }

   public void onKey(int keyCode, int gameAction) {
      if (cityLoaded) {
         // Keys are ignored while the city is loading.
         CityScreen.keyPressed(keyCode, gameAction);
      }
   }

   public void handleCommand(Command c) {
      if (c == backCommand) {
         leavePending = true;
      }
   }
}
