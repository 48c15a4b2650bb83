/*
 * Serves as the shared base for handlers that answer one HTTP API call on an embedded NanoHTTPD
 * server. It holds per-request state that the server and subclasses read back: the response
 * status, a numeric status code, English and Japanese error texts, progress counters, a request
 * id, and finished, cancelled and file-present flags. handleApi attaches the ProgressListener and
 * delegates to createResponse, which subclasses override. handleUploadRequest streams an
 * octet-stream body to a file through saveStreamToFile and reports progress as bytes arrive.
 * Errors go through reportError, which records the code and forwards it to the listener; cancel
 * sets a flag that the copy loop and both response builders check.
 */
package app.api;

import fi.iki.elonen.NanoHTTPD;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;

import android.accounts.Account;
import android.content.Context;

import app.backup.request.DataCategory;
import app.backup.request.ErrorMessages;
import app.backup.request.TransferError;
import app.progress.ProgressListener;
import app.util.Logger;
import app.util.MigrationSettings;
import jp.norvemex.mb.datamigration.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiHandlerクラス
 * 各APIに対する処理を行うクラス
 */
public abstract class ApiHandler {

    /** ステータスコード */
    private int statusCode;
    /** エラーメッセージ */
    private String errorMessage = "";
    /** 日本語エラーメッセージ */
    private String localizedErrorMessage = "";

    /**
     * Upload percentage set by notifyProgress; it is separate from progressPercent, which
     * subclasses set for their own processing stage.
     */
    private long transferPercent;
    private long progressPercent;
    private long totalBytes;
    /**
     * Bytes copied so far, updated by notifyProgress on each pass of the upload loop.
     */
    private long bytesRead;
    /**
     * Set by subclasses through setHasFile, typically after checking whether their target file
     * exists on disk.
     */
    private boolean hasFile;
    /**
     * Receives progress, content-length and status callbacks; it stays null until handleApi,
     * attachListener or setListener runs, so every use checks it first.
     */
    private ProgressListener listener;
    /**
     * Null until a response or error status is chosen; cancel treats null as "no result yet", and
     * getResponseCodeNumber maps it to 0.
     */
    private NanoHTTPD.Response.Status responseCode;
    private boolean finished;
    /**
     * Set only by cancel and read by the copy loop and both response builders; nothing here clears
     * it, so it holds for the rest of the handler's life.
     */
    private boolean cancelled;
    /**
     * Echoed as "id" in successful JSON replies.
     */
    private String requestId = "";
    private long processedBytes;

    private int retryAttempt;
    private int timeoutSeconds;
    private boolean available;
    private final Context context;
    private DataCategory fileCategory = DataCategory.NONE;
    private String platform = "Android";
    private String responseMessage = "";

    /**
     * コンストラクタ
     */
    public ApiHandler(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    protected final void attachListener(ProgressListener progressListener) {
        this.listener = progressListener;
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * Base flow: remember the listener, then build the reply from the body stream. Subclasses that
     * override this can call it just to attach the listener.
     */
    public NanoHTTPD.Response handleApi(NanoHTTPD.IHTTPSession httpSession, ProgressListener progressListener) throws InterruptedException, JSONException {
        Intrinsics.checkNotNullParameter(httpSession, "session");
        Intrinsics.checkNotNullParameter(progressListener, "listener");
        Logger.companion.logDebug(new Function0<String>() {
            @Override
            public final String invoke() {
                return "base handleApi()";
            }
        });
        attachListener(progressListener);
        InputStream inputStream = httpSession.getInputStream();
        Intrinsics.checkNotNullExpressionValue(inputStream, "session.inputStream");
        return createResponse(inputStream);
    }

    public final boolean isFileReady() {
        return this.hasFile;
    }

    public boolean isAvailableFlag() {
        return this.available;
    }

    /**
     * Builds the default JSON reply. After a cancel it is INTERNAL_ERROR with only a message;
     * otherwise it is OK with the request id. The stream is not read here, so the body stays
     * available to a caller that reads it afterward.
     */
    public NanoHTTPD.Response createResponse(InputStream inputStream) throws InterruptedException, JSONException {
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        Logger.companion.logDebug(new Function0<String>() {
            @Override
            public final String invoke() {
                return "Base createResponse()";
            }
        });
        String message;
        JSONObject msgJson = new JSONObject();
        if (this.cancelled) {
            this.responseCode = NanoHTTPD.Response.Status.INTERNAL_ERROR;
            message = "Error : canceled by user operation";
        } else {
            this.responseCode = NanoHTTPD.Response.Status.OK;
            msgJson.put("id", this.requestId);
            message = "Default response message";
        }
        msgJson.put("message", message);
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(this.responseCode, "application/json", msgJson.toString());
        Intrinsics.checkNotNullExpressionValue(response, "newFixedLengthResponse(r…JSON, msgJson.toString())");
        return response;
    }

    /**
     * Only an octet-stream body with a content-length header is saved to the file, and a save that
     * fails or ends early gives INTERNAL_ERROR. A JSON body is
     * read and logged but not saved, and any other type gives INTERNAL_ERROR. A cancel seen after
     * the branch overrides its result.
     */
    public NanoHTTPD.Response handleUploadRequest(final NanoHTTPD.IHTTPSession httpSession, final File file) throws JSONException {
        Intrinsics.checkNotNullParameter(httpSession, "session");
        Intrinsics.checkNotNullParameter(file, "file");
        final String contentLength = httpSession.getHeaders().get("content-length");
        final String contentType = httpSession.getHeaders().get("content-type");
        JSONObject msgJson = new JSONObject();
        try {
            Logger.companion.logDebug(new Function0<String>() {
                @Override
                public final String invoke() {
                    return "saveDataToFile with contentLength[" + contentLength + "] type:[" + contentType + "] File[" + file.getPath() + "]";
                }
            });
            // A missing content-length or content-type fails this test. A JSON type then takes the
            // next branch, and anything else falls through to the error branch.
            if (contentLength != null && contentType != null && Intrinsics.areEqual(contentType, "application/octet-stream")) {
                // Parent directories are created first so that createNewFile does not fail on a
                // fresh path.
                if (!file.exists()) {
                    new File(file.getParent()).mkdirs();
                    file.createNewFile();
                }
                Logger.companion.logDebug(new Function0<String>() {
                    @Override
                    public final String invoke() {
                        return "check session info : header[" + httpSession.getHeaders() + "]";
                    }
                });
                // An empty path means failure or cancel. For example, a body that ends early makes
                // saveStreamToFile delete the file, unless files are kept, and return "", giving
                // INTERNAL_ERROR.
                final boolean saved = saveStreamToFile(httpSession, Long.parseLong(contentLength), file).length() > 0;
                Logger.companion.logDebug(new Function0<String>() {
                    @Override
                    public final String invoke() {
                        return "Uploaded file saved to : " + file.getPath();
                    }
                });
                this.responseCode = saved ? NanoHTTPD.Response.Status.OK : NanoHTTPD.Response.Status.INTERNAL_ERROR;
                msgJson.put("id", this.requestId);
                msgJson.put("message", saved ? "Get upload data to File[" + file.getPath() + ']' : "Error : failed to save file [" + file.getPath() + ']');
            } else if (Intrinsics.areEqual(contentType, "application/json")) {
                final String jsonData = readStreamAsString(httpSession.getInputStream());
                Logger.companion.logDebug(new Function0<String>() {
                    @Override
                    public final String invoke() {
                        return "Invalid file reading by receiving json data :" + jsonData;
                    }
                });
            } else {
                this.responseCode = NanoHTTPD.Response.Status.INTERNAL_ERROR;
                msgJson.put("message", "Error : unknown content-type [" + contentType + ']');
            }
            if (this.cancelled) {
                this.responseCode = NanoHTTPD.Response.Status.INTERNAL_ERROR;
                msgJson.put("message", "Error : canceled by user operation");
            }
        } catch (Exception e) {
            this.responseCode = NanoHTTPD.Response.Status.INTERNAL_ERROR;
            msgJson.put("message", "Error : unknown content-type [" + contentType + ']');
        }
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(this.responseCode, "application/json", msgJson.toString());
        Intrinsics.checkNotNullExpressionValue(response, "newFixedLengthResponse(r…JSON, msgJson.toString())");
        return response;
    }

    /**
     * Copies exactly contentLength bytes from the session body into file, in chunks of at most 512
     * KiB. It returns the file path on success, or an empty string on early end, I/O failure or
     * cancel. Each pass writes the previous chunk before reading the next, so the first pass
     * writes zero bytes. For contentLength 1,048,576 it reads 524,288, then 524,288, then makes a
     * zero-length read that ends the loop at progress 100. With contentLength 0 the loop never
     * runs, and the path of the empty file is returned.
     */
    private final String saveStreamToFile(NanoHTTPD.IHTTPSession httpSession, final long contentLength, final File file) {
        // Ref holders let the logging callbacks read values that change after the callbacks are
        // created.
        final Ref.ObjectRef<String> outputPath = new Ref.ObjectRef<>();
        outputPath.element = "";
        InputStream inputStream = httpSession.getInputStream();
        byte[] buffer = new byte[524288];
        final Ref.LongRef readBytes = new Ref.LongRef();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            int readCount = 0;
            while (readBytes.element < contentLength && readCount != -1 && !this.cancelled) {
                fileOutputStream.write(buffer, 0, readCount);
                long total = readBytes.element + readCount;
                readBytes.element = total;
                long remaining = contentLength - total;
                // The read is capped at the bytes still expected, so nothing past contentLength is
                // consumed. The Integer.MAX_VALUE test keeps the int cast from overflowing on very
                // large remainders.
                readCount = inputStream.read(buffer, 0, remaining > ((long) Integer.MAX_VALUE) ? 524288 : Math.min((int) remaining, 524288));
                // The percentage uses bytes already written, so 524,288 of 1,048,576 gives 50.
                // contentLength is above zero whenever the loop runs, so the division is always
                // defined.
                notifyProgress((100 * readBytes.element) / contentLength, readBytes.element, contentLength);
            }
            // A stream that ends before contentLength bytes is a failed upload.
            if (readCount == -1) {
                throw new EOFException("upload ended at " + readBytes.element + " of " + contentLength + " bytes");
            }
            String path = file.getPath();
            Intrinsics.checkNotNullExpressionValue(path, "outputFile.path");
            outputPath.element = path;
        } catch (final Exception e) {
            Logger.companion.logError(new Function0<String>() {
                @Override
                public final String invoke() {
                    return "failed to load file : " + e;
                }
            });
            Logger.companion.logDebug(new Function0<String>() {
                @Override
                public final String invoke() {
                    return "delete backup file:" + file.getPath() + " keepFiles:" + MigrationSettings.companion.isFilesKept(getContext());
                }
            });
            // The partial file is removed unless the migration settings ask to keep files.
            if (!MigrationSettings.companion.isFilesKept(this.context)) {
                file.delete();
            }
            // Status 503 goes to the listener with both error texts set.
            reportErrorWithMessages(503, "failed to load file : " + e, "ファイルの読み込みに失敗しました : " + e);
            outputPath.element = "";
        } finally {
            // Flush and close run on every path. A failed close is only printed, so it does not
            // change the result.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            Logger.companion.logDebug(new Function0<String>() {
                @Override
                public final String invoke() {
                    return "out data to " + outputPath.element + " [read:" + readBytes.element + "/contentLength:" + contentLength + "]";
                }
            });
        }
        // A cancel stops the loop without an exception, so the path was already set above. It is
        // thrown away here, the file is deleted unless kept, and status 9902 is reported.
        if (!this.cancelled) {
            return outputPath.element;
        }
        Logger.companion.logDebug(new Function0<String>() {
            @Override
            public final String invoke() {
                return "delete backup file:" + file.getPath() + " keepFiles:" + MigrationSettings.companion.isFilesKept(getContext());
            }
        });
        if (!MigrationSettings.companion.isFilesKept(this.context)) {
            file.delete();
        }
        reportError(9902);
        return "";
    }

    /**
     * Reads the whole body as UTF-8 and joins its lines with no separator, because readLines drops
     * line breaks; a null stream gives "". A read failure reports 501 and any other exception
     * reports 503, and both return "". The stream is closed on every path.
     */
    private final String readStreamAsString(InputStream inputStream) throws IOException {
        String emptyResult = "";
        if (inputStream == null) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            Iterator<String> it = TextStreamsKt.readLines(bufferedReader).iterator();
            while (it.hasNext()) {
                sb.append(it.next());
            }
            String result = sb.toString();
            Intrinsics.checkNotNullExpressionValue(result, "sb.toString()");
            return result;
        } catch (IOException e) {
            reportError(501);
            return emptyResult;
        } catch (Exception e) {
            reportError(503);
            return emptyResult;
        } finally {
            inputStream.close();
        }
    }

    /**
     * Records the byte count and percentage, then forwards both with the total to the listener if
     * one is attached.
     */
    public final void notifyProgress(long percent, long bytes, long total) {
        this.bytesRead = bytes;
        this.transferPercent = percent;
        if (this.listener != null) {
            ProgressListener progressListener = this.listener;
            Intrinsics.checkNotNull(progressListener);
            progressListener.onProgress(percent, bytes, total);
        }
    }

    public final long getTransferPercent() {
        return this.transferPercent;
    }

    /**
     * Sends a value through onContentLength. In this code's subclass it carries progress
     * percentages, and -1 on failure.
     */
    protected final void notifyListenerProgress(long value) {
        if (this.listener != null) {
            ProgressListener progressListener = this.listener;
            Intrinsics.checkNotNull(progressListener);
            progressListener.onContentLength(value);
        }
    }

    /**
     * Stores the code as the status code and passes it to the listener's onStatus.
     */
    protected final void reportError(int errorCode) {
        this.statusCode = errorCode;
        if (this.listener != null) {
            ProgressListener progressListener = this.listener;
            Intrinsics.checkNotNull(progressListener);
            progressListener.onStatus(errorCode);
        }
    }

    /**
     * Sets the response status and code, then derives both texts from ErrorMessages. The English
     * text comes from the error's action resource, or from a blank resource when the code is
     * unknown. The Japanese text comes from getMessageForErrorOrDefault. Code 0 is recorded but
     * not sent to the listener.
     */
    public void applyError(NanoHTTPD.Response.Status status, int errorCode) {
        Intrinsics.checkNotNullParameter(status, "responseCode");
        this.responseCode = status;
        this.statusCode = errorCode;
        TransferError transferErrorFromCode = ErrorMessages.fromCode(errorCode);
        String string = this.context.getString(transferErrorFromCode != null ? transferErrorFromCode.getActionResId() : R.string.error_text_blank);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(error?….string.error_text_blank)");
        this.errorMessage = string;
        this.localizedErrorMessage = ErrorMessages.getMessageForErrorOrDefault(this.context, ErrorMessages.fromCode(errorCode));
        if (errorCode != 0) {
            reportError(errorCode);
        }
    }

    /**
     * Unlike applyError, this takes both texts directly from the caller instead of looking them
     * up.
     */
    protected final void reportErrorWithMessages(int errorCode, String errorMsg, String japaneseErrorMsg) {
        Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
        Intrinsics.checkNotNullParameter(japaneseErrorMsg, "japaneseErrorMsg");
        this.errorMessage = errorMsg;
        this.localizedErrorMessage = japaneseErrorMsg;
        reportError(errorCode);
    }

    /**
     * Reports 9902 only when no response status has been chosen yet, then raises the flag that
     * stops uploads and marks replies as errors.
     */
    public void cancel() {
        if (this.responseCode == null) {
            reportError(9902);
        }
        this.cancelled = true;
    }

    public final void setTimeoutSeconds(int seconds) {
        this.timeoutSeconds = seconds;
    }

    public final void setApiType(DataCategory dataCategory) {
        Intrinsics.checkNotNullParameter(dataCategory, "<set-?>");
        this.fileCategory = dataCategory;
    }

    public final long getTotalBytes() {
        return this.totalBytes;
    }

    protected final void setProgressPercent(long percent) {
        this.progressPercent = percent;
    }

    public void onSessionStart() {
    }

    public final String getPlatform() {
        return this.platform;
    }

    public final void setPlatform(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.platform = str;
    }

    public void onAccountChecked(boolean z, Account account) {
    }

    /**
     * Returns the same flag as isFileReady, for subclass use.
     */
    protected final boolean isFileAvailable() {
        return this.hasFile;
    }

    /**
     * Returns the same flag as isFinished, for subclass use.
     */
    protected final boolean isCompleted() {
        return this.finished;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    protected final boolean isCancelled() {
        return this.cancelled;
    }

    public final void setTotalBytes(long total) {
        this.totalBytes = total;
    }

    protected final void setFinished(boolean z) {
        this.finished = z;
    }

    public final void setListener(ProgressListener progressListener) {
        Intrinsics.checkNotNullParameter(progressListener, "listener");
        this.listener = progressListener;
    }

    protected final ProgressListener getListener() {
        return this.listener;
    }

    protected final void setHasFile(boolean z) {
        this.hasFile = z;
    }

    protected final long getProgressValue() {
        return this.progressPercent;
    }

    public final long getProgressPercent() {
        return this.progressPercent;
    }

    public final void setProcessedBytes(long bytes) {
        this.processedBytes = bytes;
    }

    public final long getProcessedBytes() {
        return this.processedBytes;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final void setRequestId(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.requestId = str;
    }

    public final void setRetryAttempt(int attempt) {
        this.retryAttempt = attempt;
    }

    public void setAvailable(boolean z) {
        this.available = z;
    }

    /**
     * Accepts every stream by default.
     */
    public boolean acceptsInput(InputStream inputStream) {
        Intrinsics.checkNotNullParameter(inputStream, "inputStream");
        return true;
    }

    public final void setStatusCode(int code) {
        this.statusCode = code;
    }

    public final void setErrorMessage(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.errorMessage = str;
    }

    public final void setLocalizedErrorMessage(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.localizedErrorMessage = str;
    }

    public final long getBytesRead() {
        return this.bytesRead;
    }

    protected final long getCurrentBytes() {
        return this.bytesRead;
    }

    protected final void setBytesRead(long bytes) {
        this.bytesRead = bytes;
    }

    public final DataCategory getApiType() {
        return this.fileCategory;
    }

    public final void setResponseMessage(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.responseMessage = str;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final String getLocalizedErrorMessage() {
        return this.localizedErrorMessage;
    }

    protected final NanoHTTPD.Response.Status getResponseCode() {
        return this.responseCode;
    }

    protected final void setResponseCode(NanoHTTPD.Response.Status status) {
        this.responseCode = status;
    }

    /**
     * Gives the numeric HTTP status of the chosen response, or 0 when none is set.
     */
    public final int getResponseCodeNumber() {
        if (this.responseCode != null) {
            return this.responseCode.getRequestStatus();
        }
        return 0;
    }
}
