/*
 * Loads per-entry font metadata from a DataReader, tracks the alphabet code-point ranges of the
 * current locale, and measures and draws text with the MIDP fonts in Platform.fonts. loadFonts
 * first calls selectLocale, which picks the font resource path and letter ranges and drops cached
 * images when the path changes. It then reads the font frames, header strings and a tagged
 * property list per entry. An entry can cover several consecutive indices, and its properties are
 * copied to each of them. drawString, drawChars and wrapText rely on Platform for widths and
 * output.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextRenderer {
    public static int fontCount;
    private static ImageWrapper[] fontImages;
    /**
     * The number of consecutive indices the entry starting at each index covers;
     * RandomUtil.readFrame fills it, and both loops in loadFonts step by it.
     */
    private static byte[] entryLengths;
    // First and last code points of the upper- and lower-case alphabets of the current locale.
    private static int upperFirst = 65;
    private static int upperLast = 90;
    private static int lowerFirst = 97;
    private static int lowerLast = 122;
    /**
     * Each span is last minus first, for example 90 - 65 = 25 for Latin upper case.
     */
    private static int upperSpan;
    private static int lowerSpan;
    private static int totalSpan;
    private static String fontPrefix;
    private static String fontSuffix;
    private static byte[] extraData;
    private static String[] labels;
    private static byte[] widths;
    private static byte[] advances;
    private static byte[] spacing;
    private static byte[] baselines;
    private static byte[] shifts;
    private static byte[][] glyphData;
    private static boolean[] boldFlags;
    private static boolean[] italicFlags;
    private static byte[] heights;
    public static byte[] widthAdjust;
    public static String currentFontPath;
    public static Font defaultFont;
    /**
     * A scratch buffer for drawString that only grows; characters past the current length are
     * stale.
     */
    private static char[] charBuffer;

    static {
        // Static fields initialize top-to-bottom, so totalSpan is only valid once
        // upperSpan and lowerSpan (declared above it) have been assigned.
        upperSpan = upperLast - upperFirst;
        lowerSpan = lowerLast - lowerFirst;
        totalSpan = upperSpan + lowerSpan;
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        charBuffer = new char[64];
    }

    /**
     * Uses the lowercased language code: "el" takes Greek ranges 913-937 and 945-969, "ru" takes
     * Cyrillic 1040-1071 and 1072-1103, and any other code takes Latin. Returns true when the font
     * path differs from currentFontPath; for "ru" the spans come to 31 + 31 = 62.
     */
    public static boolean selectLocale() {
        String code = GameMain.langCodes[GameMain.langIndex].toLowerCase();
        String path;
        if (code.equals("el")) {
            path = "/font__el";
            upperFirst = 913;
            upperLast = 937;
            lowerFirst = 945;
            lowerLast = 969;
        } else if (code.equals("ru")) {
            path = "/font__ru";
            upperFirst = 1040;
            upperLast = 1071;
            lowerFirst = 1072;
            lowerLast = 1103;
        } else {
            path = "/font";
            upperFirst = 65;
            upperLast = 90;
            lowerFirst = 97;
            lowerLast = 122;
        }
        upperSpan = upperLast - upperFirst;
        lowerSpan = lowerLast - lowerFirst;
        totalSpan = upperSpan + lowerSpan;
        boolean changed = !path.equals(currentFontPath);
        // Cached images are dropped only when the path changed, so that images for the old script
        // are not reused.
        if (changed && fontImages != null && fontImages.length > 0) {
            for (int index = fontImages.length - 1; index > -1; index--) {
                fontImages[index] = null;
            }
        }
        currentFontPath = path;
        return changed;
    }

    public static void clearFont(int index) {
        fontImages[index] = null;
    }

    public static void clearAllFonts() {
        for (int index = 0; index < fontCount; index++) {
            fontImages[index] = null;
        }
    }

    /**
     * The reader must supply data in this order: the count, the frames, prefix and suffix, the
     * extra bytes, two shorts that are skipped, then one tagged property record per entry.
     */
    public static void loadFonts(DataReader reader) {
        selectLocale();
        fontCount = reader.readShort();
        fontImages = new ImageWrapper[fontCount];
        entryLengths = new byte[fontCount];
        // Each readFrame call fills entryLengths[index], and the loop jumps over that many
        // indices.
        for (int index = 0; index < fontCount; index += entryLengths[index]) {
            RandomUtil.readFrame(reader, fontImages, entryLengths, index, -1);
        }
        fontPrefix = reader.readUTF();
        fontSuffix = reader.readUTF();
        extraData = new byte[reader.readShort()];
        if (extraData.length > 0) {
            reader.readFully(extraData);
        }
        reader.readShort();
        labels = new String[fontCount];
        advances = new byte[fontCount];
        widths = new byte[fontCount];
        spacing = new byte[fontCount];
        baselines = new byte[fontCount];
        shifts = new byte[fontCount];
        boldFlags = new boolean[fontCount];
        italicFlags = new boolean[fontCount];
        glyphData = new byte[fontCount][];
        widthAdjust = new byte[fontCount];
        heights = new byte[fontCount];
        reader.readShort();
        for (int index = 0; index < fontCount; index++) {
            int entryLength = entryLengths[index];
            labels[index] = reader.readUTF();
            boldFlags[index] = false;
            glyphData[index] = null;
            widthAdjust[index] = 0;
            // A count of tagged items follows. The tag byte picks the field, and an unknown tag
            // reads no payload.
            int count = reader.readShort();
            while (--count >= 0) {
                switch (reader.readByte()) {
                    case 0:
                    boldFlags[index] = reader.readBoolean();
                    continue;
                    case 1: {
                        short length = reader.readShort();
                        glyphData[index] = new byte[length];
                        if (length > 0) {
                            reader.readFully(glyphData[index]);
                        }
                        // The advance defaults to the sum of glyph bytes 3 and 4, and a later tag
                        // 4 overrides it.
                        advances[index] = (byte) (glyphData[index][3] + glyphData[index][4]);
                    }
                        continue;
                    case 2:
                        widthAdjust[index] = reader.readByte();
                        continue;
                    case 3:
                        shifts[index] = reader.readByte();
                        continue;
                    case 4:
                        advances[index] = reader.readByte();
                        continue;
                    case 5:
                        spacing[index] = reader.readByte();
                        continue;
                    case 6:
                        baselines[index] = reader.readByte();
                        continue;
                    case 7:
                    italicFlags[index] = reader.readByte() != 0;
                    continue;
                    case 8:
                        heights[index] = reader.readByte();
                        continue;
                    default:
                        continue;
                }
            }
            // When no positive height came from tag 8, the height falls back to glyph byte 2.
            if (heights[index] <= 0) {
                heights[index] = glyphData[index][2];
            }
            // Copies the record to the rest of the entry's indices, and moving index forward here
            // makes the outer loop skip them. For example, an entry of length 3 at index 4 fills 5
            // and 6, and the outer loop goes on at 7.
            for (; entryLength > 1; entryLength--) {
                index++;
                labels[index] = labels[index - 1];
                advances[index] = advances[index - 1];
                widths[index] = widths[index - 1];
                boldFlags[index] = boldFlags[index - 1];
                glyphData[index] = glyphData[index - 1];
                widthAdjust[index] = widthAdjust[index - 1];
                heights[index] = heights[index - 1];
                spacing[index] = spacing[index - 1];
                baselines[index] = baselines[index - 1];
                shifts[index] = shifts[index - 1];
                italicFlags[index] = italicFlags[index - 1];
            }
        }
    }

    // Metrics are taken from the MIDP fonts in Platform.fonts.
    public static int getFontHeight(int index) {
        return Platform.fonts[index].getHeight();
    }

    public static int getStringWidth(int index, String text) {
        return Platform.fonts[index].stringWidth(text);
    }

    public static int getCharWidth(int index, char ch) {
        return Platform.fonts[index].charWidth(ch);
    }

    public static int getCharsWidth(int index, char[] text, int offset, int length) {
        return Platform.fonts[index].charsWidth(text, offset, length);
    }

    /**
     * Adjusts the anchor by hand from the flag bits and then draws with 20 (TOP|LEFT). Bit 32
     * raises y by the font height and bit 2 by half of it. Bit 8 moves x left by the text width
     * and bit 1 by half, so a 40-pixel string with bit 1 at x = 100 starts at 80.
     */
    public static void drawChars(int index, char[] text, int start, int end, int x, int y, int flags) {
        StringBuffer buffer = new StringBuffer();
        for (int i = start; i < end; i++) {
            buffer.append(text[i]);
        }
        if ((flags & 32) != 0) {
            y -= getFontHeight(index);
        } else if ((flags & 2) != 0) {
            y -= getFontHeight(index) >> 1;
        }
        if ((flags & 8) != 0) {
            x -= getCharsWidth(index, text, start, end - start);
        } else if ((flags & 1) != 0) {
            x -= getCharsWidth(index, text, start, end - start) >> 1;
        }
        Painter painter = Platform.getRenderer();
        // The colour comes from the palette slot with the same index as the font.
        painter.setColor(Platform.palette[index]);
        painter.drawString(index, buffer.toString(), x, y, 20);
    }

    public static void drawString(int index, String text, int x, int y, int flags) {
        int length = copyToCharBuffer(text);
        drawChars(index, charBuffer, 0, length, x, y, flags);
    }

    /**
     * Returns the copied length; callers must use it instead of charBuffer.length.
     */
    private static int copyToCharBuffer(String text) {
        int length = text.length();
        if (charBuffer.length < length) {
            charBuffer = new char[length];
        }
        text.getChars(0, length, charBuffer, 0);
        return length;
    }

    /**
     * Greedy wrap by Platform.stringWidth width; text that fits comes back as a one-element
     * array.
     */
    public static String[] wrapText(int index, String text, int maxWidth) {
        // End steps from space to space while lastSpace keeps the previous stop. When start..end
        // is at least maxWidth wide, lastSpace moves back one character at a time until
        // start..lastSpace is narrower. A space at the break is dropped, and the next line starts
        // after it. With one pixel per character, "aa bb cc" at maxWidth 5 gives "aa", "bb", "cc",
        // since each line must be narrower than 5.
        if (Platform.stringWidth(index, text) > maxWidth) {
            Vector lines = new Vector();
            int start = 0;
            int end = 1;
            int lastSpace = 1;
            while (start < end) {
                if (Platform.stringWidth(index, text.substring(start, end)) >= maxWidth) {
                    for (; Platform.stringWidth(index, text.substring(start, lastSpace)) >= maxWidth; lastSpace--) {}
                    if (text.charAt(lastSpace) == ' ') {
                        lines.addElement(text.substring(start, lastSpace));
                    } else {
                        lines.addElement(text.substring(start, lastSpace + 1));
                    }
                    start = lastSpace + 1;
                } else if (end == text.length()) {
                    lines.addElement(text.substring(start, end));
                    break;
                }
                lastSpace = end;
                end = text.indexOf(32, end + 1);
                if (end == -1) {
                    end = text.length();
                }
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
        String[] result = new String[1];
        result[0] = text;
        return result;
    }
}
