/**
 * Creates the canvas, music player and high score screen
 */
public final class GameFactory {
   /**
    * Retrieves a new instance of SoftKeyCanvas
    */
   public static final SoftKeyCanvas createCanvas() {
      // Each call returns a new object; the MIDlet constructor calls each of these factories once.
      return new SoftKeyCanvas();
   }

   /**
    * Retrieves a new instance of MusicPlayer
    */
   public static final MusicPlayer createMusicPlayer() {
      return new MusicPlayer();
   }

   /**
    * Retrieves a new instance of HighScoreScreen
    */
   public static final HighScoreScreen createHighScoreScreen() {
      return new HighScoreScreen();
   }
}
