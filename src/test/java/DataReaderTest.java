/*
 * Builds each DataReader over an in-memory byte stream, so every test controls exactly how many
 * bytes exist and where they run out. Reads happen in sequence on one reader, so each assertion
 * depends on the bytes the earlier reads consumed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Reads past the end of a resource give 0, false or "" and set the error flag; nothing throws. The
 * run-length colour tables give back each face's colour.
 */
public class DataReaderTest {
    /**
     * Each int is narrowed to its low 8 bits, so 0x80 becomes byte -128 and a char such as 'h'
     * becomes its ASCII code.
     */
    static DataReader reader(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return new DataReader(new DataInputStream(new ByteArrayInputStream(b)));
    }

    @Test
    public void readsPastTheEndReturnDefaultsAndSetTheErrorFlag() {
        DataReader r = reader(1, 2, 0x80, 0, 0);
        // Two bytes read big-endian: 1 * 256 + 2 = 258.
        assertEquals(258, r.readShort());
        // Read unsigned, the byte -128 comes back as 128. All three bytes existed, so the flag is
        // still clear.
        assertEquals(0x80, r.readUnsignedByte());
        assertFalse(r.hasError());
        // two bytes left: the int is not complete
        assertEquals(0, r.readInt());
        assertTrue(r.hasError());
        // Every read after the short int also gives its default value, for each kind of read.
        assertEquals(0, r.readByte());
        assertEquals(0, r.readUnsignedByte());
        assertEquals(0, r.readShort());
        assertEquals(0, r.readUnsignedShort());
        assertEquals(0L, r.readLong());
        assertFalse(r.readBoolean());
        assertEquals("", r.readUTF());
        // readFully returns nothing to check; only the flag shows the failure, and no exception
        // escapes.
        r.readFully(new byte[4]);
        assertTrue(r.hasError());
    }

    @Test
    public void runsOfAnyLengthGiveBackEachValue() {
        // Two runs of colours: 300 faces, then 100.
        int[] colors = new int[400];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = i < 300 ? 0xFF0000 : 0xFF;
        }
        // in place, as the model loader encodes them
        int[] table = colors.clone();
        // The clone keeps colors untouched as the expected values, since the encoder writes into
        // the array it is given.
        int[] runs = RandomUtil.runLengthEncode(table, table);
        for (int i = 0; i < colors.length; i++) {
            // All 400 indexes are checked, including 299 and 300 on either side of the run
            // boundary.
            assertEquals("face " + i, colors[i], RandomUtil.valueAtRun(runs, i));
        }
    }

    @Test
    public void arraysFromAShortStreamKeepTheirLengthAndFlagTheError() {
        // A big-endian short count comes first. Here 0,4 asks for four bytes but only 9 and 8
        // follow, so the last two slots stay 0.
        DataReader r = reader(0, 4, 9, 8);
        assertArrayEquals(new byte[] {9, 8, 0, 0}, RandomUtil.readByteArray(r));
        assertTrue(r.hasError());
        // Count 3, then one whole int 0,0,1,0 = 256. The other two ints are missing and read as 0.
        r = reader(0, 3, 0, 0, 1, 0, 0, 0);
        assertArrayEquals(new int[] {256, 0, 0}, RandomUtil.readIntArray(r));
        assertTrue(r.hasError());
        r = reader(0, 2, 0, 7);
        assertArrayEquals(new short[] {7, 0}, RandomUtil.readShortArray(r));
        assertTrue(r.hasError());
        // Count 2, then a string of UTF length 2 ("hi"). The second string is missing and reads as
        // "".
        r = reader(0, 2, 0, 2, 'h', 'i');
        assertArrayEquals(new String[] {"hi", ""}, RandomUtil.readStringArray(r));
        assertTrue(r.hasError());
        // an empty stream gives an empty array
        r = reader();
        // With no bytes for the count, it reads as 0.
        assertEquals(0, RandomUtil.readIntArray(r).length);
        assertTrue(r.hasError());
    }
}
