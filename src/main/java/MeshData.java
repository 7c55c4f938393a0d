/**
 * Plain data holder; nothing here checks the arrays against radius and collisionRadius.
 */
public class MeshData {
    public int radius;

    public int collisionRadius;

    public int[] vertices;

    public byte[][] faces;

    public int[][] colors;

    public short[][] shades;

    public byte spriteId;

    public boolean looping;
}
