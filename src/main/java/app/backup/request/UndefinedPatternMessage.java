/*
 * Builds the debug text logged for an undefined pattern; pattern 9 gives "pattern[9] is not
 * defined.".
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class UndefinedPatternMessage extends Lambda<String> implements Function0<String> {
    final int pattern;

    UndefinedPatternMessage(int pattern) {
        super(0);
        this.pattern = pattern;
    }

    @Override
    public final String invoke() {
        return "pattern[" + pattern + "] is not defined.";
    }
}
