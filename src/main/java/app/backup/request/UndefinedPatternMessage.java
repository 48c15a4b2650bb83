package app.backup.request;

import app.functions.Function0;
import app.util2.Lambda;

/**
 * Builds the debug text only when invoked, e.g. pattern 99 gives "pattern[99] is not defined."
 */
final class UndefinedPatternMessage extends Lambda implements Function0 {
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
