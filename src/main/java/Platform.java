/*
 * Wraps MIDP services behind static methods: fonts and text measurement, timing, app properties,
 * resources, images, record-store persistence and sound players. Screen size, repaint and exit go
 * through GameCanvas, and resources and properties go through the PlatformMIDlet instance. Saves
 * are numbered slots, each kept in its own record store with the data in its first record. Reads
 * and writes swallow every exception, so a failure shows up only as a null read.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Platform {
    public static Graphics graphics;
    public static final Painter painter;
    public static Font fonts[];
    public static int palette[] = {
            0, 0xffffff, 0xffe538, 0xd0ffff, 0xe5d7, 0xf185f0, 0xe5d7
    };

    /**
     * Must run before fontHeight or stringWidth, which index this array directly with 0 to 6. All
     * entries are small system fonts: 0 and 1 are plain, and the rest are bold.
     */
    public static void initFonts() {

        fonts = new Font[7];
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[6] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static void requestExit() {
        GameCanvas.instance.requestExit();
    }

    public static void sleep(int millis) {
        // A zero or negative wait yields the thread instead of sleeping. An interrupt ends the
        // sleep early without notice.
        if(millis <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(millis);
        }
        catch(InterruptedException ignored) {}
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static void copyArray(Object src, int srcpos, Object dest, int destpos, int length) {
        System.arraycopy(src, srcpos, dest, destpos, length);
    }

    public static String getLocale() {
        return System.getProperty("microedition.locale");
    }

    public static String getAppProperty(String name) {
        return PlatformMIDlet.instance.getAppProperty(name);
    }

    public static void platformRequest(String name) {
    	// Updatables are stopped before the request, and a failed request is ignored. After a 300
    	// ms pause destroyApp runs either way.
    	Updatable.stopAll();
        try {
            PlatformMIDlet.instance.platformRequest(name);
        }
        catch(Exception exception) {}
        sleep(300);
        PlatformMIDlet.instance.destroyApp(true);
    }

    /**
     * Returns null when the resource is absent. Otherwise the caller gets a reader over the open
     * stream.
     */
    public static DataReader openResource(String resourceName) {
        InputStream is = PlatformMIDlet.instance.getClass().getResourceAsStream(resourceName);
        if(is == null) {
            return null;
        } else {
            return new DataReader(new DataInputStream(is));
        }
    }

    /**
     * Slot i lives in its own store named with i appended. A missing store, an empty store or any
     * error gives null.
     */
    public static byte[] readRecord(int i) {
        return readRecordRaw("RMSKingdom" + i, 0);
    }

    public static void writeRecord(int i, byte data[], int length) {
        try {
            // The store is created if absent, and any failure is dropped.
            writeRecordRaw("RMSKingdom" + i, 0, data, length);
        }
        catch(Exception exception) {}
    }

    private static byte[] readRecordRaw(String rsName, int index) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, false);
            // Index 0 maps to record id 1, since RMS ids start at 1.
            if(rs.getNumRecords() < index + 1) {
                return null;
            }
            byte[] bData = rs.getRecord(1 + index);
            return bData;
        }
        catch(Exception e) {
            return null;
        }
        finally {
            // Runs on every path, including the early null return, so the store is always closed
            // after opening.
            try {
                if(rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch(RecordStoreException rsException) {}
        }
    }

    private static void writeRecordRaw(String rsName, int index, byte[] data, int length) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            int numRecords = rs.getNumRecords();
            if(numRecords < index + 1) {
                // Pad with one-byte records so the target record id exists
                int pad = (index + 1) - numRecords - 1;
                for(int i = 0; i < pad; i++) {
                    rs.addRecord(data, 0, 1);
                }
                rs.addRecord(data, 0, length);
            } else {
                // An existing record is overwritten in place rather than appended.
                rs.setRecord(1 + index, data, 0, length);
            }
        }
        catch(Exception e) {
        }
        finally {
            try {
                if(rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch(RecordStoreException rsException) {}
        }
    }

    public static Updatable newSoundPlayer(int type, byte data[]) {
        return new SoundPlayer(type, data);
    }

    public static Painter getRenderer() {
        return painter;
    }

    public static int getScreenWidth() {
        return GameCanvas.screenWidth;
    }

    public static int getScreenHeight() {
        return GameCanvas.screenHeight;
    }

    /**
     * format is ignored; the image is decoded from length bytes starting at offset.
     */
    public static ImageWrapper createImage(int format, byte[] data, int offset, int length) {
        Image img = Image.createImage(data, offset, length);
        ImageWrapper wrapper = new ImageWrapper(img);
        return wrapper;
    }

    public static ImageWrapper loadImage(int unused, String path) {
        Image img = openImage(path);
        if(img == null) {
            return null;
        }
        return new ImageWrapper(img);
    }

    private static Image openImage(String path) {
        InputStream stream = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        if(stream == null) {
            return null;
        }
        return decodeImage(stream);
    }

    private static Image decodeImage(InputStream stream) {
        try {
            Image img = Image.createImage(stream);
            // Each successful decode is followed by a 50 ms pause.
            sleep(50);
            return img;
        } catch(Exception e) {
            return null;
        } finally {
            try {
                // The stream is closed whether decoding succeeded or failed.
                stream.close();
            } catch(Exception ignored) {}
        }
    }

    public static ImageWrapper createRgbImage(int[] rgb, int width, int height) {
        // Passing true keeps each pixel's alpha byte. rgb must hold at least width times height
        // values.
        Image nImg = Image.createRGBImage(rgb, width, height, true);
        return new ImageWrapper(nImg);
    }

    public static void flushGraphics() {
        // Blocks until the requested repaint has been done.
        GameCanvas.requestRepaintAndWait();
    }

    public static int fontHeight(int i) {
        return fonts[i].getHeight();
    }

    public static int stringWidth(int i, String s) {
        return fonts[i].stringWidth(s);
    }

    public static void logMessage(String s) {
    }

    public static void logFlag(boolean p, String s) {
    }

    static {
        // Built once when the class loads, so getRenderer always returns this same instance.
        painter = new Painter();
    }
}
