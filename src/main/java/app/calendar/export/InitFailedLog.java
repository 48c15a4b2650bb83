/*
 * Supplies on demand the fixed text for a failed initialization; one shared INSTANCE serves every
 * use, since it holds no state.
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class InitFailedLog extends Lambda<String> implements Function0<String> {
    public static final InitFailedLog INSTANCE = new InitFailedLog();

    InitFailedLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Failed to initialize";
    }
}
