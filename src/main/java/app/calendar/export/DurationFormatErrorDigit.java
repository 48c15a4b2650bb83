/*
 * Supplies on demand the malformed-duration log text with the input appended; parseDuration logs
 * it when an unexpected character follows index 0.
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class DurationFormatErrorDigit extends Lambda<String> implements Function0<String> {
    final String duration;

    DurationFormatErrorDigit(String str) {
        super(0);
        this.duration = str;
    }

    @Override
    public final String invoke() {
        return "This duration has wrong format. : " + this.duration;
    }
}
