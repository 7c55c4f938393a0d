import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.concurrent.Callable;

/** Plays the game from its start the way a player does: keys in, game state read back through Emu. */
final class RaceFlow {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7, STAR = 42, POUND = 35;

    /** The MIDP key code of a digit key. */
    static int digit(int d) {
        return 48 + d;
    }

    /** Starts the game, picks the language, answers the sound prompt, and types #000* when cheats are wanted. */
    static void boot(boolean cheats) throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Emu.start();
        until(30000, "the language form", () -> Emu.get("GameCanvas.gameHandler") != null && widget() != null
                && (Integer) Emu.get("GameMain.instance.state") == 2);
        Object lang = widget();
        keys(FIRE);
        until(5000, "the sound prompt", () -> widget() != lang);
        keys(FIRE);
        until(5000, "the main menu", () -> on("mainMenu"));
        if (cheats) {
            keys(POUND, digit(0), digit(0), digit(0), STAR);
            until(3000, "cheats on", () -> (Boolean) Emu.get("GameMain.instance.cheatEnabled"));
        }
    }

    /** Starts the game again on the records of the last run: Fire on the sound prompt, then the main menu. */
    static void restartGame() throws Exception {
        Thread game = (Thread) Emu.get("GameCanvas.gameThread");
        Emu.stop();
        // a game thread still ending would destroy the next start
        game.join(10000);
        Emu.start();
        until(30000, "the sound prompt", () -> Emu.get("GameCanvas.gameHandler") != null && widget() != null
                && (Integer) Emu.get("GameMain.instance.state") == 2);
        keys(FIRE);
        until(5000, "the main menu", () -> on("mainMenu"));
    }

    static Object widget() throws Exception {
        return Emu.get("GameMain.instance.currentWidget");
    }

    /** True while the menu shown is MenuScreen's field of that name. */
    static boolean on(String menuField) throws Exception {
        Object w = widget();
        return w != null && w == Emu.get("GameMain.instance." + menuField);
    }

    /** True while the menu shown holds MenuScreen's item of that name. */
    static boolean shows(String itemField) throws Exception {
        Object w = widget();
        return w != null && ((java.util.Vector<?>) Emu.field(w.getClass(), "items").get(w)).contains(Emu.get("GameMain.instance." + itemField));
    }

    /** Presses and releases each key, as a player does, slow enough for the game's 14 frames a second. */
    static void keys(int... codes) throws Exception {
        Emu.keys(110, codes);
    }

    /** Holds a key for ms milliseconds. */
    static void hold(int code, long ms) throws Exception {
        Emu.press(code);
        Thread.sleep(ms);
        Emu.release(code);
    }

    static void until(long ms, String what, Callable<Boolean> cond) throws Exception {
        assertTrue("waited for " + what + "; errors " + Emu.errors, Emu.waitFor(ms, () -> {
            try {
                return cond.call();
            } catch (NullPointerException | NoSuchFieldException e) {
                return false;
            }
        }));
    }

    static int race(String field) throws Exception {
        return Emu.getInt("RaceGame.instance." + field);
    }

    static int car(String field) throws Exception {
        return Emu.getInt("RaceGame.playerCar." + field);
    }

    /** Waits for the loaded race's "Press 5 to start" screen. */
    static void loaded() throws Exception {
        until(30000, "the race loaded", () -> Emu.get("RaceGame.instance.hudLines") != null
                && (Integer) Emu.get("GameMain.instance.state") == 3);
    }

    /** Waits for the loaded race's "Press 5 to start" screen, presses 5 and waits until the countdown is over. */
    static void startRace() throws Exception {
        loaded();
        keys(digit(5));
        until(10000, "the countdown over", () -> race("raceTicks") > 0);
    }

    /** Career: main menu, Fire (Race), Fire on the first track, Fire on the first car, Fire on the first colour. */
    static void careerRace() throws Exception {
        careerChoices();
        startRace();
    }

    /** Career up to the loaded race: Fire on Race, the first track, the first car and the first colour. */
    static void careerChoices() throws Exception {
        keys(FIRE);
        until(5000, "the track select", () -> on("cellContainer"));
        trackCarColour();
    }

    /** On the track select: Fire on the track shown, the car shown and the first colour, then waits for the loaded race. */
    static void trackCarColour() throws Exception {
        keys(FIRE);
        until(5000, "the car select", () -> on("mapPanel"));
        keys(FIRE);
        until(5000, "the colour select", () -> shows("redItem"));
        keys(FIRE);
        loaded();
    }

    /** After a race: Fire through the results, upgrade and pages until the track select shows. */
    static void toTrackSelect() throws Exception {
        for (int i = 0; i < 60 && !on("cellContainer"); i++) {
            keys(FIRE);
            Thread.sleep(200);
        }
        until(1000, "the track select", () -> on("cellContainer"));
    }

    /** After a career race: Fire through the results, upgrade and pages to the track select, then Fire to race again. */
    static void raceAgain() throws Exception {
        toTrackSelect();
        trackCarColour();
        startRace();
    }

    /** The AI cars of the race. */
    static Object[] ai() throws Exception {
        return (Object[]) Emu.get("RaceGame.instance.aiCars");
    }

    static int get(Object car, String field) throws Exception {
        return ((Number) Emu.field(car.getClass(), field).get(car)).intValue();
    }

    static boolean finished() throws Exception {
        return (Boolean) Emu.get("RaceGame.instance.raceFinished");
    }

    /**
     * Drives on along the left kerb holding Up (boost whenever the gauge allows) and firing any item
     * held, but brakes while an AI car holding an item follows the player (Script state 2) or
     * drops out behind (state 10), so that it stays behind long enough to use the item. Stops
     * when done answers true.
     */
    static boolean chase(long ms, Callable<Boolean> done) throws Exception {
        try {
            return drive(ms, 7, () -> {
                if (done.call()) {
                    return true;
                }
                int key = UP;
                for (Object c : ai()) {
                    if (get(c, "item") != 0 && (get(c, "state") == 10 || get(c, "state") == 2)) {
                        key = DOWN;
                    }
                }
                Emu.release(key == UP ? DOWN : UP);
                Emu.press(key);
                if (car("item") != 0) {
                    keys(FIRE);
                }
                return false;
            });
        } finally {
            Emu.release(UP);
            Emu.release(DOWN);
        }
    }

    /** A Vec3 of the game as {x, y, z}. */
    static int[] vec(Object v) throws Exception {
        return new int[] {(Integer) Emu.field(v.getClass(), "x").get(v), (Integer) Emu.field(v.getClass(), "y").get(v),
            (Integer) Emu.field(v.getClass(), "z").get(v)};
    }

    /** A car's offset across the road in road units, positive to the left, and the sine of its heading's angle to the road. */
    static double[] across(Object car) throws Exception {
        Object[][] frames = (Object[][]) Emu.get("RaceGame.instance.roadFrames");
        int seg = (Integer) Emu.field(car.getClass(), "segBehind").get(car) % frames.length;
        int[] p = vec(frames[seg][0]), d = vec(frames[seg][2]), c = vec(Emu.field(car.getClass(), "position").get(car));
        int[] h = vec(Emu.field(car.getClass(), "heading").get(car));
        double dx = d[0] / 65536.0, dy = d[1] / 65536.0;
        double off = ((c[0] - p[0]) * -dy + (c[1] - p[1]) * dx) / 65536.0;
        return new double[] {off, dx * h[1] / 65536.0 - dy * h[0] / 65536.0};
    }

    static int held;

    /** Holds Left or Right (or neither) like a player keeping the car at lane units left of the road's middle. */
    static void steer(double lane) throws Exception {
        double[] a = across(Emu.get("RaceGame.playerCar"));
        double err = a[0] - lane + 10 * a[1];
        int want = err > 0.6 ? RIGHT : err < -0.6 ? LEFT : 0;
        if (want != held) {
            if (held != 0) {
                Emu.release(held);
            }
            if (want != 0) {
                Emu.press(want);
            }
            held = want;
        }
    }

    /** Steers along the road for ms milliseconds, or until stop answers true. */
    static boolean drive(long ms, double lane, Callable<Boolean> stop) throws Exception {
        long end = System.currentTimeMillis() + ms;
        try {
            while (System.currentTimeMillis() < end) {
                if (stop != null && stop.call()) {
                    return true;
                }
                steer(lane);
                Thread.sleep(25);
            }
            return false;
        } finally {
            steer(Double.NaN);
        }
    }

    /** The text rows of one of MenuScreen's lists, joined by spaces. */
    static String text(String menuField) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object item : (java.util.Vector<?>) Emu.get("GameMain.instance." + menuField + ".items")) {
            Object payload = Emu.field(item.getClass(), "payload").get(item);
            if (payload instanceof String) {
                b.append(payload).append(' ');
            }
        }
        return b.toString();
    }

    static String string(int table, int index) throws Exception {
        return ((String[][]) Emu.get("GameMain.strings"))[table][index];
    }

    static String time(int ticks) throws Exception {
        return (String) Emu.cls("RaceGame").getMethod("formatTime", int.class).invoke(null, ticks);
    }

    /** Moves the focus of the menu shown down to row index, then presses Fire. */
    static void choose(int index) throws Exception {
        for (int i = 0; i < 10 && Emu.getInt("GameMain.instance.currentWidget.focusIndex") != index; i++) {
            keys(DOWN);
        }
        keys(FIRE);
    }
}
