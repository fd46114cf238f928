/*
 * Fixed values: monitoring disabled by default, plus an SDK name and version string.
 */
package app.perf.core;

public final class PerfConstants {
    public static final Boolean defaultEnabled = Boolean.FALSE;
    public static final String versionName = "20.1.0";
    public static final String sdkName = "FIREPERF";
}
