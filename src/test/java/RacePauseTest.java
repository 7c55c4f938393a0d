/*
 * Opens the pause menu during a career race in two ways: with the left soft key, and by hiding and
 * showing the window. It then checks each row. Rows are picked by index through RaceFlow.choose,
 * and each submenu is left with the right soft key before the next row. The last two rows tried
 * are restart, which must build a new race, and quit, which must return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the pause menu from the left soft key or from hiding the window, and each of its rows. */
public class RacePauseTest {
    /**
     * Row indices in the pause menu, counted down from the top as choose moves through them.
     */
    static final int CONTINUE = 0, RESTART = 1, OPTIONS = 2, HELP = 3, QUIT = 4;

    @Test
    public void pauseMenuContinuesRestartsSetsSoundHelpsAndQuits() throws Exception {
        RaceFlow.boot(false);
        RaceFlow.careerRace();
        // Driving first moves the car away from the start, so continuing can be checked against a
        // tick count and position taken mid-race.
        RaceFlow.drive(1500, 0, null);
        Object race = Emu.get("RaceGame.instance");
        RaceFlow.keys(RaceFlow.SOFT_L);
        RaceFlow.until(3000, "the pause menu", () -> RaceFlow.on("gameScreen"));
        int ticks = RaceFlow.race("raceTicks");
        int[] at = RaceFlow.vec(Emu.get("RaceGame.playerCar.position"));
        Thread.sleep(500);
        // An unchanged raceTicks after half a second shows the race is frozen.
        assertEquals("paused", ticks, RaceFlow.race("raceTicks"));
        RaceFlow.choose(CONTINUE);
        RaceFlow.until(3000, "the race running again", () -> RaceFlow.race("raceTicks") > ticks);
        assertSame(race, Emu.get("RaceGame.instance"));
        // Fewer than 10 ticks past the paused value shows the race resumed instead of jumping
        // ahead.
        assertTrue("from where it was", RaceFlow.race("raceTicks") < ticks + 10);
        // Positions are fixed point with 16 fraction bits, as across divides by 65536, so 30 << 16
        // is 30 whole units of y.
        assertTrue(Math.abs(RaceFlow.vec(Emu.get("RaceGame.playerCar.position"))[1] - at[1]) < 30 << 16);

        // Hiding the window must pause by itself; after showing it again, the pause menu must be
        // up with raceTicks unchanged since the hide.
        Emu.hide();
        Thread.sleep(300);
        int hidden = RaceFlow.race("raceTicks");
        Emu.show();
        RaceFlow.until(3000, "the pause menu after the window came back", () -> RaceFlow.on("gameScreen"));
        assertEquals(hidden, RaceFlow.race("raceTicks"));

        byte sound = ((byte[]) Emu.get("GameMain.settings"))[1];
        RaceFlow.choose(OPTIONS);
        RaceFlow.until(3000, "the options", () -> RaceFlow.on("selectionContainer"));
        RaceFlow.keys(RaceFlow.FIRE);
        // Fire on the first options row must change settings[1], taken as the sound level; any
        // different value passes.
        RaceFlow.until(3000, "the sound level changed", () -> ((byte[]) Emu.get("GameMain.settings"))[1] != sound);
        RaceFlow.keys(RaceFlow.SOFT_R);
        RaceFlow.until(3000, "back in the pause menu", () -> RaceFlow.on("gameScreen"));

        RaceFlow.choose(HELP);
        // Strings hold "|"-separated parts, and only the first part of string table 15 index 0 is
        // searched for in the help text.
        RaceFlow.until(3000, "the help", () -> RaceFlow.text("currentWidget").contains(RaceFlow.string(15, 0).split("\\|")[0]));
        RaceFlow.keys(RaceFlow.SOFT_R);
        RaceFlow.until(3000, "back in the pause menu", () -> RaceFlow.on("gameScreen"));

        RaceFlow.choose(RESTART);
        RaceFlow.until(3000, "the restart question", () -> RaceFlow.text("currentWidget").contains(RaceFlow.string(0, 50).split("\\|")[0]));
        // The restart question alone must not replace the race; only Fire on it does.
        assertSame(race, Emu.get("RaceGame.instance"));
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.startRace();
        assertNotSame("a new race", race, Emu.get("RaceGame.instance"));
        // A fresh race shows fewer than 30 ticks right after its countdown.
        assertTrue(RaceFlow.race("raceTicks") < 30);

        RaceFlow.keys(RaceFlow.SOFT_L);
        RaceFlow.until(3000, "the pause menu", () -> RaceFlow.on("gameScreen"));
        RaceFlow.choose(QUIT);
        RaceFlow.until(3000, "the quit question", () -> RaceFlow.text("currentWidget").contains(RaceFlow.string(0, 31).split("\\|")[0]));
        assertNotEquals(null, Emu.get("GameMain.scene"));
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the main menu", () -> RaceFlow.on("mainMenu"));
        assertNull(Emu.get("GameMain.scene"));
        // raceProgress[0][1] holds the track's time, as the finish test expects, so 0 shows that
        // quitting stored no time.
        assertEquals("a quit race does not count", 0, ((int[][]) Emu.get("RaceGame.raceProgress"))[0][1]);
    }
}
