/*
 * Writes each expected value as a multiple of ONE so it reads as a real number. Multiply, divide
 * and ratio must match exactly. Results that go through a square root are compared within 1 to 8
 * raw units.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 16.16 fixed-point rules of Fixed and Vec3 that the physics, camera and road rest on. */
public class FixedVec3Test {
    /**
     * 1.0 in 16.16 fixed point: 2^16.
     */
    static final int ONE = 65536;

    @Test
    public void multiplyAndDivideKeepSixteenFractionBitsThroughLongs() {
        // 1.5 * 2.0: raw 98304 * 131072 >> 16 = 196608, which is 3.0.
        assertEquals(3 * ONE, Fixed.multiply(3 * ONE / 2, 2 * ONE));
        assertEquals(-3 * ONE, Fixed.multiply(-3 * ONE / 2, 2 * ONE));
        // 100.0 * 200.0: the raw product needs 47 bits
        assertEquals(20000 * ONE, Fixed.multiply(100 * ONE, 200 * ONE));
        // divide equals (a << 16) / b: 3.0 / 2.0 gives 98304, which is 1.5.
        assertEquals(3 * ONE / 2, Fixed.divide(3 * ONE, 2 * ONE));
        assertEquals(-3 * ONE / 2, Fixed.divide(-3 * ONE, 2 * ONE));
        // 1.0 / 3.0 truncates to 21845, the same as the int ONE / 3.
        assertEquals(ONE / 3, Fixed.divide(ONE, 3 * ONE));
        // 20000.0 is raw 1,310,720,000. That fits an int, but shifting it 16 bits does not.
        assertEquals(100 * ONE, Fixed.divide(20000 * ONE, 200 * ONE));
        assertEquals(-2 * ONE, Fixed.toFixed(-2));
        assertEquals(5 * ONE, Fixed.abs(-5 * ONE));
    }

    @Test
    public void ratioTakesAPercentage() {
        // ratio(v, p) is v * p / 100: 30% of 50.0 is 15.0.
        assertEquals(15 * ONE, Fixed.ratio(50 * ONE, 30));
        // 100% of raw 262144 (4.0) is unchanged.
        assertEquals(262144, Fixed.ratio(262144, 100));
        assertEquals(3 * ONE, Fixed.ratio(2 * ONE, 150));
    }

    @Test
    public void lengthsAreSquareRootsOfSixteenSixteenSquares() {
        // The 3-4-5 triangle; squaring drops the sign of -4.
        assertEquals(5 * ONE, Fixed.length2(3 * ONE, -4 * ONE), 1);
        // 4 + 9 + 36 = 49, whose root is 7.
        assertEquals(7 * ONE, Fixed.length3(2 * ONE, -3 * ONE, 6 * ONE), 1);
        // 0.5 squared is 0.25; its root must come back to 0.5, so fractions survive.
        assertEquals(ONE / 2, Fixed.length2(ONE / 2, 0), 1);
        assertEquals(0, Fixed.length3(0, 0, 0));
    }

    @Test
    public void scaleMultipliesAndDivideDivides() {
        Vec3 v = new Vec3().set(2 * ONE, 4 * ONE, -6 * ONE).scale(ONE / 2);
        assertVec(ONE, 2 * ONE, -3 * ONE, v, 0);
        v.set(3 * ONE, 6 * ONE, 9 * ONE).divide(3 * ONE);
        assertVec(ONE, 2 * ONE, 3 * ONE, v, 0);
    }

    @Test
    public void normalizeAndNormalizeXyGiveUnitLengths() {
        Vec3 v = new Vec3().set(3 * ONE, 0, 4 * ONE).normalize();
        // 0.6 and 0.8 are raw 39321 and 52428 after truncation, hence the tolerance of 2.
        assertVec(ONE * 3 / 5, 0, ONE * 4 / 5, v, 2);
        // normalizeXy makes only x and y a unit vector; z is divided by the same length
        v.set(30 * ONE, 40 * ONE, 100 * ONE).normalizeXy();
        // The xy length is 50, so z becomes 100 / 50 = 2.0.
        assertVec(ONE * 3 / 5, ONE * 4 / 5, 2 * ONE, v, 2);
        v.set(6 * ONE, 8 * ONE, 0);
        // divideByXyLength returns the length it divided by: 10.0 for (6, 8).
        assertEquals(10 * ONE, v.divideByXyLength(), 1);
        assertVec(ONE * 3 / 5, ONE * 4 / 5, 0, v, 2);
        // a zero vector stays zero instead of dividing by zero
        assertVec(0, 0, 0, new Vec3().normalize(), 0);
        // The xy length is zero, so z = 7 is left as it was.
        assertVec(0, 0, 7, new Vec3().set(0, 0, 7).normalizeXy(), 0);
        assertEquals(0, new Vec3().set(0, 0, 7).divideByXyLength());
    }

    @Test
    public void distancesWorkAtQuarterScaleBeyondTheSquareRootRange() {
        // 500.0 squared is past what sqrt can take; the quarter-scale step keeps it in range
        Vec3 a = new Vec3().set(100 * ONE, -50 * ONE, 7 * ONE);
        // From (100, -50) to (400, 350): dx 300, dy 400, distance 500.
        assertEquals(500 * ONE, a.distanceXY(400 * ONE, 350 * ONE), 8);
        Vec3 b = new Vec3().set(100 * ONE + 200 * ONE, -50 * ONE + 300 * ONE, 7 * ONE + 600 * ONE);
        // Offsets 200, 300 and 600 give 100² * (4 + 9 + 36), whose root is 700.
        assertEquals(700 * ONE, a.distanceTo(b), 8);
        assertEquals(700 * ONE, b.distanceTo(a), 8);
    }

    @Test
    public void cross2DSignGivesTurnDirection() {
        // North's z of 5.0 plays no part in cross2D.
        Vec3 east = new Vec3().set(ONE, 0, 0);
        Vec3 north = new Vec3().set(0, ONE, 5 * ONE);
        // x1 * y2 - y1 * x2 = 1 * 1 - 0 * 0 = 1.0. Swapping the operands flips the sign.
        assertEquals(ONE, east.cross2D(north));
        assertEquals(-ONE, north.cross2D(east));
        // Opposite, parallel directions give 0.
        assertEquals(0, east.cross2D(new Vec3().set(-2 * ONE, 0, ONE)));
    }

    /**
     * Compares raw ints per component; the message names the failing axis.
     */
    static void assertVec(int x, int y, int z, Vec3 v, int tolerance) {
        assertEquals("x", x, v.x, tolerance);
        assertEquals("y", y, v.y, tolerance);
        assertEquals("z", z, v.z, tolerance);
    }
}
