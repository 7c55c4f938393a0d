/*
 * Wraps a DataInputStream so that reads never throw. Each read catches any exception, sets a
 * sticky error flag and returns zero, false or an empty string instead. Callers can read a whole
 * record in sequence and check hasError once at the end, because the flag is never cleared.
 */
import java.io.DataInputStream;

public class DataReader {
    /**
     * Set by any failed read, skip or readFully, and never reset, not even by close.
     */
    private boolean eof;
    private DataInputStream stream;

    public DataReader(DataInputStream stream) {
        this.stream = stream;
    }

    /**
     * Close errors are swallowed. Later reads hit the null stream, and that exception is also
     * caught, so they return defaults and set the flag.
     */
    public void close() {
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
    }

    public boolean hasError() {
        return eof;
    }

    public void skipBytes(int n) {
        try {
            stream.skip(n);
        } catch (Exception e) {
            eof = true;
        }
    }

    public boolean readBoolean() {
        try {
            return stream.readBoolean();
        } catch (Exception e) {
            eof = true;
            return false;
        }
    }

    /**
     * Signed, -128 to 127; readUnsignedByte gives the same byte as 0 to 255.
     */
    public byte readByte() {
        try {
            return stream.readByte();
        } catch (Exception e) {
            eof = true;
            return (byte) 0;
        }
    }

    public int readUnsignedByte() {
        try {
            return stream.readUnsignedByte();
        } catch (Exception e) {
            eof = true;
            return 0;
        }
    }

    public short readShort() {
        try {
            return stream.readShort();
        } catch (Exception e) {
            eof = true;
            return (short) 0;
        }
    }

    public int readUnsignedShort() {
        try {
            return stream.readUnsignedShort();
        } catch (Exception e) {
            eof = true;
            return 0;
        }
    }

    public int readInt() {
        try {
            return stream.readInt();
        } catch (Exception e) {
            eof = true;
            return 0;
        }
    }

    public long readLong() {
        try {
            return stream.readLong();
        } catch (Exception e) {
            eof = true;
            return 0;
        }
    }

    public void readFully(byte[] buffer, int offset, int length) {
        try {
            stream.readFully(buffer, offset, length);
        } catch (Exception e) {
            eof = true;
        }
    }

    /**
     * Reads exactly buffer.length bytes, starting at offset 0.
     */
    public void readFully(byte[] buffer) {
        readFully(buffer, 0, buffer.length);
    }

    /**
     * The empty string returned on failure looks the same as a real empty string; only hasError
     * tells them apart.
     */
    public String readUTF() {
        try {
            return stream.readUTF();
        } catch (Exception e) {
            eof = true;
            return "";
        }
    }
}
