/*
 * Handles the call-log API in two steps: handleApi saves the uploaded body as call_log.json in the
 * app's files directory, and onSessionStart later opens that file with CallLogParser and restores
 * its entries. Parser callbacks drive all later state. onProgress turns processed bytes into a
 * percentage, onCompleted checks that every expected byte was handled, and onStateChanged records
 * failures using texts from a local code-to-string map. Both end paths mark the handler finished,
 * delete the file unless settings keep it, and push a final value to the listener through
 * notifyListenerProgress.
 */
package app.api;

import fi.iki.elonen.NanoHTTPD;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import app.backup.request.CompletionCallback;
import app.backup.request.DataCategory;
import app.backup.request.ErrorMessages;
import app.progress.ProgressListener;
import app.util.Logger;
import app.util.MigrationSettings;
import jp.norvemex.mb.datamigration.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import calllog.CallLogParser;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.Map;

import org.json.JSONException;

/**
 * CallLogApiHandler
 * 通話履歴のインポート処理を行うハンドラ
 */
public final class CallLogApiHandler extends ApiHandler {

    public static final Companion Companion = new Companion(null);
    /**
     * Parser callbacks that update this handler's progress, status and finished flag.
     */
    private final CompletionCallback parserListener;
    private String callLogPath;
    private CallLogParser parser;
    private static final String tag = CallLogApiHandler.class.getSimpleName();
    /**
     * Maps parser error codes to English string resources. Code 1099 is also raised by onCompleted
     * when bytes are missing.
     */
    private static final Map<Integer, Integer> errorMessages = MapsKt.mapOf(
            TuplesKt.to(1011, R.string.error_call_log_process_data),
            TuplesKt.to(1012, R.string.error_call_log_nosdcard),
            TuplesKt.to(1013, R.string.error_call_log_unsupported_os),
            TuplesKt.to(1014, R.string.calllog_error_openfile),
            TuplesKt.to(1015, R.string.calllog_error_readfile),
            TuplesKt.to(1016, R.string.calllog_error_contentprovider),
            TuplesKt.to(1099, R.string.error_call_log_unknown)
    );

    public CallLogApiHandler(final Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        // The path is fixed per context, so the upload and the later parse use the same file.
        this.callLogPath = context.getFilesDir().getPath() + File.separator + "call_log.json";

        this.parserListener = new CompletionCallback() {
            @Override
            public void onStateChanged(final int errorCode) {
                final Logger.LoggerCompanion loggerCompanion = Logger.companion;
                final String TAG = CallLogApiHandler.getTag();
                Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
                loggerCompanion.logDebugWithTag(TAG, new Function0<String>() {

                    @Override
                    public final String invoke() {
                        return "Parsing call log occurred error by errorCode : " + errorCode;
                    }
                });
                // The status is set before the text lookup and set again by reportError below.
                // Codes missing from the map keep whatever texts were set earlier.
                CallLogApiHandler.this.setStatusCode(errorCode);
                if (CallLogApiHandler.getErrorMessages().containsKey(errorCode)) {
                    String string = context.getResources().getString(CallLogApiHandler.getErrorMessages().get(errorCode).intValue());
                    Intrinsics.checkNotNullExpressionValue(string, "context.resources.getString(errorMap[errorCode]!!)");
                    CallLogApiHandler.this.setErrorMessage(string);

                    CallLogApiHandler.this.setLocalizedErrorMessage(ErrorMessages.getMessageForErrorOrDefault(context,
                            ErrorMessages.fromCode(errorCode)));
                }
                // -1 marks failure both in progressPercent and in the value sent to the listener.
                CallLogApiHandler.this.setProgressPercent(-1L);
                CallLogApiHandler.this.setFinished(true);
                CallLogApiHandler.cleanupTempFile(CallLogApiHandler.this);
                CallLogApiHandler.this.notifyListenerProgress(-1L);
                CallLogApiHandler.this.reportError(errorCode);
            }

            @Override
            public void onProgress(final long bytes) {
                CallLogApiHandler.this.setProcessedBytes(bytes);
                // With totalBytes 2000 and bytes 500 this gives 25. A totalBytes of zero or less
                // gives 0 instead of dividing.
                CallLogApiHandler.this.setProgressPercent(CallLogApiHandler.this.getTotalBytes() > 0 ? (long) ((bytes * 100) / CallLogApiHandler.this.getTotalBytes()) : 0L);

                final Logger.LoggerCompanion loggerCompanion = Logger.companion;
                final String TAG2 = CallLogApiHandler.getTag();
                Intrinsics.checkNotNullExpressionValue(TAG2, "TAG");
                loggerCompanion.logDebugWithTag(TAG2, new Function0<String>() {

                    @Override
                    public final String invoke() {
                        return "Parsing call log progress : " + bytes + " / " + CallLogApiHandler.this.getTotalBytes();
                    }
                });
                // 100 is held back as 99 until the handler is finished, so the listener sees 100
                // only through the completion path.
                if (CallLogApiHandler.this.getProgressValue() == 100L && !CallLogApiHandler.this.isCompleted()) {
                    CallLogApiHandler.this.setProgressPercent(99L);
                }
                CallLogApiHandler.this.notifyListenerProgress(CallLogApiHandler.this.getProgressValue());
            }

            @Override
            public void onCompleted(final boolean isParsing, final long bytes) {
                // bytes is added to what was already processed. For example, 1800 + 100 below a
                // total of 2000 is treated as failure 1099.
                if (CallLogApiHandler.this.getProcessedBytes() + bytes < CallLogApiHandler.this.getTotalBytes()) {
                    onStateChanged(1099);
                } else {
                    final Logger.LoggerCompanion loggerCompanion = Logger.companion;
                    final String TAG3 = CallLogApiHandler.getTag();
                    Intrinsics.checkNotNullExpressionValue(TAG3, "TAG");
                    loggerCompanion.logDebugWithTag(TAG3, new Function0<String>() {

                        @Override
                        public final String invoke() {
                            return "Parsing call log is completed";
                        }
                    });
                    CallLogApiHandler.this.setFinished(true);
                    CallLogApiHandler.cleanupTempFile(CallLogApiHandler.this);
                    CallLogApiHandler.this.setProgressPercent(100L);
                    // The final 100 is sent from the main looper after 500 ms, not at once.
                    new Handler(context.getMainLooper()).postDelayed(() -> notifyCurrentProgress(CallLogApiHandler.this), 500L);
                }
            }

            private static final void notifyCurrentProgress(CallLogApiHandler handler) {
                Intrinsics.checkNotNullParameter(handler, "this$0");
                handler.notifyListenerProgress(handler.getProgressValue());
            }
        };
        // Tags this handler with the call-log category for callers that read getApiType.
        setApiType(DataCategory.CALL_LOG);
    }

    public static final String getTag() {
        return tag;
    }

    public static final Map<Integer, Integer> getErrorMessages() {
        return errorMessages;
    }

    public final String getCallLogPath() {
        return this.callLogPath;
    }

    /**
     * セッション開始時に呼ばれ、通話履歴のインポート処理を開始する
     */
    @Override
    public void onSessionStart() {
        startParsing(this.callLogPath);
    }

    @Override
    public void cancel() {
        // Only the parser is told. super.cancel() is not called, so isCancelled() stays false and
        // no 9902 is reported here.
        CallLogParser callLogParser = this.parser;
        if (callLogParser != null) {
            callLogParser.cancel();
        }
    }

    @Override
    public void applyError(NanoHTTPD.Response.Status status, int errorCode) {
        Intrinsics.checkNotNullParameter(status, "responseCode");
        super.applyError(status, errorCode);
        // hasFile is refreshed from disk, because the callbacks may already have deleted the file.
        setHasFile(new File(this.callLogPath).exists());
    }

    @Override
    public NanoHTTPD.Response handleApi(NanoHTTPD.IHTTPSession httpSession, ProgressListener progressListener) throws InterruptedException, JSONException {
        NanoHTTPD.Response uploadResponse;

        Intrinsics.checkNotNullParameter(httpSession, "session");
        Intrinsics.checkNotNullParameter(progressListener, "listener");
        // The base call is used to attach the listener; its reply is discarded. The base
        // createResponse does not read the body, so the upload below still receives it.
        super.handleApi(httpSession, progressListener);

        File file = new File(this.callLogPath);
        uploadResponse = handleUploadRequest(httpSession, file);

        // hasFile reflects the file on disk; a failed upload may have deleted it.
        setHasFile(file.exists());

        return uploadResponse;
    }

    /**
     * Parserを実行する
     * @param callLogPath インポートするファイルのパス
     */
    private final void startParsing(final String callLogPath) {
        // A new parser is made each session. restoreCallLog runs only if open succeeds; otherwise
        // nothing further happens here.
        this.parser = new CallLogParser(getContext(), this.parserListener);
        Intrinsics.checkNotNull(this.parser);
        boolean blnOpen = this.parser.open(callLogPath);
        if (blnOpen) {
            CallLogParser callLogParser = this.parser;
            Intrinsics.checkNotNull(callLogParser);
            callLogParser.restoreCallLog();
        }
    }

    private final void deleteCallLogFile() {
        File file = new File(this.callLogPath);
        if (!file.exists()) {
            return;
        }
        // Settings can ask to keep the file, in which case it is left in place.
        if (MigrationSettings.companion.isFilesKept(getContext())) {
            return;
        }
        file.delete();
    }

    /**
     * 通話履歴の一時ファイルを削除する
     * @param callLogApiHandler CallLogApiHandlerインスタンス
     */
    public static final void cleanupTempFile(CallLogApiHandler callLogApiHandler) {
        // Static entry used by the callbacks to delete the temporary file.
        callLogApiHandler.deleteCallLogFile();
    }

    /**
     * Companionオブジェクト
     * CallLogApiHandlerのコンパニオンオブジェクト
     */
    public static final class Companion {
        private Companion() {}
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
