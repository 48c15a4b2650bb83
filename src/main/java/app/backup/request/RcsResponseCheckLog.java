/*
 * Log message supplier for requestRcsStatus's reply receiver. It holds the shared received flag,
 * so the logged value is the flag when invoke runs, not when the supplier was created.
 */
package app.backup.request;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

final class RcsResponseCheckLog
extends Lambda<String>
implements Function0<String> {
    final Ref.BooleanRef $isReceived;

    RcsResponseCheckLog(Ref.BooleanRef receivedFlag) {
        super(0);
        this.$isReceived = receivedFlag;
    }

    @Override
    public final String invoke() {
        return "check request RCS response, isReceived:" + this.$isReceived.element;
    }
}
