package unnamed;

import java.io.DataInputStream;

/**
 * The track's height map. A .hei file holds its width and height as one byte each, then one
 * signed byte a cell, row by row; height 0 is the road.
 */
public class HeightMap {

    public int mapWidth;
    public int mapHeight;
    public byte[] heights;
    public int mapShift;
    // Ground altitude of each cell.
    public int[] groundHeights;
    public TextureSet groundTexture;
    public TextureSet baseTexture;

    public HeightMap(String path, int shift, int heightScale, CharacterData[] models) throws Exception {
        mapShift = shift;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        mapWidth = in.readUnsignedByte();
        mapHeight = in.readUnsignedByte();
        heights = new byte[mapWidth * mapHeight];
        in.readFully(heights);
        in.close();
        groundHeights = new int[heights.length];

        for (int i = 0; i < heights.length; i++) {
            groundHeights[i] = heights[i] * heightScale;
        }
    }

    public void setTextures(TextureSet computed, TextureSet base) {
        groundTexture = computed;
        baseTexture = base;
    }
}
