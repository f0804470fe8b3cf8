package unnamed;

/**
 * Stand-in for the 3-D renderer's ground textures. The stand-in renderer paints flat colours, so
 * no texture file is read and build keeps nothing.
 */
public class TextureSet {

    public TextureSet(String path, int size) {
    }

    public void build(int[] tint, int[] colorOffset, int colors) {
    }
}
