package app.progress;

import app.backup.request.DataCategory;
import app.backup.request.MigrationState;

import java.util.Map;

public interface ProgressListener {

    void onHeaders(Map<DataCategory, MigrationState> headers);

    /**
     * Reports upload progress: the percentage done, the bytes written so far and the length of the request body.
     */
    void onProgress(long total, long progress, long requestLength);

    void onContentLength(long requestLength);

    void onStatus(int code);
}
