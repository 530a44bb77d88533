import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Handler for MIDI playback
 */
public final class MusicPlayer implements PlayerListener {
    /** Underlying sound playback implementation */
    private Player player = null;

    /** How many times have more to play, or how many more to "loop" */
    private int loopsRemaining = 0;

    /** Whether playback is allowed, and whether a song is marked as playing */
    private boolean enabled = true, playing = false;

    /**
     * Specifies whether sounds may be played; disabling stops playback
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            halt();
        }
    }

    /**
     * Plays song
     * @param loops how many times to play the song; -1 repeats forever
     */
    public final void play(int songRsc, int loops) {

        // A song id of -1 means no song. A disabled player ignores all requests.
        if (!enabled || songRsc == -1) {
            return;
        }

        stop();
        // playing is set before the player exists, so releasePlayer will not close the new player.
        playing = true;

        startPlayer(songRsc, loops);
    }

    /**
     * Closes the player if it is not marked as playing
     */
    public final void releasePlayer() {
        // Only a player not marked as playing is closed here; stop closes the playing one.
        if (player == null || playing) {
            return;
        }

        closePlayer();
    }

    /**
     * Stops any playing song or sound.
     */
    public final void stop() {
        if (player != null && playing) {
            closePlayer();
        }

        playing = false;
    }

    public final void halt() {
        // stop followed by releasePlayer closes the player whatever the playing flag says.
        stop();
        releasePlayer();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Events from a player that has since been replaced are ignored.
        if (event == PlayerListener.END_OF_MEDIA && player == this.player) { // Stop if no loops left
            // startPlayer has already counted the first play. With loops = 3 this leaves 2, so two
            // restarts follow; -1 never counts down.
            if (loopsRemaining == 0) {
                closePlayer();
                return;
            } else // Finite number of loops (-1 means infinite)
            if (loopsRemaining != -1) {
                loopsRemaining--;
            }

            try { // Short pause before restarting

                synchronized (this) {
                    // Waits up to a second on this object, blocking the listener thread.
                    this.wait(1000);
                }

                this.player.start();
            } catch (Exception ex) {
                return;
            }

        }
    }

    private void startPlayer(int songRsc, int loops) {
        try {
            player = Manager.createPlayer(
                    new ByteArrayInputStream(StringResources.readResource(songRsc)),
                    "audio/midi");

            player.addPlayerListener(this);

            player.prefetch();

            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");

            if (vc != null) {
                // Volume 40 on the MMAPI scale of 0 to 100.
                vc.setLevel(40);
            }

            loopsRemaining = loops;

            if (loopsRemaining != -1) {
                loopsRemaining--;
            }

            player.start();

            synchronized (this) {
                // Blocks the caller for up to a second after start.
                this.wait(1000);
            }
        } catch (Exception ex) {
        }
    }


    private void closePlayer() {
        try {
            player.close();

            // The reference is cleared only if close did not throw.
            player = null;
        } catch (Exception ex) {
        }
    }
}
