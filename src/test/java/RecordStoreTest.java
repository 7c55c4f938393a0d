import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Save slots: Platform.writeRecord/readRecord keep slot i as record 1 of store "RMSKingdom" + i. */
public class RecordStoreTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // RMS with its files in a fresh temp home; slots 5 to 7 are not used by the game
        Emu.start("--usesystemclassloader");
        assertTrue(Emu.running());
    }

    @Test
    public void aSlotNeverWrittenReadsAsNull() {
        assertNull(Platform.readRecord(5));
    }

    @Test
    public void aWriteKeepsLengthBytesAndTheNextWriteReplacesThem() throws Exception {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        Platform.writeRecord(6, data, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, Platform.readRecord(6));
        Platform.writeRecord(6, new byte[] {9, 8, 7, 6, 5}, 5);
        assertArrayEquals(new byte[] {9, 8, 7, 6, 5}, Platform.readRecord(6));
        RecordStore rs = RecordStore.openRecordStore("RMSKingdom6", false);
        try {
            assertEquals(1, rs.getNumRecords());
        } finally {
            rs.closeRecordStore();
        }
        // each slot has its own store
        Platform.writeRecord(7, new byte[] {42}, 1);
        assertArrayEquals(new byte[] {42}, Platform.readRecord(7));
        assertArrayEquals(new byte[] {9, 8, 7, 6, 5}, Platform.readRecord(6));
    }
}
