package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Ref;

import kotlin.jvm.functions.Function0;

/**
 * The limit 50 is fixed text. The number after offset is read from cursorInfo.element.
 */
final class QueryLimitLog extends Lambda<String> implements Function0<String> {
    final Ref.IntRef cursorInfo;

    QueryLimitLog(Ref.IntRef cursorInfo) {
        super(0);
        this.cursorInfo = cursorInfo;
    }

    @Override
    public final String invoke() {
        return "calendar query limit : 50, offset : " + this.cursorInfo.element;
    }
}
