/*
 * Tracks per-key state for the number keys and star in static arrays indexed 0..10, with star at
 * 10. pressKey and releaseKey are fed from key events, and updateStates advances just-pressed keys
 * to repeat and just-released keys to up. computeHoldTimes gives each down key the interval passed
 * to it, not a running total.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyTracker{

    // state for -
    // 0 up, non pressed
    // 1 down, first pressed
    // 2 down, repeat
    // 3 up, just released
    public static int[] states = new int[11]; // 0..9 are for num keys
    /**
     * Filled by computeHoldTimes: the last interval for keys in state 1 or 2, else 0.
     */
    public static int[] holdTimes = new int[11];
    public static long[] pressTimes = new long[11]; // timestamp when key pressed
    public static long[] releaseTimes = new long[11]; // timestamp when key released
    public static boolean enabled = true;

    public static void clearStates(){
        // Only states are reset; hold, press and release times keep their last values.
        for(int i = 0; i < states.length; i++)
            states[i] = 0;
    }

    // navigation codes -59..-62 and -26 map onto the number keys 2, 8, 4, 6 and 5
    public static void pressKey(int keycode){
        long now = System.currentTimeMillis();
        // Key codes that match no case leave key at -1 and are ignored.
        int key = -1;
        switch(keycode){
            case Canvas.KEY_NUM0:
                key = 0;break;
            case Canvas.KEY_NUM1:
                key = 1;break;
            case -59:
            case Canvas.KEY_NUM2:
                key = 2;break;
            case Canvas.KEY_NUM3:
                key = 3;break;
            case -61:
            case Canvas.KEY_NUM4:
                key = 4;break;
            case -26:
            case Canvas.KEY_NUM5:
                key = 5;break;
            case -62:
            case Canvas.KEY_NUM6:
                key = 6;break;
            case Canvas.KEY_NUM7:
                key = 7;break;
            case -60:
            case Canvas.KEY_NUM8:
                key = 8;break;
            case Canvas.KEY_NUM9:
                key = 9;break;
            case Canvas.KEY_STAR:
                key = 10;break;
        }
        if(key != -1){
            // A repeated press event sets the state back to 1 and overwrites the press time.
            states[key] = 1;
            pressTimes[key] = now;
        }
    }

    public static void releaseKey(int keycode){
        long now = System.currentTimeMillis();
        // Uses the same code mapping as pressKey, so a release lands on the slot its press set.
        int key = -1;
        switch(keycode){
            case Canvas.KEY_NUM0:
                key = 0;break;
            case Canvas.KEY_NUM1:
                key = 1;break;
            case -59:
            case Canvas.KEY_NUM2:
                key = 2;break;
            case Canvas.KEY_NUM3:
                key = 3;break;
            case -61:
            case Canvas.KEY_NUM4:
                key = 4;break;
            case -26:
            case Canvas.KEY_NUM5:
                key = 5;break;
            case -62:
            case Canvas.KEY_NUM6:
                key = 6;break;
            case Canvas.KEY_NUM7:
                key = 7;break;
            case -60:
            case Canvas.KEY_NUM8:
                key = 8;break;
            case Canvas.KEY_NUM9:
                key = 9;break;
            case Canvas.KEY_STAR:
                key = 10;break;
        }
        if(key != -1){
            // A press and release between two updateStates calls leaves only state 3, so state 1
            // is never seen.
            states[key] = 3;
            releaseTimes[key] = now;
        }
    }

    public static void updateStates(){
        for(int i = 0; i < states.length; i++){
            // The checks run in sequence, so a key at 1 becomes 2 and stops there, and one at 3
            // becomes 0; states 1 and 3 last until the next call.
            if(states[i] == 1)
                states[i] = 2;
            if(states[i] == 3)
                states[i] = 0;
        }
    }

    /*
        compute hold times from the elapsed time between the two timestamps
    */
    public static void computeHoldTimes(long lastUpdateTime, long now){
        // For lastUpdateTime 1000 and now 1033, keys in state 1 or 2 get 33 and keys in state 0 or
        // 3 get 0.
        int elapsedTime = (int)(now - lastUpdateTime);
        for(int i = 0; i < states.length; i++){
            switch(states[i]){
                case 0:
                    holdTimes[i] = 0;
                    break;
                case 1:
                    holdTimes[i] = elapsedTime;
                    break;
                case 2:
                    holdTimes[i] = elapsedTime;
                    break;
                case 3:
                    holdTimes[i] = 0;
                    break;
            }
            if(holdTimes[i] > elapsedTime){
                holdTimes[i] = elapsedTime;
            }
            // A negative interval, when now is earlier than lastUpdateTime, is clamped to 0.
            if(holdTimes[i] < 0){
                holdTimes[i] = 0;
            }
        }
    }
}
