/*
 * Deferred error message for a general exception caught in ApiRequest.execute, appending the
 * exception's toString when invoked.
 */
package app.media;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LogFailure extends Lambda<String> implements Function0<String> {
    final Exception exception;


    LogFailure(Exception exception) {
        super(0);
        this.exception = exception;
    }

    @Override
    public final String invoke() {
        return "failed to request : " + this.exception;
    }
}
