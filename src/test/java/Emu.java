import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the game headless in MicroEmulator (org.microemu.app.Headless) inside the test JVM, on a
 * 240x320 screen with file RMS kept in {@link #home}. By default the game is loaded by
 * MicroEmulator's own MIDlet class loader, as in a real run, so the test's copies of the game
 * classes are NOT the running ones: read and write game statics with {@link #get}/{@link #set}.
 * {@code start("--usesystemclassloader")} loads the game with the test's class loader instead, so
 * tests may use game statics directly; then start only once per JVM (the statics are not reset)
 * and the game's printStackTrace calls go to stderr, not to {@link #errors}.
 * An exception thrown out of keyPressed/keyReleased ends MicroEmulator's event thread: no key or
 * paint gets through after it (check {@link #errors}); one thrown out of paint is only printed.
 */
public final class Emu {
    /**
     * MicroEmulator's home, set as user.home at the first start in this JVM (a new temp folder unless
     * set before): file RMS lives in home/.microemulator/suite-null, so records survive stop()/start().
     */
    public static File home;
    /** Errors MicroEmulator logged (failed start, exceptions out of MIDlet code, printStackTrace). */
    public static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    /** The class loader of the started MIDlet. */
    public static ClassLoader loader;
    public static MIDlet midlet;
    /** Paints completed since the last start. */
    public static volatile int paints;
    static volatile BufferedImage last;

    /** Starts PlatformMIDlet (or the MIDlet class named in args); later args override the defaults. */
    public static void start(String... args) throws Exception {
        if (loader == null) {
            if (home == null) {
                home = Files.createTempDirectory("emu").toFile();
            }
            System.setProperty("user.home", home.getPath());
            // what MicroEmulator answers when it loads the game itself
            System.setProperty("microedition.locale", Locale.getDefault().getLanguage());
            Logger.addAppender(new LoggerAppender() {
                public void append(LoggingEvent e) {
                    if (e.getLevel() == LoggingEvent.ERROR || e.getThrowable() != null) {
                        errors.add(e.getMessage() + (e.getThrowable() == null ? "" : " " + e.getThrowable()));
                    }
                }
            });
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                errors.add(t.getName() + " " + e);
                e.printStackTrace();
            });
        }
        List<String> a = new ArrayList<>(Arrays.asList("--rms", "file", "--resizableDevice", "240", "320",
                "--logCallLocation", "false", "PlatformMIDlet"));
        a.addAll(Arrays.asList(args));
        paints = 0;
        last = null;
        Headless.main(a.toArray(new String[0]));
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(Emu::painted);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        if (midlet instanceof org.microemu.app.launcher.Launcher) {
            throw new AssertionError("MIDlet did not start: " + errors);
        }
    }

    /** Destroys the running MIDlet, so that start() can run again in this JVM (with fresh game classes). */
    public static void stop() throws Exception {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        if (c != null) {
            c.getMIDletAccess().destroyApp(true);
            MIDletBridge.destroyMIDletContext(c);
        }
    }

    /** True while the started MIDlet is the current one (false once it has called notifyDestroyed). */
    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Hides the window as MicroEmulator does when it is minimised: the MIDlet's pauseApp. */
    public static void hide() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /** Shows the window again as MicroEmulator does when it is restored: the MIDlet's startApp. */
    public static void show() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** Waits up to ms milliseconds for cond; returns its last answer. */
    public static boolean waitFor(long ms, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** The running MIDlet's display, or null once it has exited. */
    static DisplayAccess display() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess().getDisplayAccess();
    }

    /** Key events go to the event thread of MicroEmulator; after the MIDlet has exited they are dropped. */
    public static void press(int code) {
        if (display() != null) {
            display().keyPressed(code);
        }
    }

    public static void release(int code) {
        if (display() != null) {
            display().keyReleased(code);
        }
    }

    /**
     * Presses and releases each key, holding it and then pausing ms milliseconds. Codes: Up -1,
     * Down -2, Left -3, Right -4, Fire -5, soft keys -6/-7, digits 48-57, * 42, # 35.
     */
    public static void keys(long ms, int... codes) throws InterruptedException {
        for (int code : codes) {
            press(code);
            Thread.sleep(ms);
            release(code);
            Thread.sleep(ms);
        }
    }

    /** A copy of the screen after the last completed paint (240x320), or null before the first one. */
    public static BufferedImage screen() {
        return last;
    }

    static void painted(MutableImage img) {
        java.awt.Image src = ((J2SEMutableImage) img).getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        last = copy;
        paints++;
    }

    /** Saves the screen to target/shots/name.png and returns the file. */
    public static File shot(String name) throws Exception {
        File f = new File("target/shots/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(screen(), "png", f);
        return f;
    }

    /** The game's class of that name, as loaded for the running MIDlet. */
    public static Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /** Reads "Class.staticField" or "Class.staticField.field.field" (any access, inherited fields too). */
    public static Object get(String path) throws Exception {
        String[] p = path.split("\\.");
        Object o = null;
        Class<?> c = cls(p[0]);
        for (int i = 1; i < p.length; i++) {
            o = field(c, p[i]).get(o);
            c = o == null ? null : o.getClass();
        }
        return o;
    }

    /** Writes the last field of a path as read by get. */
    public static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        boolean isStatic = path.indexOf('.') == dot;
        Object o = isStatic ? null : get(path.substring(0, dot));
        Class<?> c = isStatic ? cls(path.substring(0, dot)) : o.getClass();
        field(c, path.substring(dot + 1)).set(o, value);
    }

    public static int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(c + "." + name);
    }
}
