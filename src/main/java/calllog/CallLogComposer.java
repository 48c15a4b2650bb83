/*
 * Backs up the device call log to a JSON file. openCallLog queries the call log provider and
 * resolves column indexes, readCallLog copies each row into a list of CallLogEntry and closes the
 * cursor, and compose turns that list into JSON with Gson and writes it to outputPath. The cursor,
 * the column indexes and the list are state handed from step to step, so the steps must run in
 * that order, as compose runs them. setOutputPath must be called before compose. Each failure or
 * cancel ends the run with a numeric code sent to callback.onProgress, and success ends with
 * callback.onEntry(path, count).
 */
package calllog;

import app.backup.request.TransferListener;
import app.util.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public final class CallLogComposer {
    private final Context context;
    private final ContentResolver contentResolver;
    /**
     * Receives every outcome: onProgress with a code on a failure or cancel, or onEntry on
     * success.
     */
    private final TransferListener callback;
    /**
     * Opened by openCallLog and closed in the finally block of readCallLog, so each compose run
     * works on a fresh query.
     */
    private Cursor cursor;
    private String outputPath;
    /**
     * Null until readCallLog runs. Each read creates a new list, so a second compose does not add
     * to the entries of the first run.
     */
    private ArrayList callLogList;
    /**
     * Column positions resolved from the cursor. A value of -1 means unresolved or missing, and
     * openCallLog stops if any of the four stays negative.
     */
    private int numberColumn;
    private int dateColumn;
    private int durationColumn;
    private int typeColumn;
    /**
     * Volatile so that a cancel() from another thread is seen by the read loop and by compose. It
     * is never reset, so once canceled, every later compose also stops.
     */
    private volatile boolean canceled;
    private static final String TAG = CallLogComposer.class.getSimpleName();

    public CallLogComposer(Context context, ContentResolver contentResolver, TransferListener callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.context = context;
        this.contentResolver = contentResolver;
        this.callback = callback;
        this.outputPath = "";
        this.numberColumn = -1;
        this.dateColumn = -1;
        this.durationColumn = -1;
        this.typeColumn = -1;
    }

    public CallLogComposer(Context context, TransferListener callback) {
        this(context, context.getContentResolver(), callback);
    }

    private final boolean openCallLog() {
        // Runtime permission checks exist only from API 23. Below that, permissions are granted at
        // install, so the check is skipped.
        int sdkVersion = Build.VERSION.SDK_INT;
        // Any result other than granted (0) ends the run with code 1001 before any query.
        if (sdkVersion >= 23 &&
            this.context.checkSelfPermission("android.permission.READ_CALL_LOG") != 0) {
            Logger.LoggerCompanion loggerCompanion = Logger.companion;
            String TAG = CallLogComposer.TAG;
            Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
            loggerCompanion.logDebugWithTag(TAG, PermissionDeniedLog.INSTANCE);
            
            callback.onProgress(1001);
            return false;
        }

        // Voice mail entries (type 4) are left out
        String[] selectionArgs = new String[]{"4"};
        String selection = "NOT (type=?)";
        // A null projection returns all columns, so the four needed ones are looked up by name
        // below. The sort order is left to the provider.
        cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, selection, selectionArgs, null);

        if (cursor == null) {
            Logger.LoggerCompanion logger = Logger.companion;
            String tag = TAG;
            Intrinsics.checkNotNullExpressionValue(tag, "TAG");
            logger.logDebugWithTag(tag, QueryFailedLog.INSTANCE);

            callback.onProgress(1002);
            return false;
        }

        // getColumnIndex returns -1 for a column the cursor lacks, and the check below turns that
        // into code 1003.
        this.numberColumn = cursor.getColumnIndex("number");

        this.dateColumn = cursor.getColumnIndex("date");

        this.durationColumn = cursor.getColumnIndex("duration");

        this.typeColumn = cursor.getColumnIndex("type");

        boolean valid = this.numberColumn >= 0 && this.dateColumn >= 0 &&
            this.durationColumn >= 0 && this.typeColumn >= 0;

        if (!valid) {
            Logger.LoggerCompanion logger = Logger.companion;
            String tag = TAG;
            Intrinsics.checkNotNullExpressionValue(tag, "TAG");
            logger.logDebugWithTag(tag, NoDataLog.INSTANCE);
            callback.onProgress(1003);
        }
        return valid;
    }

    private final boolean readCallLog() {
        // Guards against being called without a successful openCallLog, and reports code 1004.
        if (cursor == null) {
            Logger.LoggerCompanion logger = Logger.companion;
            String tag = TAG;
            Intrinsics.checkNotNullExpressionValue(tag, "TAG");
            logger.logDebugWithTag(tag, CursorNullLog.INSTANCE);

            callback.onProgress(1004);
            return false;
        }

        // The list is created before iterating, so an empty cursor still yields an empty list, and
        // compose writes an empty JSON array with count 0.
        callLogList = new ArrayList();
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Checked once per row, before the row is read. Returning from inside the try
                    // still runs the finally that closes the cursor, and compose then stops
                    // quietly because it got false.
                    if (canceled) {
                        Logger.LoggerCompanion logger = Logger.companion;
                        logger.logDebug(CanceledLog.INSTANCE);

                        callback.onProgress(9902);
                        return false;
                    }

                    int callType = cursor.getInt(typeColumn);

                    CallLogEntry entry = new CallLogEntry();

                    String number = cursor.getString(numberColumn);
                    // A row with a null number makes this check throw. The exception leaves
                    // compose after finally has closed the cursor.
                    Intrinsics.checkNotNullExpressionValue(number, "cursor!!.getString(numberColumn)");
                    entry.setNumber(number);

                    long date = cursor.getLong(dateColumn);
                    entry.setDate(date);

                    long duration = cursor.getLong(durationColumn);
                    entry.setDuration(duration);

                    entry.setType(callType);

                    if (callLogList != null) {
                        callLogList.add(entry);
                    }

                    // Example: three rows give three passes. moveToNext fails after the third row,
                    // and the loop ends with three entries.
                    if (!cursor.moveToNext()) {
                        break;
                    }
                } while (true);
            }
            return true;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes data to outputPath through a buffered writer in the platform default charset,
     * replacing any existing file. It returns true only after the write and all three closes
     * succeed.
     */
    private final boolean writeToFile(String data) {
        try {
            FileOutputStream fileOutputStream = null;
            OutputStreamWriter outputStreamWriter = null;
            BufferedWriter bufferedWriter = null;

            try {
                // Each stream is kept in its own variable so that the catch blocks can close
                // whichever ones were created before a failure.
                fileOutputStream = new FileOutputStream(outputPath);
                outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                bufferedWriter = new BufferedWriter(outputStreamWriter);

                bufferedWriter.write(data);
                Logger.LoggerCompanion logger = Logger.companion;
                String tag = TAG;
                Intrinsics.checkNotNullExpressionValue(tag, "TAG");
                logger.logDebugWithTag(tag, WriteSuccessLog.INSTANCE);
            } catch (IOException e) {
                Logger.LoggerCompanion logger = Logger.companion;
                String tag = TAG;
                Intrinsics.checkNotNullExpressionValue(tag, "TAG");
                logger.logDebugWithTag(tag, WriteFailedLog.INSTANCE);
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (fileOutputStream == null) {
                    return false;
                }
                fileOutputStream.close();
                return false;
            } catch (Throwable th) {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                throw th;
            }
            // Closing the buffered writer first flushes its buffer, so the data reaches the file
            // here, before the outer streams are closed.
            bufferedWriter.close();
            outputStreamWriter.close();
            fileOutputStream.close();
            return true;
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions, such as an IOException from a close, leave this
            // method unwrapped and without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only sets the flag. A running compose notices it at the next row, or at the check before
     * writing.
     */
    public final void cancel() {
        canceled = true;
    }

    /**
     * Runs the whole backup: open, read, serialize, write, report. Example: a log of five calls,
     * one of them type 4, gives a file of four entries and onEntry(outputPath, 4).
     */
    public final void compose() {
        if (!openCallLog()) return;
        if (!readCallLog()) return;

        // Pretty printing puts each entry and each key on its own indented line in the output
        // file.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String json;
        try {
            json = gson.toJson(callLogList);
            Intrinsics.checkNotNullExpressionValue(json, "{\n            gson.toJso\u2026outputDataList)\n        }");
        } catch (Exception e) {
            Logger.LoggerCompanion logger = Logger.companion;
            String tag = TAG;
            Intrinsics.checkNotNullExpressionValue(tag, "TAG");
            logger.logErrorWithThrowable(tag, e, GsonToJsonErrorLog.INSTANCE);

            callback.onProgress(1005);
            return;
        }

        // A cancel that arrives during serialization still stops the run before any file is
        // opened.
        if (canceled) {
            callback.onProgress(9902);
            return;
        }

        if (!writeToFile(json)) {
            // If the cancel flag is set by the time the write has failed, 9902 is reported instead
            // of 1006.
            if (canceled) {
                callback.onProgress(9902);
            } else {
                callback.onProgress(1006);
            }
            return;
        }

        TransferListener transferListener = callback;
        String filePath = outputPath;
        ArrayList arrayList = callLogList;
        // Not null here, because readCallLog assigned the list before it returned true.
        Intrinsics.checkNotNull(arrayList);
        int count = arrayList.size();
        transferListener.onEntry(filePath, count);
    }

    /**
     * Must be called before compose. The path is used as given when the output file is opened.
     */
    public final void setOutputPath(String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "path");
        outputPath = filePath;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged.
        // The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
