/**
 * Reports whether a mask shares any bit with a fixed constant; log discards its arguments.
 */
public class Debug {
    public static final boolean isMaskSet(int mask) {
        return (204 & mask) != 0;
    }

    public static final void log(int code, String message) {
    }
}
