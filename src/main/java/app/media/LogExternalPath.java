/*
 * Deferred debug message naming the storage root that matched a multipart file path; the text is
 * built only when invoked.
 */
package app.media;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LogExternalPath extends Lambda<String> implements Function0<String> {
    final String path;


    LogExternalPath(String path) {
        super(0);
        this.path = path;
    }

    @Override
    public final String invoke() {
        return "check external root path : " + this.path;
    }
}
