/*
 * Deferred error message for a missing file caught in ApiRequest.execute; it uses the same prefix
 * as the other failure messages, followed by the exception's toString.
 */
package app.media;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.io.FileNotFoundException;

final class LogFileNotFound extends Lambda<String> implements Function0<String> {
    final FileNotFoundException exception;


    LogFileNotFound(FileNotFoundException exception) {
        super(0);
        this.exception = exception;
    }

    @Override
    public final String invoke() {
        return "failed to request : " + this.exception;
    }
}
