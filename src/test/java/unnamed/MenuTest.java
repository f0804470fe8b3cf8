/*
 * Drives the main menu through the harness with real key codes, moving the highlight, opening
 * items and checking the resulting screen and menu index. Each test begins on the main menu with
 * item 0 selected. The sound test switches the setting from the menu and checks the music at once,
 * then starts a track to see whether the engine sound plays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    Game game;

    @Before
    public void openTheMenu() throws Exception {
        game = GameHarness.start();
        // Runs before every test, because the harness keeps one game for the whole run; the second
        // argument picks the highlighted item, as the sound test relies on.
        game.showMenu(0, 0, true);
    }

    public void selectItem(final int item) throws Exception {
        // Key -60 steps down and wraps past the last item; each step is awaited because the game
        // thread applies keys on its own time.
        while (Game.mainMenu.menuIndex != item) {
            final int from = Game.mainMenu.menuIndex;
            GameHarness.press(-60);
            GameHarness.waitUntil(new GameHarness.Condition() {
                public boolean holds() {
                    return Game.mainMenu.menuIndex != from;
                }
            });
        }

        // -26 is one of the two keys Hud takes as select.
        GameHarness.press(-26);
    }

    @Test
    public void itemsMoveAndOpenTheirScreens() throws Exception {
        selectItem(2);
        GameHarness.waitForScreen(12);
        GameHarness.press(-4);
        GameHarness.waitForScreen(10);
        // Returning from the opened screen keeps the item that opened it highlighted.
        assertEquals(2, Game.mainMenu.menuIndex);

        GameHarness.press(-59);
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return Game.mainMenu.menuIndex == 1;
            }
        });
        GameHarness.press(-1);
        GameHarness.waitForScreen(15);
        assertEquals(1, RaceProgress.screenState);
        GameHarness.press(-4);
        GameHarness.waitForScreen(10);
        assertEquals(1, Game.mainMenu.menuIndex);
    }

    @Test
    public void soundSwitchesTheMusicAtOnceAndTheEngineInTheNextRace() throws Exception {
        Game.soundOn = 1;
        selectItem(3);
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return Game.soundOn == 0 && !MusicPlayer.instance.playing;
            }
        });
        game.startTrack(0, 0, 0);
        // With sound off the race starts quiet, so no sound is marked as playing.
        assertEquals(-1, game.soundPlayer.playing);

        game.showMenu(0, 3, true);
        GameHarness.press(-26);
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return Game.soundOn == 1 && MusicPlayer.instance.playing;
            }
        });
        game.startTrack(0, 0, 0);
        // With sound on, the engine, sound 0, starts with the track.
        assertEquals(0, game.soundPlayer.playing);
    }
}
