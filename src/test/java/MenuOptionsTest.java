import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Job 3: the options (sound level, language, reset progress) and the settings record saved on leaving. */
public class MenuOptionsTest {
    @After
    public void stop() throws Exception {
        MenuFlow.stop();
    }

    /** The SoundPlayer SoundManager plays, or null. */
    static Object sound() throws Exception {
        int current = Emu.getInt("SoundManager.currentPlayer");
        return current < 0 ? null : ((Object[]) Emu.get("SoundManager.players"))[current];
    }

    /** The MMAPI Player of the sound SoundManager plays, or null. */
    static Player player() throws Exception {
        Object sound = sound();
        return sound == null ? null : (Player) Emu.field(sound.getClass(), "player").get(sound);
    }

    @Test
    public void soundLevelsLanguageAndResetThenLeavingSavesWhatChanged() throws Exception {
        MenuFlow.firstStartToMainMenu(0);
        byte[] noProgress = MenuFlow.record(1);
        MenuFlow.press(MenuFlow.RIGHT, MenuFlow.FIRE, MenuFlow.UP);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainContainer"));
        assertTrue(MenuFlow.w("mainContainer.focusItem") == MenuFlow.w("levelItem"));
        // Off, Low, Medium, Loud: four choices, each press the next, wrapping
        int[] volume = {0, 33, 66, 100};
        for (int level : new int[] {1, 2, 3, 0, 1}) {
            MenuFlow.press(MenuFlow.FIRE);
            assertEquals(level, ((byte[]) Emu.get("GameMain.settings"))[1]);
            if (level == 0) {
                assertNull(player());
            } else {
                assertEquals(volume[level], Emu.getInt("SoundManager.volume"));
                // the level is the sound's volume; the menu music loops without end
                assertEquals(volume[level], Emu.field(sound().getClass(), "volume").getInt(sound()));
                assertEquals(-1, Emu.field(sound().getClass(), "loopCount").getInt(sound()));
                assertTrue(Emu.waitFor(10000, () -> player() != null && player().getState() == Player.STARTED));
            }
        }
        // the language: every label anew, the font for the language
        String english = MenuFlow.text(24);
        MenuFlow.press(MenuFlow.DOWN, MenuFlow.FIRE);
        assertEquals(1, Emu.getInt("GameMain.langIndex"));
        assertTrue(MenuFlow.current() == MenuFlow.w("mainContainer"));
        assertEquals(Arrays.asList(MenuFlow.text(33), MenuFlow.text(10)), Arrays.asList(Emu.get("GameMain.instance.currentWidget.leftLabel"),
            Emu.get("GameMain.instance.currentWidget.rightLabel")));
        assertFalse(english.equals(MenuFlow.text(24)));
        assertEquals("/font", Emu.get("TextRenderer.currentFontPath"));
        assertEquals(9, MenuFlow.items(MenuFlow.w("mainMenu")).size());
        assertEquals(0, MenuFlow.record(0)[7]);
        // reset progress: No keeps it, Yes clears record 1
        MenuFlow.press(MenuFlow.DOWN, MenuFlow.FIRE);
        assertEquals(MenuFlow.text(52), String.join("|", MenuFlow.texts(MenuFlow.current())));
        MenuFlow.press(MenuFlow.SOFT_R);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainContainer"));
        ((boolean[]) Emu.get("RaceGame.achievedFlags"))[0] = true;
        ((int[][]) Emu.get("RaceGame.raceProgress"))[1][0] = 1;
        Object game = Emu.get("GameMain.instance");
        game.getClass().getMethod("saveRecord", int.class).invoke(game, 1);
        assertFalse(Arrays.equals(noProgress, MenuFlow.record(1)));
        MenuFlow.press(MenuFlow.FIRE, MenuFlow.SOFT_L);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainContainer"));
        assertArrayEquals(noProgress, MenuFlow.record(1));
        assertFalse(((boolean[]) Emu.get("RaceGame.achievedFlags"))[0]);
        // Back saves the settings record, as something changed
        MenuFlow.press(MenuFlow.SOFT_R);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainMenu"));
        assertEquals(1, MenuFlow.record(0)[1]);
        assertEquals(1, MenuFlow.record(0)[7]);
        // in and out with no change: not saved again
        ((byte[]) Emu.get("GameMain.settings"))[3] = 9;
        MenuFlow.press(MenuFlow.FIRE, MenuFlow.SOFT_R);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainMenu"));
        assertEquals(0, MenuFlow.record(0)[3]);
        // in German the right arrow from About skips the English-only partner item
        Emu.set("GameMain.instance.mainMenu.focusItem", MenuFlow.w("nextItem"));
        MenuFlow.press(MenuFlow.RIGHT);
        assertTrue(MenuFlow.focus() == MenuFlow.w("continueItem"));
        // and, with no portal link, so does Up from Awards
        Emu.set("GameMain.portalUrl", null);
        Emu.set("GameMain.instance.mainMenu.focusItem", MenuFlow.w("settingsItem"));
        MenuFlow.press(MenuFlow.UP);
        assertTrue(MenuFlow.focus() == MenuFlow.w("backItem"));
    }
}
