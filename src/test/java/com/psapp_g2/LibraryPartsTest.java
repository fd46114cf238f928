/*
 * Tests library pieces: a Dagger component building a PerformanceMonitor from PerfModule,
 * LoginState value classes, MathUtil's checked arithmetic and stepped ranges, StatusCodes and
 * HistogramTotals. The Enclosed runner gives each nested class its own runner. Plain runs on the
 * plain JVM, while OnAndroid gets Robolectric for SparseIntArray. fails pins both the exception
 * type and its exact message.
 */
package com.psapp_g2;

import static org.junit.Assert.*;

import android.util.SparseIntArray;

import app.auth.LoginState;
import app.component.ComponentProvider;
import app.data.DataSource;
import app.di.PerfModule;
import app.histogram.HistogramTotals;
import app.math.MathUtil;
import app.math.SteppedRange;
import app.model.UserRole;
import app.perf.core.PerformanceMonitor;
import app.perf.di.AppPerformanceComponent;
import app.perf.di.DaggerAppPerformanceComponent;
import app.session.StatusCodes;
import app.transport.TransportFactory;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library parts that the README shows. */
@RunWith(Enclosed.class)
public class LibraryPartsTest {

    /**
     * assertThrows returns the thrown exception, so its message can be compared exactly. A
     * different message fails even when the type matches.
     */
    static void fails(Class<? extends Throwable> type, String message, ThrowingRunnable r) {
        assertEquals(message, assertThrows(type, r).getMessage());
    }

    /** No Android runtime needed. */
    public static class Plain {
        /**
         * Builds a PerfModule from a new FirebaseApp, empty anonymous TransportFactory and
         * DataSource providers, and the given remote-config provider. A test can therefore pass
         * null for that one argument.
         */
        static PerfModule module(ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent> remote) {
            return new PerfModule(new com.google.firebase.FirebaseApp(), new TransportFactory() {}, remote,
                    new ComponentProvider<DataSource>() {});
        }

        @Test
        public void componentBuildsOneMonitorAndRefusesNulls() {
            AppPerformanceComponent c = DaggerAppPerformanceComponent.builder()
                    .appModule(module(new ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent>() {})).build();
            // The component hands out one monitor. A second getMonitor call and
            // PerformanceMonitor.onForeground() both return the same instance, while a component
            // built from a new module returns a different one.
            PerformanceMonitor first = c.getMonitor();
            assertSame(first, c.getMonitor());
            assertSame(first, PerformanceMonitor.onForeground());
            AppPerformanceComponent other = DaggerAppPerformanceComponent.builder()
                    .appModule(module(new ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent>() {})).build();
            assertNotSame(first, other.getMonitor());

            // The builder rejects null as soon as appModule is called, before build.
            fails(NullPointerException.class, "A required value must not be null",
                    () -> DaggerAppPerformanceComponent.builder().appModule(null));
            // build without a module fails, naming the module class.
            fails(IllegalStateException.class, "app.di.PerfModule must be set",
                    () -> DaggerAppPerformanceComponent.builder().build());
            // A null remote-config provider passes the builder. It fails only when getMonitor
            // reaches the providing method.
            fails(NullPointerException.class, "Cannot return null from a non-@Nullable @Provides method",
                    () -> DaggerAppPerformanceComponent.builder().appModule(module(null)).build().getMonitor());
            // A null FirebaseApp fails the same way, only at getMonitor.
            fails(NullPointerException.class, "Cannot return null from a non-@Nullable @Provides method",
                    () -> DaggerAppPerformanceComponent.builder().appModule(new PerfModule(null, new TransportFactory() {},
                            new ComponentProvider<com.google.firebase.remoteconfig.RemoteConfigComponent>() {},
                            new ComponentProvider<DataSource>() {})).build().getMonitor());
        }

        /**
         * Fixes every field except the user id, the remember flag and the sync-status email, so
         * each test can change one of them at a time.
         */
        static LoginState state(String userId, boolean remember, String email) {
            return LoginState.create(
                    LoginState.UserProfile.create(userId, "https://example.com/a.png", "Ana", "es-ES", 3, UserRole.USER),
                    LoginState.Credentials.create("ana@example.com", "secret", remember),
                    LoginState.SyncStatus.create(1, "tok", 5, 1700000000000L, 1700086400000L, true, 200, "Ana", email));
        }

        @Test
        public void loginStatesAreEqualByContent() {
            LoginState a = state("42", true, "ana@example.com");
            LoginState b = state("42", true, "ana@example.com");
            assertNotSame(a, b);
            // Two states built separately are equal with equal hash codes. Changing any one of the
            // three varied fields breaks equality, in the profile, the credentials or the sync
            // status.
            assertEquals(a, b);
            assertEquals(a.hashCode(), b.hashCode());
            assertEquals(UserRole.USER, a.getProfile().getRole());
            assertNotEquals(a, state("43", true, "ana@example.com"));
            assertNotEquals(a, state("42", false, "ana@example.com"));
            assertNotEquals(a, state("42", true, "otra@example.com"));
        }

        @Test
        public void mathUtilRefusesOverflowAndBadSteps() {
            assertEquals(5, MathUtil.sumInt(2, 3));
            assertEquals(6L, MathUtil.differenceLong(10L, 4L));
            // Results exactly at the bounds are allowed: MIN_VALUE+1 minus 1 gives MIN_VALUE, and
            // MAX_VALUE-1 plus 1 gives MAX_VALUE. One step past either bound throws
            // ArithmeticException.
            assertEquals(Integer.MIN_VALUE, MathUtil.differenceInt(Integer.MIN_VALUE + 1, 1));
            assertEquals(Long.MAX_VALUE, MathUtil.sumLong(Long.MAX_VALUE - 1, 1L));
            fails(ArithmeticException.class, "integer overflow", () -> MathUtil.sumInt(Integer.MAX_VALUE, 1));
            fails(ArithmeticException.class, "integer overflow", () -> MathUtil.differenceInt(Integer.MIN_VALUE, 1));
            fails(ArithmeticException.class, "long overflow", () -> MathUtil.sumLong(Long.MAX_VALUE, 1L));
            fails(ArithmeticException.class, "long overflow", () -> MathUtil.differenceLong(Long.MIN_VALUE, 1L));

            // withStep keeps the range's start 0 and exclusive end 10 and adds step 3, giving "0
            // 10 3". Ranges built the same way are equal.
            SteppedRange r = MathUtil.withStep(MathUtil.rangeOf(0, 10), 3);
            assertEquals("0 10 3", r.getStart() + " " + r.getEndExclusive() + " " + r.getStep());
            assertEquals(r, MathUtil.withStep(MathUtil.rangeOf(0, 10), 3));
            // Steps of zero or below are refused, and the message carries the value.
            fails(IllegalArgumentException.class, "Step must be positive, was: 0", () -> MathUtil.withStep(r, 0));
            fails(IllegalArgumentException.class, "Step must be positive, was: -2", () -> MathUtil.withStep(r, -2));
            assertEquals(MathUtil.pairOf(1, 2), MathUtil.pairOf(1, 2));
            // Pairs are ordered, so (1, 2) differs from (2, 1).
            assertNotEquals(MathUtil.pairOf(1, 2), MathUtil.pairOf(2, 1));
        }

        @Test
        public void statusCodesNameTheFourSpecialCodes() {
            // Only these four exact codes count. Neighbours 5243 and 9213, zero and the negated
            // -5212 do not.
            for (int code : new int[] {5212, 5242, 9212, 9242}) assertTrue(StatusCodes.isSpecialCode(code));
            for (int code : new int[] {5272, 5243, 9213, 0, -5212}) assertFalse(StatusCodes.isSpecialCode(code));
        }
    }

    /** HistogramTotals reads android.util.SparseIntArray. */
    @RunWith(RobolectricTestRunner.class)
    public static class OnAndroid {
        @Test
        public void histogramTotalsAndDifference() {
            // Total is the sum of counts, 5+1+3+4+2 = 15. Above sixteen sums keys over 16, 3+4+2 =
            // 9, so key 16 itself is left out. Above seven hundred sums keys over 700, giving 2.
            SparseIntArray frames = new SparseIntArray();
            frames.put(10, 5); frames.put(16, 1); frames.put(20, 3); frames.put(700, 4); frames.put(800, 2);
            // The second array adds nothing: its 50 under key 900 appears in no total.
            SparseIntArray ignored = new SparseIntArray();
            ignored.put(900, 50);
            HistogramTotals.Totals before = HistogramTotals.computeTotals(new SparseIntArray[] {frames, ignored});
            assertEquals(15, before.getTotal());
            assertEquals(9, before.getAboveSixteen());
            assertEquals(2, before.getAboveSevenHundred());
            // Key 10 goes from 5 to 6 and key 800 from 2 to 4, adding 3 in all. The difference is
            // total 3, and 2 each above sixteen and above seven hundred.
            frames.put(10, 6); frames.put(800, 4);
            HistogramTotals.Totals delta = HistogramTotals.computeTotals(new SparseIntArray[] {frames}).substract(before);
            assertEquals(3, delta.getTotal());
            assertEquals(2, delta.getAboveSixteen());
            assertEquals(2, delta.getAboveSevenHundred());
            // A null array, or an array holding null, yields zero totals.
            assertEquals(0, HistogramTotals.computeTotals(null).getTotal());
            assertEquals(0, HistogramTotals.computeTotals(new SparseIntArray[] {null}).getAboveSixteen());
        }
    }
}
