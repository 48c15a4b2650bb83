package app.media;

import java.io.FileNotFoundException;

final class LogFileNotFound extends P0.j_2 implements O0.a_2 {
    final FileNotFoundException exception;


    LogFileNotFound(FileNotFoundException exception) {
        super(0);
        this.exception = exception;
    }

    @Override
    public final String a() {
        return "failed to request : " + this.exception;
    }
}
