/*
 * Writes the device call log to a JSON file and uploads it along with its record count. After
 * setListener, startComposing runs a CallLogComposer that calls back into the shared
 * TransferListener. onEntry saves the reported path and count and calls onCompleted. onProgress
 * stores an error code, fills the user-facing messages for known codes, deletes the temp file and
 * calls onFailed. A completed task is sent as a POST whose body is the file at filePath, with an
 * extra "data-count" field holding the count.
 */
package app.media;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Context;
import android.content.res.Resources;

import app.backup.request.DataCategory;
import app.backup.request.ErrorMessages;
import app.backup.request.TransferListener;

import app.util.Logger;
import app.util.MigrationSettings;

import calllog.CallLogComposer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public final class CallLogTask extends ApiRequest {
    private CallLogComposer composer;
    private Callback listener;
    private static final String TAG;
    private final TransferListener callback;
    // Error code -> string resource id of the message shown to the user
    private static final Map<Integer, Integer> errorMessages;
    /**
     * Holds 0 until the composer reports a count. The request carries it as text, so 42 becomes
     * "42".
     */
    private long recordCount;
    /**
     * Defaults to call_log.json in the app files directory and onEntry may replace it. Every file
     * operation here builds a new File from the current value.
     */
    private String filePath;
    public static final CallLogTask.Companion Companion;

    public final void deleteTempFile() {
        File file = new File(this.filePath);
        // A missing file or the kept-files setting leaves the disk untouched.
        if (file.exists() && !MigrationSettings.companion.isFilesKept(this.getContext())) {
            file.delete();
        }
    }

    /**
     * Each call builds a fresh composer bound to the current filePath, so cancel reaches only the
     * latest one.
     */
    public final void startComposing() {
        (this.composer = new CallLogComposer(this.getContext(), this.callback)).setOutputPath(this.filePath);
        CallLogComposer composer = this.composer;
        if (composer != null) {
            composer.compose();
        }
    }

    public final long getRecordCount() {
        return this.recordCount;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    /**
     * A missing file yields 0 rather than an error.
     */
    public final long getFileSize() {
        return (new File(this.filePath)).length();
    }

    public final void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void cancel() {
        // Cancels the base request first, then the composer if startComposing has created one.
        super.cancel();
        CallLogComposer composer = this.composer;
        if (composer != null) {
            composer.cancel();
        }
    }

    @Override
    public RequestBody createBody() {
        File file = new File(this.filePath);
        return this.createFileBody(file);
    }

    @Override
    public Request createRequest() throws IOException, JSONException {
        Map<String, String> jsonBody = new HashMap<>();
        jsonBody.put("data-count", String.valueOf(this.recordCount));
        return this.createPostRequestWith(jsonBody);
    }

    public CallLogTask(Context context, String destAddr, String api, String token, int platform) {
        super(context, destAddr, api, token, platform);

        this.filePath = context.getFilesDir().getPath() + File.separator + "call_log.json";
        this.setConnectionType(DataCategory.CALL_LOG);
        this.callback = new TransferListener() {
            // Failure path of the composer. For a mapped code such as 1003, the code, message and
            // detail are all set. For an unmapped code, only setErrorCode runs before cleanup and
            // onFailed.
            @Override
            public void onProgress(int errorCode) {
                Logger.companion.logDebugWithTag(TAG, () -> "Composing call log occurred error by errorCode : " + errorCode);
                CallLogTask.this.setErrorCode(errorCode);
                if (errorMessages.containsKey(errorCode)) {
                    Resources resources = context.getResources();
                    String message = resources.getString(errorMessages.get(errorCode));
                    CallLogTask.this.setErrorMessage(message);
                    CallLogTask.this.setErrorDetail(ErrorMessages.getMessageForError$default(context, ErrorMessages.fromCode(errorCode), 0, 4, null));
                }
                // The temp file is removed before the listener hears of the failure, unless files
                // are to be kept.
                CallLogTask.this.deleteTempFile();
                Callback listener = CallLogTask.this.listener;
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onEntry(String path, long count) {
                CallLogTask.this.filePath = path;
                CallLogTask.this.recordCount = count;
                Logger.companion.logDebugWithTag(TAG, () -> "Composing call log is completed: [path=" + path + ", count=" + count + "]");
                Callback listener = CallLogTask.this.listener;
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        };
    }

    static {
        Companion = new CallLogTask.Companion();
        TAG = CallLogTask.class.getSimpleName();
        errorMessages = MapsKt.mapOf(TuplesKt.to(1001, 2131755144), TuplesKt.to(1002, 2131755140),
                TuplesKt.to(1003, 2131755142), TuplesKt.to(1004, 2131755139), TuplesKt.to(1005, 2131755141),
                TuplesKt.to(1006, 2131755143), TuplesKt.to(1098, 2131755145));
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public interface Callback {
        void onFailed();

        void onCompleted();
    }
}
