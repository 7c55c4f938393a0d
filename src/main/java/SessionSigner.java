/**
 * Builds a signed query string from static session state, which must be set before buildQuery
 * runs. The three seed parts become 32 hex digits, that text is hashed for a number of rounds
 * taken from the GID value inside sessionKey, and the hash is XORed with the caller's salt and
 * written as hex behind a checksum byte. The result reads sessionKey=seed&l=lang&s=signature.
 */
public class SessionSigner {
    public static String sessionKey;
    public static long seedHigh;
    public static int seedMid;
    public static int seedLow;

    public static String buildQuery(int salt, String lang) {
        String seed = buildSeed();
        String sig = formatHexPair(salt, computeHash(seed));
        StringBuffer buffer = new StringBuffer();
        buffer.append(sessionKey);
        buffer.append("=");
        buffer.append(seed);
        buffer.append("&l=");
        buffer.append(lang);
        buffer.append("&s=");
        buffer.append(sig);
        return buffer.toString();
    }

    private static int computeHash(String input) {
        long acc = 0;
        for (int pos = 0; pos < input.length() && pos < 16; pos++) {
            // Packs up to 16 hex digits and shifts after each, so "1a" yields 0x1a0; a non-hex
            // character has indexOf -1, which & 15 turns into 15.
            acc = (acc | (15 & "0123456789abcdef".indexOf(input.charAt(pos)))) << 4;
        }
        int padA = 0;
        int padB = 0;
        int padC = 0;
        int seed = (int) acc + 19760418;
        if (0 == seed) {
            seed = 19760418;
        }
        int mulA = seed * seed * 3 + seed;
        int mulB = seed * seed * 7 + seed;
        int rounds = parseGid(sessionKey);
        for (int r = 0; r < rounds; r++) {
            // Int arithmetic wraps on overflow and >> keeps the sign; a key without GID= gives no
            // rounds.
            seed = seed * mulA + mulB >> 4;
        }
        return seed;
    }

    private static int parseGid(String text) {
        int result = 0;
        int gidPos = text.indexOf("GID=");
        if (gidPos < 0) {
            return 0;
        }
        gidPos += 4;
        int end = text.indexOf("&", gidPos);
        if (end < 0) {
            end = text.length();
        }
        // For a=1&GID=42&b=2 this parses 42; non-digit text there throws NumberFormatException.
        result = Integer.parseInt(text.substring(gidPos, end));
        return result;
    }

    private static String formatHexPair(int first, int second) {
        int xored = first ^ second;
        // checksum byte: makes the byte sum of the value zero modulo 256
        int checksum = 256 - ((xored & 255) + (xored >> 8 & 255) + (xored >> 16 & 255) + (xored >> 24 & 255) & 255) & 255;
        StringBuffer buffer = new StringBuffer();
        String hex = RandomUtil.toRadixString(checksum, 16);
        // The checksum is 0 to 255, so a single hex digit gets a leading zero, and a byte sum of 0
        // mod 256 gives 00. For 0x01020304 the sum is 10 and the output is f6 followed by 1020304.
        if (hex.length() != 2) {
            buffer.append('0');
        }
        buffer.append(hex);
        // A negative xored value is printed with a minus sign, not as two's complement hex.
        buffer.append(RandomUtil.toRadixString(xored, 16));
        return buffer.toString();
    }

    private static String buildSeed() {
        char[] chars = new char[32];
        writeHex(chars, 0, 16, seedHigh);
        writeHex(chars, 16, 8, seedMid);
        writeHex(chars, 24, 8, seedLow);
        return new String(chars);
    }

    /**
     * Writes count digits, most significant first. Int arguments are sign-extended, but only the
     * low count * 4 bits are read, so seedMid 255 gives 000000ff.
     */
    private static void writeHex(char[] chars, int pos, int count, long value) {
        for (int k = count - 1; k >= 0; k--) {
            chars[pos++] = "0123456789abcdef".charAt((int) (value >>> 4 * k) & 15);
        }
    }
}
