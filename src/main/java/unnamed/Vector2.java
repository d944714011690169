package unnamed;

/**
 * 3-D vector in 8.8 fixed point (256 is one pixel). Squares and products are taken in long, since
 * a squared coordinate overflows int beyond about 181 pixels.
 */
public final class Vector2 {
    public int x;
    public int y;
    public int z;

    public Vector2() {
    }

    public Vector2(int x, int y, int z) {
        set(x, y, z);
    }

    public Vector2(Vector2 v) {
        set(v);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Sets a ground-plane vector: z becomes 0.
     */
    public final void set(int x, int y) {
        set(x, y, 0);
    }

    public final void set(Vector2 v) {
        set(v.x, v.y, v.z);
    }

    public final void add(Vector2 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    /**
     * Adds x and y only. The AI sums its pulls on the ground plane, so a ball's height never
     * leaks into a target point.
     */
    public final void accumulate(Vector2 v) {
        x += v.x;
        y += v.y;
    }

    public final void subtract(Vector2 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    /**
     * Multiplies by f/256, so a 256-long vector gets length f. A negative f also reverses it.
     */
    public final void setLength(int f) {
        // f = 128 halves the vector; long keeps x * f from overflowing.
        x = (int) ((long) x * f >> 8);
        y = (int) ((long) y * f >> 8);
        z = (int) ((long) z * f >> 8);
    }

    /**
     * Keeps the direction and sets the length to the given value. A zero vector stays zero.
     */
    public final void normalize(int length) {
        int current = length();
        if (current != 0) {
            // Scaling before dividing keeps precision; long holds the product.
            x = (int) ((long) x * length / current);
            y = (int) ((long) y * length / current);
            z = (int) ((long) z * length / current);
        }
    }

    public final int dot(Vector2 v) {
        // Products are on a 16.16 scale; the shift brings the sum back to 8.8.
        return (int) ((long) x * v.x + (long) y * v.y + (long) z * v.z >> 8);
    }

    public final int length() {
        // The root of a squared 8.8 value is again 8.8.
        return sqrt((long) x * x + (long) y * y + (long) z * z);
    }

    /**
     * Squared length shifted back to 8.8 scale: a length of 320 pixels (81920) gives 26214400.
     */
    public final int lengthSq() {
        return (int) ((long) x * x + (long) y * y + (long) z * z >> 8);
    }

    public final int distanceTo(Vector2 v) {
        long dx = (long) x - v.x;
        long dy = (long) y - v.y;
        long dz = (long) z - v.z;
        return sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Squared distance on the same scale as lengthSq.
     */
    public final int distanceSq(Vector2 v) {
        long dx = (long) x - v.x;
        long dy = (long) y - v.y;
        long dz = (long) z - v.z;
        return (int) (dx * dx + dy * dy + dz * dz >> 8);
    }

    /**
     * Zeroes components under 1/16 pixel. Friction done as a multiply and a shift never brings a
     * negative component to rest (-1 * 230 >> 8 is still -1), and play waits for exact zeros.
     */
    public final void limit() {
        if (x > -16 && x < 16) {
            x = 0;
        }
        if (y > -16 && y < 16) {
            y = 0;
        }
        if (z > -16 && z < 16) {
            z = 0;
        }
    }

    /**
     * Turns a quarter circle in the ground plane; z is kept.
     */
    public final void rotate90() {
        int t = x;
        // (1, 0) becomes (0, 1).
        x = -y;
        y = t;
    }

    /**
     * Takes the target's ground position and keeps its own height, so a held ball goes on
     * bouncing at the holder's feet.
     */
    public final void approach(Vector2 target) {
        x = target.x;
        y = target.y;
    }

    /**
     * Integer square root (floor). A negative value gives 0.
     */
    public static int sqrt(long value) {
        long root = 0;
        // Starts at the largest power of four a long holds, then drops to the largest not above
        // value. A negative value drops it to 0, giving 0.
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }
}
