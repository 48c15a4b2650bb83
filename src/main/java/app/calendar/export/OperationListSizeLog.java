/*
 * Supplies on demand the operation list's size, read when invoke runs, so entries added after
 * construction are counted.
 */
package app.calendar.export;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

final class OperationListSizeLog extends Lambda<String> implements Function0<String> {
    final ArrayList operationList;

    OperationListSizeLog(ArrayList arrayList) {
        super(0);
        this.operationList = arrayList;
    }

    @Override
    public final String invoke() {
        return "operationList size:" + this.operationList.size();
    }
}
