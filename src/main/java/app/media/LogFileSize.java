package app.media;

import java.io.File;

final class LogFileSize extends P0.j_2 implements O0.a_2 {
    final File file;


    LogFileSize(File file) {
        super(0);
        this.file = file;
    }

    @Override
    public final String a() {
        return "File size: " + this.file.length();
    }
}
