/*
 * Deferred debug message listing the error code, response code and message passed to
 * createErrorResponse in a single line, e.g. "createResultForSocket: errorCode=501,
 * responseCode=-1, message=text".
 */
package app.media;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LogSocketResult extends Lambda<String> implements Function0<String> {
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
    public final String invoke() {
        return "createResultForSocket: errorCode=" + this.errorCode + ", " + "responseCode=" + this.responseCode + ", " + "message=" + this.message;
    }
}
