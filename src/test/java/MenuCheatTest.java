import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 9: # 0 0 0 * toggles cheats; other codes reach the menus only while cheats are on. */
public class MenuCheatTest {
    static final int[] TOGGLE = {MenuFlow.POUND, MenuFlow.KEY0, MenuFlow.KEY0, MenuFlow.KEY0, MenuFlow.STAR};

    @Before
    public void toMainMenu() throws Exception {
        MenuFlow.firstStartToMainMenu(0);
    }

    @After
    public void stop() throws Exception {
        MenuFlow.stop();
    }

    /** Pixels of the overlay's green (0x00FF00, smoothed) "C" at the top left. */
    static int overlay() {
        int n = 0;
        for (int y = 10; y < 30; y++) {
            for (int x = 0; x < 20; x++) {
                int rgb = Emu.screen().getRGB(x, y);
                n += (rgb >> 8 & 255) > 200 && (rgb >> 16 & 255) < 40 && (rgb & 255) < 40 ? 1 : 0;
            }
        }
        return n;
    }

    static boolean cheats() throws Exception {
        return (Boolean) MenuFlow.w("cheatEnabled");
    }

    @Test
    public void poundZeroZeroZeroStarTogglesCheatsAndTheCOverlay() throws Exception {
        assertEquals(0, overlay());
        MenuFlow.press(TOGGLE);
        assertTrue(cheats());
        assertTrue(overlay() > 5);
        MenuFlow.press(TOGGLE);
        assertFalse(cheats());
        assertEquals(0, overlay());
    }

    @Test
    public void otherCodesReachTheMenusOnlyWhileCheatsAreOn() throws Exception {
        // # 2 8 2 8 *: quick races take their track from a list
        int[] trackList = {MenuFlow.POUND, '2', '8', '2', '8', MenuFlow.STAR};
        MenuFlow.press(trackList);
        assertFalse((Boolean) Emu.get("MenuScreen.trackListCheat"));
        MenuFlow.press(TOGGLE);
        MenuFlow.press(trackList);
        assertTrue((Boolean) Emu.get("MenuScreen.trackListCheat"));
        // Quick race, OK on the car, the first colour: the list of tracks, no race yet
        MenuFlow.press(MenuFlow.LEFT, MenuFlow.FIRE, MenuFlow.SOFT_L, MenuFlow.FIRE);
        assertTrue(MenuFlow.current() == MenuFlow.w("pageListContainer"));
        assertEquals(2, Emu.getInt("GameMain.instance.state"));
        assertEquals(((int[][]) Emu.get("RaceGame.raceProgress")).length, MenuFlow.texts(MenuFlow.current()).size());
    }
}
