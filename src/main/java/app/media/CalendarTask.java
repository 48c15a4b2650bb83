/*
 * Exports the device calendar to an iCalendar file and uploads it with its record count. The
 * caller sets a Callback, then calls startExporting. The CalendarExporter reports back through the
 * shared TransferListener: onEntry stores the final path and count and signals completion, while
 * onProgress records an error, removes the temp file and signals failure. After completion,
 * createRequest posts a "data-count" value and createBody streams the file at filePath. cancel
 * stops the base request and any running exporter.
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

import app.calendar.export.CalendarExporter;

import app.util.Logger;
import app.util.MigrationSettings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public final class CalendarTask extends ApiRequest {
    private CalendarExporter composer;
    private Callback listener;
    private static final String TAG;
    private final TransferListener callback;
    // Error code -> string resource id of the message shown to the user
    private static final Map<Integer, Integer> errorMessages;
    /**
     * Stays 0 until onEntry reports the exported count. createRequest sends it as a string, so a
     * request built before export reports "0".
     */
    private long recordCount;
    /**
     * Starts as calendar.ics under the app's files directory and is replaced by the path the
     * exporter reports, so size, body and deletion all follow the reported file.
     */
    private String filePath;
    public static final CalendarTask.Companion Companion;

    public final void deleteTempFile() {
        File file = new File(this.filePath);
        // Deletion is skipped when the file is missing or the kept-files setting is on.
        if (file.exists() && !MigrationSettings.companion.isFilesKept(this.getContext())) {
            file.delete();
        }
    }

    /**
     * Creates a new exporter on each call, replacing any earlier one, and points it at the current
     * filePath before exporting.
     */
    public final void startExporting() {
        (this.composer = new CalendarExporter(this.getContext(), this.callback)).setOutputPath(this.filePath);
        CalendarExporter composer = this.composer;
        if (composer != null) {
            composer.export();
        }
    }

    public final long getRecordCount() {
        return this.recordCount;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    /**
     * Returns 0 when the file does not exist, as File.length does.
     */
    public final long getFileSize() {
        return (new File(this.filePath)).length();
    }

    public final void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void cancel() {
        // composer is null until startExporting runs, so before then only the base request is
        // cancelled.
        super.cancel();
        CalendarExporter composer = this.composer;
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

    public CalendarTask(Context context, String destAddr, String api, String token, int platform) {
        super(context, destAddr, api, token, platform);

        this.filePath = context.getFilesDir().getPath() + File.separator + "calendar.ics";
        this.setConnectionType(DataCategory.CALENDAR);
        this.callback = new TransferListener() {
            // Handles a failure code. The code is always stored, but message and detail are set
            // only for codes present in errorMessages. An unmapped code such as 1199 leaves them
            // unchanged.
            @Override
            public void onProgress(int errorCode) {
                Logger.companion.logDebug(() -> "Composing iCalendar occurred error by errorCode : " + errorCode);
                CalendarTask.this.setErrorCode(errorCode);
                if (errorMessages.containsKey(errorCode)) {
                    Resources resources = context.getResources();
                    String message = resources.getString(errorMessages.get(errorCode));
                    CalendarTask.this.setErrorMessage(message);
                    CalendarTask.this.setErrorDetail(ErrorMessages.getMessageForError$default(context, ErrorMessages.fromCode(errorCode), 0, 4, null));
                }
                CalendarTask.this.deleteTempFile();
                Callback listener = CalendarTask.this.listener;
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onEntry(String path, long count) {
                // Overwriting filePath makes later getFileSize, createBody and deleteTempFile use
                // the exporter's output path.
                CalendarTask.this.filePath = path;
                CalendarTask.this.recordCount = count;
                Logger.companion.logDebug(() -> "Composing iCalendar is completed: [path=" + path + ", count=" + count + "]");
                Callback listener = CalendarTask.this.listener;
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        };
    }

    static {
        Companion = new CalendarTask.Companion();
        TAG = CalendarTask.class.getSimpleName();
        errorMessages = MapsKt.mapOf(TuplesKt.to(1101, 2131755116), TuplesKt.to(1102, 2131755115),
                TuplesKt.to(1103, 2131755117), TuplesKt.to(1104, 2131755114), TuplesKt.to(1105, 2131755118),
                TuplesKt.to(1106, 2131755119), TuplesKt.to(1198, 2131755120));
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
