/*
 * Checks pausing and the track map during a race run by the game thread. Each test starts track 0
 * with sound on and waits for screen 20. Pause is proven by the countdown standing still and the
 * engine stopping; the map by its copy of the car's position and heading and by its ways back to
 * the race or the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PauseAndMapTest {

    Game game;

    @Before
    public void startARace() throws Exception {
        game = GameHarness.start();
        Game.soundOn = 1;
        game.startTrack(0, 0, 0);
        GameHarness.waitForScreen(20);
    }

    @Test
    public void poundPausesAndResumesTheRace() throws Exception {
        // The checks follow with no wait, so runState and the sound must change inside keyPressed
        // itself.
        GameHarness.press(Canvas.KEY_POUND);
        assertEquals(20, Game.runState);
        assertEquals(-1, game.soundPlayer.playing);
        // A frame already under way when the key came may still finish.
        Thread.sleep(100);
        int countdown = RaceProgress.countdown;
        Thread.sleep(300);
        assertEquals(countdown, RaceProgress.countdown);

        GameHarness.press(Canvas.KEY_POUND);
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                // A countdown under 2990 shows frames running again after the resume.
                return Game.runState == 10 && RaceProgress.countdown < 2990;
            }
        });
        assertEquals(0, game.soundPlayer.playing);
    }

    @Test
    public void theMapOpensOnTheCarAndReturnsToTheRace() throws Exception {
        GameHarness.press(-1);
        GameHarness.waitForScreen(101);
        assertEquals(Game.car.x, Game.trackMap.carX);
        assertEquals(Game.car.heading, Game.trackMap.carAngle);

        GameHarness.press(-1);
        GameHarness.waitForScreen(20);

        GameHarness.press(-1);
        GameHarness.waitForScreen(101);
        GameHarness.press(-4);
        GameHarness.waitForScreen(10);
        // Leaving the map with -4 opens the menu on item 0, so -26 picks continue and returns to
        // the race.
        assertEquals(0, Game.mainMenu.menuIndex);
        GameHarness.press(-26);
        GameHarness.waitForScreen(20);
    }
}
