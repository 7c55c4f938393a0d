/**
 * For each track (cell), the index of the GameMain.strings table its loading-screen hints come from.
 */
public final class Palette {
    public static final byte[] stringIndexes = {8, 9, 10, 11, 12, 8, 9, 10};
}
