/*
 * Steps RaceProgress.update by hand with the game thread stopped, so positions and times are
 * exact. Setup starts track 0 and zeroes the countdown so every update counts as racing; teardown
 * restarts the loop for the test classes after it. Each reach call places the player a given
 * distance past a checkpoint as one second of play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RaceProgress.update on the first track, the player put next to its checkpoints.
 */
public class RaceRulesTest {

    Game game;
    RaceProgress race;

    @Before
    public void startTheTrack() throws Exception {
        game = GameHarness.start();
        // Stopped before startTrack, so no thread frame moves the car or the race between calls.
        GameHarness.stopLoop();
        game.startTrack(0, 0, 0);
        race = Game.trackMenu;
        // With no countdown left, updates count laps and time from the first call.
        RaceProgress.countdown = 0;
    }

    @After
    public void restartTheLoop() {
        GameHarness.startLoop();
    }

    public void reach(int node, int ahead) {
        GameHarness.reach(node, ahead, 1000);
    }

    @Test
    public void aLapClosesOnlyOnTheFirstPassAndReversingTakesItBack() {
        int last = race.checkpointCount - 1;

        // Visits checkpoints 1 to last in order before node 0 closes the lap.
        for (int i = 1; i <= last; i++) {
            reach(i, 10);
        }

        reach(0, 10);
        assertEquals(1, race.currentLap);
        assertEquals(RaceProgress.raceTime, race.lapTimes[0]);
        assertEquals(race.checkpointCount, race.nodeTimesIndex);
        assertEquals(3200, RaceProgress.flashTimer);

        // A negative distance puts the player just short of the last checkpoint, which takes the
        // lap back.
        reach(last, -10);
        assertEquals(0, race.currentLap);
        assertEquals(last, race.currentNode);

        int lapTime = race.lapTimes[0];
        reach(0, 10);
        assertEquals(1, race.currentLap);
        // Crossing the line a second time keeps the first lap time.
        assertEquals(lapTime, race.lapTimes[0]);
        assertEquals(race.checkpointCount, race.nodeTimesIndex);
    }

    @Test
    public void facingBackAlongTheTrackIsTheWrongWay() {
        // Two 400 ms updates facing 180 degrees add up to 800 ms of wrong way.
        race.update(race.nodeX[0] + 10, race.nodeY[0], 180, 0, 400);
        race.update(race.nodeX[0] + 10, race.nodeY[0], 180, 0, 400);
        assertTrue(RaceProgress.wrongWay);
        assertEquals(800, RaceProgress.wrongWayTime);

        race.update(race.nodeX[0] + 10, race.nodeY[0], 0, 0, 400);
        assertFalse(RaceProgress.wrongWay);
        assertEquals(0, RaceProgress.wrongWayTime);
    }

    @Test
    public void onceTheAllowanceRunsOutNoCheckpointCounts() {
        // 100 ms is less than the 1000 ms each reach takes, so the allowance runs out on the first
        // call.
        RaceProgress.timeRemaining = 100;
        reach(0, 20);
        reach(0, 30);
        int frozen = RaceProgress.raceTime;

        // After that the next checkpoint neither advances the node nor adds race time.
        reach(1, 10);
        assertEquals(0, race.currentNode);
        assertEquals(frozen, RaceProgress.raceTime);
        assertTrue(RaceProgress.timeRemaining < 0);
    }
}
