package unnamed;

public class MathUtil {
    /**
     * a / b rounded up, for positive a and b.
     */
    public static final int ceilDiv(int a, int b) {
        // For example, ceilDiv(7, 2) = 8 / 2 = 4. a + b - 1 must fit in an int.
        return (a + b - 1) / b;
    }
}
