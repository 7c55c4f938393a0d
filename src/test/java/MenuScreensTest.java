/*
 * Drives the running game from the main menu with simulated key presses through MenuFlow, and
 * reads game fields through Emu to check where the focus sits and which screen each item opens. It
 * covers achievements, help and about, the exit confirmation, the community query signature and
 * the two external links. Every test starts at the main menu and stops the game afterwards. The
 * helpers step the focus right to an item and open it, read a list's visible rows, and scroll a
 * list until it stops moving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 4, 5, 6 and 7: the main menu, achievements, help and about, exit, and the links. */
public class MenuScreensTest {
    /** The main menu items in the order the right arrow visits them, from the first focus. */
    static final String[] RIGHT_ORDER = {"backItem", "menuItem", "settingsItem", "newGameItem", "playItem",
        "languageItemA", "nextItem", "languageItemB", "continueItem"};

    /**
     * Every test below assumes the main menu is current with its first focus, as RIGHT_ORDER
     * expects.
     */
    @Before
    public void toMainMenu() throws Exception {
        MenuFlow.firstStartToMainMenu(0);
    }

    @After
    public void stop() throws Exception {
        MenuFlow.stop();
    }

    /** Moves the main menu focus right to the named item and selects it. */
    static Object open(String item) throws Exception {
        // This relies on the right arrow eventually reaching every item; RIGHT_ORDER lists all
        // nine in visiting order.
        while (MenuFlow.focus() != MenuFlow.w(item)) {
            MenuFlow.press(MenuFlow.RIGHT);
        }
        MenuFlow.press(MenuFlow.FIRE);
        return MenuFlow.current();
    }

    static String joined(Object menu) throws Exception {
        return String.join("|", MenuFlow.texts(menu));
    }

    /** The non-blank rows of a ListMenu. */
    static List<String> rows(Object menu) throws Exception {
        // Copied into an ArrayList so removeIf works, whatever kind of list texts returns.
        List<String> t = new ArrayList<>(MenuFlow.texts(menu));
        t.removeIf(String::isEmpty);
        return t;
    }

    @Test
    public void arrowsMoveTheFocusOverTheGridAndEachItemOpensItsScreen() throws Exception {
        // the screen each item opens (a field of the game), or the text of its confirmation
        String[] screens = {"cellContainer", "mainContainer", "helpContainer", null, "titleBar", "detailContainer",
            "softKeys", "detailContainer", "mapPanel"};
        // A nonzero entry is the text number the opened confirmation must show. For example, index
        // 3 (newGameItem) expects text 30, the exit question. A null screen skips the screen
        // check.
        int[] confirm = {0, 0, 0, 30, 0, 46, 0, 47, 0};
        for (int i = 0; i < RIGHT_ORDER.length; i++) {
            Object item = MenuFlow.w(RIGHT_ORDER[i]);
            assertTrue(RIGHT_ORDER[i], MenuFlow.focus() == item);
            MenuFlow.press(MenuFlow.FIRE);
            assertTrue(RIGHT_ORDER[i], screens[i] == null || MenuFlow.current() == MenuFlow.w(screens[i]));
            if (confirm[i] != 0) {
                assertEquals(MenuFlow.text(confirm[i]), joined(MenuFlow.current()));
            }
            // SOFT_R must return to the main menu with the focus still on the same item, so the
            // next RIGHT moves on. After the ninth item that RIGHT wraps back to backItem.
            MenuFlow.press(MenuFlow.SOFT_R);
            assertTrue(MenuFlow.current() == MenuFlow.w("mainMenu"));
            assertTrue(MenuFlow.focus() == item);
            MenuFlow.press(MenuFlow.RIGHT);
        }
        // the other arrows step over the 3 x 3 grid
        int[][] moves = {{MenuFlow.LEFT, 8}, {MenuFlow.UP, 2}, {MenuFlow.DOWN, 8}, {MenuFlow.DOWN, 6}, {MenuFlow.LEFT, 5}};
        // Traced from backItem: LEFT goes to 8 (continueItem), UP to 2 (settingsItem), DOWN back
        // to 8, DOWN again to 6 (nextItem), and LEFT to 5 (languageItemA).
        for (int[] m : moves) {
            MenuFlow.press(m[0]);
            assertTrue("to " + RIGHT_ORDER[m[1]], MenuFlow.focus() == MenuFlow.w(RIGHT_ORDER[m[1]]));
        }
    }

    static boolean more(Object menu) throws Exception {
        return (Boolean) menu.getClass().getMethod("hasMoreBelow").invoke(menu);
    }

    static int firstVisible(Object menu) throws Exception {
        return Emu.field(menu.getClass(), "firstVisible").getInt(menu);
    }

    /** Presses the key until the list no longer scrolls; returns how often it scrolled. */
    static int scroll(Object menu, int key) throws Exception {
        int n = 0;
        // was starts at -1 so the first press always happens. The loop ends when a press leaves
        // firstVisible unchanged, or after 80 presses. For a list that scrolls twice, three
        // presses are made, n is 3, and 2 is returned, because the last press did not scroll.
        for (int was = -1; was != firstVisible(menu) && n < 80; n++) {
            was = firstVisible(menu);
            MenuFlow.press(key);
        }
        return n - 1;
    }

    static List<String> lines(String[] texts, String... more) {
        List<String> t = new ArrayList<>();
        for (String s : texts) {
            // Each entry may hold several lines joined by '|'; they are split apart to match the
            // rows.
            t.addAll(Arrays.asList(s.split("\\|")));
        }
        t.addAll(Arrays.asList(more));
        return t;
    }

    @Test
    public void achievementsListTheTenWithTheirStatusPaged() throws Exception {
        // the third one done, as a won race leaves it
        ((boolean[]) Emu.get("RaceGame.achievedFlags"))[2] = true;
        Object list = open("settingsItem");
        assertTrue(list == MenuFlow.w("helpContainer"));
        String[][] s = (String[][]) Emu.get("GameMain.strings");
        List<String> r = rows(list);
        // Each achievement's status is the row right after its name: s[7][7] for the third, which
        // is set done above, and s[7][8] for the other nine.
        for (int i = 0; i < 10; i++) {
            assertEquals(s[13][i], s[7][i == 2 ? 7 : 8], r.get(r.indexOf(s[13][i]) + 1));
        }
        assertTrue(more(list));
        assertTrue(scroll(list, MenuFlow.DOWN) > 0);
        assertFalse(more(list));
        MenuFlow.press(MenuFlow.SOFT_R);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainMenu"));
    }

    @Test
    public void helpAndAboutShowTheirTextsHelpPagedByTheArrows() throws Exception {
        String[][] s = (String[][]) Emu.get("GameMain.strings");
        Object help = open("playItem");
        assertTrue(help == Emu.get("GameMain.titleBar"));
        assertEquals(lines(s[15]), rows(help));
        assertTrue(more(help));
        int pages = scroll(help, MenuFlow.DOWN);
        assertTrue(pages > 0 && !more(help));
        // Scrolling back up takes as many presses as scrolling down and ends at the top row.
        assertEquals(pages, scroll(help, MenuFlow.UP));
        assertEquals(0, firstVisible(help));
        MenuFlow.press(MenuFlow.SOFT_R);
        Object about = open("nextItem");
        assertTrue(about == Emu.get("GameMain.softKeys"));
        // The about rows are the s[17] lines followed by one extra line built from s[0][29].
        assertEquals(lines(s[17], s[0][29] + ": 1.0"), rows(about));
        assertFalse(more(about));
        MenuFlow.press(MenuFlow.SOFT_R);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainMenu"));
    }

    @Test
    public void exitAsksForConfirmationThenEndsTheMidlet() throws Exception {
        assertEquals(MenuFlow.text(30), joined(open("newGameItem")));
        MenuFlow.press(MenuFlow.SOFT_R);
        assertTrue(MenuFlow.current() == MenuFlow.w("mainMenu") && Emu.running());
        // Cancelling keeps the midlet running; FIRE reopens the question and SOFT_L then confirms
        // it.
        MenuFlow.press(MenuFlow.FIRE);
        Emu.keys(60, MenuFlow.SOFT_L);
        assertTrue(Emu.waitFor(5000, () -> !Emu.running()));
    }

    /** The signature of the community link's query for that session key. */
    static String signature(String sessionKey) {
        // sessionKey is static, so each call overwrites the previous one. The signature is
        // whatever follows "&s=" in the built query.
        SessionSigner.sessionKey = sessionKey;
        String query = SessionSigner.buildQuery(7, "en");
        return query.substring(query.indexOf("&s=") + 3);
    }

    @Test
    public void communityQueryIsSignedWithTheRoundsItsGidGives() {
        // Fixed seeds, so the signature depends only on the session key. An absent GID signs like
        // GID=0, GID=3 signs differently, and parameters after GID change nothing.
        SessionSigner.seedHigh = 1234567L;
        SessionSigner.seedMid = 89;
        SessionSigner.seedLow = 3;
        String none = signature("http://localhost/c");
        assertEquals(none, signature("http://localhost/c?GID=0"));
        String three = signature("http://localhost/c?GID=3");
        assertFalse(none.equals(three));
        assertEquals(three, signature("http://localhost/c?GID=3&x=1"));
    }

    @Test
    public void linksAskThenRequestTheUrlFromLangAndEndTheMidlet() throws Exception {
        String[] item = {"languageItemA", "languageItemB"};
        String[] url = {"http://localhost:8080/portal", "http://localhost:8080/partner"};
        for (int i = 0; i < 2; i++) {
            // The first link ends the midlet, so the second needs a fresh later start. SOFT_R then
            // leaves its first screen for the main menu.
            if (i > 0) {
                MenuFlow.stop();
                MenuFlow.start(false);
                MenuFlow.press(MenuFlow.SOFT_R);
            }
            assertEquals(url[i], Emu.get(i == 0 ? "GameMain.portalUrl" : "GameMain.partnerUrl"));
            assertEquals(MenuFlow.text(46 + i), joined(open(item[i])));
            Emu.keys(60, MenuFlow.SOFT_L);
            assertTrue(Emu.waitFor(5000, () -> !Emu.running()));
            // Copied into a local so the lambda can capture it.
            String u = url[i];
            assertTrue(Emu.waitFor(2000, () -> MenuFlow.urls.contains(u)));
        }
    }
}
