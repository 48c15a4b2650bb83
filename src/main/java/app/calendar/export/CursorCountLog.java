package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import P0.q_2;

import kotlin.jvm.functions.Function0;

/**
 * Prints cursorInfo.d, the same field QueryLimitLog shows as the offset.
 */
final class CursorCountLog extends Lambda implements Function0 {
    final q_2 cursorInfo;

    CursorCountLog(q_2 cursorInfo) {
        super(0);
        this.cursorInfo = cursorInfo;
    }

    @Override
    public final String invoke() {
        return "cursor count: " + this.cursorInfo.d;
    }
}
