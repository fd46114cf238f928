package app.math;

/**
 * The ints from start (included) up to endExclusive (excluded), every step-th one; empty when
 * endExclusive is not above start. Equal to another range with the same start, end and step.
 */
public final class SteppedRange {
    private final int start;
    private final int endExclusive;
    private final int step;

    SteppedRange(int start, int endExclusive, int step) {
        this.start = start;
        this.endExclusive = endExclusive;
        this.step = step;
    }

    public int getStart() {
        return start;
    }

    public int getEndExclusive() {
        return endExclusive;
    }

    public int getStep() {
        return step;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SteppedRange)) {
            return false;
        }
        SteppedRange that = (SteppedRange) o;
        return start == that.start && endExclusive == that.endExclusive && step == that.step;
    }

    @Override
    public int hashCode() {
        return (start * 31 + endExclusive) * 31 + step;
    }
}
