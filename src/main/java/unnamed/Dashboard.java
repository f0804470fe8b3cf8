/*
 * Draws the in-race cockpit: a background, optional top and left panels, a steering-wheel frame, a
 * speed needle, the race clock and at most one status image. The constructor copies the car's
 * variant into a static field. loadImages, loadTable and every per-variant table read that field,
 * so a Dashboard must be built before the static loadImages runs. Each frame, updateNeedle and
 * computeFrame turn car state into needleAngle and frameIndex. draw then reads those two fields,
 * the static state in RaceProgress and the images held in Drawing.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Dashboard
{

    public Game owner;
    public Car car;
    public int width;
    /**
     * Filled by loadTable; stays null when the stored row count is zero or less.
     */
    public short[][] cockpitRows;
    /**
     * Static, so the last Dashboard built decides which variant loadImages and the tables use;
     * valid values are 0 to 2, the length of the per-variant arrays.
     */
    public static int variant;
    /**
     * Starts at 130, so it never exceeds 130 even if every cockpit value is higher.
     */
    public static int minOffset;
    public static final int[] frameCounts = {4, 4, 4};
    /**
     * Index into Drawing.wheelFrames; a negative value selects the frame at its absolute value.
     */
    public int frameIndex;
    /**
     * -100 means not yet set, so the first updateNeedle call snaps straight to the target instead
     * of sweeping.
     */
    public int needleAngle;

    /**
     * Sign applied to the steering value per variant; -1 reverses the wheel's direction for
     * variant 0.
     */
    public static final byte[] steerScales = {-1, 1, 1};
    public static final int[] regionOffsets = {-1, 2, 0};
    public static final int[][] gaugeOffsets = {{7, 23, 23, 23}, {5, 21, 21, 21}, {5, 21, 21, 21}};
    public static final int[] imageX = {70, 68, 72, 68};
    public static final int[] imageY = {36, 46, 50, 56};
    /**
     * Needle pivot x, 20 pixels left of the right screen edge; the pivot y is 20.
     */
    public static final int gaugeX = Game.screenWidth - 20;
    public static final int[] indicatorModes = {5, 0, 0};

    public Dashboard( Game g )
    {
        owner = g;
        car = Game.car;
        variant = car.variant;
        needleAngle = -100;

        loadTable();
    }

    /**
     * For variant 2 the background, top and left images are not loaded here. A missing top or left
     * file leaves that image null, and draw skips it.
     */
    public static void loadImages() throws Exception
    {
        if ( variant != 2 )
        {
            Drawing.backgroundImage = Image.createImage( "/k" + variant + "_d.png" );

            try
            {
                Drawing.topImage = Image.createImage( "/k" + variant + "_t.png" );
            }
            catch ( Exception e )
            {
                Drawing.topImage = null;
            }
            
            try
            {
                Drawing.leftImage = Image.createImage( "/k" + variant + "_l.png" );
            }
            catch ( Exception e )
            {
                Drawing.leftImage = null;
            }
        }

        // Variant 2 has two more frames past frameCount, which computeFrame picks off the road.
        Drawing.wheelFrames = new Image[variant == 2 ? frameCounts[variant] + 2 : frameCounts[variant]];

        for ( int i = 0; i < Drawing.wheelFrames.length; ++i )
            Drawing.wheelFrames[i] = Image.createImage( "/kr" + variant + "_" + i + ".png" );
    }

    // Reads the cockpit outline table; each row holds one byte per two pixels, biased by 44
    public void loadTable()
    {
        try
        {
            minOffset = 130;

            DataInputStream in = new DataInputStream( this.getClass().getResourceAsStream( "/kok" + variant + ".tab" ) );

            byte count = in.readByte();

            // A count of zero or less returns before any rows are built.
            if ( count <= 0 )
                return;

            width = 130;

            int halfWidth = width >> 1;
            cockpitRows = new short[count][halfWidth];

            for ( int i = 0; i < count; ++i )
            {
                int wide = in.readShort();

                // Every row must be exactly 130 pixels wide; a mismatch throws, and the catch
                // below logs it.
                if ( wide != width )
                    throw new Exception( "Kokpit Width" );

                for ( int column = 0; column < halfWidth; ++column )
                {
                    int value = in.readByte();

                    // readByte is signed, so adding 256 to negatives gives 0 to 255, and
                    // subtracting 44 then yields -44 to 211.
                    if ( value < 0 )
                        value += 256;

                    cockpitRows[i][column] = (short)value;
                    cockpitRows[i][column] -= 44;

                    if ( minOffset > cockpitRows[i][column] )
                        minOffset = cockpitRows[i][column];
                }
            }

            // Only a single-row table is normalised: stored bytes 50 and 60 give 6 and 16, which
            // become 0 and 10. Multi-row tables keep their values and report minOffset 0.
            if ( count != 1 )
            {
                minOffset = 0;
            }
            else
            {
                for ( int i = 0; i < halfWidth; ++i )
                    cockpitRows[0][i] = (short)( cockpitRows[0][i] - minOffset );
            }

            in.close();
        }
        catch ( Exception ex )
        {
            Storage.logError( ex, "Tablica kokpitu " + variant );
        }
    }

    public void updateNeedle( int time, int delta )
    {
        // Maps speed magnitude linearly from 220 at standstill down to 20 at 14336; speed 7168
        // gives 220 - 100 = 120. Reverse speed reads the same as forward.
        int target = 220 + ( ( -200 * Math.abs( car.speed ) ) / 14336 );

        if ( needleAngle == -100 )
        {
            needleAngle = target;

            return;
        }

        int diff = target - needleAngle;

        // The needle moves towards the target at a limited rate
        int step = ( 140 * delta ) >> 10;

        // With delta 100 the step is 140 * 100 >> 10 = 13. Within one step the needle lands
        // exactly on the target, so it never overshoots.
        if ( diff < -step )
            needleAngle -= step;
        else if ( diff > step )
            needleAngle += step;
        else
            needleAngle = target;
    }

    public void computeFrame()
    {
        // Outside mode 0, variant 2 picks one of the two extra frames on a timer instead of from
        // steering. tickCount 300 gives 4 + 1 = 5, and the cap keeps it at 5.
        if ( variant == 2 && car.mode != 0 )
        {
            frameIndex = frameCounts[variant] + ( car.tickCount / 250 );

            if ( frameIndex >= frameCounts[variant] + 2 )
                frameIndex = frameCounts[variant] + 2 - 1;

            if ( car.steer < 0 )
                frameIndex = -frameIndex;
        }
        else
        {
            if ( steerScales[variant] == 0 )
                frameIndex = ( ( car.steer + car.maxSteer ) * frameCounts[variant] ) / ( car.maxSteer * 2 );
            else
                frameIndex = ( ( steerScales[variant] * car.steer ) * frameCounts[variant] ) / car.maxSteer;

            // Full lock would give ±4, one past the last frame, so both ends clamp to ±3.
            if ( frameIndex >= frameCounts[variant] )
                frameIndex = frameCounts[variant] - 1;

            if ( frameIndex <= -frameCounts[variant] )
                frameIndex = -( frameCounts[variant] - 1 );
        }
    }

    public void draw( Graphics g )
    {
        // Anchor 36 is BOTTOM|LEFT, so the background's bottom edge sits on y = 129.
        if ( Drawing.backgroundImage != null )
            g.drawImage( Drawing.backgroundImage, 0, 129, 36 );

        if ( Drawing.topImage != null )
            g.drawImage( Drawing.topImage, 0, 0, 20 );

        // The left panel sits directly above the background and uses the background's height for
        // that.
        if ( Drawing.leftImage != null )
            g.drawImage( Drawing.leftImage, 0, 129 - Drawing.backgroundImage.getHeight(), 36 );

        if ( frameIndex >= 0 )
            g.drawImage( Drawing.wheelFrames[frameIndex], 0, 129, 36 );
        else
        {
            // Negative frames are drawn mirrored
            Image image = Drawing.wheelFrames[-frameIndex];
            int offset = regionOffsets[variant];
            // The per-variant offset realigns the mirrored frame.
            g.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, offset, 129, 36 );
        }

        // Anchor 24 is TOP|RIGHT, which pins the gauge to the top-right corner.
        g.drawImage( Drawing.gaugeImage, Game.screenWidth, 0, 24 );
        g.setColor( 15615010 );

        // Sine and cosine are scaled by 9 and shifted right by 10 to give the tip's offset from
        // (gaugeX, 20). y is subtracted because screen y grows downward.
        int needleX = MathUtil.sin( needleAngle ) * 9 >> 10;
        int needleY = MathUtil.cos( needleAngle ) * 9 >> 10;

        // The three lines, one shifted a pixel left and one a pixel up, thicken the needle.
        g.drawLine( gaugeX, 20, gaugeX + needleX, 20 - needleY );
        g.drawLine( gaugeX - 1, 20, gaugeX + needleX - 1, 20 - needleY );
        g.drawLine( gaugeX, 19, gaugeX + needleX, 20 - needleY - 1 );

        Drawing.drawTime( g, RaceProgress.raceTime, 0, 2, gaugeOffsets[variant][0], 20 );

        // The fuel, penalty and wrong-way states keep the split time from being drawn over them.
        boolean drawMessage = true;

        // The branches are checked in priority order. countdown 2500 shows frame 2; after the
        // countdown ends, frame 3 stays until raceTime reaches 1000.
        if ( RaceProgress.countdown > 0 || RaceProgress.raceTime < 1000 )
        {
            int frame = 3;

            if ( RaceProgress.countdown > 0 )
                frame = RaceProgress.countdown / 1000;

            g.drawImage( Drawing.countdownImages[frame], imageX[1], imageY[1], 3 );
        }
        else if ( RaceProgress.finished )
        {
            g.drawImage( Drawing.finishImage, imageX[3], imageY[3], 3 );
        }
        else if ( RaceProgress.timeRemaining <= 0 )
        {
            g.drawImage( Drawing.fuelEmptyImage, imageX[1], imageY[1], 3 );
            drawMessage = false;
        }
        else if ( car.mode == 1 )
        {
            g.drawImage( Drawing.penaltyImage, imageX[1], imageY[1], 3 );
            drawMessage = false;
        }
        else if ( RaceProgress.wrongWay )
        {
            // Blinks: the warning shows only in the second half of each 1000-unit cycle of
            // wrongWayTime.
            if ( RaceProgress.wrongWayTime % 1000 > 500 )
                g.drawImage( Drawing.warningImage, imageX[1], imageY[1], 3 );

            drawMessage = false;
        }
        else if ( RaceProgress.nodeSign >= 0 && RaceProgress.sinceNodeTime < 3000 )
        {
            // Sign 20 shows the start image instead of a number, and only while trackProgress is
            // zero.
            if ( RaceProgress.nodeSign == 20 )
            {
                if ( Game.trackProgress == 0 )
                    g.drawImage( Drawing.startImage, imageX[2], imageY[2], 3 );
            }
            else if ( RaceProgress.nodeSign < Drawing.digitCount )
            {
                Drawing.drawNumber( g, RaceProgress.nodeSign, imageX[0], imageY[0], 3 );
            }
        }

        // Shows the lap just finished, at index currentLap - 1, so currentLap must be at least 1
        // while flashTimer runs.
        if ( RaceProgress.flashTimer > 0 && drawMessage )
            Drawing.drawTime( g, owner.trackMenu.lapTimes[owner.trackMenu.currentLap - 1], 0, 2, gaugeOffsets[variant][3], 20 );
    }
}
