/*
 * Final facade whose static methods each forward their arguments unchanged to the same-named
 * static method of MathUtilBase. Results, including overflow and range rules, are whatever that
 * base class defines.
 */
package app.math;

public final class MathUtil extends MathUtilBase {

    public static int sumInt(int a, int b) {
        return MathUtilBase.sumInt(a, b);
    }

    public static long sumLong(long a, long b) {
        return MathUtilBase.sumLong(a, b);
    }

    public static int differenceInt(int a, int b) {
        return MathUtilBase.differenceInt(a, b);
    }

    public static long differenceLong(long a, long b) {
        return MathUtilBase.differenceLong(a, b);
    }

    public static SteppedRange rangeOf(int start, int endExclusive) {
        return MathUtilBase.rangeOf(start, endExclusive);
    }

    public static SteppedRange withStep(SteppedRange range, int step) {
        return MathUtilBase.withStep(range, step);
    }

    public static IntPair pairOf(int first, int second) {
        return MathUtilBase.pairOf(first, second);
    }
}
