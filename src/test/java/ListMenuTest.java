import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ListMenu focus and scrolling under Up (17) and Down (18), for menus and for text pages; its soft-key
 * labels and text wrapping; how its items measure and draw.
 */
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

    /** Takes the strings (x, y, text) and image regions (transform, x, y) drawn and keeps the translation; draws nothing. */
    static class Recorder extends Graphics {
        final List<Object[]> strings = new ArrayList<>();
        final List<int[]> regions = new ArrayList<>();
        int images;

        public void drawString(String text, int x, int y, int anchor) {
            strings.add(new Object[] {x, y, text});
        }

        public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
            regions.add(new int[] {transform, x, y});
        }

        public void setFont(Font font) {
        }

        public void setColor(int rgb) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            images++;
        }
    }

    /** Runs draw with the game's painter on a Recorder, between two paints of the game. */
    static Recorder drawn(Runnable draw) {
        Recorder g = new Recorder();
        synchronized (GameCanvas.instance) {
            Graphics screen = Platform.painter.g;
            Platform.painter.g = g;
            try {
                draw.run();
            } finally {
                Platform.painter.g = screen;
            }
        }
        return g;
    }

    @Test
    public void labelsFollowTheFocusAndTheCommandsAndSitInTheScreenCorners() throws Exception {
        String[] s = GameMain.strings[0];
        ListMenu menu = new ListMenu(190, 200);
        menu.addItem(GameMain.createLabel("A"));
        menu.addItem(GameMain.createLabel("B"));
        menu.addItem(new AnimOp(0, new int[] {36, 38}));
        menu.resetLayout();
        assertEquals(s[16], menu.leftLabel);
        // the focus wraps from the first item to the option item and back
        press(menu, 17, 2, 0);
        assertEquals(s[33], menu.leftLabel);
        press(menu, 18, 0, 0);
        assertEquals(s[16], menu.leftLabel);
        // an icon command, then a text one: the icon goes and the text is drawn in its place
        menu.leftCommand = new AnimOp(4, Platform.loadImage(0, "/lpok"));
        menu.updateLabels();
        assertEquals(1, drawn(() -> menu.paintLabels(Platform.painter)).images);
        menu.leftCommand = new AnimOp(1, "Back");
        menu.updateLabels();
        Recorder back = drawn(() -> menu.paintLabels(Platform.painter));
        assertEquals(0, back.images);
        assertEquals("Back", back.strings.get(0)[2]);
        // both labels in screen coordinates, whatever the painter's origin
        menu.rightCommand = GameMain.createLabel("Next");
        menu.updateLabels();
        Recorder g = drawn(() -> {
            Platform.painter.translate(30, 0);
            menu.paintLabels(Platform.painter);
        });
        assertEquals(1 - 30, g.strings.get(0)[0]);
        assertEquals(GameMain.screenWidth - 1 - TextRenderer.getStringWidth(2, "Next") - 30, g.strings.get(1)[0]);
    }

    @Test
    public void emptyLinesKeepTheTextAfterThemAndLinesWrapInTheirOwnFont() throws Exception {
        ListMenu page = new ListMenu(190, 200);
        page.addWrappedText("A\n\nB", 1);
        page.addWrappedText("\nC", 1);
        assertEquals(Arrays.asList("A", "", "B", "", "C"), MenuFlow.texts(page));
        Vector<Object> lines = new Vector<>();
        MenuScreen.wrapTextLines("A\n\nB", 1, 190, lines);
        assertEquals(Arrays.asList("A", "", "B"), lines);
        // wider in bold (font 3) than its plain width: wrapped
        String text = "WWWWWWWWWWWWWWWWWWWW";
        int plain = TextRenderer.getStringWidth(0, text);
        assertTrue(TextRenderer.getStringWidth(3, text) > plain);
        assertEquals(1, ListMenu.wrapText(text, plain, 0).length);
        assertTrue(ListMenu.wrapText(text, plain, 3).length > 1);
    }

    @Test
    public void itemsMeasureTheWidthTheyDrawAndLeaveThePainterWhereItWas() throws Exception {
        // an option item shows the name of its choice, an image item its image
        AnimOp option = new AnimOp(0, new int[] {36, 38});
        option.index = 1;
        assertEquals(TextRenderer.getStringWidth(3, GameMain.strings[0][38]), option.getWidth());
        ImageWrapper image = Platform.loadImage(0, "/lpok");
        assertEquals(image.getWidth(), new AnimOp(0, image).getWidth());
        // a heading over a nested item: the heading's push down is undone
        AnimOp nested = GameMain.createLabel("A");
        nested.offsetY = 37;
        nested.payload = GameMain.createLabel("B");
        nested.payloadType = 1;
        Recorder g = drawn(() -> nested.draw(Platform.painter, 17, true));
        assertEquals(2, g.strings.size());
        assertEquals(0, g.getTranslateY());
        // part of a char array, right aligned: it ends at x
        g = drawn(() -> TextRenderer.drawChars(0, "abcdef".toCharArray(), 3, 6, 100, 0, 8));
        assertEquals("def", g.strings.get(0)[2]);
        assertEquals(100 - TextRenderer.getStringWidth(0, "def"), g.strings.get(0)[0]);
    }
}
