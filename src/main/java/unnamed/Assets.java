package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts shared by every screen, and the per-vehicle values handed to the renderer.
 */
public class Assets {

    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static int lineHeight = largeFont.getHeight();

    // The driver's eye height above the road, one per vehicle.
    public static int[] eyeHeights = {256, 320};
}
