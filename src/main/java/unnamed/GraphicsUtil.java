/*
 * Static drawing helpers that share no state: one hands a pixel array to drawRGB, one turns an
 * anchor into a top-left offset before drawing an image region, and one expands color stops into
 * one packed 0xRRGGBB color per row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {

    public static void drawPixels(
    Graphics g,
    int[] pixels,
    int offset,
    int scanlength,
    int x,
    int y,
    int width,
    int height,
    boolean processAlpha
            ){
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
    }

    public static void drawImageAnchored(Graphics g, Image image, int sx, int sy, int swidth, int sheight, int transform,
            int dx, int dy, int align){
        // drawRegion is always called with TOP|LEFT, so the anchor becomes an offset: a 20x10
        // region with HCENTER|VCENTER is drawn from (dx-10, dy-5).
        int rx = 0;
        int ry = 0;
        // Centre bits win over BOTTOM or RIGHT when both are set, and any other bits leave the
        // offset at 0.
        if((align & Graphics.VCENTER) != 0)
            ry = sheight >> 1;
        else if ((align & Graphics.BOTTOM) != 0)
            ry = sheight;
        if((align & Graphics.HCENTER) != 0)
            rx = swidth >> 1;
        else if ((align & Graphics.RIGHT) != 0)
            rx = swidth;
        g.drawRegion(image, sx, sy, swidth, sheight, transform, dx-rx, dy-ry, Graphics.TOP | Graphics.LEFT);
    }

    // fill in the gradient for each row by interpolating between the stops
    // stops: {red, green, blue, location}
    // rows after the last stop keep the last interpolated color
    public static int[] interpolateGradient(int[][] stops, int length){
        int[] data = new int[length];
        // Rows are written from index 0 whatever the first stop's location. A gap of zero or less
        // between stops writes no rows, and with fewer than two stops every row stays 0.
        int ly = 0;
        int colorCount = stops.length;

        int endr = 0;
        int endg = 0;
        int endb = 0;

        for(int i = 0; i < colorCount - 1; i++){
            // Channels use 8.8 fixed point; with red 0 at row 0 and 255 at row 4, drr is 16320 and
            // the rows get red 63, 127, 191, 255.
            int startr = stops[i][0] << 8;
            int startg = stops[i][1] << 8;
            int startb = stops[i][2] << 8;
            int sy = stops[i][3];
            int ey = stops[i+1][3];
            int dy = ey - sy;
            int drr = 0;
            int dgr = 0;
            int dbr = 0;
            if(dy > 0){
                // delta per line per red green and blue
                drr = ((stops[i+1][0]<<8) - startr) / dy;
                dgr = ((stops[i+1][1]<<8) - startg) / dy;
                dbr = ((stops[i+1][2]<<8) - startb) / dy;
            }
            for(int y = dy; y > 0; y--){
                startr += drr;
                startg += dgr;
                startb += dbr;
                int color = (startr & 0x00ff00) << 8;
                color += startg & 0x00ff00;
                color += startb >> 8;
                data[ly++] = color;
            }
            endr = startr;
            endg = startg;
            endb = startb;
        }
        int color = (endr & 0x00ff00) << 8;
        color += endg & 0x00ff00;
        color += endb >> 8;
        while(ly < length){
            data[ly++] = color;
        }
        return data;
    }


}
