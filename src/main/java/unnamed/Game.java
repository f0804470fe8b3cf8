/*
 * Runs a racing game on one MIDP canvas. The constructor fixes a 132 by 176 screen, reads the
 * built-in track table and saved progress, and starts a thread whose run loop updates the current
 * screen, repaints it and paces frames to at least 50 ms. Key callbacks on the UI thread only
 * record keys, cheat digits and pause requests in fields that the loop consumes on its next frame.
 * Only setScreen assigns the screen id: it frees the old screen's image or sound and loads the
 * next one's. startTrack builds the height map, textures, checkpoints, car and renderer for a race
 * before switching to gameplay, and progress and race snapshots are stored through Storage under
 * "OpRa" and "SaRa".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import root.MyMidlet;

public class Game extends GameCanvas implements Runnable {

    public static int runState;
    public static int previousScreen;

    /**
     * Current screen id, read by run, render and the key callbacks. setScreen holds it at 400
     * while it swaps resources; no case handles 400, so neither switch acts on a screen whose
     * resources are not yet loaded.
     */
    private static int screen;
    /**
     * Duration of the last frame in ms. run clamps it to 50..250 before handlers such as the
     * hi-score screen and the dashboard needle see it, and resumeGame zeroes it.
     */
    public static int frameTime;
    public static int trackProgress;

    private static long frameStart;
    private static long pauseStart;
    /**
     * Time left for the centre message in ms. run subtracts each unclamped frame time, render
     * draws message only while the value is positive, and startTrack zeroes it.
     */
    public static long elapsedTime;

    public static String message;
    public static int messageColor;
    public static int messageShadow;

    /**
     * pendingKey follows the physical key: it is set on press on menu screens and zeroed on
     * release. activeKey is what screen handlers read, and keyRepeatCount counts frames since the
     * press. run copies pendingKey into activeKey once the count passes 1, or while keyHeld is
     * set, so a key tapped between two frames still reaches the handlers and activeKey drops to 0
     * a few frames after release.
     */
    public int pendingKey = 0;
    public int activeKey = 0;
    public boolean keyHeld = false;
    public int keyRepeatCount = 0;
    /**
     * Raw code of the last key pressed outside a pause. run consumes and zeroes it on its next
     * frame, and only acts on codes -1 and -4 during gameplay.
     */
    public int lastKey = 0;

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Margins that centre a 132 by 132 area on the screen. With the constructor's sizes offsetX is
     * 0 and offsetY is 22, and render blanks the top 28 rows in gameplay while either margin is
     * non-zero.
     */
    public static int offsetX;
    public static int offsetY;

    public static int centerX;
    /**
     * Set by resumeGame. run clears it and returns runState from 20 to 10 at the end of a frame,
     * so the resume itself happens on the game thread.
     */
    public boolean pauseRequested = false;
    public Thread gameThread;
    public MyMidlet midlet;
    public static Runtime runtime;
    public static long memoryMark = 0;
    public static long memoryPeak = 0;
    public int startPhase = 0;
    /**
     * When true, render paints the whole screen black once and then clears the flag; setScreen
     * sets it for screen 101.
     */
    public boolean clearScreen = true;
    public boolean needsInit = true;
    public boolean trackLoaded = false;
    public boolean exitRequested = false;
    /**
     * While positive, keyPressed ignores every key. run counts it down by measured frame time, so
     * the 250 ms set on leaving gameplay swallows about five 50 ms frames.
     */
    public long pauseDelay = 0;
    public int resultCode;
    public boolean skipWait = false;

    /**
     * Set after car.prepare in a gameplay frame and cleared once render has drawn that frame, so
     * the scene is redrawn only after an update. While paused it stays false, and the last frame
     * stays under the pause text.
     */
    public boolean hudDirty = false;

    public static OffscreenImage backBuffer;
    public static HeightMap heightMap;
    public static SceneRenderer sceneRenderer;
    public static RaceProgress trackMenu;
    public static Car car;
    public static Dashboard hudOverlay;
    public static TrackMap trackMap;
    public static Hud mainMenu;
    public static MusicPlayer musicPlayer;
    public static HiScores hiScores;

    public int lapCounter = 0;
    public boolean raceActive = false;
    public SoundPlayer soundPlayer;

    public static int soundOn = 1;
    public static int musicVolume = 4;
    public Image logoImage;
    public Image coverImage;
    public Graphics screenGraphics;
    public long startTime;
    public int loadTime;
    public Image frameImage;

    public int lastKeyCode;
    public int pendingKeyCode;
    public int gameKey;
    /**
     * cheatInput collects the digits typed after '*' and cheatDigits counts them (0..3).
     * cheatActive marks an entry in progress, and cheatReady passes a finished three-digit code to
     * run, which calls handleCheat on the game thread.
     */
    public int cheatInput;
    public int cheatDigits;
    public boolean cheatActive;
    public boolean cheatReady;

    public int trackCount;
    public int selectedTrack = 0;
    public int currentTrack;
    public int vehicleIndex = 0;
    public int selectedSlot;
    public int timeOfDay;

    public int startMode;
    public int hudColor;

    public String[] trackNames;
    public String[] mapNames;
    public String[] checkpointFiles;
    public int[] trackPower;
    public int[] mapScales;
    public int[] lapCounts;
    public int[] trackPalettes;
    public int[] trackPaletteAlts;
    public int[] textureSets;
    public int[] sceneryTypes;
    public byte[] trackUnlocked;
    public byte[] vehicleUnlocked;

    /**
     * super(false) leaves the regular key callbacks active. loadTracks must run before
     * loadProgress, because loadProgress writes into the unlock arrays that loadTracks allocates.
     * startPhase is set to 1 before the thread starts so that run enters its loop.
     */
    public Game(MyMidlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.screenGraphics = getGraphics();

        screenWidth = 132;
        screenHeight = 176;
        // centerX is 66. offsetX is (132-132)/2 = 0 and offsetY is (176-132)/2 = 22.
        centerX = screenWidth >> 1;
        offsetX = (screenWidth - 132) >> 1;
        offsetY = (screenHeight - 132) >> 1;

        loadTracks();
        loadProgress();

        this.midlet = midlet;
        runtime = Runtime.getRuntime();
        runState = 10;
        // The first call moves from screen 0, which needs no cleanup, to the logo and loads
        // /logo.png before the thread can draw it.
        setScreen(1);
        startPhase = 1;
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Stan wątku
    // Running        = 10
    // Paused         = 20
    // Quit           = 30

    @Override
    public void run() {
        // Only the first run call after the constructor enters the loop; any later call finds
        // startPhase 0 and returns.
        if (startPhase == 1) {
            startPhase = 0;

            try {
                while (true) {
                    frameStart = System.currentTimeMillis();

                    // shutdown sets 30, and this check ends the thread at the start of the next
                    // frame.
                    if (runState == 30) {
                        exitRequested = true;
                        return;
                    }

                    if (runState == 10) {
                        // Gameplay use of the raw key: -1 opens the map while race time remains
                        // and otherwise restarts the same track, slot and mode. -4 goes to the
                        // menu with a 250 ms key lockout, preselecting entry 1 and resetting
                        // lapCounter once time has run out.
                        if (lastKey != 0) {
                            if (screen == 20) {
                                if (lastKey == -1) {
                                    if (RaceProgress.timeRemaining > 0) {
                                        cheatActive = false;
                                        trackMap.loadPosition();
                                        setScreen(101); // Mapa
                                    } else {
                                        startTrack(currentTrack, selectedSlot, startMode);
                                    }
                                }

                                if (lastKey == -4) {
                                    cheatActive = false;
                                    resetInput();
                                    setPauseDelay(250);

                                    if (RaceProgress.timeRemaining <= 0) {
                                        lapCounter = 0;
                                        showMenu(0, 1, true);
                                    } else {
                                        showMenu(0, 0, true);
                                    }
                                }
                            }

                            lastKey = 0;
                        }

                        // A finished cheat code is applied here on the game thread, not inside
                        // keyPressed.
                        if (cheatReady) {
                            cheatReady = false;
                            handleCheat();
                        }

                        switch (screen) {
                            case 1: // Logo
                                render(screenGraphics);
                                flushGraphics();
                                // Everything the logo screen loads is built inside this one frame,
                                // after the logo has been flushed: music, the 66 by 88 back buffer
                                // filled with 127, the sound player and an Intro.
                                musicPlayer = new MusicPlayer();
                                startTime = System.currentTimeMillis();
                                backBuffer = new OffscreenImage(66, 88);  // Bufor obrazu
                                backBuffer.fill(0, (byte) 127);
                                soundPlayer = new SoundPlayer(this);
                                new Intro();
                                loadTime = (int) (System.currentTimeMillis() - startTime);
                                // Pads the logo to 1500 ms in total. Loading in 400 ms sleeps 1100
                                // ms, and loading for more than 1500 ms gives a negative time,
                                // which sleep ignores.
                                sleep(1500 - (long) loadTime);
                                setScreen(2);
                                break;

                            case 2: // Cover
                                render(screenGraphics);
                                flushGraphics();
                                startTime = System.currentTimeMillis();
                                // The cover frame builds the menu, hi-score and race-progress
                                // objects that later screens and startTrack need, with the same
                                // 1500 ms padding.
                                needsInit = false;
                                mainMenu = new Hud(this); // Menu
                                hiScores = new HiScores(this); // Hi Scores
                                trackMenu = new RaceProgress(this);
                                loadTime = (int) (System.currentTimeMillis() - startTime);
                                sleep(1500 - (long) loadTime);
                                setScreen(10);
                                break;

                            case 10:  // Menu Glowne
                                if (mainMenu != null) {
                                    mainMenu.update();
                                }
                                break;

                            case 12:  // Hi Scores
                                if (hiScores != null) {
                                    hiScores.handleKey(activeKey, frameTime);
                                }
                                break;

                            case 15:
                                if (trackMenu != null) {
                                    trackMenu.handleInput();
                                }
                                break;

                            case 0x14:            // Gameplay
                                // Each gameplay frame calls car.prepare and then sets hudDirty so
                                // that render draws one new frame. Nothing runs while either
                                // object is missing, as during startTrack.
                                if (car != null && sceneRenderer != null) {
                                    car.prepare();
                                    hudDirty = true;
                                }
                                break;

                            case 0x65:            // InGame Menu
                                if (trackMap != null) {
                                    trackMap.onKey();
                                }
                                break;

                            default:
                                break;
                        }

                        // After the first frames of a press, or after resetInput has set keyHeld,
                        // activeKey follows pendingKey.
                        if (keyHeld || keyRepeatCount > 1) {
                            activeKey = pendingKey;
                        }

                        if (activeKey != 0) {
                            keyRepeatCount++;
                        }
                    }

                    // Drawing happens only while the canvas is visible. It continues while paused
                    // so that the pause text appears.
                    if (isShown() && runState != 30) {
                        render(screenGraphics);
                        flushGraphics();
                    }

                    // Paces frames to 50 ms: a 30 ms frame sleeps 20 ms and is measured again.
                    // pauseDelay and elapsedTime are reduced by this measured time, and only
                    // afterwards is frameTime clamped, so a 400 ms stall drains 400 ms from those
                    // timers while game code sees 250.
                    frameTime = (int) (System.currentTimeMillis() - frameStart);

                    if (frameTime < 50) {
                        sleep(50L - (long) frameTime);
                        frameTime = (int) (System.currentTimeMillis() - frameStart);
                    }

                    if (pauseDelay > 0L) {
                        pauseDelay -= (long) frameTime;
                    }

                    elapsedTime -= (long) frameTime;

                    if (frameTime < 50) {
                        frameTime = 50;
                    }

                    if (frameTime > 250) {
                        frameTime = 250;
                    }

                    // Finishes a resume requested by resumeGame. Input is cleared first so that
                    // the key which resumed play is not passed on to the game.
                    if (runState == 20 && pauseRequested) {
                        resetInput();
                        runState = 10;
                        pauseRequested = false;
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and ends the loop, and with it the game thread.
                Storage.logError(e, "watek 1. ");
            }
        }
    }

    /**
     * Draws the current screen; run calls it every frame and then flushes. The switch mirrors the
     * one in run, and while runState is 20 the pause text is drawn last, over any screen.
     */
    public void render(Graphics graphics) throws Exception {
        graphics.setFont(Assets.smallFont);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (clearScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            clearScreen = false;
        }

        switch (screen) {
            case 1: // Logo
            case 2: // Cover
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Anchor 3 is HCENTER|VCENTER, so the image is centred at (66, 88). setScreen
                // loads the logo or the cover into logoImage for screens 1 and 2.
                graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                break;

            case 5:
                graphics.drawImage(coverImage, screenWidth >> 1, screenHeight >> 1, 3);
                break;

            case 10: // Menu Glowne
                if (null != mainMenu) {
                    mainMenu.draw(graphics);
                }
                break;

            case 12: // Hi Scores
                if (null != hiScores) {
                    hiScores.draw(graphics);
                }
                break;

            case 15:
                if (null != trackMenu) {
                    trackMenu.render(graphics);
                }
                break;

            case 20: // Gameplay
                if (null != sceneRenderer && hudDirty) {
                    // With the constructor's sizes offsetY is 22, so this blanks the 28-row band
                    // above the 3D view while running.
                    if ((offsetX != 0 || offsetY != 0) && runState == 10) {
                        graphics.setColor(0x000000);
                        graphics.fillRect(0, 0, screenWidth, 28);
                    }
                    hudOverlay.updateNeedle(RaceProgress.raceTime, frameTime);
                    hudOverlay.computeFrame();

                    // Mode 2 passes a speed term (speed*7)>>19 and draws the cockpit row chosen by
                    // the dashboard's frameIndex; other modes pass 0 and draw no cockpit. The
                    // height adds the ground height of the car's cell, and the scale is
                    // scale*110>>8, so 256 gives 110.
                    if (car.mode == 2) {
                        sceneRenderer.drawCar(car.x, car.y, car.height + heightMap.groundHeights[car.cellIndex], car.heading, (car.scale * 110) >> 8, (car.speed * 7) >> 19);
                        sceneRenderer.drawKokpit(hudOverlay.cockpitRows[Math.abs(hudOverlay.frameIndex)], hudOverlay.frameIndex);
                    } else {
                        sceneRenderer.drawCar(car.x, car.y, car.height + heightMap.groundHeights[car.cellIndex], car.heading, (car.scale * 110) >> 8, 0);
                    }

                    graphics.setColor(hudColor);
                    graphics.fillRect(0, 28 , 132, 132 - Dashboard.minOffset);

                    // The 66-pixel-wide back buffer holds half the view. Each pass refills it
                    // using the slot's indicator mode, draws slice i and blits it at x = 0 or 66
                    // from y = 28 with anchor 20 (TOP|LEFT), which together cover the 132-pixel
                    // width.
                    for (int i = 0; i < 2; i++) {
                        backBuffer.fillFrom(Dashboard.indicatorModes[selectedSlot], backBuffer.height - Dashboard.minOffset);
                        backBuffer.fillTo(Dashboard.indicatorModes[selectedSlot], backBuffer.height - Dashboard.minOffset);
                        sceneRenderer.drawSlice(i);

                        frameImage = Image.createRGBImage(backBuffer.pixels, backBuffer.width, backBuffer.height - Dashboard.minOffset, true);
                        graphics.drawImage(frameImage, (i * backBuffer.width), 28, 20);
                    }

                    hudOverlay.draw(graphics);

                    if (elapsedTime > 0L) {
                        graphics.setFont(Assets.largeFont);
                        // Centred at x 66, two lines above the middle of the 132-pixel view.
                        Storage.drawText(graphics, message, 66, 66 - 2 * Assets.lineHeight, messageColor, 2, messageShadow);
                        graphics.setFont(Assets.smallFont);
                    }

                    // The button bar differs depending on whether race time remains.
                    if (RaceProgress.timeRemaining > 0) {
                        Hud.drawButtons(graphics, 4, 2);
                    } else {
                        Hud.drawButtons(graphics, 6, 2);
                    }

                    hudDirty = false;
                }
                break;

            case 101:
                if (null != trackMap) {
                    trackMap.draw(graphics);
                }
                break;

            default:
                break;
        }

        // The pause overlay is centred on the screen and drawn over whatever the screen switch
        // drew.
        if (runState == 20) {
            graphics.setFont(Assets.largeFont);
            Storage.drawText(graphics, "GAME PAUSED", screenWidth / 2, screenHeight / 2 - 2 * Assets.lineHeight, 0, 2, 13434777);
            Storage.drawText(graphics, "# - continue", screenWidth / 2, screenHeight / 2, 0, 2, 13434777);
            graphics.setFont(Assets.smallFont);
        }
    }

    /**
     * Setting runState to 30 first makes run exit and makes keyPressed and hideNotify ignore
     * input. Progress and high scores are then saved, and unless skipWait is set the 300 ms sleep
     * gives the game thread time to see the flag before the sound is stopped and released.
     */
    public void shutdown() {
        runState = 30;
        saveProgress();
        hiScores.save();

        if (!skipWait) {
            sleep(300L);
        }

        if (null != soundPlayer) {
            soundPlayer.stop();
            soundPlayer.release();
        }

        gameThread = null;
        return;
    }

    /**
     * Input is cleared and any pending resume is cancelled on every screen, but only gameplay
     * enters runState 20 and stops the sound.
     */
    public void pauseGame() {
        pendingKey = 0;
        activeKey = 0;
        keyRepeatCount = -1;
        pauseRequested = false;
        cheatActive = false;

        if (screen == 20) {
            runState = 20;

            if (null != soundPlayer) {
                soundPlayer.stop();
            }
        }
    }

    /**
     * Does not change runState itself: it sets pauseRequested, so run switches back to 10 at the
     * end of its next frame. Sound restarts only on gameplay with sound on.
     */
    public void resumeGame() {
        pauseStart = System.currentTimeMillis();
        pauseRequested = true;
        frameTime = 0;

        if (screen == 20 && null != soundPlayer && soundOn == 1) {
            soundPlayer.play(0);
        }
    }

    /**
     * Hiding the canvas during gameplay pauses the game, unless the game is already quitting.
     */
    public void hideNotify() {
        if (runState == 30) {
            return;
        }

        if (screen == 20) {
            pauseGame();
        }
    }

    public void showNotify() {
    }

    public void setPauseDelay(int delay) {
        pauseDelay = delay;
    }

    /**
     * Runs on the UI thread and only sets fields for run, in this order: the quit and lockout
     * check, then '#' toggling pause on gameplay. A paused game accepts only -4 (menu) and -1
     * (map, when time remains), each followed by resumeGame; every other key is dropped while
     * paused.
     */
    public void keyPressed(int keyCode) {
        lastKeyCode = keyCode;

        if (runState == 30 || pauseDelay > 0L) {
            return;
        }

        if (keyCode == Canvas.KEY_POUND && screen == 20) {
            // A '#' while a resume is still pending pauses again, because pauseGame clears
            // pauseRequested.
            if (runState == 20 && !pauseRequested) {
                resumeGame();
            } else {
                pauseGame();
            }

            return;
        }

        if (runState == 20) {
            if (keyCode == -4 && screen == 20) {
                showMenu(0, 0, true);
                resumeGame();
            }

            if (keyCode == -1 && screen == 20) {
                if (RaceProgress.timeRemaining > 0) {
                    cheatActive = false;
                    trackMap.loadPosition();
                    setScreen(101); // Mapa
                }
                resumeGame();
            }

            return;
        }

        // lastKey is consumed by run, while lastKeyCode above is recorded even for keys that are
        // then ignored.
        lastKey = keyCode;
        pendingKeyCode = lastKey;

        // cheat code: '*', three digits, '*'
        if (keyCode == Canvas.KEY_STAR) {
            // A closing '*' with exactly three digits passes the code to run. A closing '*' after
            // fewer digits only cancels the entry and does not start a new one.
            if (cheatActive) {
                if (cheatDigits == 3) {
                    cheatReady = true;
                    // The entry ends here, so the next '*' starts a new code.
                    cheatActive = false;
                } else {
                    cheatActive = false;
                }
            } else {
                cheatActive = true;
                cheatInput = 0;
                cheatDigits = 0;
                cheatReady = false;
            }
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Digits are weighted 1, 10 and 100 in typing order, so the first digit typed is the
            // units: *, 3, 2, 1, * gives 3 + 20 + 100 = 123. A fourth digit or any other key
            // cancels the entry.
            if (cheatActive && cheatDigits < 3) {
                int digit = keyCode - Canvas.KEY_NUM0;

                if (cheatDigits > 0) {
                    digit *= 10;
                }

                if (cheatDigits > 1) {
                    digit *= 10;
                }

                cheatInput += digit;
                cheatDigits = cheatDigits + 1;
            } else {
                cheatActive = false;
            }
        } else {
            cheatActive = false;
        }

        // During gameplay, keys go to KeyTracker as held states rather than through pendingKey.
        if (screen == 20) {
            gameKey = keyCode;
            KeyTracker.pressKey(keyCode);
        }

        // On every other screen except the cover, a press restarts repeat counting, and the
        // handler sees the key on the next frame.
        if (screen != 2 && screen != 20) {
            pendingKey = keyCode;
            activeKey = keyCode;
            keyHeld = false;
            keyRepeatCount = 0;
        }
    }

    /**
     * Clears pendingKey on any screen, but KeyTracker is told only once a car exists.
     */
    public void keyReleased(int keyCode) {
        if (null != car) {
            KeyTracker.releaseKey(keyCode);
        }

        pendingKey = 0;
        keyRepeatCount = -1;
    }

    /**
     * Uses codes as accumulated in keyPressed. 123 calls computeTotalTime and 789 adds 60000 ms of
     * race time, both only during gameplay. 456 unlocks every track and both vehicles on any
     * screen, and other values do nothing.
     */
    public void handleCheat() {
        switch (cheatInput) {
            case 123:
                if (screen == 20) {
                    trackMenu.computeTotalTime();
                }
                break;

            case 456:
                resetUnlocks();
                break;

            case 789:
                if (screen == 20) {
                    RaceProgress.timeRemaining += 60 * 1000;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets keyHeld, so run keeps copying pendingKey, now 0, into activeKey; no key reaches the
     * handlers until keyPressed records a new one. Held gameplay keys are cleared in KeyTracker
     * when a car exists.
     */
    public void resetInput() {
        keyHeld = true;
        pendingKey = 0;
        activeKey = 0;
        keyRepeatCount = -1;

        if (null != car) {
            KeyTracker.clearStates();
        }
    }

    public int getActiveKey() {
        return activeKey;
    }

    /**
     * Zero or negative times return at once, so callers can pass a remaining time without checking
     * it. An interrupt is logged and ends the sleep early.
     */
    public void sleep(long msTime) {
        if (msTime <= 0L) {
            return;
        }

        try {
            Thread.sleep(msTime);
        } catch (Exception e) {
            Storage.logError(e, "threadSleep");
        }
    }

    public void loadTracks() {
        // Field 0 is the track count. Each track then has ten fields: name, map, checkpoint file,
        // power, scale, lap count, palette, alternate palette, texture set and scenery type.
        String[] csvData = Storage.split(
                "8#TRACK 1#mapa7#trasa7#200#8#3#0#5#0#3#"
                + "TRACK 2#mapa5#trasa5#200#8#3#1#5#1#4#"
                + "TRACK 3#mapa2#trasa2#200#8#3#2#5#0#3#"
                + "TRACK 4#mapa6#trasa6#200#8#3#0#5#0#2#"
                + "TRACK 5#mapa3#trasa3#200#8#3#3#5#1#4#"
                + "TRACK 6#mapa8#trasa8#200#8#3#4#5#0#3#"
                + "TRACK 7#mapa4#trasa4#200#8#3#2#5#0#2#"
                + "TRACK 8#mapa1#trasa1#200#8#3#1#5#1#4#", '#');

        // The arrays are sized from field 0, so the table must hold 1 + 10 × count fields; 8
        // tracks need 81.
        trackCount = Storage.parseInt(csvData[0]);
        trackNames = new String[trackCount];
        mapNames = new String[trackCount];
        checkpointFiles = new String[trackCount];
        trackPower = new int[trackCount];
        mapScales = new int[trackCount];
        lapCounts = new int[trackCount];
        trackPalettes = new int[trackCount];
        trackPaletteAlts = new int[trackCount];
        textureSets = new int[trackCount];
        sceneryTypes = new int[trackCount];

        int recordSize = 10;

        // Record i starts at index 10*i+1. Track 1 reads its map from index 12 ("mapa5") and its
        // scenery type, 4, from index 20.
        for (int i = 0; i < trackCount; i++) {
            // Field 10*i+1, the name, is not read. Names come from the index, so index 0 becomes
            // "TRACK 1".
            trackNames[i] = "TRACK " + (i + 1);
            mapNames[i] = csvData[recordSize * i + 2];
            checkpointFiles[i] = csvData[recordSize * i + 3];
            trackPower[i] = Storage.parseInt(csvData[recordSize * i + 4]);
            mapScales[i] = Storage.parseInt(csvData[recordSize * i + 5]);
            lapCounts[i] = Storage.parseInt(csvData[recordSize * i + 6]);
            trackPalettes[i] = Storage.parseInt(csvData[recordSize * i + 7]);
            trackPaletteAlts[i] = Storage.parseInt(csvData[recordSize * i + 8]);
            textureSets[i] = Storage.parseInt(csvData[recordSize * i + 9]);
            sceneryTypes[i] = Storage.parseInt(csvData[recordSize * i + 10]);
        }

        // Only the first track and the first vehicle start unlocked, and loadProgress may overwrite
        // this.
        trackUnlocked = new byte[trackCount];
        trackUnlocked[0] = 1;
        // Vehicle arrays have a fixed length of 2, matching the modulo in confirmSelection and the
        // loops in resetUnlocks and saveProgress.
        vehicleUnlocked = new byte[2];
        vehicleUnlocked[0] = 1;
    }

    /**
     * Marks every track and both vehicles as unlocked; the next saveProgress stores this.
     */
    public void resetUnlocks() {
        for (int i = 0; i < trackCount; i++) {
            trackUnlocked[i] = 1;
        }

        for (int i = 0; i < 2; i++) {
            vehicleUnlocked[i] = 1;
        }
    }

    /**
     * Builds everything a race needs from the track tables and then switches to gameplay. It needs
     * backBuffer and trackMenu, which the logo and cover screens create. The old map, renderer and
     * car are dropped before gc so their memory can be reclaimed before new data loads. Any
     * exception is logged with the track index, and the screen stays unchanged.
     */
    public void startTrack(int trackIndex, int slot, int startMode) {
        try {
            System.gc();
            int red, green, blue, alpha;
            this.cheatActive = false;
            this.trackLoaded = false;
            heightMap = null;
            sceneRenderer = null;
            car = null;
            currentTrack = trackIndex;
            selectedSlot = slot;
            this.startMode = startMode;
            resultCode = 0;
            trackProgress = 0;
            hudDirty = false;
            // startMode 0 uses the track's palette preset and any other mode uses its alternate;
            // with the table above that is 0..4 or 5.
            int selectedPreset = trackPalettes[trackIndex];

            if (startMode != 0) {
                selectedPreset = trackPaletteAlts[trackIndex];
            }

            int hudTint = 0x000000;

            // For mode 0 the tint depends on scenery type: 2 gives 0xA0C0C0, 3 gives 0xB0A060, and
            // 4 gives 0x909090 except on track index 1; other types stay black. Every other mode
            // uses 0x102040, and the tint also becomes hudColor.
            if (startMode == 0) {
                if (sceneryTypes[trackIndex] == 2) {
                    hudTint = 0xA0C0C0;
                } else if (sceneryTypes[trackIndex] == 3) {
                    hudTint = 0xB0A060;
                } else if (sceneryTypes[trackIndex] == 4) {
                    if (trackIndex == 1) {
                        hudTint = 0xA0C0C0;
                    } else {
                        hudTint = 0x909090;
                    }
                }
            } else {
                hudTint = 0x102040;
            }

            // Splits the tint into channels: 0xB0A060 gives 176, 160 and 96.
            red = (hudTint & 0xff0000) >> 16;
            green = (hudTint & 0xff00) >> 8;
            blue = hudTint & 0xff;
            alpha = 14;

            // Presets 0..4 are flat gradients of the tint from position 0 to 32. Preset 5 has four
            // fixed stops, with the value 14 in alpha placing the second. The last column runs
            // 0..32, the same as colors below.
            int[][][] texturePalettePresets = {
                {
                    {red, green, blue, 0},
                    {red, green, blue, 32}
                },
                {
                    {red, green, blue, 0},
                    {red, green, blue, 32}
                },
                {
                    {red, green, blue, 0},
                    {red, green, blue, 32}
                },
                {
                    {red, green, blue, 0},
                    {red, green, blue, 32}
                },
                {
                    {red, green, blue, 0},
                    {red, green, blue, 32}
                },
                {
                    {177, 216, 238, 0},
                    {177, 216, 238, alpha},
                    {5, 20, 30, 21},
                    {5, 20, 30, 32}
                },};

            // These pair with the tint presets by index. Presets 0..4 ramp the second channel from
            // 0 to 180, and preset 5 goes from 128 at 0 to 32 at 14 to 255 at 32.
            int[][][] texturePaletteOffsetPresets = {
                {
                    {0, 0, 0, 0},
                    {0, 180, 0, 32}
                },
                {
                    {0, 0, 0, 0},
                    {0, 180, 0, 32}
                },
                {
                    {0, 0, 0, 0},
                    {0, 180, 0, 32}
                },
                {
                    {0, 0, 0, 0},
                    {0, 180, 0, 32}
                },
                {
                    {0, 0, 0, 0},
                    {0, 180, 0, 32}
                },
                {
                    {0, 128, 0, 0},
                    {0, 32, 0, alpha},
                    {0, 255, 0, 32}
                },};

            CharacterData[] renderModels;

            // One scenery model per track: /swierk.char for type 4, /palma.char for type 2 and
            // /drzewo2.char otherwise.
            if (sceneryTypes[trackIndex] == 4) {
                renderModels = new CharacterData[1];
                renderModels[0] = new CharacterData("/swierk.char", null, 200);
            } else if (sceneryTypes[trackIndex] == 2) {
                renderModels = new CharacterData[1];
                renderModels[0] = new CharacterData("/palma.char", null, 150);
            } else {
                renderModels = new CharacterData[1];
                renderModels[0] = new CharacterData("/drzewo2.char", null, 200);
            }

            // Track 0 loads /mapa7.hei with scale 8.
            heightMap = new HeightMap("/" + mapNames[trackIndex] + ".hei", mapScales[trackIndex], 16, renderModels);
            backBuffer.fill(0, (byte) 127);
            hudColor = hudTint;
            // The base texture comes from the track's texture set (tex5 for every row of the
            // table) and the second from its scenery type. Both are recoloured with the same two
            // 32-entry gradients.
            TextureSet baseTexture = new TextureSet("/tex" + textureSets[trackIndex] + ".eis", 16);
            TextureSet computedTexture = new TextureSet("/tex" + sceneryTypes[trackIndex] + ".eis", 16);
            int colors = 32;
            int[] tintOffset = GraphicsUtil.interpolateGradient(texturePalettePresets[selectedPreset], colors);
            int[] colorOffset = GraphicsUtil.interpolateGradient(texturePaletteOffsetPresets[selectedPreset], colors);

            baseTexture.build(tintOffset, colorOffset, colors);
            computedTexture.build(tintOffset, colorOffset, colors);
            heightMap.setTextures(computedTexture, baseTexture);

            trackMap = new TrackMap(this);
            // Checkpoints must load before the car, which starts at node 0's position and angle.
            // The dashboard must exist before drawKokpit reads its cockpitRows.
            trackMenu.loadCheckpoints(checkpointFiles[trackIndex], lapCounts[trackIndex]);
            car = new Car(this, slot, trackMenu.nodeX[0], trackMenu.nodeY[0], trackMenu.nodeAngle[0]);
            hudOverlay = new Dashboard(this);
            Dashboard.loadImages();
            sceneRenderer = new SceneRenderer(heightMap);

            int[] focalLengths = new int[]{48, 96};
            int transformedGraphConst = 30;
            // With power 200, (200*16)>>8 gives 12.
            int accelStr = (trackPower[trackIndex] * 16) >> 8;
            // Only mode 1 passes the selected slot; every other mode passes -1.
            int markedSlot = -1;

            if (startMode == 1) {
                markedSlot = slot;
            }

            sceneRenderer.setup(
                    backBuffer,
                    32,
                    transformedGraphConst,
                    Assets.eyeHeights[slot],
                    3,
                    focalLengths,
                    accelStr,
                    colors,
                    tintOffset,
                    colorOffset,
                    markedSlot,
                    Dashboard.minOffset);

            sceneRenderer.setOffset(0, 132 - Dashboard.indicatorModes[slot]);
            sceneRenderer.drawKokpit(hudOverlay.cockpitRows[0], 0);
            backBuffer.clear(0, 0, screenWidth, screenHeight);
            // Zeroing elapsedTime hides any leftover message. lapCounter 1 together with
            // raceActive makes saveProgress also store a race snapshot.
            elapsedTime = 0L;
            lapCounter = 1;
            raceActive = true;
            setScreen(20);
            System.gc();
        } catch (Exception e) {
            Storage.logError(e, "Rozpoczecie trasy: " + trackIndex);
        }
    }

    /**
     * Wraps both selections into range even when they are negative, since Java's % keeps the sign:
     * vehicleIndex -1 becomes 1, and with 8 tracks selectedTrack 9 becomes 1 and -1 becomes 7.
     */
    public void confirmSelection() {
        resetInput();
        vehicleIndex %= 2;

        if (vehicleIndex < 0) {
            vehicleIndex += 2;
        }

        selectedTrack %= trackCount;

        if (selectedTrack < 0) {
            selectedTrack += trackCount;
        }

        RaceProgress.screenState = 1;
        setScreen(15);
    }

    /**
     * Returns to a race still in memory, or else rebuilds one from the saved snapshot. If no
     * snapshot exists, nothing changes.
     */
    public void continueOrLoad() {
        cheatActive = false;

        if (raceActive) {
            if (null != soundPlayer && soundOn == 1) {
                soundPlayer.play(0);
            }
            setScreen(20);
        } else {
            loadRaceState();
        }
    }

    /**
     * Uses the menu selections selectedTrack, vehicleIndex and timeOfDay, not the fields of the
     * current race.
     */
    public void restartTrack() {
        startTrack(selectedTrack, vehicleIndex, timeOfDay);
    }

    public void saveProgress() {
        // The layout is sound, volume, track, vehicle and lap, then one byte per track unlock and
        // two vehicle bytes: 15 bytes for 8 tracks. Values are cast to byte, and loadProgress reads
        // them in the same order.
        byte[] progressData = new byte[5 + trackCount + 2];
        int offset = 0;
        progressData[offset++] = (byte) soundOn;
        progressData[offset++] = (byte) musicVolume;
        progressData[offset++] = (byte) selectedTrack;
        progressData[offset++] = (byte) vehicleIndex;
        progressData[offset++] = (byte) lapCounter;
        int i;

        for (i = 0; i < trackCount; i++) {
            progressData[offset++] = trackUnlocked[i];
        }

        for (i = 0; i < 2; i++) {
            progressData[offset++] = vehicleUnlocked[i];
        }

        Storage.saveBytes("OpRa", progressData);

        // The progress record is always written, but a race snapshot is added only while a race is
        // active and lapCounter is 1.
        if (raceActive && lapCounter == 1) {
            saveRaceState();
        }
    }

    /**
     * An absent or empty record keeps the defaults. Bytes are read back signed, in saveProgress
     * order. A shorter record throws at the first missing byte; the exception is swallowed, so
     * earlier fields keep their loaded values and later ones their defaults.
     */
    public void loadProgress() {
        byte[] savedData = Storage.loadBytes("OpRa");

        if (null == savedData || savedData.length == 0) {
            return;
        }

        try {
            int offset = 0;
            soundOn = savedData[offset++];
            musicVolume = savedData[offset++];
            selectedTrack = savedData[offset++];
            vehicleIndex = savedData[offset++];
            lapCounter = savedData[offset++];
            int i;

            for (i = 0; i < trackCount; i++) {
                trackUnlocked[i] = savedData[offset++];
            }

            for (i = 0; i < 2; i++) {
                vehicleUnlocked[i] = savedData[offset++];
            }
        } catch (Exception e) {
        }

        return;
    }

    /**
     * Records the screen being left, then passes through 400 so that setScreen(10) always runs its
     * transition even when the menu is already showing. The menu is reset into menuType, and the
     * default entry is set again after the switch.
     */
    public void showMenu(int menuType, int defaultSelection, boolean fadeEffect) {
        previousScreen = screen;
        setScreen(400);
        mainMenu.reset();
        mainMenu.setMode(menuType);
        setScreen(10);
        mainMenu.menuIndex = defaultSelection;
        mainMenu.setSelection(defaultSelection);
    }

    /**
     * Snapshot layout: track, slot and mode as single bytes, followed by whatever trackMenu and
     * car write; loadRaceState reads it in the same order. If an exception occurs before
     * saveBytes, nothing is stored and only "Save Error" is printed.
     */
    public void saveRaceState() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeByte((byte) currentTrack);
            dataStream.writeByte((byte) selectedSlot);
            dataStream.writeByte((byte) startMode);
            trackMenu.writeState(dataStream);
            car.writeState(dataStream);
            Storage.saveBytes("SaRa", byteStream.toByteArray());
            dataStream.close();
        } catch (Exception e) {
            System.out.println("Save Error");
        }

        return;
    }

    /**
     * startTrack first rebuilds the race from the three header bytes, loading checkpoints and a
     * new car; only then are the saved trackMenu and car states read over them, so the order must
     * match saveRaceState.
     */
    public void loadRaceState() {
        byte[] saveData = Storage.loadBytes("SaRa");

        if (null == saveData || saveData.length == 0) {
            return;
        }

        try {
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(saveData));
            currentTrack = dataStream.readByte();
            selectedSlot = dataStream.readByte();
            startMode = dataStream.readByte();
            startTrack(currentTrack, selectedSlot, startMode);
            trackMenu.readState(dataStream);
            car.readState(dataStream);
            dataStream.close();
        } catch (Exception e) {
            System.out.println("Load Error");
        }

        return;
    }

    /**
     * Asking for the current screen does nothing. The old screen's resources are released while
     * the id is 400, the next screen's are loaded, music and input are reset, and only then is the
     * id assigned, so render never sees the new id before its resources exist. When the id is
     * already 400, as from showMenu, the cleanup is skipped.
     */
    public void setScreen(int nextScreen) {
        if (nextScreen == screen) {
            return;
        }

        int previousScreen = screen;

        if (screen != 400) {
            screen = 400;

            switch (previousScreen) {
                case 1:
                case 2:
                    logoImage = null;
                    break;

                case 5:
                    coverImage = null;
                    break;

                case 20:
                    if (null != soundPlayer) {
                        soundPlayer.stop();
                    }

                    break;
            }
        }

        try {
            switch (nextScreen) {
                case 1:
                    logoImage = Image.createImage("/logo.png");
                    break;

                // The cover goes into logoImage because render draws logoImage for both screens 1
                // and 2.
                case 2:
                    logoImage = Image.createImage("/cover.jpg");
                    break;

                case 20:
                    // Entering gameplay during the countdown sets the car's reset request with a
                    // delay of 250; the screen is also cleared to black.
                    if (RaceProgress.countdown > 0) {
                        car.resetRequested = true;
                        car.respawnDelay = 250;
                    }

                    if (null != soundPlayer && soundOn == 1) {
                        soundPlayer.play(0);
                    }

                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;

                case 101:
                    clearScreen = true;
                    break;

                default:
                    break;
            }

            MusicPlayer.playForScreen(nextScreen);
            resetInput();
        } catch (Exception e) {
            // A loading failure is logged with both screen ids, but the switch to nextScreen still
            // takes place.
            Storage.logError(e, "Change Game State: " + previousScreen + " -> " + nextScreen);
        }

        screen = nextScreen;
    }

}
