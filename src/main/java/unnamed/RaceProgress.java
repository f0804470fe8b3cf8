/*
 * Tracks a car's progress around a looped graph of checkpoints read from a text resource, and
 * drives the race summary, unlock, vehicle-select and track-select screens. loadCheckpoints parses
 * node positions, facing angles and forward links, builds a predecessor table, resets the race
 * state and then loads stored split times. Each frame, update takes the player position and
 * heading; it moves the current node forward or back, records lap and split times, and flags
 * wrong-way driving. On the last lap, finishRace sets finished, and update later calls endRace,
 * which records scores, unlocks content and switches screenState to 4 for handleInput and render.
 * Many fields are static and so shared by all instances.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the checkpoint graph and the timing state for one race. The per-node arrays are parallel
 * and indexed by node number, where node 0 is the start and finish line.
 */
public class RaceProgress {
    public Game game;
    public int checkpointCount;
    public int lapCount;
    public int currentLap;
    /**
     * Node positions are stored as file values shifted left by 4, so they are 16 times the numbers
     * in the file.
     */
    public int[] nodeX;
    public int[] nodeY;
    /**
     * Direction each node faces, compared in degrees with the player heading and with
     * MathUtil.angleOf results.
     */
    public short[] nodeAngle;
    /**
     * A positive value marks a node whose crossing time is stored in nodeTimes.
     */
    public short[] nodeTimed;
    public byte[] nodeSigns;
    /**
     * Forward links; the secondary link is -1 when a node has only one way on.
     */
    public byte[] nodePrimaryLink;
    public byte[] nodeSecondaryLink;
    /**
     * Predecessors filled in by loadCheckpoints, -1 where there is none; a third node linking to
     * the same node replaces the second entry.
     */
    public byte[] nodeFirstLinkIndex;
    public byte[] nodeSecondLinkIndex;
    public int timedNodeCount;
    public int nodeTimesIndex;
    /**
     * Race times at each timed node in crossing order, indexed by nodeTimesIndex.
     */
    public int[] nodeTimes;
    public int[] lapTimes;
    public static boolean hasBestTimes;
    /**
     * Split times from a stored best run, matched index by index against nodeTimes.
     */
    public int[] bestNodeTimes;
    /**
     * raceTime minus the best run's time at the same split, so a negative value means the player
     * is ahead.
     */
    public int lapTimeDelta;
    public int lapStartTime;
    public int bestLapIndex;
    public int currentNode;
    /**
     * High-water mark of progress; splits and lap times are recorded only when it moves forward,
     * so a car that backs up and drives through again does not record twice.
     */
    public int furthestNode;
    public int furthestLap;
    public static boolean wrongWay;
    public static int wrongWayTime;
    /**
     * Sign value for the node just reached. It is -1 after loading, is copied from nodeSigns on
     * each advance in carMode 0, and is 20 when timed node 0 is passed.
     */
    public static int nodeSign;
    public static int sinceNodeTime;
    public static boolean finished;
    public int bestResult;
    public static int timeRemaining;
    public static int countdown;
    public static int raceTime;
    public static int summaryTimer;
    public static int flashTimer;
    public int unlockedIndex;
    public static byte screenState;
    public static int menuCursor;

    public RaceProgress(Game game) {
        this.game = game;
    }

    /**
     * The resource holds ';'-separated integers: a node count, then seven fields per node (x, y,
     * angle, sign, timed flag, primary link, secondary link). The whole resource is taken from a
     * single read into a 2000-char buffer. Any exception is logged, and the state stays as far as
     * the method got.
     */
    public void loadCheckpoints(String fileName, int laps) {
        try {
            lapCount = laps;
            lapTimes = new int[laps];
            timedNodeCount = 0;
            InputStreamReader reader =
                    new InputStreamReader(this.getClass().getResourceAsStream(
                            "/" + fileName + ".txt"));
            char[] buffer = new char[2000];
            int length = reader.read(buffer);
            reader.close();
            String[] nodeFields = Storage.split(new String(buffer, 0, length), ';');
            int fieldIndex = 0;
            checkpointCount = Storage.parseInt(nodeFields[fieldIndex++]);
            nodeX = new int[checkpointCount];
            nodeY = new int[checkpointCount];
            nodeAngle = new short[checkpointCount];
            nodeSigns = new byte[checkpointCount];
            nodeTimed = new short[checkpointCount];
            nodePrimaryLink = new byte[checkpointCount];
            nodeSecondaryLink = new byte[checkpointCount];
            nodeFirstLinkIndex = new byte[checkpointCount];
            nodeSecondLinkIndex = new byte[checkpointCount];
            // All predecessor slots must be -1 before the main loop, because each node fills in
            // entries for the nodes it links to, and those can come later in the file.
            for (int i = 0; i < checkpointCount; i++) {
                nodeFirstLinkIndex[i] = -1;
                nodeSecondLinkIndex[i] = -1;
            }
            for (int i = 0; i < checkpointCount; i++) {
                nodeX[i] = Storage.parseInt(nodeFields[fieldIndex++]) << 4;
                nodeY[i] = Storage.parseInt(nodeFields[fieldIndex++]) << 4;
                nodeAngle[i] = (short) Storage.parseInt(nodeFields[fieldIndex++]);
                nodeSigns[i] = (byte) Storage.parseInt(nodeFields[fieldIndex++]);
                nodeTimed[i] = (short) Storage.parseInt(nodeFields[fieldIndex++]);
                nodePrimaryLink[i] = (byte) Storage.parseInt(nodeFields[fieldIndex++]);
                nodeSecondaryLink[i] = (byte) Storage.parseInt(nodeFields[fieldIndex++]);
                // Only nodes with a positive timed field record a time, so timedNodeCount is the
                // number of timed entries per lap.
                if (nodeTimed[i] > 0) {
                    timedNodeCount++;
                }
                // record this node as a predecessor of the nodes it links to
                if (nodeFirstLinkIndex[nodePrimaryLink[i]] == -1) {
                    nodeFirstLinkIndex[nodePrimaryLink[i]] = (byte) i;
                } else {
                    // A node already has one predecessor here, so this node becomes the second
                    // one.
                    nodeSecondLinkIndex[nodePrimaryLink[i]] = (byte) i;
                }
                if (nodeSecondaryLink[i] != -1) {
                    if (nodeFirstLinkIndex[nodeSecondaryLink[i]] == -1) {
                        nodeFirstLinkIndex[nodeSecondaryLink[i]] = (byte) i;
                    } else {
                        nodeSecondLinkIndex[nodeSecondaryLink[i]] = (byte) i;
                    }
                }
            }
            // Every node needs a predecessor, because update's backward branch indexes nodeX with
            // nodeFirstLinkIndex. Only a console message reports a node without one.
            for (int i = 0; i < checkpointCount; i++) {
                if (nodeFirstLinkIndex[i] == -1) {
                    System.out.println("Poprzedni checkpoint error");
                }
            }
            // Room for one entry per timed node per lap, plus one more; for example, 3 laps with 4
            // timed nodes gives 13 ints.
            nodeTimes = new int[lapCount * timedNodeCount + 1];
            currentLap = 0;
            currentNode = 0;
            nodeTimesIndex = 0;
            furthestLap = 0;
            furthestNode = 0;
            // Timing starts only once countdown has reached zero or below. timeRemaining is the
            // race limit, in the same units as the deltaTime passed to update.
            countdown = 2990;
            raceTime = 0;
            lapStartTime = 0;
            timeRemaining = 540000;
            bestLapIndex = -1;
            flashTimer = 0;
            wrongWay = false;
            finished = false;
            nodeSign = -1;
            // Must come after nodeTimes is allocated, because loadTimes accepts stored times only
            // when their count equals nodeTimes.length.
            loadTimes();
        } catch (Exception e) {
            Storage.logError(e, "Checkpoint file " + fileName);
        }
        return;
    }

    /**
     * Called each frame with the elapsed time. After the finish it only counts summaryTimer up to
     * 3000 and then calls endRace(true). Before that it runs the timers, then one step of node
     * tracking, then the wrong-way test.
     */
    public void update(int playerX, int playerY, int heading, int carMode, int deltaTime) {
        if (finished) {
            summaryTimer += deltaTime;
            if (summaryTimer >= 3000) {
                endRace(true);
            }
            return;
        } else {
            if (countdown > 0) {
                // Any overshoot below zero is not carried into raceTime; the next frame starts
                // adding the full deltaTime.
                countdown -= deltaTime;
            } else {
                // raceTime stops growing once the limit runs out, while sinceNodeTime keeps
                // counting.
                if (timeRemaining >= 0) {
                    raceTime += deltaTime;
                }
                sinceNodeTime += deltaTime;
                timeRemaining -= deltaTime;
            }
            if (flashTimer > 0) {
                flashTimer -= deltaTime;
            }
            // With no time left, or carMode == 1, node tracking stops, so the race cannot
            // finish.
            if (timeRemaining < 0 || carMode == 1) {
                return;
            }
            {
                int linkX = -1;
                int linkY = -1;
                int linkAngle;
                int otherAngle;
                int distanceNext;
                int distancePrev;
                int otherDistance;
                // isFacingNode is true once the player is on the forward side of a node. If the
                // player has passed the current node, the nearer forward link is tried; otherwise
                // the nearer predecessor is tried.
                if (isFacingNode(currentNode, playerX, playerY)) {
                    // pick the nearer of the forward links (squared distance)
                    byte nextNode = nodePrimaryLink[currentNode];
                    byte otherNode = nodeSecondaryLink[currentNode];
                    linkX = nodeX[nextNode] - playerX;
                    linkY = nodeY[nextNode] - playerY;
                    distanceNext = linkX * linkX + linkY * linkY;
                    if (otherNode >= 0) {
                        linkX = nodeX[otherNode] - playerX;
                        linkY = nodeY[otherNode] - playerY;
                        otherDistance = linkX * linkX + linkY * linkY;
                        if (otherDistance < distanceNext) {
                            nextNode = otherNode;
                            distanceNext = otherDistance;
                        }
                    }
                    // The player advances only after also passing the chosen node and coming
                    // within squared distance 16384, which is 128 coordinate units or 8 file
                    // units. For example, dx 100 and dy 80 give 10000 + 6400 = 16400, which is not
                    // below the limit, so there is no advance.
                    if (isFacingNode(nextNode, playerX, playerY) && distanceNext < 16384) {
                        currentNode = nextNode;
                        if (carMode == 0) {
                            nodeSign = nodeSigns[currentNode];
                            sinceNodeTime = 0;
                        }
                        // Reaching node 0 counts a lap. The lap time and the lap record are
                        // written only when this is the furthest lap so far, so recrossing node 0
                        // after a rollback does not overwrite them.
                        if (currentNode == 0) {
                            if (currentLap == furthestLap) {
                                lapTimes[currentLap] = raceTime - lapStartTime;
                                bestResult =
                                        Game.hiScores.record(game.currentTrack,
                                                game.selectedSlot, lapTimes[currentLap], true);
                                // A result other than -1 from the record call marks this lap as a
                                // record for the summary screen.
                                if (bestResult != -1) {
                                    bestLapIndex = currentLap;
                                }
                                lapStartTime = raceTime;
                            }
                            currentLap++;
                        }
                        // Lap comes first, then node, so the first node of a new lap counts as
                        // further on than the high node numbers of the lap before.
                        if (currentLap > furthestLap || currentLap == furthestLap && currentNode > furthestNode) {
                            furthestLap = currentLap;
                            furthestNode = currentNode;
                            if (nodeTimed[currentNode] > 0) {
                                if (currentNode == 0) {
                                    // Timed node 0 shows a lap flash; flashTimer counts it down in
                                    // later frames.
                                    flashTimer = 3200;
                                    nodeSign = 20;
                                }
                                nodeTimes[nodeTimesIndex] = raceTime;
                                if (hasBestTimes) {
                                    lapTimeDelta = raceTime - bestNodeTimes[nodeTimesIndex];
                                }
                                nodeTimesIndex++;
                            }
                        }
                        System.out.println("Nowy checkpoint: " + currentNode + " " + currentLap + " | " + furthestNode + " " + furthestLap);
                        // After node 0 has been crossed lapCount times the race is over; returning
                        // here also skips the wrong-way test for this frame.
                        if (currentLap == lapCount) {
                            finishRace();
                            return;
                        }
                    }
                } else {
                    // moving backwards: check the nearer of the predecessor nodes
                    byte prevNode = nodeFirstLinkIndex[currentNode];
                    byte otherNode = nodeSecondLinkIndex[currentNode];
                    linkX = nodeX[prevNode] - playerX;
                    linkY = nodeY[prevNode] - playerY;
                    distancePrev = linkX * linkX + linkY * linkY;
                    if (otherNode >= 0) {
                        linkX = nodeX[otherNode] - playerX;
                        linkY = nodeY[otherNode] - playerY;
                        otherDistance = linkX * linkX + linkY * linkY;
                        if (otherDistance < distancePrev) {
                            prevNode = otherNode;
                            distancePrev = otherDistance;
                        }
                    }
                    // The player rolls back only when they are also behind the predecessor and
                    // close to it, using the same 16384 limit, so small jitter around a node does
                    // not undo progress.
                    if (!isFacingNode(prevNode, playerX, playerY) && distancePrev < 16384) {
                        if (currentNode == 0) {
                            // Going back across node 0 undoes the lap count, so the next forward
                            // crossing brings currentLap back to furthestLap.
                            currentLap--;
                        }
                        currentNode = prevNode;
                        System.out.println("Checkpoint cofniety: " + currentNode + " " + currentLap + " | " + furthestNode + " " + furthestLap);
                    }
                }
                wrongWay = false;
                // Heading offset from the node direction, brought into 0..359 by one add. For
                // example, heading 10 and node angle 200 give -190, then 170, which falls in the
                // 91-269 band.
                linkX = heading - nodeAngle[currentNode];
                if (linkX < 0) {
                    linkX += 360;
                }
                // Both conditions are required: the heading is 91–269 degrees off the node
                // direction, and every forward link is more than 105 degrees off the heading.
                // wrongWayTime counts only consecutive time in that state.
                if (linkX > 90 && linkX < 270) {
                    byte linkNode = nodePrimaryLink[currentNode];
                    linkAngle = MathUtil.angleOf(nodeX[linkNode] - playerX, nodeY[linkNode] - playerY) - heading;
                    if (linkAngle < 0) {
                        linkAngle += 360;
                    }
                    if (linkAngle > 105 && linkAngle < 255) {
                        linkNode = nodeSecondaryLink[currentNode];
                        if (linkNode >= 0) {
                            otherAngle = MathUtil.angleOf(nodeX[linkNode] - playerX, nodeY[linkNode] - playerY) - heading;
                            if (otherAngle < 0) {
                                otherAngle += 360;
                            }
                        } else {
                            otherAngle = linkAngle;
                        }
                        if (otherAngle > 105 && otherAngle < 255) {
                            wrongWay = true;
                            wrongWayTime += deltaTime;
                        }
                    }
                }
                if (!wrongWay) {
                    wrongWayTime = 0;
                }
                return;
            }
        }
    }

    /**
     * The angle from the node to the player is compared with the node's facing without
     * normalizing, so the ranges below cover "within 90 degrees" across the wrap. For example, 350
     * minus 10 gives 340, which is above 270 and so facing, and 10 minus 350 gives -340, which is
     * below -270 and so facing too. A player standing exactly on the node counts as facing.
     */
    public boolean isFacingNode(int nodeIndex, int playerX, int playerY) {
        if (playerX == nodeX[nodeIndex] && playerY == nodeY[nodeIndex]) {
            return true;
        } else {
            int deltaAngle = MathUtil.angleOf(playerX - nodeX[nodeIndex], playerY - nodeY[nodeIndex]) - nodeAngle[nodeIndex];
            if (deltaAngle < -270 || (deltaAngle > -90 && deltaAngle < 90) || deltaAngle > 270) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Writes the race snapshot in a fixed order that readState must mirror. Node, lap and index
     * values are cut to bytes. The nodeTimes length is not written, so the reader must have loaded
     * the same track and lap count first.
     */
    public void writeState(DataOutputStream stream) throws Exception {
        stream.writeInt(timeRemaining);
        stream.writeInt(countdown);
        stream.writeInt(raceTime);
        stream.writeInt(summaryTimer);
        stream.writeByte((byte) currentNode);
        stream.writeByte((byte) currentLap);
        stream.writeByte((byte) furthestNode);
        stream.writeByte((byte) furthestLap);
        stream.writeByte((byte) nodeTimesIndex);
        stream.writeInt(lapTimeDelta);
        stream.writeInt(lapStartTime);
        stream.writeByte((byte) bestLapIndex);
        stream.writeByte((byte) nodeSign);
        stream.writeInt(sinceNodeTime);
        stream.writeBoolean(finished);
        for (int i = 0; i < lapCount; i++) {
            stream.writeInt(lapTimes[i]);
        }
        for (int i = 0; i < nodeTimes.length; i++) {
            stream.writeInt(nodeTimes[i]);
        }
        return;
    }

    /**
     * Reads the fields in writeState's order into arrays sized by loadCheckpoints. Best split
     * times, wrongWay and flashTimer are not part of the stream.
     */
    public void readState(DataInputStream stream) throws Exception {
        timeRemaining = stream.readInt();
        countdown = stream.readInt();
        raceTime = stream.readInt();
        summaryTimer = stream.readInt();
        currentNode = stream.readByte();
        currentLap = stream.readByte();
        furthestNode = stream.readByte();
        furthestLap = stream.readByte();
        nodeTimesIndex = stream.readByte();
        lapTimeDelta = stream.readInt();
        lapStartTime = stream.readInt();
        bestLapIndex = stream.readByte();
        nodeSign = stream.readByte();
        sinceNodeTime = stream.readInt();
        finished = stream.readBoolean();
        for (int i = 0; i < lapCount; i++) {
            lapTimes[i] = stream.readInt();
        }
        for (int i = 0; i < nodeTimes.length; i++) {
            nodeTimes[i] = stream.readInt();
        }
        return;
    }

    /**
     * Stores this race's split times under a key built from the track and slot: first a count
     * byte, then one int per entry. Errors only print a message.
     */
    public void saveTimes() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            stream.writeByte((byte) nodeTimes.length);
            for (int i = 0; i < nodeTimes.length; i++) {
                stream.writeInt(nodeTimes[i]);
            }
            Storage.saveBytes(
                    "Time_" + game.currentTrack + "_" + game.selectedSlot,
                    buffer.toByteArray());
            stream.close();
        } catch (Exception e) {
            System.out.println("Save Time Error " + game.currentTrack + " " + game.selectedSlot);
            return;
        }
    }

    /**
     * Best splits are loaded only when a positive best total exists for this track and slot, and
     * only when the stored count equals nodeTimes.length, so data saved for a different lap or
     * node layout is ignored. hasBestTimes is set only after every value has been read, so a
     * failed read leaves it false.
     */
    public void loadTimes() {
        hasBestTimes = false;
        if (Game.hiScores.getScore(game.currentTrack, game.selectedSlot, false) <= 0) {
            return;
        } else {
            byte[] data =
                    Storage.loadBytes(
                            "Time_" + game.currentTrack + "_" + game.selectedSlot);
            if (data == null || data.length == 0) {
                return;
            }
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                byte storedCount = stream.readByte();
                if (storedCount == nodeTimes.length) {
                    bestNodeTimes = new int[storedCount];
                    for (int i = 0; i < storedCount; i++) {
                        bestNodeTimes[i] = stream.readInt();
                    }
                    hasBestTimes = true;
                }
            } catch (Exception e) {
                System.out.println("LOAD TIMES - ERROR");
                bestNodeTimes = null;
            }
            return;
        }
    }

    /**
     * Only flags the finish. update then counts summaryTimer to 3000 before calling endRace(true).
     */
    public void finishRace() {
        finished = true;
        summaryTimer = 0;
        return;
    }

    /**
     * Records raceTime as the total-time score. Splits are saved only when showSummary is set and
     * the record call does not return -1. Completing any track but the last unlocks and selects
     * the next one, and track 2 can also unlock vehicle 1. The method then opens the summary state
     * through setScreen(15).
     */
    public void endRace(boolean showSummary) {
        game.lapCounter = 0;
        bestResult = Game.hiScores.record(game.currentTrack, game.selectedSlot, raceTime, false);
        if (showSummary && bestResult != -1) {
            saveTimes();
        }
        Game.hiScores.save();
        if (game.currentTrack < game.trackCount - 1) {
            if (game.trackUnlocked[game.currentTrack + 1] == 0) {
                game.trackUnlocked[game.currentTrack + 1] = 1;
            }
            game.selectedTrack = game.currentTrack + 1;
        }
        unlockedIndex = -1;
        // Finishing track 2 unlocks vehicle 1 once. unlockedIndex then routes the summary screen to
        // the unlock screen.
        if (game.currentTrack == 2 && game.vehicleUnlocked[1] == 0) {
            game.vehicleUnlocked[1] = 1;
            game.vehicleIndex = 1;
            unlockedIndex = 1;
        }
        screenState = 4;
        summaryTimer = 0;
        game.setScreen(15);
        return;
    }

    public void computeTotalTime() {
        // Laps with no recorded time count as 3*60*1000. For example, laps {60000, 0, 65000} give
        // 60000 + 180000 + 65000 = 305000. endRace(false) then records this total without saving
        // splits.
        raceTime = 0;
        for (int i = 0; i < lapCount; i++) {
            if (lapTimes[i] <= 0) {
                lapTimes[i] = 3 * 60 * 1000;
            }
            raceTime += lapTimes[i];
        }
        endRace(false);
        return;
    }

    public void handleInput() {
        int keyCode = game.getActiveKey();
        if (screenState == 4) {
            // The summary timer advances every call, even with no key pressed, which drives the
            // label cycle in render.
            summaryTimer += Game.frameTime;
        }
        if (game.keyHeld || keyCode == 0) {
            return;
        }
        if (screenState == 4) {
            if (keyCode == -1 || keyCode == -26) {
                // Only unlockedIndex 0 or 1 leads to the unlock screen; endRace sets it to -1 when
                // nothing was unlocked.
                if (unlockedIndex >= 0 && unlockedIndex < 2) {
                    screenState = 5;
                    game.resetInput();
                    game.setPauseDelay(250);
                } else {
                    game.setPauseDelay(250);
                    game.confirmSelection();
                }
            }
            if (keyCode == -4) {
                game.startTrack(game.currentTrack, game.selectedSlot, game.startMode);
            }
        } else if (screenState == 5) {
            if (keyCode == -1 || keyCode == -26) {
                game.setPauseDelay(250);
                game.confirmSelection();
            }
        } else {
            if (screenState != 2 && screenState != 1) {
                return;
            }
            game.resetInput();
            if (screenState == 1) {
                // Moving on to track selection needs the shown vehicle to be unlocked; locked
                // vehicles can be browsed but not picked.
                if ((keyCode == -1 || keyCode == -26) && game.vehicleUnlocked[game.vehicleIndex] != 0) {
                    screenState = 2;
                    menuCursor = 0;
                }
                if (keyCode == -4) {
                    game.showMenu(0, 1, true);
                }
            } else if (screenState == 2) {
                if ((keyCode == -1 || keyCode == -26) && game.trackUnlocked[game.selectedTrack] != 0) {
                    game.restartTrack();
                }
                if (keyCode == -4) {
                    screenState = 1;
                }
                if ((keyCode == -59 || keyCode == -60) && game.trackUnlocked[game.selectedTrack] != 0) {
                    // Adding 1 and masking with 1 switches menuCursor between 0 and 1: the track
                    // row and the day/night row.
                    menuCursor = menuCursor + 1 & 1;
                }
            }
            // Key -61 steps by -1 and key -62 by +1. The choice wraps because Java's % keeps the
            // sign: with trackCount 4, stepping back from track 0 gives -1 % 4 = -1, then -1 + 4 =
            // 3.
            if (keyCode == -62 || keyCode == -61) {
                int direction = 1;
                if (keyCode == -61) {
                    direction = -1;
                }
                if (screenState == 2) {
                    if (menuCursor == 0) {
                        game.selectedTrack = (game.selectedTrack + direction) % game.trackCount;
                        if (game.selectedTrack < 0) {
                            game.selectedTrack += game.trackCount;
                        }
                    }
                    if (menuCursor == 1) {
                        game.timeOfDay = game.timeOfDay + 1 & 1;
                    }
                }
                if (screenState == 1) {
                    // Vehicle choice wraps over a fixed two entries.
                    game.vehicleIndex = (game.vehicleIndex + direction) % 2;
                    if (game.vehicleIndex < 0) {
                        game.vehicleIndex += 2;
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws the screen for the current screenState. Anchor 17 is Graphics.HCENTER|TOP, 20 is
     * LEFT|TOP, 24 is RIGHT|TOP and 3 is HCENTER|VCENTER.
     */
    public void render(Graphics g) {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0xFFFFFF);
        Drawing.drawBackground(g);
        switch (screenState) {
            case 4:
                g.drawString("RACE SUMMARY", Game.centerX, 5, 17);
                g.setColor(0x222233);
                g.drawString(game.trackNames[game.currentTrack], Game.centerX, Layout.summaryY[0], 17);
                Drawing.drawTime(g, raceTime, 0, Game.centerX, Layout.summaryY[1], 17);
                if (hasBestTimes) {
                    Drawing.drawTime(g, lapTimeDelta, 1, Game.centerX, Layout.summaryY[2], 17);
                }
                for (int i = 0; i < lapCount; i++) {
                    g.drawString("Lap " + (i + 1) + ":",
                            Layout.summaryX[0], Layout.summaryY[3 + i], 20);
                    Drawing.drawTime(g, lapTimes[i], -2, Layout.summaryX[1], Layout.summaryY[3 + i], 24);
                }
                g.setColor(0xFFEE99);
                if (bestLapIndex >= 0 || bestResult >= 0) {
                    // alternate the record labels over a 3 second cycle
                    int phaseTimer = summaryTimer % 3000;
                    String bestLabel = "";
                    if (phaseTimer < 750) {
                        if (bestResult >= 0) {
                            bestLabel = "BEST TIME";
                        } else {
                            bestLabel = "BEST LAP";
                        }
                    }
                    if (phaseTimer >= 1500 && phaseTimer < 2250) {
                        if (bestLapIndex >= 0) {
                            bestLabel = "BEST LAP";
                        } else {
                            bestLabel = "BEST TIME";
                        }
                    }
                    g.drawString(bestLabel, Game.centerX, Layout.summaryY[6], 17);
                }
                Hud.drawButtons(g, 0, 6);
                return;
            case 5:
                g.drawString("UNLOCKED", Game.centerX, 5, 17);
                // unlockedIndex is 0 or 1 here, since handleInput enters this state only for those
                // values.
                g.drawImage(Drawing.vehicleImages[unlockedIndex], Game.centerX, 110, 3);
                Hud.drawButtons(g, 0, -1);
                return;
            case 1:
                g.drawString("SELECT VEHICLE", Game.centerX, 5, 17);
                g.drawImage(Drawing.arrowLeft, 16, Layout.menuY[0] + 1, 17);
                g.drawImage(Drawing.arrowRight, 112, Layout.menuY[0] + 1, 17);
                g.setColor(2236979);
                g.drawString(VehicleNames.names[game.vehicleIndex], Game.centerX, Layout.menuY[0], 17);
                g.drawImage(Drawing.vehicleImages[game.vehicleIndex], Game.centerX, 110, 3);
                if (game.vehicleUnlocked[game.vehicleIndex] != 0) {
                    Hud.drawButtons(g, 3, 1);
                } else {
                    g.drawImage(Drawing.lockIcon, Game.centerX, 110, 3);
                    Hud.drawButtons(g, -1, 1);
                }
                return;
            case 2:
                g.drawString("SELECT TRACK", Game.centerX, 5, 17);
                g.drawImage(Drawing.arrowLeft, 16, Layout.menuY[menuCursor] + 1, 17);
                g.drawImage(Drawing.arrowRight, 112, Layout.menuY[menuCursor] + 1, 17);
                g.setColor(2236979);
                g.drawString(game.trackNames[game.selectedTrack], Game.centerX, Layout.menuY[0], 17);
                // A locked track draws the time-of-day and best-time text in a different color,
                // and in place of the confirm button the lock icon is drawn.
                if (game.trackUnlocked[game.selectedTrack] == 0) {
                    g.setColor(3359812);
                }
                String timeLabel;
                if (game.timeOfDay == 0) {
                    timeLabel = "TIME: DAY";
                } else {
                    timeLabel = "TIME: NIGHT";
                }
                g.drawString(timeLabel, Game.centerX, Layout.menuY[1], 17);
                g.drawString("BEST TIME:", Game.centerX, Layout.menuY[2], 17);
                // Best times are looked up by the selected track and the shown vehicle index; the
                // race itself records them under selectedSlot.
                Drawing.drawTime(g, Game.hiScores.getScore(game.selectedTrack, game.vehicleIndex, false),
                        -2, Game.centerX, Layout.menuY[3], 17);
                g.drawString("BEST LAP:", Game.centerX, Layout.menuY[4], 17);
                Drawing.drawTime(g, Game.hiScores.getScore(game.selectedTrack, game.vehicleIndex, true),
                        -2, Game.centerX, Layout.menuY[5], 17);
                if (game.trackUnlocked[game.selectedTrack] != 0) {
                    Hud.drawButtons(g, 3, 1);
                } else {
                    g.drawImage(Drawing.lockIcon, Game.centerX, 110, 3);
                    Hud.drawButtons(g, -1, 1);
                }
                return;
        }
    }
}
