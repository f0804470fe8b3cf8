/*
 * Keeps the best results per track and car in two flat int tables, one for scores and one for
 * times. The tables are persisted in the "HiRa" record as interleaved int pairs. The constructor
 * sizes them from the game's track count and loads them, and load falls back to clear when the
 * record is missing or unreadable. select and handleKey move a car/track cursor, and draw shows
 * both stored values for the chosen pair.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class HiScores
{

    /**
     * Slot for track r and car c is r * columns + c; with 2 columns, track 3 car 1 is slot 7.
     */
    public int[] scores;
    public int[] times;
    public int selectedTrack;
    public int selectedCar;
    public int columns;
    public int rows;
    public Game owner;
    public int cursor;

    public HiScores( Game g )
    {
        owner = g;
        // Car count is fixed at two.
        columns = 2;
        rows = g.trackCount;
        load();
    }

    public void load()
    {
        // The arrays are rebuilt before reading, so a failed load leaves zeroed tables rather than
        // stale ones.
        scores = new int[rows * columns];
        times = new int[rows * columns];

        byte[] data = Storage.loadBytes( "HiRa" );

        if ( data == null || data.length == 0 )
        {
            clear();

            return;
        }

        try
        {
            ByteArrayInputStream byteIn = new ByteArrayInputStream( data );
            DataInputStream in = new DataInputStream( byteIn );
            int count = rows * columns;

            // Each slot is a score int followed by a time int. A short record makes readInt throw,
            // and the catch then clears every slot, including those already read.
            for ( int i = 0; i < count; ++i )
            {
                scores[i] = in.readInt();
                times[i] = in.readInt();
            }

            in.close();
        }
        catch ( Exception ex )
        {
            clear();
        }
    }

    public void save()
    {
        byte[] data;

        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( byteOut );
            int count = rows * columns;

            for ( int i = 0; i < count; ++i )
            {
                out.writeInt( scores[i] );
                out.writeInt( times[i] );
            }

            data = byteOut.toByteArray();
            out.close();
        }
        catch ( Exception ex )
        {
            // On failure the in-memory records are wiped and nothing is written.
            clear();

            return;
        }

        Storage.saveBytes( "HiRa", data );
    }

    // Stores the value if it beats the current record; returns the slot or -1
    public int record( int row, int column, int score, boolean isTime )
    {
        // Lower is better, and a stored value of zero or less counts as empty and is always
        // replaced. A stored 65000 against a new 64000 is replaced and the slot is returned.
        int offset = row * columns + column;

        if ( isTime )
        {
            if ( times[offset] <= 0 || score < times[offset] )
            {
                times[offset] = score;

                return offset;
            }
        }
        else if ( scores[offset] <= 0 || score < scores[offset] )
        {
            scores[offset] = score;

            return offset;
        }

        return -1;
    }

    public int getScore( int row, int column, boolean isTime )
    {
        int offset = row * columns + column;

        if ( isTime )
            return times[offset];
        else
            return scores[offset];
    }

    public void clear()
    {
        int count = rows * columns;

        for ( int i = 0; i < count; ++i )
            scores[i] = times[i] = 0;
    }

    public void resetSelection()
    {
        select( 0, 0 );
    }

    public void select( int car, int track )
    {
        // Resets the cursor to the car line before switching to screen 12.
        cursor = 0;
        selectedCar = car;
        selectedTrack = track;
        owner.setScreen( 12 );
    }

    public void draw( Graphics g )
    {
        Drawing.drawBackground( g );
        g.setColor( 0xFFFFFF );
        g.drawString( "HI SCORES", Game.centerX, 4, 17 );
        // Both arrows follow the cursor line, marking either the car or the track row.
        g.drawImage( Drawing.arrowLeft, 18, Layout.menuY[cursor] + 0, 17 );
        g.drawImage( Drawing.arrowRight, 112, Layout.menuY[cursor] + 0, 17 );
        g.setColor( 0 );
        g.drawString( VehicleNames.names[selectedCar], Game.centerX, Layout.menuY[0], 17 );
        g.drawString( owner.trackNames[selectedTrack], Game.centerX, Layout.menuY[1], 17 );
        g.drawString( "BEST TIME:", Game.centerX, Layout.menuY[2], 17 );
        // The BEST TIME row reads the scores table, and the BEST LAP row reads the times table.
        Drawing.drawTime( g, getScore( selectedTrack, selectedCar, false ), -2, Game.centerX, Layout.menuY[3], 17 );
        g.drawString( "BEST LAP:", Game.centerX, Layout.menuY[4], 17 );
        Drawing.drawTime( g, getScore( selectedTrack, selectedCar, true ), -2, Game.centerX, Layout.menuY[5], 17 );
        Hud.drawButtons( g, -1, 1 );
    }

    public void handleKey( int code, int unused )
    {
        // Acts only on a fresh press, as the other screens do.
        if ( owner.keyHeld || code == 0 )
            return;

        owner.resetInput();

        if ( code == -60 || code == -59 )
            cursor = cursor + 1 & 1;

        int delta;

        if ( code == -62 || code == -61 )
        {
            delta = 1;

            if ( code == -61 )
                delta = -1;

            if ( cursor == 0 )
            {
                // Java's % keeps the sign, so stepping back from car 0 gives -1, which the next
                // line corrects to 1.
                selectedCar = ( selectedCar + delta ) % columns;

                if ( selectedCar < 0 )
                    selectedCar += columns;
            }

            if ( cursor == 1 )
            {
                selectedTrack = ( selectedTrack + delta ) % rows;

                if ( selectedTrack < 0 )
                    selectedTrack += rows;
            }
        }

        if ( code == -4 )
            owner.showMenu( 0, 2, true );

        owner.repaint();
    }
}
