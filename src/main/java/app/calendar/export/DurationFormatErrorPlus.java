/*
 * Supplies on demand the malformed-duration log text with the input appended; parseDuration logs
 * it when '+' appears anywhere but index 0.
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class DurationFormatErrorPlus extends Lambda<String> implements Function0<String> {
    final String duration;

    DurationFormatErrorPlus(String str) {
        super(0);
        this.duration = str;
    }

    @Override
    public final String invoke() {
        return "This duration has wrong format. : " + this.duration;
    }
}
