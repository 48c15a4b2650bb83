package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import P0.q_2;

import kotlin.jvm.functions.Function0;

/**
 * The limit 50 is fixed text. The number after offset is read from cursorInfo.d.
 */
final class QueryLimitLog extends Lambda implements Function0 {
    final q_2 cursorInfo;

    QueryLimitLog(q_2 cursorInfo) {
        super(0);
        this.cursorInfo = cursorInfo;
    }

    @Override
    public final String invoke() {
        return "calendar query limit : 50, offset : " + this.cursorInfo.d;
    }
}
