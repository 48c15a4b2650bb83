package app.media;

final class LogFailure extends P0.j_2 implements O0.a_2 {
    final Exception exception;


    LogFailure(Exception exception) {
        super(0);
        this.exception = exception;
    }

    @Override
    public final String a() {
        return "failed to request : " + this.exception;
    }
}
