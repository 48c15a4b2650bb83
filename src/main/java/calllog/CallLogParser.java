/*
 * Restores the call log from a JSON file of CallLogEntry objects. open stores the path and opens a
 * UTF-8 reader; restoreCallLog then parses the whole array, deletes every existing call log row
 * and inserts each entry, with its type adapted to the running platform. The reader is the state
 * that links the two calls, and it is closed and cleared after each parse, so every restore needs
 * its own open first. Failures go to callback.onStateChanged as codes. Each insert goes to
 * onProgress with the running count, and success to onCompleted(true, skipped voice mail count).
 */
package calllog;

import kotlin.jvm.functions.Function0;
import app.backup.request.CompletionCallback;
import app.util.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.LongRef;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.CallLog;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public final class CallLogParser {
    private final Context context;
    private final ContentResolver contentResolver;
    private final CompletionCallback callback;
    private String inputPath;
    /**
     * Set by a successful open and cleared in the finally of restoreCallLog. Null means no input
     * is ready.
     */
    private BufferedReader reader;
    private boolean canceled;
    private static final String TAG = CallLogParser.class.getSimpleName();

    public CallLogParser(Context context, ContentResolver contentResolver, CompletionCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.context = context;
        this.contentResolver = contentResolver;
        this.callback = callback;
        this.inputPath = "";
    }

    public CallLogParser(Context context, CompletionCallback callback) {
        this(context, context.getContentResolver(), callback);
    }

    /**
     * Opens inputPath as UTF-8 text. An IOException, including a missing file, is logged, reported
     * as code 1011, and gives false.
     */
    private final boolean openReader() {
        try {
            FileInputStream streamIn = new FileInputStream(inputPath);
            InputStreamReader reader = new InputStreamReader(streamIn, "UTF-8");
            this.reader = new BufferedReader(reader);
            return true;
        } catch (IOException e) {
            Logger.LoggerCompanion logger = Logger.companion;
            String TAG = CallLogParser.TAG;
            Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
            logger.logDebugWithThrowable(TAG, e, FileOpenErrorLog.INSTANCE);

            callback.onStateChanged(1011);
            return false;
        }
    }

    public final void cancel() {
        canceled = true;
    }

    /**
     * Prepares a new restore: it stores the path, clears the cancel flag, closes any reader from
     * an earlier open and opens the new file. Returns whether the file opened.
     */
    public final boolean open(String path) {
        Intrinsics.checkNotNullParameter(path, "inputPath");
        inputPath = path;
        canceled = false;
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException ignored) {
        }
        return openReader();
    }

    /**
     * Needs a prior successful open. Each early exit reports one code and returns before the call
     * log is touched.
     */
    public final void restoreCallLog() {
        try {
            if (reader == null) {
                Logger.LoggerCompanion logger = Logger.companion;
                String TAG = CallLogParser.TAG;
                Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
                logger.logDebugWithTag(TAG, NoInputDataLog.INSTANCE);

                callback.onStateChanged(1013);
                return;
            }
            // Checked before parsing, so a missing write permission leaves the input unread and
            // reports 1012.
            if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission("android.permission.WRITE_CALL_LOG") != 0) {
                Logger.LoggerCompanion logger = Logger.companion;
                String TAG = CallLogParser.TAG;
                Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
                logger.logDebugWithTag(TAG, WritePermissionLog.INSTANCE);

                callback.onStateChanged(1012);
                return;
            }

            Gson gson = new Gson();
            Iterable callLogList;
            try {
                // Reads the entire file at once into an ArrayList<CallLogEntry>, with the token
                // supplying the element type. For empty input fromJson returns null, and the null
                // check then throws inside this try, so that case also ends as 1014.
                Object parsed = gson.fromJson(reader, new CallLogListToken().getType());
                Intrinsics.checkNotNullExpressionValue(parsed, "{\n            gson.fromJ\u2026ata>>(){}.type)\n        }");
                callLogList = (ArrayList) parsed;
            } catch (Exception e) {
                Logger.LoggerCompanion logger = Logger.companion;
                String TAG = CallLogParser.TAG;
                Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
                logger.logDebugWithThrowable(TAG, e, ParseErrorLog.INSTANCE);

                callback.onStateChanged(1014);
                return;
            } finally {
                // Runs on success and on parse failure alike, closing the reader and setting it to
                // null. A second restoreCallLog without a new open then reports 1013.
                BufferedReader closingReader = reader;
                if (closingReader != null) {
                    closingReader.close();
                }
                reader = null;
            }

            // The existing call log is replaced by the restored entries; a failed delete (1015)
            // ends the restore.
            if (!deleteCallLog()) {
                return;
            }
            // Held in a LongRef because VoiceMailCountLog keeps a reference to it and reads the
            // current count when its message is built.
            LongRef voiceMailCount = new LongRef();
            Iterator iterator = callLogList.iterator();
            // Counts successful inserts only. This value goes to onProgress and is tested for zero
            // after the loop.
            long insertedCount = 0L;
            while (iterator.hasNext()) {
                CallLogEntry entry = (CallLogEntry) iterator.next();
                Logger.LoggerCompanion logger = Logger.companion;
                String tag = CallLogParser.TAG;
                Intrinsics.checkNotNullExpressionValue(tag, "TAG");
                // Every parsed entry is logged, including the voice mail entries skipped below.
                logger.logDebugWithTag(tag, new CallLogEntryLog(entry));

                int callType = entry.getType();
                if (callType == 4) {
                    // Voice mail entries are skipped and only counted
                    voiceMailCount.element += 1L;
                    Intrinsics.checkNotNullExpressionValue(tag, "TAG");
                    logger.logDebugWithTag(tag, new VoiceMailCountLog(voiceMailCount));
                    continue;
                }

                // Types unknown to the running platform fall back to supported ones
                int transferType = 1;
                if (callType == 5) {
                    if (Build.VERSION.SDK_INT < 24) {
                        transferType = 3;
                    } else {
                        transferType = callType;
                    }
                } else if (callType == 6) {
                    if (Build.VERSION.SDK_INT < 24) {
                        transferType = 3;
                    } else {
                        transferType = callType;
                    }
                } else if (callType == 7) {
                    if (Build.VERSION.SDK_INT >= 25) {
                        transferType = callType;
                    }
                } else if (callType >= 8 || callType <= 0) {
                    transferType = 3;
                } else {
                    transferType = callType;
                }

                // Only these four columns are set on the new row.
                ContentValues values = new ContentValues();
                values.put("number", entry.getNumber());
                values.put("date", Long.valueOf(entry.getDate()));
                values.put("duration", Long.valueOf(entry.getDuration()));
                values.put("type", Integer.valueOf(transferType));
                try {
                    // An insert failure stops the loop with code 1016. The earlier delete and any
                    // rows already inserted are not undone.
                    contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
                } catch (Exception e) {
                    Intrinsics.checkNotNullExpressionValue(tag, "TAG");
                    logger.logErrorWithThrowable(tag, e, InsertErrorLog.INSTANCE);

                    callback.onStateChanged(1016);
                    return;
                }
                insertedCount += 1L;
                // Example: entries of types 1, 4 and 2 give onProgress(1), onProgress(2) and then
                // onCompleted(true, 1).
                callback.onProgress(insertedCount);
            }
            // Zero here means the file held an empty array or only voice mail entries. That case
            // reports 1013, the same code as missing input, after the log has already been
            // cleared.
            if (insertedCount == 0L) {
                callback.onStateChanged(1013);
                return;
            }
            callback.onCompleted(true, voiceMailCount.element);
        } catch (Throwable thrown) {
            // Rethrows anything else unwrapped to the caller, such as an IOException from closing
            // the reader.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Removes every call log row, since the null selection matches all rows. Because it is public
     * and can run without a restore, it makes its own permission check. It returns false after
     * reporting 1012 or 1015.
     */
    public final boolean deleteCallLog() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission("android.permission.WRITE_CALL_LOG") != 0) {
                Logger.LoggerCompanion logger = Logger.companion;
                String TAG = CallLogParser.TAG;
                Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
                logger.logDebugWithTag(TAG, PermissionCheckLog.INSTANCE);

                callback.onStateChanged(1012);
                return false;
            }
        }

        try {
            ContentResolver resolver = contentResolver;
            resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
            return true;
        } catch (Exception e) {
            Logger.LoggerCompanion logger = Logger.companion;
            String TAG = CallLogParser.TAG;
            Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
            logger.logErrorWithThrowable(TAG, e, DeleteErrorLog.INSTANCE);

            callback.onStateChanged(1015);
            return false;
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased, unchecked cast throws the given throwable unchanged.
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }

    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);


    /**
     * Message that restoreCallLog logs when no reader is open, together with code 1013.
     */
    static final class NoInputDataLog extends Lambda<String> implements Function0<String> {
        public static final NoInputDataLog INSTANCE = new NoInputDataLog();

        NoInputDataLog() {
            super(0);
        }

        @Override
        public final String invoke() {
            return "No Data.";
        }
    }
}
