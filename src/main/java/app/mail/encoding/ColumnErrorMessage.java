/*
 * Zero-argument function that decodeColumnValue hands to the logger for an unaccepted column;
 * invoke builds the message naming that column only when it is called.
 */
package app.mail.encoding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Lazily builds the log message for an unknown column
final class ColumnErrorMessage extends Lambda<String> implements Function0<String> {
    final String column;

    ColumnErrorMessage(String str) {
        super(0);
        this.column = str;
    }

    @Override
    public final String invoke() {
        return "\"format(column: String, value: String?): String\": \"column(" + this.column + ") is invalid\"";
    }
}
