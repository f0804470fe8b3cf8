package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The images that the menus, the map and the dashboard draw, and the text forms of times and
 * numbers. Intro loads the images at start; Dashboard.loadImages loads the cockpit ones.
 */
public class Drawing {

    public static Image arrowLeft;
    public static Image arrowRight;
    public static Image lockIcon;
    public static Image[] vehicleImages = new Image[2];

    public static Image backgroundImage;
    public static Image topImage;
    public static Image leftImage;
    public static Image[] wheelFrames;
    public static Image gaugeImage;
    public static Image[] countdownImages = new Image[4];
    public static Image finishImage;
    public static Image fuelEmptyImage;
    public static Image penaltyImage;
    public static Image warningImage;
    public static Image startImage;

    // Numbers from 0 to digitCount - 1 can be shown as a sign.
    public static int digitCount = 10;

    /**
     * The menus' backdrop: a dark title band, a light body and a dark band for the soft-key
     * labels. The colour is left as it was found.
     */
    public static void drawBackground(Graphics g) {
        int color = g.getColor();
        g.setColor(0x203050);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0x98ACC4);
        g.fillRect(0, 20, Game.screenWidth, Game.screenHeight - 36);
        g.setColor(color);
    }

    /**
     * Writes a time as minutes, seconds and hundredths. Format 0 is a race time, 1 a signed
     * difference, -2 a lap or best time, where 0 means none yet.
     */
    public static void drawTime(Graphics g, int ms, int format, int x, int y, int anchor) {
        StringBuffer text = new StringBuffer();

        if (format == -2 && ms <= 0) {
            text.append("-:--.--");
        } else {
            if (format == 1) {
                text.append(ms < 0 ? '-' : '+');
                ms = Math.abs(ms);
            }

            int hundredths = ms / 10;
            int seconds = hundredths / 100 % 60;
            text.append(hundredths / 6000).append(':');
            text.append(seconds / 10).append(seconds % 10).append('.');
            text.append(hundredths / 10 % 10).append(hundredths % 10);
        }

        g.drawString(text.toString(), x, y, anchor);
    }

    public static void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        // Text takes no vertical centre, so that is done by moving the top up half a line.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= g.getFont().getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }

        g.drawString(String.valueOf(number), x, y, anchor);
    }
}
