package unnamed;

/**
 * Whole-degree trigonometry. Angle 0 points to +x and 90 to -y (up on the map); sin and cos are
 * scaled by 1024.
 */
public class MathUtil {

    public static int[] sinTable = new int[360];
    // tan of 0..45 degrees, scaled by 1024
    public static int[] tanTable = new int[46];

    static {
        for (int i = 0; i < 360; i++) {
            sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }

        for (int i = 0; i <= 45; i++) {
            tanTable[i] = (int) Math.floor(Math.tan(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    public static int sin(int angle) {
        angle %= 360;

        if (angle < 0) {
            angle += 360;
        }

        return sinTable[angle];
    }

    public static int cos(int angle) {
        return sin(angle + 90);
    }

    /**
     * The direction of the vector (dx, dy) in world coordinates, 0..359.
     */
    public static int angleOf(int dx, int dy) {
        // World y grows downward, so the vector is turned to a y-up one first.
        int x = dx;
        int y = -dy;

        if (x == 0 && y == 0) {
            return 0;
        }

        int ax = Math.abs(x);
        int ay = Math.abs(y);
        int angle;

        // The smaller side over the larger gives a tangent of at most 1, so 0..45 degrees.
        if (ax >= ay) {
            angle = atan((int) (((long) ay << 10) / ax));
        } else {
            angle = 90 - atan((int) (((long) ax << 10) / ay));
        }

        if (x < 0) {
            angle = 180 - angle;
        }

        if (y < 0) {
            angle = 360 - angle;
        }

        return angle % 360;
    }

    public static int atan(int tangent) {
        int angle = 0;

        // Steps on while the tangent lies past the middle of the next degree.
        while (angle < 45 && tangent > (tanTable[angle] + tanTable[angle + 1]) >> 1) {
            angle++;
        }

        return angle;
    }
}
