/**
 * Integer arithmetic on 16.16 fixed-point numbers, where an int holds value × 65536, so 1.0 is
 * 65536 and 1.5 is 98304. Multiplication and division widen to long so the products keep their
 * extra 16 fraction bits before being shifted back. sqrt builds on divideLong, and the vector
 * lengths build on the squared-length helpers and sqrt.
 */
public final class Fixed {

    // Newton iteration in 16.16 fixed point
    public static final long sqrt(long n) {
        if (n == 0L) {
            return 0L;
        }
        // The first guess is (n + 1.0) / 2, followed by sixteen steps of guess = (guess + n /
        // guess) / 2; for n = 4.0 (262144) the guess starts at 2.5, moves to about 2.05 and
        // settles at 2.0 (131072).
        long guess = n + 65536L >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        guess = guess + divideLong(n, guess) >>> 1;
        return guess + divideLong(n, guess) >>> 1;
    }

    public static final int length3(int x, int y, int z) {
        // Components are 16.16 and the squared sum comes back in 16.16, so the length is in the
        // same units; (3.0, 4.0, 0) gives 5.0.
        return (int) sqrt(squaredLength3(x, y, z));
    }

    public static final int length2(int x, int y) {
        return (int) sqrt(squaredLength2(x, y));
    }

    public static final int divide(int num16, int den16) {
        // Shifting the numerator up 32 and the quotient down 16 leaves a 16.16 quotient:
        // divide(toFixed(3), toFixed(2)) gives 98304, which is 1.5. A zero denominator throws
        // ArithmeticException.
        return (int) (((long) num16 << 32) / den16 >> 16);
    }

    public static final long divideLong(long num16, long den16) {
        return (num16 << 32) / den16 >> 16;
    }

    public static final int multiply(int fix16, int fix16_b) {
        // The 64-bit product of two 16.16 values has 32 fraction bits, and the shift drops 16 of
        // them: 98304 × 131072 >> 16 = 196608, so 1.5 × 2.0 gives 3.0.
        return (int) ((long) fix16 * fix16_b >> 16);
    }

    public static final long squaredLength3(int x, int y, int z) {
        // Squares of 16.16 values carry 32 fraction bits, so shifting the sum right by 16 returns
        // it to 16.16; it stays in a long because it can exceed int range.
        return (long) x * x + (long) y * y + (long) z * z >> 16;
    }

    public static final long squaredLength2(int x, int y) {
        return (long) x * x + (long) y * y >> 16;
    }

    /**
     * The divisor works out to 6553600, which is 100 in 16.16.
     */
    public static final int ratio(int num, int percent) {
        // Returns num * percent / 100 in num's units, for example 50.0 with percent 30 gives 15.0.
        return divide(multiply(num, toFixed(percent)), (int) (65536000.0 / 10));
    }

    public static final int abs(int x) {
        return x < 0 ? -x : x;
    }

    public static final int toFixed(int num) {
        // Only integers from -32768 to 32767 keep their value through the shift; larger magnitudes
        // lose their high bits.
        return num << 16;
    }
}
