package unnamed;

/**
 * Stand-in for the 3-D renderer's frame buffer: ARGB pixels, row by row. A clear pixel (0) lets
 * the sky colour that Game draws behind the view show through.
 */
public class OffscreenImage {

    public int[] pixels;
    public int width;
    public int height;

    public OffscreenImage(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    // The stand-in keeps no depth buffer, so depth is not stored.
    public void fill(int color, byte depth) {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
    }

    // Clears the rows from top to bottom, where the view is painted.
    public void fillFrom(int top, int bottom) {
        clear(0, top, width, bottom - top);
    }

    // Paints the rows above top black: the vehicle's roof line.
    public void fillTo(int top, int bottom) {
        for (int i = 0; i < top * width && i < pixels.length; i++) {
            pixels[i] = 0xFF000000;
        }
    }

    public void clear(int x, int y, int w, int h) {
        for (int row = Math.max(0, y); row < Math.min(height, y + h); row++) {
            for (int column = Math.max(0, x); column < Math.min(width, x + w); column++) {
                pixels[row * width + column] = 0;
            }
        }
    }
}
