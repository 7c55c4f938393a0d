import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Job 1, the starts (first, later, on a screen 240 high), and job 8, the records kept for the next start. */
public class MenuStartTest {
    @After
    public void stop() throws Exception {
        MenuFlow.stop();
    }

    static int pixel(int x, int y) {
        return Emu.screen().getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void firstStartAsksLanguageAndSoundLaterStartKeepsTheLanguageLandscapeIsRefused() throws Exception {
        MenuFlow.launch(true);
        // splash /cmcc.png on white; /br0 on blue; /splash with the progress bar filling at the foot
        assertTrue(Emu.waitFor(3000, () -> Emu.screen() != null && Boolean.TRUE.equals(Emu.get("GameCanvas.splashing"))));
        assertEquals(0xFFFFFF, pixel(0, 0));
        assertTrue(Emu.waitFor(5000, () -> Emu.getInt("GameMain.mode") == 1 && pixel(0, 0) == 0x24469D));
        assertTrue(Emu.waitFor(8000, () -> Emu.getInt("GameMain.loadStep") >= 10 && pixel(30, 310) == 0xBFBBC1));
        // the language picker: a flag image per language
        assertTrue(Emu.waitFor(8000, () -> Emu.get("GameMain.instance") != null && Emu.getInt("GameMain.instance.state") == 2));
        assertEquals(0x800, Emu.getInt("GameMain.instance.currentWidget.style") & 0x800);
        assertEquals(2, MenuFlow.items(MenuFlow.current()).size());
        for (Object flag : MenuFlow.items(MenuFlow.current())) {
            assertEquals(2, Emu.field(flag.getClass(), "payloadType").getInt(flag));
        }
        // a /lang of "xx en de" with no texts for xx leaves {"en", "de", "de"}: two flags, not three
        Object codes = Emu.get("GameMain.langCodes");
        Emu.set("GameMain.langCodes", new String[] {"en", "de", "de"});
        Object game = Emu.get("GameMain.instance");
        assertEquals(2, MenuFlow.items(game.getClass().getMethod("createLanguageForm").invoke(game)).size());
        Emu.set("GameMain.langCodes", codes);
        MenuFlow.press(MenuFlow.DOWN, MenuFlow.FIRE);
        assertEquals(1, Emu.getInt("GameMain.langIndex"));
        assertEquals("de", ((String[]) Emu.get("GameMain.langCodes"))[1]);
        String german = MenuFlow.text(27);
        assertEquals(Arrays.asList(german), MenuFlow.texts(MenuFlow.current()));
        MenuFlow.press(MenuFlow.SOFT_R);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainMenu"));
        MenuFlow.stop();

        // a later start: no picker, the saved language, the sound prompt, the main menu
        MenuFlow.start(false);
        assertEquals(false, Emu.get("GameMain.firstStart"));
        assertEquals(1, Emu.getInt("GameMain.langIndex"));
        assertEquals(Arrays.asList(german), MenuFlow.texts(MenuFlow.current()));
        MenuFlow.press(MenuFlow.SOFT_R);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainMenu"));
        MenuFlow.stop();

        MenuFlow.launch(false, "--resizableDevice", "320", "240");
        assertTrue(Emu.waitFor(15000, () -> Emu.get("GameCanvas.gameHandler") != null && Emu.getInt("GameMain.mode") == 5));
        Emu.keys(60, MenuFlow.FIRE);
        Thread.sleep(500);
        assertEquals(5, Emu.getInt("GameMain.instance.state"));
        assertArrayEquals(new String[] {"Orientation not supported"}, (String[]) Emu.get("GameMain.errorLines"));
        assertEquals(0, MenuFlow.count(0xFFFFFF, 0, 0, 320, 100));
        assertTrue(MenuFlow.count(0xFFFFFF, 0, 110, 320, 20) > 50);
    }

    @Test
    public void recordsKeepLanguageCarColourAndProgressForTheNextStart() throws Exception {
        MenuFlow.firstStartToMainMenu(1);
        // cheats on (for the race's win code), Race, select the track, the next car, OK, the second colour
        MenuFlow.press(MenuFlow.POUND, MenuFlow.KEY0, MenuFlow.KEY0, MenuFlow.KEY0, MenuFlow.STAR);
        MenuFlow.press(MenuFlow.FIRE, MenuFlow.SOFT_L, MenuFlow.RIGHT);
        assertTrue(Emu.waitFor(3000, () -> Emu.getInt("RaceGame.carIndex") == 1));
        MenuFlow.press(MenuFlow.SOFT_L, MenuFlow.DOWN, MenuFlow.FIRE);
        assertArrayEquals(new byte[] {1, 1}, MenuFlow.record(2));
        assertTrue(Emu.waitFor(20000, () -> Emu.getInt("GameMain.instance.state") == 3));
        // start the race, win it at once (# 2 7 5 0 *), then OK through the upgrade and the pages
        Emu.keys(60, '5', MenuFlow.POUND, '2', '7', '5', '0', MenuFlow.STAR);
        for (int i = 0; i < 20 && MenuFlow.current() != MenuFlow.w("cellContainer"); i++) {
            MenuFlow.press(MenuFlow.SOFT_L);
        }
        assertTrue(MenuFlow.current() == MenuFlow.w("cellContainer"));
        int[][] progress = (int[][]) Emu.get("RaceGame.raceProgress");
        assertTrue("second track unlocked", progress[1][0] != 0);
        Object[] kept = {progress, Emu.get("RaceGame.carStates"), Emu.get("RaceGame.unlockFlags"),
            Emu.get("RaceGame.achievedFlags"), Emu.get("RaceGame.completedLevels")};
        assertEquals(1, MenuFlow.record(0)[7]);
        MenuFlow.stop();

        MenuFlow.start(false);
        MenuFlow.press(MenuFlow.SOFT_R);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainMenu"));
        assertEquals(1, Emu.getInt("GameMain.langIndex"));
        assertEquals(1, Emu.getInt("RaceGame.carIndex"));
        assertEquals(1, Emu.getInt("RaceGame.levelFlag"));
        Object[] read = {Emu.get("RaceGame.raceProgress"), Emu.get("RaceGame.carStates"), Emu.get("RaceGame.unlockFlags"),
            Emu.get("RaceGame.achievedFlags"), Emu.get("RaceGame.completedLevels")};
        assertTrue(Arrays.deepEquals(kept, read));
    }
}
