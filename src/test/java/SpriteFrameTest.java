import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sprite.paint: a frame's fragments at their offsets, mirrored with the frame or one at a time. */
public class SpriteFrameTest {
    static void set(Object target, String name, Object value) throws Exception {
        Emu.field(Sprite.class, name).set(target, value);
    }

    /** Paints a one-frame sprite of the given fragment records at (100, 50); returns the regions drawn. */
    static int[][] paint(int mirrored, int... fragmentRecords) throws Exception {
        // one fragment entry: a 4 x 2 region of image 0, which has one variant
        set(null, "fragments", new byte[] {0, 0, 4, 2, 0});
        set(null, "images", new ImageWrapper[] {new ImageWrapper(null)});
        set(null, "imageFlags", new byte[] {1});
        byte[] frame = new byte[5 + fragmentRecords.length];
        frame[0] = 2;
        for (int i = 0; i < fragmentRecords.length; i++) {
            frame[5 + i] = (byte) fragmentRecords[i];
        }
        Sprite sprite = new Sprite();
        set(sprite, "frames", new byte[][] {frame});
        sprite.mirrored = (byte) mirrored;
        ListMenuTest.Recorder g = new ListMenuTest.Recorder();
        Platform.painter.g = g;
        sprite.paint(100, 50);
        return g.regions.toArray(new int[0][]);
    }

    @Test
    public void aFragmentsOwnMirrorBitFlipsThatFragmentOnly() throws Exception {
        // records: x, y, then the fragment entry as a short whose top bit mirrors the fragment
        int[][] drawn = paint(0, 2, 0, 0x80, 0, 10, 1, 0, 0);
        assertEquals(2, drawn.length);
        assertEquals(2, drawn[0][0]);
        assertArrayEquals(new int[] {0, 110, 51}, drawn[1]);
        // a mirrored frame reflects every fragment about x 100; the bit unmirrors its own
        drawn = paint(1, 2, 0, 0x80, 0, 10, 1, 0, 0);
        assertEquals(0, drawn[0][0]);
        assertArrayEquals(new int[] {2, 100 - 10 - 4, 51}, drawn[1]);
    }
}
