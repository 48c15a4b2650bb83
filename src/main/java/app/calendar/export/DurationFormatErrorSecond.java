/*
 * Supplies on demand the same malformed-duration text as the other DurationFormatError classes,
 * with the stored duration appended, or "null" for null.
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class DurationFormatErrorSecond extends Lambda<String> implements Function0<String> {
    final String duration;

    DurationFormatErrorSecond(String str) {
        super(0);
        this.duration = str;
    }

    @Override
    public final String invoke() {
        return "This duration has wrong format. : " + this.duration;
    }
}
