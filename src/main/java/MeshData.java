/**
 * Plain data holder; nothing here checks the arrays against width and height.
 */
public class MeshData {
    public int width;

    public int height;

    public int[] heights;

    public byte[][] textures;

    public int[][] colors;

    public short[][] indices;

    public byte flags;

    public boolean visible;
}
