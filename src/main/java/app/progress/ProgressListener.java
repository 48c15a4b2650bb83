package app.progress;

import java.util.Map;

public interface ProgressListener {

    void onHeaders(Map headers);

    /**
     * Reports upload progress: the percentage done, the bytes written so far and the length of the request body.
     */
    void onProgress(long total, long progress, long requestLength);

    void onContentLength(long requestLength);

    void onStatus(int code);
}
