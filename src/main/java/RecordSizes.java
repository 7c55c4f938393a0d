/**
 * How many ints RaceGame.readInts fills for each object type: 3D objects (type 0) reach the
 * rotation pairs in [8..13], 2D objects (type 1) the extra short in [7], sprites (type 2) the kind in [4].
 */
public interface RecordSizes {
    public final static int[] sizes = {14, 8, 5};
}
