package app.media;

import java.io.IOException;

final class LogIOFailure extends P0.j_2 implements O0.a_2 {
    final IOException exception;


    LogIOFailure(IOException exception) {
        super(0);
        this.exception = exception;
    }

    @Override
    public final String a() {
        return "failed to request : " + this.exception;
    }
}
