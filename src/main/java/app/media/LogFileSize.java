/*
 * Deferred debug message with a file's size in bytes; File.length is read when the message is
 * invoked, not when it is constructed.
 */
package app.media;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.io.File;

final class LogFileSize extends Lambda<String> implements Function0<String> {
    final File file;


    LogFileSize(File file) {
        super(0);
        this.file = file;
    }

    @Override
    public final String invoke() {
        return "File size: " + this.file.length();
    }
}
