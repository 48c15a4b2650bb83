/*
 * Deferred error message for an I/O failure caught in ApiRequest.execute, appending the
 * exception's toString when invoked.
 */
package app.media;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.io.IOException;

final class LogIOFailure extends Lambda<String> implements Function0<String> {
    final IOException exception;


    LogIOFailure(IOException exception) {
        super(0);
        this.exception = exception;
    }

    @Override
    public final String invoke() {
        return "failed to request : " + this.exception;
    }
}
