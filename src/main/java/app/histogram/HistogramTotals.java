/*
 * Sums the counts in the first sparse table of an array, keeping separate sums for counts whose
 * keys are above 16 and above 700. It returns the three sums in a small holder object, and one
 * holder can be subtracted from another field by field.
 */
package app.histogram;

import android.util.SparseIntArray;

public class HistogramTotals {
    public static Totals computeTotals(SparseIntArray[] source) {
        int total = 0;
        int above16 = 0;
        int above700 = 0;
        // A null array or a null first entry gives all-zero totals; only index 0 is read and any
        // other entries are ignored.
        if (source != null && source[0] != null) {
            SparseIntArray table = source[0];
            for (int i = 0; i < table.size(); i++) {
                int count = table.valueAt(i);
                total += count;
                // Both thresholds are strict and separate. Key 800 with count 3 adds 3 to all
                // three sums, while key 16 adds only to total.
                if (table.keyAt(i) > 700) {
                    above700 += count;
                }
                if (table.keyAt(i) > 16) {
                    above16 += count;
                }
            }
        }
        return new Totals(total, above16, above700);
    }
    public static class Totals{
        int total;
        int aboveSixteen;
        int aboveSevenHundred;

        public Totals(int total, int aboveSixteen, int aboveSevenHundred) {
            this.total = total;
            this.aboveSixteen = aboveSixteen;
            this.aboveSevenHundred = aboveSevenHundred;
        }

        /**
         * Subtracts each field with no clamping, so a field goes negative when other holds the
         * larger value.
         */
        public Totals substract(Totals other) {
            int total = this.total - other.getTotal();
            int aboveSixteen = this.aboveSixteen - other.getAboveSixteen();
            int aboveSevenHundred = this.aboveSevenHundred - other.getAboveSevenHundred();
            return new Totals(total, aboveSixteen, aboveSevenHundred);
        }

        public int getAboveSevenHundred() {
            return aboveSevenHundred;
        }

        public int getAboveSixteen() {
            return aboveSixteen;
        }

        public int getTotal() {
            return total;
        }
    }
}
