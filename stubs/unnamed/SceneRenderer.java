package unnamed;

/**
 * Stand-in for the 3-D scene renderer. It paints the height map ahead of the camera flat, road
 * and ground in two colours, turned with the car's heading; rows above the horizon stay clear
 * for the sky. It draws no cockpit, cars or models.
 */
public class SceneRenderer {

    public HeightMap map;
    public OffscreenImage buffer;
    public int horizon;
    public int cameraHeight;
    public int focalLength;
    public int roadColor;
    public int groundColor;
    public int cameraX;
    public int cameraY;
    public int heading;

    public SceneRenderer(HeightMap map) {
        this.map = map;
    }

    public void setup(OffscreenImage buffer, int depth, int horizon, int cameraHeight, int detail, int[] focalLengths,
            int power, int colors, int[] tint, int[] colorOffset, int markedSlot, int bottomOffset) {
        this.buffer = buffer;
        this.horizon = horizon;
        this.cameraHeight = cameraHeight;
        focalLength = focalLengths[0];
        // The road takes the tint at half brightness, the ground the middle of the ground palette.
        roadColor = 0xFF000000 | (tint[0] >> 1 & 0x7F7F7F);
        groundColor = 0xFF000000 | colorOffset[colors >> 1];
    }

    // The stand-in draws the whole view from the buffer's top left.
    public void setOffset(int x, int y) {
    }

    public void drawCar(int x, int y, int altitude, int heading, int scale, int shake) {
        cameraX = x;
        cameraY = y;
        this.heading = heading;
    }

    // The stand-in draws no cockpit; Dashboard's images stand over the view.
    public void drawKokpit(short[] outline, int frame) {
    }

    /**
     * Paints half i (0 left, 1 right) of the 2 * buffer.width wide view.
     */
    public void drawSlice(int i) {
        int forwardX = MathUtil.cos(heading);
        int forwardY = -MathUtil.sin(heading);
        int sizeX = map.mapWidth << map.mapShift;
        int sizeY = map.mapHeight << map.mapShift;

        for (int row = horizon + 1; row < buffer.height; row++) {
            // Distance ahead of the camera seen on this row, and world units per pixel there.
            int distance = cameraHeight * focalLength / (row - horizon);
            int step = distance / focalLength;
            int offset = row * buffer.width;

            for (int column = 0; column < buffer.width; column++) {
                int side = (i * buffer.width + column - buffer.width) * step;
                int worldX = cameraX + (forwardX * distance - forwardY * side >> 10);
                int worldY = cameraY + (forwardY * distance + forwardX * side >> 10);
                int color = groundColor;

                if (worldX >= 0 && worldY >= 0 && worldX < sizeX && worldY < sizeY
                        && map.heights[(worldY >> map.mapShift) * map.mapWidth + (worldX >> map.mapShift)] == 0) {
                    color = roadColor;
                }

                if (buffer.pixels[offset + column] == 0) {
                    buffer.pixels[offset + column] = color;
                }
            }
        }
    }
}
