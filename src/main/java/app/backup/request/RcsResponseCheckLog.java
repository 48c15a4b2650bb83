package app.backup.request;

/**
 * Logs the once-only received flag each time a reply arrives.
 */
final class RcsResponseCheckLog
extends P0.j_2
implements O0.a_2 {
    final P0.o_2 $isReceived;

    RcsResponseCheckLog(P0.o_2 receivedFlag) {
        super(0);
        this.$isReceived = receivedFlag;
    }

    @Override
    public final String a() {
        return "check request RCS response, isReceived:" + this.$isReceived.d;
    }
}
