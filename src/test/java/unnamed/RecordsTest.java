/*
 * Checks HiScores and the saved-race path. A time becomes a record only if it is strictly lower
 * than the stored one, and saved records are read back by a new HiScores. A race saved with
 * saveProgress comes back through continueOrLoad with its track, slot, mode, car position, node
 * and time. A best race's checkpoint times are used by the next race on the same track and slot to
 * give lapTimeDelta. One test drives the hi scores screen with raw key codes while the loop runs
 * and waits for each step to take effect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void aLowerTimeReplacesTheRecordAndATieDoesNot() throws Exception {
        HiScores scores = new HiScores(GameHarness.start());
        scores.clear();
        // On a cleared table 5000 is a record, so record returns 3.
        assertEquals(3, scores.record(1, 1, 5000, false));
        // 6000 is worse and an equal 5000 is not lower, so both return -1.
        assertEquals(-1, scores.record(1, 1, 6000, false));
        assertEquals(-1, scores.record(1, 1, 5000, false));
        assertEquals(3, scores.record(1, 1, 4000, false));
        assertEquals(4000, scores.getScore(1, 1, false));
        // The entry for the true flag is kept apart and stays 0.
        assertEquals(0, scores.getScore(1, 1, true));

        scores.save();
        // A fresh HiScores reads the value that save wrote.
        assertEquals(4000, new HiScores(GameHarness.game).getScore(1, 1, false));
    }

    @Test
    public void theHiScoresScreenStepsOncePerPress() throws Exception {
        Game game = GameHarness.start();
        game.showMenu(0, 2, true);
        GameHarness.press(-26);
        GameHarness.waitForScreen(12);
        GameHarness.press(-60);
        GameHarness.waitUntil(new GameHarness.Condition() {
            public boolean holds() {
                return Game.hiScores.cursor == 1;
            }
        });
        GameHarness.press(-62);
        // No condition can show that nothing moved, so the test sleeps and then checks that the
        // one press stepped selectedTrack to exactly 1.
        Thread.sleep(400);
        assertEquals(1, Game.hiScores.selectedTrack);
        GameHarness.press(-4);
        GameHarness.waitForScreen(10);
    }

    @Test
    public void aSavedRaceGoesOnThroughContinue() throws Exception {
        Game game = GameHarness.start();
        GameHarness.stopLoop();
        game.startTrack(0, 1, 1);
        // With countdown at 0, the frames below move the car straight away.
        RaceProgress.countdown = 0;

        for (int i = 0; i < 200; i++) {
            GameHarness.driveFrame();
        }

        int x = Game.car.x;
        int node = Game.trackMenu.currentNode;
        int time = RaceProgress.raceTime;
        // A node above 0 shows the car moved, so restoring to the same node is a real check.
        assertTrue(node > 0);
        game.saveProgress();

        // As after a restart: no race in memory, another track built.
        game.startTrack(3, 0, 0);
        game.raceActive = false;
        game.continueOrLoad();
        assertEquals(0, game.currentTrack);
        assertEquals(1, game.selectedSlot);
        assertEquals(1, game.startMode);
        assertEquals(x, Game.car.x);
        assertEquals(node, Game.trackMenu.currentNode);
        assertEquals(time, RaceProgress.raceTime);
        GameHarness.startLoop();
    }

    @Test
    public void aBestRaceGivesItsCheckpointTimesToTheNextRace() throws Exception {
        Game game = GameHarness.start();
        GameHarness.stopLoop();
        Game.hiScores.clear();
        game.startTrack(0, 1, 0);
        RaceProgress race = Game.trackMenu;
        RaceProgress.countdown = 0;

        for (int lap = 0; lap < race.lapCount; lap++) {
            for (int i = 1; i <= race.checkpointCount; i++) {
                // Checkpoints 1 to count-1 and then 0 are reached in order, which wraps each lap
                // to the start, at 1000 per checkpoint.
                GameHarness.reach(i % race.checkpointCount, 10, 1000);
            }
        }

        race.update(0, 0, 0, 0, 3000);
        assertFalse(RaceProgress.hasBestTimes);
        // The record is laps times checkpoints times 1000; for example 3 laps of 4 checkpoints
        // give 12000.
        assertEquals(race.lapCount * race.checkpointCount * 1000, Game.hiScores.getScore(0, 1, false));

        game.startTrack(0, 1, 0);
        assertTrue(RaceProgress.hasBestTimes);
        RaceProgress.countdown = 0;
        GameHarness.reach(1, 10, 1500);
        // Reaching checkpoint 1 at 1500 against a best of 1000 gives a delta of 500.
        assertEquals(500, race.lapTimeDelta);
        GameHarness.startLoop();
    }
}
