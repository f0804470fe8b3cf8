package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Text helpers, the error log and the record stores. Each record store holds one record, the
 * whole saved value.
 */
public class Storage {

    public static String[] split(String text, char separator) {
        // Every separator closes a field; text after the last one is a field too.
        Vector fields = new Vector();
        int start = 0;
        int end;

        while ((end = text.indexOf(separator, start)) >= 0) {
            fields.addElement(text.substring(start, end));
            start = end + 1;
        }

        if (start < text.length()) {
            fields.addElement(text.substring(start));
        }

        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    public static int parseInt(String text) {
        // Data files carry spaces and line ends around their numbers.
        return Integer.parseInt(text.trim());
    }

    public static void logError(Exception e, String where) {
        System.out.println("ERROR " + where + ": " + e);
    }

    public static void saveBytes(String name, byte[] data) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            logError(e, "Zapis " + name);
        }

        close(store);
    }

    /**
     * Returns null where the record store of that name does not exist or holds nothing.
     */
    public static byte[] loadBytes(String name) {
        RecordStore store = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(name, false);

            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
        } catch (RecordStoreNotFoundException e) {
            data = null;
        } catch (Exception e) {
            logError(e, "Odczyt " + name);
        }

        close(store);
        return data;
    }

    public static void close(RecordStore store) {
        if (null == store) {
            return;
        }

        try {
            store.closeRecordStore();
        } catch (Exception e) {
            logError(e, "Zamkniecie " + store);
        }
    }

    /**
     * Draws text centred on x, with its shadow in the second colour shifted down and right by
     * shadowOffset pixels.
     */
    public static void drawText(Graphics g, String text, int x, int y, int color, int shadowOffset, int shadowColor) {
        g.setColor(shadowColor);
        g.drawString(text, x + shadowOffset, y + shadowOffset, Graphics.TOP | Graphics.HCENTER);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
