package unnamed;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import root.MyMidlet;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host, and waits on the game's
 * own state.
 */
public class GameHarness {

    public static Game game;

    public static synchronized Game start() throws Exception {
        if (null == game) {
            Headless.main(new String[] {"--device", "device/phone.xml", "--appclassloader", "system", "root.MyMidlet"});
            waitUntil(new Condition() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() instanceof MyMidlet
                            && null != ((MyMidlet) MIDletBridge.getCurrentMIDlet()).game;
                }
            });
            game = ((MyMidlet) MIDletBridge.getCurrentMIDlet()).game;
            waitForScreen(10);
        }

        return game;
    }

    /**
     * Ends the game thread so that a test steps the game itself; keys are still taken.
     */
    public static void stopLoop() throws Exception {
        Game.runState = 30;
        waitUntil(new Condition() {
            public boolean holds() {
                return game.exitRequested;
            }
        });
        Game.runState = 10;
        game.pauseDelay = 0;
    }

    public static void startLoop() {
        game.exitRequested = false;
        game.startPhase = 1;
        game.gameThread = new Thread(game);
        game.gameThread.start();
    }

    public static void press(int keyCode) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                return game.pauseDelay <= 0;
            }
        });
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    /**
     * One frame of driving by the arrow keys towards the next checkpoint, full throttle.
     */
    public static void driveFrame() {
        RaceProgress race = Game.trackMenu;
        Car car = Game.car;
        int target = race.nodePrimaryLink[race.currentNode];
        int wanted = MathUtil.angleOf(race.nodeX[target] - car.x, race.nodeY[target] - car.y);
        int turn = (wanted - car.heading + 540) % 360 - 180;
        game.keyReleased(-61);
        game.keyReleased(-62);
        game.keyPressed(-59);

        if (turn > 3) {
            game.keyPressed(-61);
        } else if (turn < -3) {
            game.keyPressed(-62);
        }

        Game.frameTime = 50;
        car.prepare();
    }

    /**
     * Moves the player to `ahead` world units past the node along its direction, facing along it,
     * as one update of `delta` milliseconds.
     */
    public static void reach(int node, int ahead, int delta) {
        RaceProgress race = Game.trackMenu;
        int angle = race.nodeAngle[node];
        race.update(race.nodeX[node] + (MathUtil.cos(angle) * ahead >> 10),
                race.nodeY[node] - (MathUtil.sin(angle) * ahead >> 10), angle, 0, delta);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;

        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }

            Thread.sleep(20);
        }
    }

    public static int screen() throws Exception {
        Field field = Game.class.getDeclaredField("screen");
        field.setAccessible(true);
        return field.getInt(null);
    }

    public static void waitForScreen(final int expected) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return screen() == expected;
            }
        });
    }
}
