/*
 * Runs the main menu. update reads one key from Game, moves a wrapping selection over itemCount
 * items, and on a select key acts on the chosen item. draw paints the backdrop, marks the selected
 * row with arrows and writes each item at its Layout.menuY row. drawButtons is static, so it can
 * be called without a Hud.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The main menu, and the soft-key labels that every screen draws.
 */
public class Hud {

    /**
     * drawButtons takes indices into this array; draw passes 3, which is "SELECT".
     */
    public static String[] buttonLabels = {"OK", "BACK", "MENU", "SELECT", "MAP", "", "RETRY"};

    public Game game;
    public int mode;
    public int menuIndex;
    public int itemCount = 5;

    public Hud(Game game) {
        this.game = game;
    }

    public void reset() {
        menuIndex = 0;
    }

    // Mode 0 is the main menu, the only kind this game opens.
    public void setMode(int menuMode) {
        mode = menuMode;
    }

    public void setSelection(int selection) {
        menuIndex = selection;
    }

    public String itemText(int item) {
        switch (item) {
            case 0:
                return "CONTINUE";
            case 1:
                return "NEW RACE";
            case 2:
                return "HI SCORES";
            case 3:
                return Game.soundOn == 1 ? "SOUND ON" : "SOUND OFF";
            default:
                return "EXIT";
        }
    }

    public void update() {
        int keyCode = game.getActiveKey();

        // A frame where keyHeld is set, or where there is no active key code, changes nothing.
        if (game.keyHeld || keyCode == 0) {
            return;
        }

        game.resetInput();

        if (keyCode == -59) {
            // Adding itemCount before the modulo keeps the index non-negative: from 0 with 5
            // items, (0 + 5 - 1) % 5 = 4, the last item.
            menuIndex = (menuIndex + itemCount - 1) % itemCount;
        }

        if (keyCode == -60) {
            menuIndex = (menuIndex + 1) % itemCount;
        }

        // Only codes -26 and -1 act on the item; any other key stops here, after the moves above.
        if (keyCode != -26 && keyCode != -1) {
            return;
        }

        switch (menuIndex) {
            case 0:
                game.continueOrLoad();
                break;

            case 1:
                game.confirmSelection();
                break;

            case 2:
                Game.hiScores.resetSelection();
                break;

            case 3:
                // Switches soundOn between 1 and 0, which itemText reads to label item 3.
                Game.soundOn = 1 - Game.soundOn;
                MusicPlayer.playForScreen(10);
                break;

            default:
                game.shutdown();
                game.midlet.notifyDestroyed();
                break;
        }
    }

    public void draw(Graphics g) {
        Drawing.drawBackground(g);
        g.setColor(0xFFFFFF);
        g.drawString("MENU", Game.centerX, 5, 17);
        // The arrows sit 1 pixel below the selected row's y; menuY has six entries, one more than
        // itemCount.
        g.drawImage(Drawing.arrowLeft, 16, Layout.menuY[menuIndex] + 1, 17);
        g.drawImage(Drawing.arrowRight, 112, Layout.menuY[menuIndex] + 1, 17);
        g.setColor(0x222233);

        for (int i = 0; i < itemCount; i++) {
            g.drawString(itemText(i), Game.centerX, Layout.menuY[i], 17);
        }

        drawButtons(g, 3, -1);
    }

    /**
     * Writes the soft-key labels in the bottom corners; -1 leaves a corner empty.
     */
    public static void drawButtons(Graphics g, int left, int right) {
        // The band is painted anew, so a label never stands over the one before it.
        g.setColor(0x203050);
        g.fillRect(0, Game.screenHeight - 16, Game.screenWidth, 16);
        g.setColor(0xFFFFFF);

        if (left >= 0) {
            g.drawString(buttonLabels[left], 2, Game.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (right >= 0) {
            g.drawString(buttonLabels[right], Game.screenWidth - 2, Game.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
