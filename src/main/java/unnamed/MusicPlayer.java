/*
 * Wraps one looping WAV player behind a static instance, so any screen change can switch the menu
 * music without holding a reference. playForScreen decides from the sound setting and the screen
 * number, and start and stop check the playing flag so repeated calls do nothing. The player is
 * built on the first start and then reused.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The menu music: it plays on the menu screens while sound is on and stops elsewhere.
 */
public class MusicPlayer {

    /**
     * Set by the constructor and null until one is built; playForScreen then returns at once.
     */
    public static MusicPlayer instance;

    public Player player;
    public boolean playing;

    public MusicPlayer() {
        instance = this;
    }

    /**
     * Called on every screen change, also before the player exists.
     */
    public static void playForScreen(int screen) {
        if (null == instance) {
            return;
        }

        // Only screens 10, 12 and 15 get music; with sound off, even these stop it.
        if (Game.soundOn == 1 && (screen == 10 || screen == 12 || screen == 15)) {
            instance.start();
        } else {
            instance.stop();
        }
    }

    public void start() {
        if (playing) {
            return;
        }

        playing = true;

        try {
            if (null == player) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/music.wav"), "audio/x-wav");
                // A loop count of -1 repeats the clip without end.
                player.setLoopCount(-1);
            }

            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");

            if (null != volume) {
                // VolumeControl levels run 0 to 100, so musicVolume 3, for example, gives level
                // 60.
                volume.setLevel(Game.musicVolume * 20);
            }

            player.start();
        } catch (Exception e) {
            Storage.logError(e, "Muzyka");
        }
    }

    public void stop() {
        if (!playing) {
            return;
        }

        playing = false;

        try {
            if (null != player) {
                player.stop();
            }
        } catch (Exception e) {
            Storage.logError(e, "Stop muzyki");
        }
    }
}
