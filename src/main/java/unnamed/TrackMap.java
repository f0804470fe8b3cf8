/*
 * Shows a top-down map screen of the current track, with a marker for the car. The constructor
 * shares the game's back-buffer pixel array and copies the height-map size. loadPosition must run
 * before draw, because draw places the marker from the car fields it copies. drawMap fills the
 * shared buffer from height bytes through a colour palette and blits it block by block. onKey
 * reacts only to a fresh key press.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TrackMap {
    public Game game;
    public static int[] pixels;
    public static int scaleBits = 2;
    public static int margin = 1;
    public static int scaleShift;
    public int[] palette;
    public int carX;
    public int carY;
    public int carAngle;
    public int mapShift;
    public int mapWidth;
    public int mapHeight;
    
    public TrackMap(Game game)
    {
        this.game = game;
        pixels = this.game.backBuffer.pixels;
        mapShift = this.game.heightMap.mapShift;
        mapWidth = this.game.heightMap.mapWidth;
        mapHeight = this.game.heightMap.mapHeight;
        // Each map cell becomes two screen pixels in drawMap, so map units are shifted by one bit
        // less than mapShift.
        scaleShift = mapShift - margin;
        
        // colour per height, indexed by height + 128
        palette = GraphicsUtil.interpolateGradient(new int[][]{{84, 37, 120, 0}, {174, 76, 120, 48}, {220, 139, 187, 127}, {84, 37, 0, 128}, {174, 76, 0, 176}, {220, 139, 67, 256}}, 256);
        // Height zero (index 128) gets colour 0.
        palette[128] = 0;
    }
    
    public void loadPosition()
    {
        carX = game.car.x;
        carY = game.car.y;
        carAngle = game.car.heading;
    }
    
    public void onKey()
    {
        
        int keyCode = game.getActiveKey();
        // Acts only when a key is pressed and not held, so holding a key does not repeat the
        // action.
        if (!game.keyHeld && keyCode != 0)
        {
            switch (keyCode)
            {
                case -26:
                case -1:
                    game.setScreen(20);
                    game.resetInput();
                    break;
                case -4:
                    game.showMenu(0, 0, true);
                    break;
            }
        }
    }
    
    public void draw(Graphics g)
    {
        Drawing.drawBackground(g);
        g.setColor(0xFFFFFF);
        g.drawString(game.trackNames[game.currentTrack] + " - " + "MAP", Game.centerX, 5, 17);
        drawMap(g);
        
        int px = toScreenX(carX);
        int py = toScreenY(carY);
        int sb = MathUtil.sin(carAngle - 20);
        int cb = MathUtil.cos(carAngle - 20);
        int sc = MathUtil.sin(carAngle + 20);
        int cc = MathUtil.cos(carAngle + 20);
        int ss = MathUtil.sin(carAngle);
        int cs = MathUtil.cos(carAngle);
        // The arrow tip is 120 units along the heading, shifted down 13 bits. Y is subtracted
        // because screen y grows downward.
        int ax = px + (cs * 120 >> 13);
        int ay = py - (ss * 120 >> 13);
        
        // car marker with an arrow pointing in its heading
        g.setColor(0xFFEE77);
        g.fillRect(px - 1, py - 1, 3, 3);
        g.drawLine(px, py, ax, ay);
        // The two back corners are 70 units out at the heading plus and minus 20, giving a
        // narrower base than the tip's reach.
        int bx = px + (cb * 70 >> 13);
        int by = py - (sb * 70 >> 13);
        int cx = px + (cc * 70 >> 13);
        int cy = py - (sc * 70 >> 13);
        g.drawLine(bx, by, ax, ay);
        g.drawLine(cx, cy, ax, ay);
        
        Hud.drawButtons(g, 0, 2);
    }

    public int toScreenX(int x) {
        // The 2 and 30 offsets match where drawMap blits. For example, with scaleShift 3, x = 80
        // maps to 2 + 10 = 12.
        return 2 + (x >> scaleShift);
    }
    
    public int toScreenY(int y) {
        return 30 + (y >> scaleShift);
    }

    // renders the height map at double resolution, one 16x16 block at a time
    public void drawMap(Graphics g) {
        
        byte[] h = game.heightMap.heights;
        
        int blockW = 16;
        int blockH = 16;
        int blocksX = 4;
        int blocksY = 4;

        for (int by=0; by < blocksY; by++) {
            int y1 = by * blockH;
            int y2 = y1 + blockH;
            // Clamping to one less than the size keeps the offB+1 and offB+mapWidth reads in
            // bounds, so the last row and column are not drawn.
            if (y2 >= mapHeight) {
                y2 = mapHeight-1;
            }
            int th = (y2-y1) << 1;
            for (int bx=0; bx < blocksX; bx++) {
                int x1 = bx * blockW;
                int x2 = x1 + blockW;
                if (x2 >= mapWidth) {
                    x2 = mapWidth-1;
                }
                // With mapWidth 64, block bx = 3 runs from 48 to a clamped 63, so tw = 30.
                int tw = (x2-x1) << 1;
                if (tw <= 0 || th <= 0) {
                    continue;
                }
                int offA = 0;
                for (int y=y1; y<y2; y++)
                {
                    int offB = x1 + y*mapWidth;
                    for (int x=x1; x<x2; x++)
                    {
                        // Heights are signed bytes, and adding 128 gives palette index 0 to 255.
                        // Each cell writes a 2x2 quad: its own height, the horizontal average, the
                        // vertical average and the average of all four.
                        pixels[offA] = palette[h[offB] + 128];
                        pixels[offA+1] = palette[((((h[offB] + h[offB+1]) >> 1)) + 128)];
                        pixels[offA+tw] = palette[(((h[offB] + h[offB+mapWidth]) >> 1) + 128)];
                        pixels[offA+tw+1] = palette[((h[offB] + h[offB+1] + h[offB+mapWidth] + h[offB+mapWidth+1]) >> 2) + 128];
                        offA += 2;
                        offB++;
                    }
                    // Skips the second output row, which the quad writes already filled.
                    offA += tw;
                }
                // The shared buffer is reused by the next block, so each block is drawn before it
                // is overwritten.
                GraphicsUtil.drawPixels(g, pixels, 0, tw, 2 + bx * 32, 30 + by * 32, tw, th, false);
            }
        }
    }
}
