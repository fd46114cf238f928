package app.math;

/**
 * The rules behind MathUtil: sums and differences that would overflow throw ArithmeticException
 * instead of wrapping around; a range runs from start (included) to endExclusive (excluded) with
 * step 1, and a step that is not positive is refused with IllegalArgumentException.
 */
public class MathUtilBase {

    protected MathUtilBase() {
    }

    public static int sumInt(int a, int b) {
        return Math.addExact(a, b);
    }

    public static long sumLong(long a, long b) {
        return Math.addExact(a, b);
    }

    public static int differenceInt(int a, int b) {
        return Math.subtractExact(a, b);
    }

    public static long differenceLong(long a, long b) {
        return Math.subtractExact(a, b);
    }

    public static SteppedRange rangeOf(int start, int endExclusive) {
        return new SteppedRange(start, endExclusive, 1);
    }

    public static SteppedRange withStep(SteppedRange range, int step) {
        if (step <= 0) {
            throw new IllegalArgumentException("Step must be positive, was: " + step);
        }
        return new SteppedRange(range.getStart(), range.getEndExclusive(), step);
    }

    public static IntPair pairOf(int first, int second) {
        return new IntPair(first, second);
    }
}
