/*
 * Draws an overhead map of the track's height field, marked with an arrow at the car's position
 * and heading. The constructor captures the canvas pixel buffer, the track sizes and a 256-entry
 * colour table indexed by height plus 128. syncState copies the car's position and heading, and
 * draw works from that copy. drawTerrain fills the shared pixel buffer one 32-pixel screen block
 * at a time and pushes out each block before filling the next.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RadarView
{

    /**
     * Holds a reference to the canvas buffer, so terrain drawing overwrites the canvas's own
     * array.
     */
    public static int[] pixels;
    public static int stepShift = 2;
    public static int margin = 1;
    public static int shift;
    public int stride;
    public int rowCount;
    public int carX;
    public int carY;
    public int heading;
    public int limit;
    public int[] lookup;
    public Game game;

    public RadarView( Game g )
    {
        game = g;
        pixels = game.canvas.pixels;
        stride = game.track.stride;
        rowCount = game.track.rowCount;
        limit = game.track.limit;
        // Car coordinates are shifted right by this to reach screen pixels; with shift 4, carX 320
        // maps to 1 + 20 = 21.
        shift = stride - margin;
        lookup = GraphicsUtil.interpolateGradient(
            new int[][]{{84, 37, 120, 0}, {174, 76, 120, 48}, {220, 139, 187, 127}, {84, 37, 0, 128}, {174, 76, 0, 176}, {220, 139, 67, 256}},
            256 );
        // Height 0 lands on entry 128, which is forced to 0.
        lookup[128] = 0;
    }

    public void syncState()
    {
        carX = game.car.carX;
        carY = game.car.carY;
        heading = game.car.heading;
    }

    public void handleInput()
    {
        int key = game.pollKey();

        // Keys are ignored while paused or when no key is pending.
        if ( game.paused || key == 0 )
            return;

        switch ( key )
        {
            case -1:
            case -26:
                game.setState( 20 );
                game.repaint();

                break;

            case -4:
                game.setScreen( 0, 0, true );

                break;
        }
    }

    public void draw( Graphics g )
    {
        drawTerrain( g );

        int x = scaleX( carX );
        int y = scaleY( carY );
        int leftCos = TrigTable.cos( heading - 20 );
        int leftSin = TrigTable.sin( heading - 20 );
        int rightCos = TrigTable.cos( heading + 20 );
        int rightSin = TrigTable.sin( heading + 20 );
        int headingCos = TrigTable.cos( heading );
        int headingSin = TrigTable.sin( heading );
        // The tip lies 120 units along the heading, shifted down by 13. y is subtracted, so
        // heading 0 points up the screen.
        int tipX = x + ( ( 120 * headingSin ) >> 13 );
        int tipY = y - ( ( 120 * headingCos ) >> 13 );
        g.setColor( 0xffee77 );
        g.fillRect( x - 1, y - 1, 3, 3 );
        g.drawLine( x, y, tipX, tipY );

        // Two points 70 units out at heading ±20, each joined to the tip, form the arrowhead.
        int leftX = x + ( ( 70 * leftSin ) >> 13 );
        int leftY = y - ( ( 70 * leftCos ) >> 13 );
        int rightX = x + ( ( 70 * rightSin ) >> 13 );
        int rightY = y - ( ( 70 * rightCos ) >> 13 );
        g.drawLine( leftX, leftY, tipX, tipY );
        g.drawLine( rightX, rightY, tipX, tipY );
        Hud.drawOverlay( g, 0, 2 );
    }

    public int scaleX( int i )
    {
        return 1 + ( i >> shift );
    }

    public int scaleY( int i )
    {
        return 1 + ( i >> shift );
    }

    // Draws the height map in 4x4 blocks, each cell doubled with interpolated colours
    public void drawTerrain( Graphics g )
    {
        int start = 0;
        byte[] heights = game.track.heights;
        int blockWidth = 16;
        int blockHeight = 16;
        int blockColumns = 4;
        int blockRows = 4;

        for ( int row = 0; row < blockRows; ++row )
        {
            int top = row * blockHeight;
            int bottom = top + blockHeight;

            // Clamped one short of the edge so that the right and lower neighbours read for
            // averaging stay inside the height map.
            if ( bottom >= limit )
                bottom = limit - 1;

            int height = ( bottom - top ) << 1;

            for ( int column = 0; column < blockColumns; ++column )
            {
                int left = column * blockWidth;
                int right = left + blockWidth;

                if ( right >= rowCount )
                    right = rowCount - 1;

                // Each cell becomes 2x2 pixels, so a full block is 32 pixels wide. A block at left
                // 48 with rowCount 60 clamps right to 59, giving width 22.
                int width = ( right - left ) << 1;

                if ( height > 0 && width > 0 )
                {
                    int pixel = 0;
                    int y = top;

                    while ( y < bottom )
                    {
                        // rowCount is the height map's row length, so this is the index of cell
                        // (left, y).
                        int cell = left + y * rowCount;

                        for ( int x = left; x < right; ++x )
                        {
                            // Signed byte heights plus 128 give 0 to 255. The four pixels are the
                            // cell, its average with the right neighbour, with the one below, and
                            // with all four. Because + binds tighter than >>, these are true
                            // averages.
                            pixels[pixel] = lookup[heights[cell] + 128];
                            pixels[pixel + 1] = lookup[( heights[cell] + heights[cell + 1] >> 1 ) + 128];
                            pixels[pixel + width] = lookup[( heights[cell] + heights[cell + rowCount] >> 1 ) + 128];
                            pixels[pixel + width + 1] = lookup[( heights[cell] + heights[cell + 1] + heights[cell + rowCount]
                                + heights[cell + rowCount + 1] >> 2 ) + 128];
                            pixel += 2;
                            cell++;
                        }

                        ++y;
                        // Skips the second output row, which was already written through pixel +
                        // width.
                        pixel += width;
                    }

                    // Blocks sit 32 pixels apart inside a 1-pixel border.
                    GraphicsUtil.drawPixels( g, pixels, 0, width, 1 + column * 32, 1 + row * 32, width, height, false );
                }
            }
        }
    }
}
