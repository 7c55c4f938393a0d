import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** ListMenu focus and scrolling under Up (17) and Down (18), for menus and for text pages. */
public class ListMenuTest {
    static Field firstVisible;

    @BeforeClass
    public static void startGame() throws Exception {
        // AnimOp needs the string tables and item heights need the MIDP fonts
        Emu.start("--usesystemclassloader");
        assertTrue(Emu.waitFor(30000, () -> GameMain.strings != null && Platform.fonts != null));
        firstVisible = ListMenu.class.getDeclaredField("firstVisible");
        firstVisible.setAccessible(true);
    }

    /** Presses key on menu and checks the focused index and the first visible index after it. */
    static void press(ListMenu menu, int key, int focus, int first) throws Exception {
        if (key != 0) {
            menu.handleKey(key);
        }
        assertEquals("focus", focus, menu.focusIndex);
        assertEquals(menu.items.elementAt(focus), menu.focusItem);
        assertEquals("first visible", first, firstVisible.getInt(menu));
    }

    @Test
    public void menuFocusSkipsTextScrollsWithItAndWrapsAtBothEnds() throws Exception {
        int h = TextRenderer.getFontHeight(3);
        // a menu as GameMain.createHeader builds it, three rows high
        ListMenu menu = new ListMenu(190, 3 * h + 7);
        menu.style = 0x21;
        menu.addItem(GameMain.createLabel("A"));
        menu.addItem(GameMain.createLabel("B"));
        menu.addWrappedText("note", 3);
        for (String s : new String[] {"C", "D", "E"}) {
            menu.addItem(GameMain.createLabel(s));
        }
        menu.resetLayout();
        press(menu, 0, 0, 0);
        press(menu, 18, 1, 0);
        // the text row is skipped and the window scrolls to show C
        press(menu, 18, 3, 1);
        press(menu, 18, 4, 2);
        press(menu, 18, 5, 3);
        press(menu, 18, 0, 0);
        press(menu, 17, 5, 3);
        press(menu, 17, 4, 3);
        press(menu, 17, 3, 3);
        press(menu, 17, 1, 1);
        // digit keys 8 and 2 (game codes 9 and 3) move as well
        press(menu, 9, 3, 1);
        press(menu, 3, 1, 1);
    }

    @Test
    public void textPageScrollsOneLineAPressAndStopsAtTheEnds() throws Exception {
        int h = TextRenderer.getFontHeight(1);
        // a text page as GameMain.createSmallBar builds it (no wrap), three lines high
        ListMenu page = new ListMenu(190, 3 * h + 6);
        page.style = 0x108;
        for (int i = 0; i < 6; i++) {
            page.addWrappedText("line " + i, 1);
        }
        page.resetLayout();
        // nothing is selectable: the last visible line takes the focus
        press(page, 0, 2, 0);
        press(page, 18, 3, 1);
        press(page, 18, 4, 2);
        press(page, 18, 5, 3);
        press(page, 18, 5, 3);
        press(page, 17, 2, 2);
        press(page, 17, 1, 1);
        press(page, 17, 0, 0);
        press(page, 17, 0, 0);
    }
}
