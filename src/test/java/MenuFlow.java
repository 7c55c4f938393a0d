import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** Plays the menus of the game Emu runs: MIDP key codes as a player presses them, then the game's state read back. */
final class MenuFlow {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7,
        STAR = 42, POUND = 35, KEY0 = 48;
    /** The URLs MicroEmulator was asked to open (its Headless platformRequest logs them). */
    static final List<String> urls = new ArrayList<>();

    /** Starts the game, without the records of earlier starts if fresh; args as for Emu.start. */
    static void launch(boolean fresh, String... args) throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        if (Emu.home == null) {
            Logger.addAppender(new LoggerAppender() {
                public void append(LoggingEvent e) {
                    String m = e.getMessage();
                    if (m != null && m.contains("handle the following URL: ")) {
                        urls.add(m.substring(m.indexOf("URL: ") + 5));
                    }
                }
            });
        }
        if (fresh && Emu.home != null) {
            delete(new File(Emu.home, ".microemulator"));
        }
        Emu.start(args);
    }

    /** Starts the game and waits for its first menu. */
    static void start(boolean fresh) throws Exception {
        launch(fresh);
        assertTrue(Emu.waitFor(15000, () -> Emu.get("GameCanvas.gameHandler") != null));
        assertTrue("menu reached", Emu.waitFor(20000, () -> Emu.getInt("GameMain.instance.state") == 2));
    }

    /** Destroys the game and waits for its thread: a thread still ending would destroy the next start. */
    static void stop() throws Exception {
        Thread t = Emu.loader == null ? null : (Thread) Emu.get("GameCanvas.gameThread");
        Emu.stop();
        if (t != null) {
            t.join(10000);
        }
    }

    /** A first start up to the main menu: the language lang steps down the picker, sound no. */
    static void firstStartToMainMenu(int lang) throws Exception {
        start(true);
        for (int i = 0; i < lang; i++) {
            press(DOWN);
        }
        press(FIRE, SOFT_R);
        assertTrue(current() == w("mainMenu"));
    }

    /** Presses each key and waits until the game's menu step has handled it and painted. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            Emu.keys(60, code);
            Emu.waitFor(2000, () -> Emu.getInt("GameMain.pendingCommand") == 0);
            int n = Emu.paints;
            Emu.waitFor(2000, () -> Emu.paints > n + 1);
        }
    }

    /** A field of the running MenuScreen (GameMain.instance), static or not. */
    static Object w(String name) throws Exception {
        return Emu.get("GameMain.instance." + name);
    }

    static Object current() throws Exception {
        return w("currentWidget");
    }

    static Object focus() throws Exception {
        return w("mainMenu.focusItem");
    }

    static String text(int i) throws Exception {
        return ((String[][]) Emu.get("GameMain.strings"))[0][i];
    }

    /** The text rows of a ListMenu, in order. */
    static List<String> texts(Object menu) throws Exception {
        List<String> t = new ArrayList<>();
        for (Object item : items(menu)) {
            Object p = Emu.field(item.getClass(), "payload").get(item);
            if (p instanceof String) {
                t.add(((String) p).trim());
            }
        }
        return t;
    }

    /** The items of a ListMenu. */
    static Vector<?> items(Object menu) throws Exception {
        return (Vector<?>) Emu.field(menu.getClass(), "items").get(menu);
    }

    /** How many pixels of the last screen in the rectangle have the colour rgb. */
    static int count(int rgb, int x0, int y0, int w, int h) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                n += (Emu.screen().getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** Record id as the game's Platform reads it from RecordStore "RMSKingdom" + id. */
    static byte[] record(int id) throws Exception {
        return (byte[]) Emu.cls("Platform").getMethod("readRecord", int.class).invoke(null, id);
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) {
            for (File c : in) {
                delete(c);
            }
        }
        f.delete();
    }
}
