/*
 * Deferred debug message naming each file path as createMultipartBody adds it to the multipart
 * body.
 */
package app.media;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LogMultipartFile extends Lambda<String> implements Function0<String> {
    final String path;


    LogMultipartFile(String path) {
        super(0);
        this.path = path;
    }

    @Override
    public final String invoke() {
        return "add file " + this.path + " to multipart header";
    }
}
