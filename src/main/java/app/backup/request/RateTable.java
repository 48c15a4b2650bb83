/*
 * Keeps two static tables keyed by pattern number. Size limits cover patterns 1 to 6 and can be
 * changed at run time. Rates cover patterns 7 to 21 and are only read. The Companion reads both
 * through the access methods, falling back to a rate of 0.0 or a size limit of 3125000 for absent
 * patterns. setSizeLimit, also reached through update, only replaces existing entries, so the set
 * of size-limit patterns never grows.
 */
package app.backup.request;

import kotlin.collections.MapsKt;
import kotlin.Pair;
import app.util.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import java.util.Map;

public abstract class RateTable {
    public static final Companion Companion = new Companion(null);
    private static final String tag = RateTable.class.getSimpleName();
    // Size limits per pattern; only patterns already present can be changed.
    private static Map<Integer, Long> sizeLimits;
    /**
     * No method here writes to this map; it is read through getRatesMap and getRate.
     */
    private static final Map<Integer, Double> rates;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final Map<Integer, Double> getRatesMap() {
            return RateTable.access$getRates$cp();
        }

        public final double getRate(int pattern) {
            Double it = (Double) getRatesMap().get(Integer.valueOf(pattern));
            // Missing patterns give 0.0. For example, getRate(1) is 0.0 because the rates table
            // starts at 7, while getRate(16) is 0.15.
            return it != null ? it.doubleValue() : 0.0d;
        }

        public final long getSizeLimit(int pattern) {
            Long it = (Long) RateTable.access$getSizeLimits$cp().get(Integer.valueOf(pattern));
            // Missing patterns give 3125000, the same limit as patterns 1 and 2. For example,
            // getSizeLimit(3) is 1250000, while getSizeLimit(7) falls back to 3125000.
            return it != null ? it.longValue() : 3125000L;
        }

        public final String getTagName() {
            return RateTable.access$getTag$cp();
        }

        public final void setSizeLimit(int pattern, long sizeLimit) {
            // Unknown patterns are logged and ignored. For example, setSizeLimit(7, 100) leaves
            // the table unchanged because 7 has only a rate entry.
            if (!RateTable.access$getSizeLimits$cp().containsKey(Integer.valueOf(pattern))) {
                Logger.LoggerCompanion loggerCompanion = Logger.companion;
                String tagName = getTagName();
                Intrinsics.checkNotNullExpressionValue(tagName, "TAG");
                loggerCompanion.logDebugWithTag(tagName, new UndefinedPatternMessage(pattern));
                return;
            }
            Integer key = Integer.valueOf(pattern);
            Long value = Long.valueOf(sizeLimit);
            // The map is static, so every later getSizeLimit call in the process sees the new
            // limit.
            RateTable.access$getSizeLimits$cp().put(key, value);
        }
    }

    /** The measured rate of a pattern, for callers that reach this class without its Companion. */
    public static void update(int pattern, long sizeLimit) {
        // Sets the size limit through the Companion, with the same rule that unknown patterns are
        // only logged.
        Companion.setSizeLimit(pattern, sizeLimit);
    }

    static {
        // Built with mutableMapOf so that setSizeLimit can replace entries.
        sizeLimits = MapsKt.mutableMapOf(
                new Pair(1, 3125000L),
                new Pair(2, 3125000L),
                new Pair(3, 1250000L),
                new Pair(4, 2000000L),
                new Pair(5, 2000000L),
                new Pair(6, 1250000L));
        rates = MapsKt.mapOf(
                new Pair(7, 0.05d),
                new Pair(8, 0.075d),
                new Pair(9, 0.008d),
                new Pair(10, 0.015d),
                new Pair(11, 0.017d),
                new Pair(12, 0.02d),
                new Pair(13, 0.018d),
                new Pair(14, 0.125d),
                new Pair(15, 0.15d),
                new Pair(17, 0.3d),
                new Pair(16, 0.15d),
                new Pair(18, 0.013d),
                new Pair(19, 0.2d),
                new Pair(20, 0.2d),
                new Pair(21, 0.28d));
    }

    public static final Map<Integer, Double> access$getRates$cp() {
        return rates;
    }

    public static final Map<Integer, Long> access$getSizeLimits$cp() {
        return sizeLimits;
    }

    public static final String access$getTag$cp() {
        return tag;
    }
}
