/*
 * Constant debug message logged when a POST request is built; it captures nothing, so one shared
 * INSTANCE serves every call.
 */
package app.media;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LogPostRequest extends Lambda<String> implements Function0<String> {
    public static final LogPostRequest INSTANCE;


    LogPostRequest() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "createPostRequest()";
    }

    static {
        INSTANCE = new LogPostRequest();
    }
}
