/*
 * Uploads a dummy file made by SpeedTest for a chosen pattern number and tags the request with
 * that number. setPattern stores the pattern and creates the file. createBody then streams the
 * file, and createRequest sends "speed-test-pattern".
 */
package app.media;

import speedtest.SpeedTest;

import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public final class SpeedTestTask extends ApiRequest {
    private int pattern;
    private File dummyFile;
    private static final String TAG;
    public static final SpeedTestTask.Companion Companion;

    public final File getDummyFile() {
        return this.dummyFile;
    }

    public final long getFileSize() {
        File file = this.dummyFile;
        long size;
        if (file != null) {
            size = file.length();
        } else {
            size = 0L;
        }
        return size;
    }

    public final int getPattern() {
        return this.pattern;
    }

    public final void setPattern(int pattern) {
        this.pattern = pattern;
        // A new file is created on every call, and the reference to the earlier one is replaced.
        this.dummyFile = SpeedTest.Companion.createDummyFile(this.getContext(), pattern);
    }

    @Override
    public RequestBody createBody() throws IOException {
        File file = this.dummyFile;
        if (file == null) {
            throw new IOException("Failed to get dummy file.");
        }
        return this.createFileBody(file);
    }

    @Override
    public Request createRequest() throws IOException, JSONException {
        Map<String, String> jsonBody = new HashMap<>();
        // The current pattern goes out as text, so 1 becomes "1".
        jsonBody.put("speed-test-pattern", String.valueOf(this.pattern));
        return this.createPostRequestWith(jsonBody);
    }

    public SpeedTestTask(Context context, String destAddr, String api, String token, int platform) {
        super(context, destAddr, api, token, platform);

        // Only the number gets a default. dummyFile stays null until setPattern is called, so
        // until then createBody throws IOException and getFileSize returns 0.
        this.pattern = 1;
    }

    static {
        Companion = new SpeedTestTask.Companion();
        TAG = SpeedTestTask.class.getSimpleName();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
