/*
 * Base MIDlet that runs the game on its own thread: the constructor builds the canvas, music
 * player, menu scene and high score screen and reads the saved locale index, and startApp calls
 * the subclass hooks and starts run(). Each loop pass works out a smoothed frame time. While
 * gameActive is set it steps the start-up sequence in updateState (locale list, music question,
 * then runFrame each frame). Otherwise it drives the GameScreen that selectScreen picks from the
 * SettingsStore screen mode. Key and command callbacks either go straight to the current screen or
 * leave a pendingCommand for updateState to use on the game thread. On exit the locale index is
 * written back to the "settings" record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet  implements Runnable, GameScreen {
   public static int screenWidth, screenHeight;
   /**
    * Set by the constructor and returned by getInstance, so it holds the most recently constructed
    * instance.
    */
   private static GameMIDlet instance;
   
   // Startup modes
   private static final int M_INIT = -1;
   /**
    * Modes move from M_INIT to M_SELECT_LOCALE, M_ASK_MUSIC and M_IN_GAME, and updateState returns
    * to M_INIT when runFrame reports the end of the game.
    */
   private static final int M_SPLASH = 0;
   private static final int M_SELECT_LOCALE = 1;
   private static final int M_ASK_MUSIC = 2;
   private static final int M_IN_GAME = 3;
   
   public GameMIDlet() {
      instance = this;
      
      try {
         // Must be allocated before resetTiming, which fills all eight slots.
         frameTimes = new int [8];
         resetTiming();
         canvas = GameFactory.createCanvas();
         
         screenWidth = canvas.getWidth();
         screenHeight = canvas.getHeight();
         
         music = GameFactory.createMusicPlayer();
         // Music stays off until the player accepts it in the music question.
         music.setEnabled(false);
         // Create main menu
         menuScreen = new ScriptScene(canvas);
         
         // Attempt to read settings
         DataInputStream din;
         // openRecord returns null when the record store is missing or unreadable; settingsLoaded
         // then stays false, which makes updateState show the language list.
         if ((din = SettingsStore.openRecord("settings")) != null) {
            // Setting 2 holds the chosen locale index, the same single int that run writes on
            // exit.
            SettingsStore.setSetting(2, din.readInt());
            din.close();
         } else {
            settingsLoaded = false;
         }
         // No write buffer exists yet, so this only closes the reader opened above.
         SettingsStore.closeStreams();
         
         // Load string table
         StringResources.initResources();
         
         // Retrieve locale list
         localeCount = StringResources.getLocales().length;
      
         // If there is only one locale, the language selection is not needed
         if (localeCount == 1) {
            SettingsStore.setCounter(2, 1);
         }
         
         DialogUi.setValues(menuScreen.getValues());
         
         SettingsStore.setCounter(4, 1);
         
         // Create and start the game screen
         highScoreScreen = GameFactory.createHighScoreScreen();
         highScoreScreen.start(this, menuScreen, canvas);
         
         SettingsStore.setCounter(6, 1);
         
         String url = getAppProperty("DChoc-MoreGames-URL");
         if (url != null) {
            // Counter 6 stays 1 unless the application property is present.
            SettingsStore.setCounter(6, 0);
         }

      } catch (Throwable ex) {
         // Any failure during construction is rethrown with only its message text, so the MIDlet
         // cannot be created.
         throw new RuntimeException(ex.toString());
      }
   }
   
   public static final GameMIDlet getInstance() {
      return instance;
   }
   
   private void closeResources() {
      if (!resourcesClosed) {
         StringResources.closeStreams();
         resourcesClosed = true;
      }
   }

   // -------------------------------------------------------------------------
   // MIDlet interface
   // -------------------------------------------------------------------------

   protected final void startApp() {
      try {
         // The platform calls startApp again after pauseApp, and started separates a resume from
         // the first start.
         if (started) {
            // Resume game
            resumeGame();
         } else {
            
            SettingsStore.setCounter(7, 1);
            
            // While gameActive is true, selectScreen returns null, so the run loop steps
            // updateState instead of a GameScreen.
            gameActive = true;
            
            // Initialize game
            initialize();
            // Both subclass hooks run before the canvas is activated and the thread starts, so
            // their state is ready for the first frame.
            loadGame(); 
            
            canvas.midlet = this;
            canvas.setActive(true);
               
            
            // Start game thread
            gameThread = new Thread(this);
            gameThread.start();
            
            started = true;
         }
      } catch (Throwable exn) {
         throw new RuntimeException(exn.toString());
      }
   }
   protected abstract void initialize();
   protected abstract void onPause();
   
   protected final void pauseApp() {
      try {
         music.halt();
         // Pausing in these modes sets musicActive false, and updateState then keeps music off for
         // the rest of the game. This is skipped during the locale and music questions.
         if (gameActive && mode != M_ASK_MUSIC && mode != M_SELECT_LOCALE) {
            musicActive = false;   
            music.setEnabled(false);
         }
         
         // The run loop skips all updates while paused but keeps sleeping and polling
         // exitRequested.
         paused = true;

         onPause();
         
      } catch (Throwable exn) {
      }
   }
   
   protected final void resumeGame() {
      try {
         SettingsStore.running = true;
         
         // Restarting the clock keeps the length of the pause out of totalTime and the frame
         // filter.
         lastFrameMillis = System.currentTimeMillis();
         
         paused = false;
         
         if (mode != M_INIT) {
            DialogUi.moveCursor(0);
         }
         
      } catch (Throwable exn) {
      }
   }
   
   protected final void destroyApp(boolean unconditional) {
      try {
         // destroyRequested keeps run from calling notifyDestroyed while the platform is already
         // destroying the MIDlet.
         destroyRequested = true;
         exitRequested = true;
         if (gameThread != null) {
            // Waits until run has saved the settings and called onExit. The loop checks
            // exitRequested even while paused, so it still ends.
            gameThread.join();
            gameThread = null;
         }
      } catch (Throwable exn) {
      }
   }
   
   private boolean exitRequested, destroyRequested;
   private boolean paused, started, resourcesClosed, forceRepaint;
   /**
    * True only inside repaintNow, so paintFrame ignores repaints the system asks for on its own.
    */
   public boolean painting;
   private Thread gameThread;
   private boolean settingsLoaded = true;
   protected SoftKeyCanvas canvas;
   public int mode = M_INIT;
   private long lastFrameMillis = -1L;
   protected MusicPlayer music;
   protected ScriptScene menuScreen;
   private GameScreen currentScreen;
   protected HighScoreScreen highScoreScreen;
   private int localeCount;
   String chooseLabels[];
   /**
    * musicActive starts true and is cleared only by pausing during the game.
    */
   private boolean gameActive, namesLoaded, musicQuestionShown, musicActive = true;
   
   public final void onKeyPressed(int keyCode) {
      int action;
      try {
         // getGameAction throws for key codes with no mapping; action 0 is used then.
         action = canvas.getGameAction(keyCode);
      } catch (Exception ex) {
         action = 0;
      }
      if (currentScreen != null) {
         currentScreen.onKey(keyCode, action);
      } else if (gameActive) {
         handleMenuKey(keyCode, action);
      }
   }

   public final void onKeyReleased(int keyCode) {
      if (currentScreen != null) {
         canvas.getGameAction(keyCode);
      }
   }

   public final void onKeyRepeated(int keyCode) {
      if (currentScreen != null) {
         canvas.getGameAction(keyCode);
      }
   }

   public final void onCommand(Command c) {
      if (currentScreen != null) {
         currentScreen.handleCommand(c);
      } else if (gameActive) {
         // Stored for updateState, which consumes it on the game thread during the start-up
         // questions.
         pendingCommand = c;
         if (mode == M_IN_GAME) {
            // In game, the subclass gets the command and then a synthetic fire key press through
            // onKey.
            handleCommand(c);
            handleMenuKey(Canvas.KEY_NUM5, Canvas.FIRE);
         }
      }
   }
   
   protected abstract void loadGame();
   protected abstract void onExit();
   
   public final void run() {
      try {
         while (!exitRequested) {
            if (!paused) {
               int deltaTime = measureFrameTime();
               GameScreen nextScreen;
                     
               // enter runs each pass, and selectScreen is asked again afterwards so that a screen
               // mode changed by enter takes effect in the same pass.
               if ((currentScreen = selectScreen()) != null) {
                  currentScreen.enter();
                        
                  if (currentScreen != (nextScreen = selectScreen())) {
                     if (nextScreen != null) {
                        // exit is called on the incoming screen, and timing restarts so that its
                        // first frames do not inherit the old average. If selectScreen returns
                        // null (mode 4), currentScreen becomes null.
                        nextScreen.exit();
                        resetTiming();
                     }
                     currentScreen = nextScreen;
                  } else if (currentScreen == menuScreen) {
                     refreshMenu();
                  }

                  // Rechecked because selectScreen may have requested exit, and pauseApp runs on
                  // another thread.
                  if (!exitRequested && !paused) {
                     if (currentScreen != this) {
                        // The subclass updates the game before any other screen's update. This is
                        // skipped when the MIDlet itself is the current screen.
                        updateGame(deltaTime, totalTime);
                     }
                     currentScreen.update(deltaTime, totalTime);
                     repaintNow();
                  }
               } else if (gameActive) {
                  boolean repaint = updateState(deltaTime, totalTime);

                  if (!exitRequested && !paused && repaint) {
                     repaintNow();
                  }
               }
            }
            
            // The 1 ms sleep makes the loop a polling loop that yields to the UI thread even while
            // paused.
            try {
               // Yield to other threads
               Thread.sleep(1);
            } catch (Exception ex) {
            }
         }
         
         if (exitRequested) {
            music.halt();
            // Store settings record
            DataOutputStream dout = SettingsStore.beginWrite("settings");
            dout.writeInt(SettingsStore.getSetting(2));
            dout.close();

            SettingsStore.closeStreams();

            // Clean up game
            onExit();
            closeResources();

            // notifyDestroyed is called only when the exit came from the game (screen mode 4), not
            // from destroyApp.
            if (!destroyRequested) {
               notifyDestroyed();
            }
         }
      } catch (Throwable exn) {
      }
   }

   public final void repaintNow() {
      painting = true;
      canvas.repaint();
      // serviceRepaints blocks until paint has run, so the painting flag covers exactly this
      // frame's paint.
      canvas.serviceRepaints();
      painting = false;
   }
   
   public final void requestRepaint() {
      forceRepaint = true;
      // forceRepaint reaches the screen's paint as its clear argument, asking for a full redraw.
      repaintNow();
      forceRepaint = false;
   }

   public final void paintFrame(Graphics g) {
      if (!painting) return;
      
      if (currentScreen != null) {
         // The overlay is drawn before the screen's own paint, only while SettingsStore.running is
         // set and only when the screen is not the MIDlet itself.
         if (currentScreen != this && SettingsStore.running) {
            paintOverlay(g);
         }
         currentScreen.paint(g, forceRepaint);
      } else if (gameActive) {

         paintState(g);
         
      }
   }
   
   private void enterMenu() {
      onEnterMenu();
   }
   
   protected abstract void onEnterMenu();
   protected abstract void onExitGame();
   
   /** Runs a frame of the game that follows the start-up questions; false ends it */
   protected abstract boolean runFrame( int deltaTime, int totalTime );
   
   protected abstract void paintGame(Graphics g);
   protected abstract void paintOverlay(Graphics g);
   
   protected abstract void updateGame( int deltaTime, int totalTime );
   protected abstract void refreshMenu();
   
   public abstract int[][] getTables();
   public abstract String getText(int table, int column, int value);
   public abstract void onKey(int keyCode, int gameAction);
   public abstract void handleCommand(Command c);
   
   private void exitGame() {
      onExitGame();
   }
   
   private void handleMenuKey(int keycode, int action) {
      switch (mode) {

         case M_INIT:
            return;

         case M_SPLASH:
            return;

         case M_SELECT_LOCALE:
            // Next language
            if (keycode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
               // The index is bounded and does not wrap. With three locales, pressing down at
               // index 2 does nothing.
               if (SettingsStore.selectedIndex < localeCount - 1) {
                  ++SettingsStore.selectedIndex;
                  DialogUi.moveCursor(1);
                  canvas.clearSoftKey(itemCommand);

                  // The soft key label is the new locale's own string 4, collected in chooseLabels
                  // when the list was built.
                  itemCommand = new Command(chooseLabels[SettingsStore.selectedIndex],
                          Command.OK, 1);
                  canvas.setSoftKey(itemCommand, null);
               }
            } // Previous language
            else if (keycode == Canvas.KEY_NUM2 || action == Canvas.UP) {
               if (SettingsStore.selectedIndex > 0) {
                  --SettingsStore.selectedIndex;

                  DialogUi.moveCursor(-1);
                  canvas.clearSoftKey(itemCommand);

                  itemCommand = new Command(chooseLabels[SettingsStore.selectedIndex], Command.OK, 1);
                  canvas.setSoftKey(itemCommand, null);
               }
            } // Select option
            else if (keycode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
               // Fire only marks the selection; updateState loads and saves the locale on the game
               // thread.
               pendingCommand = itemCommand;
            }   
            return;
         case M_ASK_MUSIC:
            return;
         case M_IN_GAME:
            // Only in M_IN_GAME do keys reach the subclass's onKey.
            onKey(keycode, action);
            
            break;
      }
   }
   
   /**
    * Runs the startup sequence: language selection, music question and game */
   private boolean updateState(int deltaTime, int time) {
      boolean repaint = true;
      DialogUi.moveCursor(0);
      switch (mode) {
         case M_INIT:
            // After entering the menu, the same call moves straight on to the locale step, so no
            // frame is spent in M_INIT.
            enterMenu();
            mode = M_SELECT_LOCALE;
            repaint = updateState(deltaTime, time);
            break;
         case M_SELECT_LOCALE:
            // The list is shown only when no settings record was read and more than one locale
            // exists; otherwise the sequence goes straight to the music question.
            if (!settingsLoaded && localeCount != 1) {
               if (!namesLoaded) {
                  String[] names = StringResources.getLocales();
                  chooseLabels = new String[localeCount];
                  for (int i = 0; i < localeCount; i++) {
                     // Each locale is loaded in turn to read its own string 4. The last one stays
                     // loaded until the chosen locale is loaded on confirmation.
                     StringResources.loadLocale(i);
                     chooseLabels[i] = StringResources.getString(4);
                  }
                  DialogUi.beginList(names.length, null, "", 1, 0, 0, screenWidth, screenHeight, null);
                  for (int i = 0; i < names.length; i++) {
                     DialogUi.addItem(i, null, names[i], 0);
                  }
                  SettingsStore.selectedIndex = StringResources.findLocaleIndex();
                  // findLocaleIndex returns -1 when nothing matches, and the first locale is used
                  // then.
                  if (SettingsStore.selectedIndex == -1) {
                     SettingsStore.selectedIndex = 0;
                  }
                  itemCommand = new Command(chooseLabels[SettingsStore.selectedIndex], Command.OK, 1);
                  canvas.setSoftKey(itemCommand, null);
                  DialogUi.moveCursor(0);
                  namesLoaded = true;
                  // Building the list takes a whole frame; confirmation is checked from the next
                  // frame on.
                  break;
               }
               if (pendingCommand != null) {
                  // Other commands are discarded and the list stays open.
                  if (pendingCommand == itemCommand) {
                     DialogUi.closeDialog();
                     canvas.clearSoftKey(itemCommand);
                     itemCommand = null;
                     StringResources.loadLocale(SettingsStore.selectedIndex);
                     SettingsStore.setSetting(2, SettingsStore.selectedIndex);
                     mode = M_ASK_MUSIC;
                  }
                  pendingCommand = null;
               }
               break;
            }
            mode = M_ASK_MUSIC;
            break;
         case M_ASK_MUSIC:
            // The dialog is built on the first pass only; later passes wait for an answer.
            if (!musicQuestionShown) {
               itemCommand = new Command(StringResources.getString(9), Command.OK, 1);
               cancelCommand = new Command(StringResources.getString(10), Command.CANCEL, 1);
               canvas.setSoftKey(itemCommand, null);
               canvas.setSoftKey(cancelCommand, null);
               Image image = StringResources.loadImage(0);
               DialogUi.openDialog(image, "", 1, 0, 0, screenWidth, screenHeight, null);
               DialogUi.setText(StringResources.getString(11));
               musicQuestionShown = true;
               break;
            }
            if (pendingCommand != null) {
               if (pendingCommand == itemCommand) {
                  // Setting 3 is 0 for music on and 1 for off; it decides at game end whether
                  // music is enabled again. Any other pending command still closes the dialog and
                  // starts the game without changing it.
                  SettingsStore.setSetting(3, 0);
                  if (music != null) {
                     music.setEnabled(true);
                  }
               } else if (pendingCommand == cancelCommand) {
                  SettingsStore.setSetting(3, 1);
                  if (music != null) {
                     music.setEnabled(false);
                  }
               }
               DialogUi.closeDialog();
               canvas.clearSoftKey(itemCommand);
               canvas.clearSoftKey(cancelCommand);
               itemCommand = null;
               cancelCommand = null;
               mode = M_IN_GAME;
            }
            break;
         case M_IN_GAME:
            // Enforced every frame after a pause during the game.
            if (!musicActive) {
               music.setEnabled(false);
            }
            // A false result ends the game. Music comes back if it was on before the pause, the
            // sequence returns to M_INIT, and clearing gameActive with screen mode 0 hands the
            // loop to menuScreen. No repaint follows.
            if (!runFrame(deltaTime, time)) {
               if (!musicActive) {
                  if (SettingsStore.getSetting(3) == 0) {
                     music.setEnabled(true);
                  }
                  musicActive = true;
               }
               exitGame();
               mode = M_INIT;
               gameActive = false;
               repaint = false;
               SettingsStore.setScreenMode(0);
            }
            break;
      }
      return repaint;
   }
   
   private void paintState(Graphics g) {
      switch (mode) {
         case M_SPLASH:
            return;
         case M_SELECT_LOCALE:
            DialogUi.paint(g);
            return;
         case M_ASK_MUSIC:
            DialogUi.paint(g);
            return;
         case M_IN_GAME:
            paintGame(g);
            break;
      }
   }
   
   /** 
    * Command selected by the user */
   private Command pendingCommand;
   private Command itemCommand;
   private Command cancelCommand;
   
   /**
    * Variables for timing and progress measurement */
   private int frameTimes [];
   /**
    * These stay -1 until resetTiming runs in the constructor.
    */
   private int frameIndex = -1, frameTimeSum = -1, totalTime = -1;
   
   
   /**
    * Resets the frame timer and the frame time filter */
   protected final void resetTiming() {
      totalTime = 0;
      
      lastFrameMillis = System.currentTimeMillis();
      
      frameIndex = 0;
      
      // Eight slots of 40 ms give a sum of 320 and an average of 40 ms before any frame is
      // measured.
      for (int i = 0; i < 8; i++) {
         frameTimes [i] = 40;
      }
      
      frameTimeSum = 40 * 8;
   }
   
  
   /**
    * Returns the average frame time of the last eight frames */
   private int measureFrameTime() {
      long currentMillis = System.currentTimeMillis();
      
      int ms = (int) (currentMillis - lastFrameMillis);
      
      // totalTime takes the unclamped delta, while the filter uses the clamped one.
      totalTime += ms;
      
      lastFrameMillis = currentMillis;
      
      // Clamping limits the effect of one long frame. Seven 40 ms frames and one 700 ms frame
      // average (280 + 500) / 8 = 97.
      if (ms > 500) {
         ms = 500;
      }
      
      // Use a circular buffer to get a filtered window
      frameTimeSum -= frameTimes [frameIndex];
      
      frameTimeSum += ms;
      
      frameTimes [frameIndex] = ms;
      
      // The mask wraps the index in 0..7, which requires the buffer length of exactly eight.
      frameIndex = (frameIndex + 1) & 7;
      
      // Shifting right by 3 divides the sum by eight.
      return frameTimeSum >> 3;
   }
   
   private GameScreen selectScreen() {
      if (gameActive) {
         return null;
      }
      
      // Modes 3, 6 and any unlisted value keep the current screen. The initial screen mode 5
      // therefore selects nothing until a screen has been chosen.
      switch (SettingsStore.getScreenMode()) {
         case 0:
            return menuScreen;
         case 1:
            return this;
         case 2:
            return highScoreScreen;
         case 6:
            return currentScreen;
         case 3:
            return currentScreen;

         case 4:
            // Mode 4 ends the run loop; run then saves the settings and calls onExit.
            exitRequested = true;
            return null;
          default:
            return currentScreen;
      }
   }
}
