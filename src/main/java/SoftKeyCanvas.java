/*
 * Draws each frame through the MIDlet and overlays left and right soft key labels along the bottom
 * edge. It also routes key presses to the MIDlet and turns visibility changes into pause or resume
 * calls. setSoftKey picks a side from a command's type, keyPressed fires that side's command, and
 * drawSoftKeys shows its icon or an outlined label. setActive and two flags decide whether the
 * next hide pauses the game and whether the next show resumes it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen canvas that draws the game and the soft key labels
public final class SoftKeyCanvas extends FullCanvas
{
    /**
     * Gets all paint, key and lifecycle calls; setActive also uses it to look up the Display.
     */
    public GameMIDlet midlet = null;
    /**
     * One-shot flag: set by setActive(true) so the showNotify that follows does not call
     * resumeGame, then cleared by showNotify.
     */
    private boolean skipShowNotify = false;
    /**
     * While true, hideNotify leaves the game running; setActive(true) clears it.
     */
    private boolean hideIgnored = false;
    private Command leftCommand = null;
    private Command rightCommand = null;
    private Image leftIcon = null;
    private Image rightIcon = null;
    /**
     * Its height sets the size of the soft key strip in drawSoftKeys.
     */
    private Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    // Paint the canvas
    public final void paint(Graphics g)
    {
        try
        {
            // The game frame is drawn first so the soft keys lie on top of it.
            midlet.paintFrame(g);
            drawSoftKeys(g);
        }
        catch (Throwable ignored) {}
    }
    
    // Key down; soft keys trigger their commands, -11 and -12 are ignored
    protected final void keyPressed(int code)
    {
        try
        {
            // Code -6 fires the left command and -7 the right command; every other code except -11
            // and -12 goes to the game.
            if (code == -6)
            {
                // A soft key with no command does nothing and is not passed on as a game key.
                if (leftCommand != null)
                    midlet.onCommand(leftCommand);
            }
            else if (code == -7)
            {
                if (rightCommand != null)
                    midlet.onCommand(rightCommand);
            }
            else if (code != -11 && code != -12)
                midlet.onKeyPressed(code);
        }
        catch (Throwable ignored) {}
    }

    // Key still held down
    protected final void keyRepeated(int code)
    {
        try
        {
            // Soft keys act only on press, so their repeats and releases are dropped.
            if (code != -6 && code != -7)
                midlet.onKeyRepeated(code); 
        }
        catch (Throwable ignored) {}
    }

    // Key up
    protected final void keyReleased(int code)
    {
        try
        {
            if (code != -6 && code != -7)
                midlet.onKeyReleased(code);
        }
        catch (Throwable ignored) {}
    }

    protected final void hideNotify()
    {
        try
        {
            if (!hideIgnored)
                midlet.pauseApp();
        }
        catch (Throwable ignored) {}
    }

    protected final void showNotify()
    {
        try
        {
            if (skipShowNotify)
                skipShowNotify = false;
            else
                midlet.resumeGame();
        }
        catch (Throwable ignored) {}
    }

    // Activate the canvas, or mark it inactive so hiding it does not pause the game
    public final void setActive(boolean active)
    {
        if (active)
        {
            hideIgnored = false;
            // Set before setCurrent so the showNotify raised by becoming current is skipped
            // whenever it arrives.
            skipShowNotify = true;
            Display.getDisplay(midlet).setCurrent(this);
        }
        else
            hideIgnored = true;
    }

    // Set soft key command and optional icon
    public final void setSoftKey(Command cmd, Image icon)
    {
        // A later command replaces the earlier one on the same side. Command types outside these
        // two groups are ignored.
        switch (cmd.getCommandType())
        {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand = cmd;
                leftIcon = icon;
                break;
                
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = cmd;
                rightIcon = icon;
                break;
        }
    }
    
    public final void clearSoftKey(Command cmd)
    {
        // Clears whichever side the type maps to, even if a different command now holds that side.
        switch (cmd.getCommandType())
        {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand  = null;
                leftIcon     = null;
                break;
                
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = null;
                rightIcon    = null;
                break;
        }
    }
    
    private void drawSoftKeys(Graphics g)
    {
        // Bottom anchor for icons and labels, 2 pixels above the screen edge.
        int pos = GameMIDlet.screenHeight - 2;
        // Example: with a font height of 10, the strip is 16 pixels tall and starts at
        // screenHeight - 16. The clip stays set after this method returns.
        int y1 = GameMIDlet.screenHeight - (labelFont.getHeight() + 2 + 4);
        g.setClip(0, y1, GameMIDlet.screenWidth, labelFont.getHeight() + 2 + 4);
        g.setFont(labelFont);
        if (leftCommand != null)
        {
            if (leftIcon != null)
                g.drawImage(leftIcon, 2, pos, Graphics.BOTTOM | Graphics.LEFT);
            else
            {
                // Label with a black outline
                int x1 = 2 + 1;
                // Lifted one more pixel so the outline copy at textY + 1 stays above the anchor.
                int textY = pos - 1;
                // Four black copies shifted one pixel left, up, right and down form the outline,
                // then the white copy is drawn over them.
                g.setColor(0x00000000);
                g.drawString(leftCommand.getLabel(), x1 - 1, textY, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x1, textY - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x1 + 1, textY, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x1, textY + 1, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0x00FFFFFF);
                g.drawString(leftCommand.getLabel(), x1, textY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightCommand != null)
        {
            if (rightIcon != null)
                g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, pos, Graphics.BOTTOM | Graphics.RIGHT);
            else
            {
                // Mirrors the left label against the right edge: x1 is screenWidth - 3, with the
                // right anchor.
                int x1 = GameMIDlet.screenWidth - 2 - 1;
                int textY = pos - 1;
                g.setColor(0x00000000);
                g.drawString(rightCommand.getLabel(), x1 - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x1, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x1 + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x1, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0x00FFFFFF);
                g.drawString(rightCommand.getLabel(), x1, textY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
}
