package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The player's vehicle. World coordinates, whole-degree heading (0 to +x, 90 to -y), speed up to
 * topSpeed going forward.
 */
public class Car {

    public static final int topSpeed = 14336;
    public static final int offRoadSpeed = 4096;
    public static final int reverseSpeed = 4096;

    public Game game;
    public int x;
    public int y;
    public int heading;
    public int speed;
    public int steer;
    public int maxSteer = 16;
    // 0 on the road, 1 held still on a checkpoint, 2 off the road
    public int mode;
    // Milliseconds spent in the current mode.
    public int tickCount;
    public int variant;
    public int cellIndex;
    // The car's own height over the ground; the camera height itself is Assets.eyeHeights.
    public int height;
    public int scale = 256;
    public boolean resetRequested;
    public int respawnDelay;

    public Car(Game game, int slot, int x, int y, int angle) {
        this.game = game;
        variant = slot;
        this.x = x;
        this.y = y;
        heading = angle;
        locate();
    }

    /**
     * One gameplay frame of Game.frameTime milliseconds.
     */
    public void prepare() {
        int delta = Game.frameTime;
        long now = System.currentTimeMillis();
        KeyTracker.computeHoldTimes(now - delta, now);
        tickCount += delta;

        if (resetRequested) {
            // Put back at rest on the current checkpoint, facing along it.
            resetRequested = false;
            RaceProgress race = Game.trackMenu;
            x = race.nodeX[race.currentNode];
            y = race.nodeY[race.currentNode];
            heading = race.nodeAngle[race.currentNode];
            speed = 0;
            steer = 0;
            setMode(1);
        }

        if (mode == 1) {
            if (tickCount >= respawnDelay) {
                setMode(0);
            }
        } else if (RaceProgress.countdown <= 0 && !RaceProgress.finished) {
            drive(delta);
        } else {
            speed = 0;
        }

        locate();
        Game.trackMenu.update(x, y, heading, mode, delta);
        KeyTracker.updateStates();
    }

    public void drive(int delta) {
        int[] hold = KeyTracker.holdTimes;
        int limit = mode == 2 ? offRoadSpeed : topSpeed;

        if (hold[2] > 0) {
            speed += hold[2] * 7 >> 1;
        } else if (hold[8] > 0) {
            // Brakes hard while moving forward, then reverses slowly.
            speed -= speed > 0 ? hold[8] * 14 : hold[8] * 2;
        } else if (speed > 0) {
            speed = Math.max(0, speed - 2 * delta);
        } else {
            speed = Math.min(0, speed + 2 * delta);
        }

        if (speed > limit) {
            // Off the road the car loses speed quickly down to its limit there.
            speed = Math.max(limit, speed - 10 * delta);
        }

        if (speed < -reverseSpeed) {
            speed = -reverseSpeed;
        }

        int steerStep = delta >> 3;

        if (hold[4] > 0) {
            steer = Math.max(-maxSteer, steer - steerStep);
        } else if (hold[6] > 0) {
            steer = Math.min(maxSteer, steer + steerStep);
        } else if (steer > 0) {
            steer = Math.max(0, steer - steerStep);
        } else {
            steer = Math.min(0, steer + steerStep);
        }

        // Full lock turns about 220 degrees a second once the car rolls at offRoadSpeed.
        int turn = steer * delta * Math.min(Math.abs(speed), offRoadSpeed) / (72 * offRoadSpeed);

        if (speed < 0) {
            turn = -turn;
        }

        heading = (heading - turn + 360) % 360;
        x += (int) ((long) MathUtil.cos(heading) * speed * delta >> 24);
        y -= (int) ((long) MathUtil.sin(heading) * speed * delta >> 24);
        int limitX = (Game.heightMap.mapWidth << Game.heightMap.mapShift) - 1;
        int limitY = (Game.heightMap.mapHeight << Game.heightMap.mapShift) - 1;
        x = Math.max(0, Math.min(limitX, x));
        y = Math.max(0, Math.min(limitY, y));
    }

    /**
     * Finds the cell under the car; off the road cells put a driving car in mode 2.
     */
    public void locate() {
        HeightMap map = Game.heightMap;
        cellIndex = (y >> map.mapShift) * map.mapWidth + (x >> map.mapShift);

        if (mode != 1) {
            setMode(map.heights[cellIndex] == 0 ? 0 : 2);
        }
    }

    public void setMode(int newMode) {
        if (mode != newMode) {
            mode = newMode;
            tickCount = 0;
        }
    }

    public void writeState(DataOutputStream stream) throws Exception {
        stream.writeInt(x);
        stream.writeInt(y);
        stream.writeShort(heading);
        stream.writeShort(speed);
        stream.writeByte(mode);
        stream.writeInt(tickCount);
        stream.writeBoolean(resetRequested);
        stream.writeInt(respawnDelay);
    }

    public void readState(DataInputStream stream) throws Exception {
        x = stream.readInt();
        y = stream.readInt();
        heading = stream.readShort();
        speed = stream.readShort();
        mode = stream.readByte();
        tickCount = stream.readInt();
        resetRequested = stream.readBoolean();
        respawnDelay = stream.readInt();
        locate();
    }
}
