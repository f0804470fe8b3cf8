/*
 * Drives the game through GameHarness to check a race from start to summary: lap times, the stored
 * record and unlocks, the cheat key sequences, key repeat state, a HUD message and the dashboard's
 * wheel frames. Before each test the harness starts the game and stops its loop, so frames advance
 * only when a test calls driveFrame. After each test the loop is started again. The cheat test
 * needs the loop running, so it starts the loop itself and stops it before it returns. Much of the
 * state sits in Game's static fields, so tests reset the values they assert on first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import javax.microedition.lcdui.Image;

public class RaceTest {

    Game game;

    @Before
    public void stopTheLoop() throws Exception {
        game = GameHarness.start();
        GameHarness.stopLoop();
    }

    @After
    public void restartTheLoop() {
        GameHarness.startLoop();
    }

    @Test
    public void aWholeRaceOnTheThirdTrackEndsOnTheSummaryWithUnlocks() throws Exception {
        // Zeroing the records and the unlock flags first means the assertions below can only pass
        // if this race set them.
        Game.hiScores.clear();
        game.trackUnlocked[3] = 0;
        game.vehicleUnlocked[1] = 0;
        game.startTrack(2, 0, 0);
        int frames = 0;

        // The 40000-frame cap ends the loop even if the race never leaves screen 20.
        while (GameHarness.screen() == 20 && frames++ < 40000) {
            GameHarness.driveFrame();
        }

        RaceProgress race = Game.trackMenu;
        assertEquals(15, GameHarness.screen());
        assertEquals(4, RaceProgress.screenState);
        assertEquals(3, race.currentLap);
        int total = 0;

        // Each lap must have a positive time, and the lap times must add up exactly to raceTime.
        for (int i = 0; i < race.lapCount; i++) {
            assertTrue(race.lapTimes[i] > 0);
            total += race.lapTimes[i];
        }

        assertEquals(RaceProgress.raceTime, total);
        assertEquals(RaceProgress.raceTime, Game.hiScores.getScore(2, 0, false));
        // Finishing track 2 unlocks track 3, selects it and unlocks vehicle 1.
        assertEquals(1, game.trackUnlocked[3]);
        assertEquals(3, game.selectedTrack);
        assertEquals(1, game.vehicleUnlocked[1]);
        assertEquals(1, race.unlockedIndex);
    }

    @Test
    public void cheatsEndTheRaceUnlockAllAndAddAMinute() throws Exception {
        game.trackUnlocked[7] = 0;
        game.startTrack(0, 0, 0);
        // Cheats are typed through GameHarness.press, and the test then waits on their effects, so
        // the loop must run here.
        GameHarness.startLoop();
        typeCheat('9', '8', '7');
        // Polls until the 987 cheat has pushed timeRemaining above 540000.
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return RaceProgress.timeRemaining > 540000;
            }
        });
        typeCheat('6', '5', '4');
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return game.trackUnlocked[7] == 1;
            }
        });
        typeCheat('3', '2', '1');
        GameHarness.waitForScreen(15);
        // No lap was driven, so each of the three is charged three minutes.
        assertEquals(3 * 180000, RaceProgress.raceTime);
        GameHarness.stopLoop();
    }

    @Test
    public void theStarKeyTurnsIntoARepeatAfterAFrame() throws Exception {
        game.startTrack(0, 0, 0);
        game.keyPressed('*');
        Game.car.prepare();
        // One prepare call after the press moves key slot 10 to state 2.
        assertEquals(2, KeyTracker.states[10]);
        // Releasing the key keeps the pressed state from carrying into later tests.
        game.keyReleased('*');
    }

    @Test
    public void aMessageSetByAnotherClassIsDrawnOverTheRace() throws Exception {
        game.startTrack(0, 0, 0);
        Game.message = "GO";
        Game.messageColor = 0xFF00FF;
        // A nonzero elapsedTime is set while rendering and reset to 0 right after, so later tests
        // start from 0.
        Game.elapsedTime = 1000;
        Image frame = Image.createImage(132, 176);
        // Setting hudDirty makes render draw the HUD on this frame.
        game.hudDirty = true;
        game.render(frame.getGraphics());
        Game.elapsedTime = 0;
        int[] pixels = new int[132 * 176];
        frame.getRGB(pixels, 0, 132, 0, 0, 132, 176);
        boolean drawn = false;

        // Passes only if at least one pixel has the message colour exactly, with alpha masked off.
        for (int i = 0; i < pixels.length; i++) {
            drawn |= (pixels[i] & 0xFFFFFF) == 0xFF00FF;
        }

        assertTrue(drawn);
    }

    @Test
    public void aThirdVariantPicksItsWheelFrames() throws Exception {
        game.startTrack(0, 0, 0);
        Car car = Game.car;
        car.variant = 2;
        Dashboard dashboard = new Dashboard(game);
        // With variant 2 at full steer the frame is 3; mode 2 at tickCount 600 gives 5.
        car.steer = car.maxSteer;
        dashboard.computeFrame();
        assertEquals(3, dashboard.frameIndex);
        car.mode = 2;
        car.tickCount = 600;
        dashboard.computeFrame();
        assertEquals(5, dashboard.frameIndex);
        car.variant = 0;
        new Dashboard(game);
    }

    /**
     * Each cheat is typed as '*', three digits, '*', one press per key.
     */
    public void typeCheat(char first, char second, char third) throws Exception {
        char[] keys = {'*', first, second, third, '*'};

        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
        }
    }
}
