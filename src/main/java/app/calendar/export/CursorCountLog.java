/*
 * Builds the log text "cursor count: N" only when invoke runs, reading the shared Ref.IntRef at
 * that moment, so later changes to element show up.
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Ref;

import kotlin.jvm.functions.Function0;

/**
 * Prints cursorInfo.element, the same field QueryLimitLog shows as the offset.
 */
final class CursorCountLog extends Lambda<String> implements Function0<String> {
    final Ref.IntRef cursorInfo;

    CursorCountLog(Ref.IntRef cursorInfo) {
        super(0);
        this.cursorInfo = cursorInfo;
    }

    @Override
    public final String invoke() {
        return "cursor count: " + this.cursorInfo.element;
    }
}
