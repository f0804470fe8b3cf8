/*
 * Keeps one player per entry in soundFiles, each built on its first play, and tracks which one was
 * last started. play always stops the current sound first, so at most one plays at a time. release
 * closes and drops every player; a later play builds it again.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The race's sounds. Sound 0, the engine, loops.
 */
public class SoundPlayer {

    public static String[] soundFiles = {"/engine.wav"};

    public Game game;
    /**
     * Slot i plays soundFiles[i] and stays null until that sound is first played.
     */
    public Player[] players = new Player[soundFiles.length];
    // The sound last told to play, -1 while quiet.
    public int playing = -1;

    public SoundPlayer(Game game) {
        this.game = game;
    }

    public void play(int sound) {
        stop();
        playing = sound;

        try {
            if (null == players[sound]) {
                players[sound] = Manager.createPlayer(getClass().getResourceAsStream(soundFiles[sound]), "audio/x-wav");

                // Only the engine loops; any other sound plays once.
                if (sound == 0) {
                    players[sound].setLoopCount(-1);
                }
            }

            players[sound].start();
        } catch (Exception e) {
            Storage.logError(e, "Dzwiek " + sound);
        }
    }

    public void stop() {
        if (playing < 0) {
            return;
        }

        try {
            if (null != players[playing]) {
                players[playing].stop();
            }
        } catch (Exception e) {
            Storage.logError(e, "Stop dzwieku " + playing);
        }

        // Cleared even when stopping threw, so the same player is not stopped again on the next
        // call.
        playing = -1;
    }

    public void release() {
        for (int i = 0; i < players.length; i++) {
            if (null != players[i]) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
