/**
 * Gathers static helpers: a 48-bit linear congruential generator seeded from the clock, integer
 * formatting in radix 2 to 32, decoding of layered frame records from a DataReader into
 * ImageWrapper slots with per-slot flag bytes, readers for arrays behind a signed short length,
 * run-length packing and lookup, and drawing one cell of a sprite sheet. The generator state and
 * numBuffer are shared static state, so toRadixString copies its text out before the buffer is
 * reused.
 */
public class RandomUtil {
    /**
     * Indexed by digit value; formatInt uses at most the first 32 entries, because larger radixes
     * fall back to 10.
     */
    private static final char[] DIGITS = new char[]{
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
        'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
        'u', 'v', 'w', 'x', 'y', 'z'
    };
    /**
     * 33 chars fit the longest int text, Integer.MIN_VALUE in radix 2: 32 digits plus a minus
     * sign.
     */
    public static final char[] numBuffer = new char[33];
    private static char[] scratch = new char[8];
    /**
     * Seeded once, when the class loads, from Platform.nowMillis, so sequences differ between
     * runs.
     */
    private static long rngState = Platform.nowMillis();
    private static final int[] halfMasks = new int[]{8323072, 8355584, 32512};
    private static final int[] fullMasks = new int[]{16711680, 16776960, 65280};

    // 48-bit linear congruential generator
    private static int nextRandom(int bits) {
        // The multiplier and increment are the ones java.util.Random uses; the mask keeps the low
        // 48 bits, 2^48 - 1.
        rngState = (rngState * 25214903917L + 11) & 281474976710655L;
        // Returns the top `bits` bits of the 48-bit state: bits 8 gives 0 to 255, and bits 31
        // gives a non-negative int.
        return (int) (rngState >>> (48 - bits));
    }

    public static int random(int bits) {
        return nextRandom(bits);
    }

    public static int randomRange(int min, int max) {
        // nextRandom(31) is never negative, so the remainder lies in 0 to max - min and the result
        // in min to max inclusive; min 3 and max 5 gives 3 plus a value mod 3. max must be at
        // least min, since max equal to min - 1 makes the divisor zero.
        return min + nextRandom(31) % (max - min + 1);
    }

    public static String toRadixString(int value, int radix) {
        // Formats into the tail of the shared numBuffer and copies out only the used part;
        // toRadixString(255, 16) yields ff.
        int start = formatInt(value, radix, numBuffer, numBuffer.length);
        int len = numBuffer.length - start;
        return new String(numBuffer, start, len);
    }

    /**
     * Writes digits right to left so they end just before end, and returns the index of the first
     * character written; the caller needs end minus that index chars of room.
     */
    public static int formatInt(int value, int radix, char[] chars, int end) {
        // Radixes outside 2..32 fall back to 10.
        if (radix < 2 || radix > 32) {
            radix = 10;
        }
        int pos = end;
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
            // Negating Integer.MIN_VALUE leaves it negative, so its lowest digit is taken from the
            // negative value first. In radix 10, -(-2147483648 + 10) % 10 is 8 and the rest
            // becomes 214748364, so the loop and the sign then give -2147483648.
            if (value < 0) {
                pos--;
                chars[pos] = DIGITS[-(value + radix) % radix];
                value = -(value / radix);
            }
        }
        // A do-while, so that zero still writes one digit, 0.
        do {
            pos--;
            chars[pos] = DIGITS[value % radix];
            value /= radix;
        } while (value > 0);
        if (negative != 0) {
            pos--;
            chars[pos] = '-';
        }
        return pos;
    }

    /**
     * Decodes frame records until count slots are passed. After each record flags[index] holds the
     * layer count readFrame stored, and index moves past that many slots; Math.max keeps the step
     * at least one when that byte is zero, or negative because readFrame set its top bit.
     */
    public static void readLayers(DataReader reader, ImageWrapper[] frames, byte[] flags, int count) {
        int index = 0;
        while (index < count) {
            readFrame(reader, frames, flags, index, -1);
            int span = flags[index];
            index += Math.max(1, span);
            for (; span > 1; span--) {
                readFrame(reader, frames, flags, 0, -1);
            }
        }
    }

    // sub < 0 decodes every layer of the frame; otherwise only the layer with that index
    public static void readFrame(DataReader reader, ImageWrapper[] frames, byte[] flags, int base, int sub) {
        // Never changes from 1, so the single-layer path always stores at frames[base + sub].
        int flagSecond = 1;
        short mask = 0;
        Object placeholder = null;
        // Record layout: mode byte, short length, length base pixel bytes, then, if mode bit 2 is
        // set, a short layer count and a patch list for each layer after the first. A patch list
        // is a count (one unsigned byte, or a short when that byte is zero) followed by count
        // entries of a short offset and a byte value, three bytes each.
        byte mode = reader.readByte();
        short length = reader.readShort();
        int singleLayer = 0;
        // Without mode bit 2 the record has one layer, and sub is forced to 0, so even a caller
        // asking for all layers takes the single-layer path and fills only frames[base].
        if ((mode & 2) == 0) {
            singleLayer = 1;
            sub = 0;
        }
        // A zero length returns before any layer count is read, leaving frames and flags
        // untouched.
        if (length == 0) {
            return;
        }
        byte[] pixels = new byte[length];
        reader.readFully(pixels);
        short layerCount = 1;
        if (singleLayer == 0) {
            layerCount = reader.readShort();
        }
        if (sub < 0) {
            int slot = base;
            byte[] working = new byte[length];
            // Layer i goes to frames[base + i]. Every layer's patches are read even when its slot
            // is already filled, so the reader still ends after the record.
            for (int layer = 0; layer < layerCount; layer++) {
                mask = (short) (mask | (1 << 8 + layer));
                // Each layer restarts from the base pixels, so patches apply to layer 0, not to
                // the previous layer.
                Platform.copyArray(pixels, 0, working, 0, pixels.length);
                if (layer > 0) {
                    int runCount = reader.readUnsignedByte();
                    if (runCount == 0) {
                        runCount = reader.readShort();
                    }
                    for (int k = 0; k < runCount; k++) {
                        working[reader.readShort()] = reader.readByte();
                    }
                }
                // Images already in a slot are kept, not replaced.
                if (frames[slot] == null) {
                    frames[slot] = Platform.createImage(0, working, 0, working.length);
                }
                slot++;
            }
        } else {
            // next counts layers whose patch data has been consumed or skipped; layer 0 has none.
            int next = 0;
            if (sub > 0) {
                // Skips the patch lists of layers 1 to sub - 1. For sub 3, layers 1 and 2 are
                // skipped, layer 3 is applied, and next stays at 3.
                while (++next < sub) {
                    int runCount = reader.readUnsignedByte();
                    if (runCount == 0) {
                        runCount = reader.readShort();
                    }
                    reader.skipBytes(runCount * 3);
                }
                int runCount = reader.readUnsignedByte();
                if (runCount == 0) {
                    runCount = reader.readShort();
                }
                for (int k = 0; k < runCount; k++) {
                    // Patches go straight into pixels, since only one image is built from this
                    // record.
                    pixels[reader.readShort()] = reader.readByte();
                }
            }
            mask = (short) (mask | (1 << 8 + sub));
            if ((flagSecond != 0 && frames[base + sub] == null) || (flagSecond == 0 && frames[base] == null)) {
                ImageWrapper frame = Platform.createImage(0, pixels, 0, pixels.length);
                if (flagSecond != 0) {
                    frames[base + sub] = frame;
                } else {
                    frames[base] = frame;
                }
            }
            // Skips the patch lists of layers next + 1 to layerCount - 1, so the stream ends after
            // the record whichever layer was chosen.
            while (++next < layerCount) {
                int runCount = reader.readUnsignedByte();
                if (runCount == 0) {
                    runCount = reader.readShort();
                }
                reader.skipBytes(runCount * 3);
            }
        }
        // The low bits of the flag byte hold the layer count.
        flags[base] = (byte) layerCount;
        flags[base] |= (byte) mask;
        // Mode bit 4 sets the top bit, which makes the stored byte negative.
        if ((mode & 4) != 0) {
            flags[base] |= 128;
        }
    }

    /**
     * Grows to 2 * count + 4 when full, so an empty array becomes 4 long and a full one of 4
     * becomes 12. Callers must keep the returned array and track count themselves, because a grown
     * array replaces the old one.
     */
    public static Object[] append(Object[] items, int count, Object value) {
        if (count == items.length) {
            Object[] grown = new Object[2 * count + 4];
            Platform.copyArray(items, 0, grown, 0, count);
            items = grown;
        }
        items[count] = value;
        return items;
    }

    /**
     * After a read error the length reads as 0 and the result is an empty array; a negative length
     * prefix throws NegativeArraySizeException.
     */
    public static byte[] readByteArray(DataReader reader) {
        short length = reader.readShort();
        byte[] data = new byte[length];
        if (length > 0) {
            reader.readFully(data);
        }
        return data;
    }

    /**
     * Same signed short length prefix as readByteArray, then that many big-endian shorts.
     */
    public static short[] readShortArray(DataReader reader) {
        short length = reader.readShort();
        short[] values = new short[length];
        for (int i = 0; i < length; i++) {
            values[i] = reader.readShort();
        }
        return values;
    }

    public static int[] readIntArray(DataReader reader) {
        short length = reader.readShort();
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = reader.readInt();
        }
        return values;
    }

    /**
     * Each string is in DataInputStream's modified UTF-8 form, with its own length prefix.
     */
    public static String[] readStringArray(DataReader reader) {
        short length = reader.readShort();
        String[] values = new String[length];
        for (int i = 0; i < length; i++) {
            values[i] = reader.readUTF();
        }
        return values;
    }

    // packs runs as (count << 24) | value
    public static int[] runLengthEncode(int[] values, int[] out) {
        // values must be non-empty and out large enough for every run. Only the low 24 bits of
        // each value are kept, and a run longer than 255 is split.
        int runLen = 1;
        int idx = 1;
        int outIdx = 0;
        int cur = values[0];
        while (idx < values.length) {
            if (cur == values[idx] && runLen < 255) {
                runLen++;
                idx++;
                continue;
            }
            // Closes the run. idx is not advanced, so the next pass compares values[idx] with
            // itself and brings runLen from 0 to 1. For 5, 5, 7 this gives count 2 with value 5,
            // then count 1 with value 7.
            out[outIdx++] = (runLen << 24) | (cur & 16777215);
            runLen = 0;
            cur = values[idx];
        }
        // Flushes the last run, which the loop itself never writes.
        if (runLen > 0) {
            out[outIdx++] = (runLen << 24) | (cur & 16777215);
        }
        // Copies only the used part of out.
        int[] result = new int[outIdx];
        Platform.copyArray(out, 0, result, 0, outIdx);
        return result;
    }

    /**
     * target is a zero-based position in the expanded sequence and must be below the sum of all
     * counts. With runs (2, 5) and (1, 7), target 1 stops at total 2 and returns 5, while target 2
     * needs total 3 and returns 7.
     */
    public static final int valueAtRun(int[] runs, int target) {
        int total = 0;
        int index = -1;
        do {
            index++;
            // The unsigned shift keeps counts above 127 positive.
            total += runs[index] >>> 24;
        } while (total <= target);
        return runs[index] & 16777215;
    }

    public static int computeOffset(int top, int margin) {
        // Space left below top after reserving the larger of margin and font 2's height plus one;
        // with screen height 320, top 10, margin 5 and font height 14 it returns 295.
        return GameMain.screenHeight - top - Math.max(margin, TextRenderer.getFontHeight(2) + 1);
    }

    /**
     * Draws without scaling: frame is split into divX by divY equal cells, and cell (col, row) is
     * drawn at dstX, dstY.
     */
    public static void drawScaled(ImageWrapper frame, int dstX, int dstY, int divX, int divY, int col, int row) {
        Painter painter = Platform.getRenderer();
        // Integer division drops any remainder pixels; a 64-wide frame with divX 4 has 16-wide
        // cells, so col 2 starts at x 32.
        int cellW = frame.getWidth() / divX;
        int cellH = frame.getHeight() / divY;
        painter.drawRegion(frame, col * cellW, row * cellH, cellW, cellH, 0, dstX, dstY, 20);
    }
}
