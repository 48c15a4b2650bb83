package app.media;

final class LogSocketResult extends P0.j_2 implements O0.a_2 {
    final int errorCode;
    final int responseCode;
    final String message;


    LogSocketResult(int errorCode, int responseCode, String message) {
        super(0);
        this.errorCode = errorCode;
        this.responseCode = responseCode;
        this.message = message;
    }

    @Override
    public final String a() {
        return "createResultForSocket: errorCode=" + this.errorCode + ", " + "responseCode=" + this.responseCode + ", " + "message=" + this.message;
    }
}
