/**
 * Reads and writes big-endian primitives directly in a caller-supplied byte array, moving one
 * shared cursor forward for every byte. reset must be called first to attach the array and set the
 * starting cursor. After that, reads and writes can be mixed, each continuing where the last one
 * stopped. Multi-byte values go most significant byte first, so a value written with writeInt or
 * writeLong reads back unchanged with readInt or readLong at the same position. Bounds are left to
 * the array itself: running past its end raises ArrayIndexOutOfBoundsException.
 */
public class DataStream {

    private int position;
    private int limit;
    private byte[] buffer;

    public DataStream() {
    }

    /**
     * The array is held by reference, so writes through this stream change the caller's array, and
     * the caller's changes are seen by later reads.
     */
    public void reset(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.position = offset;
        this.limit = length;
    }

    public int getPosition() {
        return this.position;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public byte readByte() {
        return this.buffer[(this.position++)];
    }

    public int readInt() {
        // Each byte is masked with 0xFF before shifting so a negative byte does not spread sign
        // bits over the higher bytes; for example bytes 0x00 0x00 0x01 0x80 give 384.
        return (this.buffer[(this.position++)] & 0xFF) << 24 | (this.buffer[(this.position++)] & 0xFF) << 16 | (this.buffer[(this.position++)] & 0xFF) << 8 | (this.buffer[(this.position++)] & 0xFF) << 0;
    }

    public long readLong() {
        // Each byte is widened to long before shifting, because an int shift by 56 uses only the
        // low five bits of the count and would shift by 24 instead.
        return (long) (this.buffer[(this.position++)] & 0xFF) << 56 | (long) (this.buffer[(this.position++)] & 0xFF) << 48 | (long) (this.buffer[(this.position++)] & 0xFF) << 40 | (long) (this.buffer[(this.position++)] & 0xFF) << 32 | (long) (this.buffer[(this.position++)] & 0xFF) << 24 | (long) (this.buffer[(this.position++)] & 0xFF) << 16 | (long) (this.buffer[(this.position++)] & 0xFF) << 8 | (long) (this.buffer[(this.position++)] & 0xFF) << 0;
    }

    public void readBytes(byte[] dst, int dstPos, int length) {
        Platform.copyArray(this.buffer, this.position, dst, dstPos, length);
        // The cursor moves by length after the copy, so the next read or write starts right after
        // the copied block.
        this.position += length;
    }

    public void writeBoolean(boolean flag) {
        writeByte(flag ? 1 : 0);
    }

    public void writeByte(int byteVal) {
        this.buffer[(this.position++)] = (byte) byteVal;
    }

    public void writeInt(int value) {
        // Unsigned shifts and masks take out the bytes highest first, mirroring readInt; for
        // example 258 is written as 0x00 0x00 0x01 0x02.
        this.buffer[(this.position++)] = (byte) (value >>> 24 & 0xFF);
        this.buffer[(this.position++)] = (byte) (value >>> 16 & 0xFF);
        this.buffer[(this.position++)] = (byte) (value >>> 8 & 0xFF);
        this.buffer[(this.position++)] = (byte) (value >>> 0 & 0xFF);
    }

    public void writeLong(long value) {
        this.buffer[(this.position++)] = (byte) (int) (value >>> 56 & 0xFF);
        this.buffer[(this.position++)] = (byte) (int) (value >>> 48 & 0xFF);
        this.buffer[(this.position++)] = (byte) (int) (value >>> 40 & 0xFF);
        this.buffer[(this.position++)] = (byte) (int) (value >>> 32 & 0xFF);
        this.buffer[(this.position++)] = (byte) (int) (value >>> 24 & 0xFF);
        this.buffer[(this.position++)] = (byte) (int) (value >>> 16 & 0xFF);
        this.buffer[(this.position++)] = (byte) (int) (value >>> 8 & 0xFF);
        this.buffer[(this.position++)] = (byte) (int) (value >>> 0 & 0xFF);
    }

    public void writeBytes(byte[] srcData, int srcPos, int length) {
        Platform.copyArray(srcData, srcPos, this.buffer, this.position, length);
        this.position += length;
    }
}
