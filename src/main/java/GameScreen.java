import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a displayable screen/level in the game
 */
public interface GameScreen {
   /**
    * Runs every frame while this is the current screen, before the run loop looks for a switch
    */
   public void enter();

   /**
    * Runs when the run loop switches to this screen from some other screen
    */
   public void exit();

   /**
    * Called when current game screen (previously selected by selectScreen()) needs to be updated
    */
   public void update(int frameDeltaMs, int totalTimeMs);

   /**
    * Called when game needs to redraw itself
    * @param g           graphics context to render to
    * @param clear       whether the whole screen must be redrawn
    */
   public void paint(Graphics g, boolean clear);

   /**
    * Called when a key has been pressed
    */
   public void onKey(int keyCode, int gameAction);

   /**
    * Called when a command has been selected
    */
   public void handleCommand(Command cmd);
}
