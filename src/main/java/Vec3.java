/**
 * Mutable integer vector using Fixed. Every method changes this instance and returns it for
 * chaining.
 */
public final class Vec3 {
    /**
     * Public, so callers may also read and write components directly.
     */
    public int x;
    public int y;
    public int z;

    public final Vec3 set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /**
     * Copies the values, so later changes to other do not affect this.
     */
    public final Vec3 set(Vec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        return this;
    }

    public final Vec3 add(int dx, int dy, int dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /**
     * other may be this, which doubles the vector.
     */
    public final Vec3 add(Vec3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public final Vec3 subtract(int dx, int dy, int dz) {
        x -= dx;
        y -= dy;
        z -= dz;
        return this;
    }

    /**
     * other may be this, which zeroes the vector.
     */
    public final Vec3 subtract(Vec3 other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    /**
     * A zero length leaves the vector unchanged instead of dividing by zero.
     */
    public final Vec3 normalize() {
        int divisor = Fixed.length3(this.x, this.y, this.z);
        if (divisor == 0) {
            return this;
        }
        this.x = Fixed.divide(this.x, divisor);
        this.y = Fixed.divide(this.y, divisor);
        this.z = Fixed.divide(this.z, divisor);
        return this;
    }

    /**
     * Divides all three components, z included, by the length of the x, y part and returns that
     * length, so callers get both in one call; a zero length returns 0 and changes nothing.
     */
    public final int divideByXyLength() {
        int divisor = Fixed.length2(this.x, this.y);
        if (divisor == 0) {
            return 0;
        }
        this.x = Fixed.divide(this.x, divisor);
        this.y = Fixed.divide(this.y, divisor);
        this.z = Fixed.divide(this.z, divisor);
        return divisor;
    }

    /**
     * Same steps as divideByXyLength but returns this for chaining; z is divided too, so it stays
     * in proportion to x and y.
     */
    public final Vec3 normalizeXy() {
        int divisor = Fixed.length2(this.x, this.y);
        if (divisor == 0) {
            return this;
        }
        this.x = Fixed.divide(this.x, divisor);
        this.y = Fixed.divide(this.y, divisor);
        this.z = Fixed.divide(this.z, divisor);
        return this;
    }

    public final Vec3 negate() {
        this.x = -this.x;
        this.y = -this.y;
        this.z = -this.z;
        return this;
    }

    /**
     * Goes through Fixed.multiply, so scale is in Fixed's units, not a plain integer factor.
     */
    public final Vec3 scale(int scale) {
        this.x = Fixed.multiply(this.x, scale);
        this.y = Fixed.multiply(this.y, scale);
        this.z = Fixed.multiply(this.z, scale);
        return this;
    }

    public final Vec3 divide(int scale) {
        this.x = Fixed.divide(this.x, scale);
        this.y = Fixed.divide(this.y, scale);
        this.z = Fixed.divide(this.z, scale);
        return this;
    }

    /**
     * Each component reads other's matching component before writing its own, so other may be
     * this; other itself never changes.
     */
    public final Vec3 addScaled(Vec3 other, int scale) {
        this.x += Fixed.multiply(other.x, scale);
        this.y += Fixed.multiply(other.y, scale);
        this.z += Fixed.multiply(other.z, scale);
        return this;
    }

    /**
     * Exact component comparison; this does not override equals.
     */
    public final boolean equalsVec(Vec3 other) {
        return this.x == other.x && this.y == other.y && this.z == other.z;
    }

    /**
     * The z part of the cross product of the two x, y parts; its sign tells which side of this
     * direction other lies on, and it is zero when they are parallel.
     */
    public final int cross2D(Vec3 other) {
        return Fixed.multiply(this.x, other.y) - Fixed.multiply(this.y, other.x);
    }

    /**
     * Precedence subtracts before shifting, so the differences are divided by four, rounding
     * toward negative infinity. The length is multiplied back by four, which makes the result a
     * multiple of four.
     */
    public final int distanceXY(int pointX, int pointY) {
        return Fixed.length2(this.x - pointX >> 2, this.y - pointY >> 2) << 2;
    }

    /**
     * Neither vector changes, unlike most methods here.
     */
    public final int distanceTo(Vec3 other) {
        // Same quarter-scale step as distanceXY, in three dimensions.
        return Fixed.length3(this.x - other.x >> 2, this.y - other.y >> 2, this.z - other.z >> 2) << 2;
    }
}
