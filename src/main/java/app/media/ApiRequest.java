/*
 * Base for one HTTP call to a peer at destAddr on port 40080, under the path /v1/api plus an
 * optional id, with the token sent as a header. Subclasses supply createRequest, usually via
 * createGetRequest (using getQueryParams) or createPostRequest, which wraps createBody in a
 * ProgressRequestBody so that written bytes reach notifyProgress and the ProgressListener. execute
 * runs the call synchronously and stores the Response and its status code. On an exception it
 * fills errorCode, errorMessage and errorDetail from string resources and ErrorMessages.
 * createErrorResponse builds a local JSON response without any network call, and cancel aborts the
 * live Call and sets a flag that createMultipartBody checks before each file.
 */
package app.media;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.text.TextUtils;

import app.backup.request.DataCategory;
import app.backup.request.ErrorMessages;
import app.backup.request.TransferError;
import app.progress.ProgressListener;
import app.transfer.MediaPathFinder;
import app.util.Logger;
import app.util.MigrationSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest {
    /**
     * Static and taken from ApiRequest.class, so every subclass logs under the same tag.
     */
    private static final String logTag;
    private final String api;
    private final String destAddr;
    private final String token;
    /**
     * Set by cancel and never cleared in this class; createMultipartBody skips every remaining
     * file once it is true.
     */
    private boolean canceled;
    /**
     * The most recent OkHttp Call, kept so cancel can abort it; null until execute has run.
     */
    private Call call;
    private final Context context;
    /**
     * Zero means no error recorded yet; createErrorResponse fills the error fields only while it
     * is still zero.
     */
    private int errorCode;
    /**
     * True only while execute is running; the finally block clears it even after an exception.
     */
    private boolean executing;
    /**
     * Set to -1 when execute fails or gets no response.
     */
    private int responseCode;
    private Response response;
    private ProgressListener progressListener;
    /**
     * notifyProgress stores the uploaded byte count here, while progressTotal gets the percentage.
     */
    private long progress;
    private long progressTotal;
    private long uploadedBytes;
    /**
     * The POST body length, captured when the request is built and passed to the listener with
     * each progress report.
     */
    private long requestLength;
    private DataCategory connectionType;
    private String errorMessage;
    /**
     * Used when a request file is missing; defaults to 9901.
     */
    private int fallbackErrorCode;
    /**
     * Appended to the URL path; GET requests leave it out when it is 0, but POST requests always
     * include it.
     */
    private final int apiId;
    private int protocolVersion;
    private String label;
    private String query;
    private String errorDetail;
    private String platform;
    public static final Companion Companion;


    static {
        Companion = new Companion(null);
        logTag = ApiRequest.class.getSimpleName();
    }

    /**
     * Stores the identity fields and starts with empty label and error texts, connection type
     * NONE, fallback code 9901, platform "Android" and protocol version 1.
     */
    public ApiRequest(Context context, String destAddr, String api, String token, int apiId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(destAddr, "destAddr");
        Intrinsics.checkNotNullParameter(api, "api");
        Intrinsics.checkNotNullParameter(token, "token");
        this.destAddr = destAddr;
        this.api = api;
        this.token = token;
        this.apiId = apiId;
        this.context = context;
        this.query = "";
        this.connectionType = DataCategory.NONE;
        this.label = "";
        this.errorMessage = "";
        this.errorDetail = "";
        this.fallbackErrorCode = 9901;
        this.platform = "Android";
        this.protocolVersion = 1;
    }

    public final int getApiId() {
        return this.apiId;
    }

    public final String getToken() {
        return this.token;
    }

    /**
     * Stores both values before notifying, so a listener that calls getProgress already sees the
     * new count; with no listener set, only the fields change.
     */
    private final void notifyProgress(long total, long progress) {
        this.progressTotal = total;
        this.progress = progress;
        if(progressListener != null) {
            progressListener.onProgress(this.progressTotal, this.progress, this.requestLength);
        }
    }

    public final long getProgress() {
        return this.progress;
    }

    public final boolean isCanceled() {
        return this.canceled;
    }

    /**
     * Runs the call on the calling thread and never rethrows. The catch order matters because
     * FileNotFoundException is an IOException: a missing file gets fallbackErrorCode, other I/O
     * errors get 501 and anything else gets 503. The returned response is not cleared on failure,
     * so it keeps whatever value it had before (null on a first run).
     */
    public Response execute(String api, OkHttpClient okhttp) {
        Intrinsics.checkNotNullParameter(api, "api");
        Intrinsics.checkNotNullParameter(okhttp, "okhttp");
        this.executing = true;
        long startMS = System.currentTimeMillis();
        try {
            Request request = this.createRequest();
            call = okhttp.newCall(request);
            response = call != null ? call.execute() : null;
            // A null call or response is recorded as -1.
            responseCode = response != null ? response.code() : -1;
        } catch(FileNotFoundException exception) {
            Logger.companion.logErrorWithTag(logTag, new LogFileNotFound(exception));
            responseCode = -1;
            errorCode = fallbackErrorCode;
            // The message is the localized text followed by the exception details, e.g.
            // "...(FileNotFoundException:reason errorCode:9901)".
            errorMessage = context.getResources().getString(2131755211)+ "(" + exception.getClass().getSimpleName() + ":" + exception.getMessage() + " errorCode:" + errorCode + ")";
            errorDetail = ErrorMessages.getMessageForError$default(context, ErrorMessages.fromCode(errorCode), 0, 4, null);
        } catch(IOException exception) {
            Logger.companion.logErrorWithTag(logTag, new LogIOFailure(exception));
            responseCode = -1;
            errorCode = 501;
            errorMessage = context.getResources().getString(2131755207)+ "(" + exception.getClass().getSimpleName() + ":" + exception.getMessage() + " errorCode:" + errorCode + ")";
            errorDetail = ErrorMessages.getMessageForError$default(context, ErrorMessages.fromCode(errorCode), 0, 4, null);
        } catch(Exception exception) {
            Logger.companion.logErrorWithTag(logTag, new LogFailure(exception));
            responseCode = -1;
            errorCode = 503;
            errorMessage = context.getResources().getString(2131755207)+ "(" + exception.getClass().getSimpleName() + ":" + exception.getMessage() + " errorCode:" + errorCode + ")";
            errorDetail = ErrorMessages.getMessageForError$default(context, ErrorMessages.fromCode(errorCode), 0, 4, null);
        } finally {
            long endMS = System.currentTimeMillis();
            // Runs on success and failure alike, so every attempt is timed and executing never
            // stays true.
            MigrationSettings.companion.logProcessTime(context, new LogRequestTime(api, endMS, startMS));
            executing = false;
        }
        return response;
    }

    public final void setConnectionType(DataCategory type) {
        Intrinsics.checkNotNullParameter(type, "<set-?>");
        this.connectionType = type;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final void setErrorMessage(String errorMessage) {
        Intrinsics.checkNotNullParameter(errorMessage, "<set-?>");
        this.errorMessage = errorMessage;
    }

    public final void setErrorDetail(String errorDetail) {
        Intrinsics.checkNotNullParameter(errorDetail, "<set-?>");
        this.errorDetail = errorDetail;
    }

    public final void setFallbackErrorCode(int fallbackErrorCode) {
        this.fallbackErrorCode = fallbackErrorCode;
    }

    public final void setLabel(String label) {
        Intrinsics.checkNotNullParameter(label, "<set-?>");
        this.label = label;
    }

    public final void setProgressListener(ProgressListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.progressListener = listener;
    }

    public final void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public final void setPlatform(String platform) {
        Intrinsics.checkNotNullParameter(platform, "<set-?>");
        this.platform = platform;
    }

    public final void setProgressTotal(long progressTotal) {
        this.progressTotal = progressTotal;
    }

    public final void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * Static bridge that lets the anonymous upload listener reach the private notifyProgress.
     */
    public static final void updateProgress(ApiRequest request, long total, long progress) {
        request.notifyProgress(total, progress);
    }

    /**
     * Records the byte count from the latest upload callback.
     */
    public static final void setUploaded(ApiRequest request, long bytes) {
        request.uploadedBytes = bytes;
    }

    /**
     * Appends the key in double quotes, percent-encoding line breaks, quotes and '='.
     */
    protected final StringBuilder appendQuotedValue(StringBuilder target, String key) {
        Intrinsics.checkNotNullParameter(target, "target");
        Intrinsics.checkNotNullParameter(key, "key");
        target.append('"');
        int length = key.length();
        for (int i = 0; i < length; ++i) {
            char c = key.charAt(i);

            // For example, the key a=b"c is written as "a%3Db%22c", and all other characters are
            // copied unchanged.
            switch (c) {
                case 10:
                    target.append("%0A");
                break;
                case 13:
                    target.append("%0D");
                break;
                case 34:
                    target.append("%22");
                break;
                case 61:
                    target.append("%3D");
                break;
                default:
                    target.append(c);
            }
        }

        target.append('"');
        return target;
    }

    /**
     * Sets the flag even when no call exists yet, so isCanceled and createMultipartBody see it
     * before execute runs.
     */
    public void cancel() {
        Call call = this.call;
        if(call != null) {
            call.cancel();
        }
        this.canceled = true;
    }

    /**
     * A text/plain placeholder body; subclasses that POST real data override it.
     */
    public RequestBody createBody() throws IOException, JSONException {
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), "not implemented api");
        Intrinsics.checkNotNullExpressionValue(requestBody, "create(MediaType.parse(S\u2026), \"not implemented api\")");
        return requestBody;
    }

    /**
     * execute calls this on every run, so each run builds a fresh Request.
     */
    public abstract Request createRequest() throws IOException, JSONException;

    /**
     * Streams the file as application/octet-stream and logs its size first.
     */
    public final RequestBody createFileBody(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        Logger.companion.logDebug(new LogFileSize(file));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Intrinsics.checkNotNullExpressionValue(requestBody, "create(MediaType.parse(S\u2026TYPE_OCTET_STREAM), file)");
        return requestBody;
    }

    public final Request createGetRequest() {
        // Read once, so the log line and the real URL use the same query string.
        final String querys = getQueryParams();

        // Deferred log text that mirrors the URL but prints the token as ***.
        final class GetRequestLog extends Lambda<String> implements Function0<String> {
            GetRequestLog() {
                super(0);
            }

            @Override
            public final String invoke() {
                return new StringBuilder().append("get request token[***] http://")
                        .append(ApiRequest.this.getDestAddr()).append(":40080/v1/").append(ApiRequest.this.getApi())
                        .append(ApiRequest.this.getApiId() == 0 ? "" : "/" + ApiRequest.this.getApiId())
                        .append(!TextUtils.isEmpty(querys) ? "?" : "").append(querys).toString();
            }
        }

        Logger.companion.logDebugWithTag(logTag, new GetRequestLog());
        Request request = (new Request.Builder()).url(new StringBuilder().append("http://").append(destAddr).append(":").append("40080").append("/v1/").append(api).append(apiId == 0 ? "" : "/" + apiId).append(!TextUtils.isEmpty(querys) ? "?" : "").append(querys).toString()).addHeader("token", token).get().build();
        Intrinsics.checkNotNullExpressionValue(request, "Builder()\n            .u\u2026et()\n            .build()");
        return request;
    }

    public final RequestBody createJsonBody(String jsonStr) {
        Intrinsics.checkNotNullParameter(jsonStr, "jsonStr");
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        Intrinsics.checkNotNullExpressionValue(requestBody, "create(MediaType.parse(S\u2026MIME_TYPE_JSON), jsonStr)");
        return requestBody;
    }

    /**
     * Adds one form part per existing file, with the header form-data; name=checksum;
     * filename="relative path" followed by each extra as an unquoted "; key=value". A missing file
     * sets errorCode to fallbackErrorCode and is skipped while the loop goes on. After cancel, the
     * remaining files are skipped and the body is built from the parts already added. Extra keys
     * and values are cast to String.
     */
    public RequestBody createMultipartBody(String[] files, Map extras) {
        Intrinsics.checkNotNullParameter(files, "files");
        MultipartBody.Builder multipartBuilder = (new MultipartBody.Builder()).setType(MultipartBody.FORM);
        int count = files.length;
        for (int i = 0; i < count; ++i) {
            String removeableStoragePath;
            String internalStoragePath;
            String filePath = files[i];
            if(!canceled) {
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder builder = stringBuilder.append("form-data; name=checksum");
                builder.append("; filename=");
                Logger.companion.logDebugWithTag(logTag, new LogMultipartFile(filePath));

                internalStoragePath = MediaPathFinder.Companion.getRemovableStorageRoot(context);
                removeableStoragePath = MediaPathFinder.Companion.getExternalStorageRoot();
                // The getRemovableStorageRoot result is tried first and then
                // getExternalStorageRoot, both as case-sensitive prefixes; with root /storage/X,
                // the path /storage/X/DCIM/a.jpg is sent as DCIM/a.jpg, and a path under neither
                // root is sent in full.
                if(internalStoragePath.length() > 0 && StringsKt.startsWith(filePath, internalStoragePath, false)) {
                    Logger.companion.logDebug(new LogExternalPath(internalStoragePath));
                    appendQuotedValue(builder, StringsKt.replace(filePath, internalStoragePath + "/", "", false));
                } else if(removeableStoragePath.length() > 0 && StringsKt.startsWith(filePath, removeableStoragePath, false)) {
                    Logger.companion.logDebug(new LogInternalPath(removeableStoragePath));
                    appendQuotedValue(builder, StringsKt.replace(filePath, removeableStoragePath + "/", "", false));
                } else {
                    appendQuotedValue(builder, filePath);
                }
                if(extras != null) {
                    for (Map.Entry element : (Set<Map.Entry>) extras.entrySet()) {
                        builder.append("; " + (String)element.getKey() + "=" + (String)element.getValue());
                    }
                }
                File file = new File(filePath);
                if(file.exists()) {
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
                    multipartBuilder.addPart(Headers.of("Content-Disposition", builder.toString()), requestBody);
                } else {
                    // Records the error without throwing, so the request still goes out with the
                    // other files.
                    errorCode = fallbackErrorCode;
                }
            }
        }
        MultipartBody requestBody = multipartBuilder.build();
        Intrinsics.checkNotNullExpressionValue(requestBody, "multipartBuilder.build()");
        return requestBody;
    }

    /**
     * Same as createPostRequestWith with no extra headers.
     */
    public final Request createPostRequest() throws IOException, JSONException {
        return createPostRequestWith((Map)null);
    }

    /**
     * Wraps createBody in a ProgressRequestBody whose callback reports a percentage computed as
     * 100 * bytesWritten / contentLength; for example, 250 of 1000 bytes gives 25. Unlike the GET
     * path, the URL always ends in /apiId, even when it is 0.
     */
    public final Request createPostRequestWith(Map extraHeaders) throws IOException, JSONException {
        Logger.companion.logDebug(LogPostRequest.INSTANCE);
        ProgressRequestBody uploadProgressRequestBody = new ProgressRequestBody(createBody(), new CountingSink.ByteCountListener() {
            @Override
            public void onProgress(long bytesWritten, long contentLength) {
                ApiRequest.setUploaded(ApiRequest.this, bytesWritten);
                ApiRequest.updateProgress(ApiRequest.this, 100L * bytesWritten / contentLength, bytesWritten);
            }

        });
        // Stored before the call runs, so every later progress report carries the full body
        // length.
        requestLength = uploadProgressRequestBody.contentLength();
        Request.Builder request = (new Request.Builder()).url("http://" + destAddr + ":" + "40080" + "/v1/" + api + "/" + apiId).addHeader("token", token).post(uploadProgressRequestBody);
        if(extraHeaders != null) {
            // addHeader appends rather than replaces, so an extra "token" entry would add a second
            // value; keys and values are cast to String.
            for (Map.Entry element : (Set<Map.Entry>) extraHeaders.entrySet()) {
                request.addHeader((String)element.getKey(), (String)element.getValue());
            }
        }
        Request result = request.build();
        Intrinsics.checkNotNullExpressionValue(result, "builder.build()");
        return result;
    }

    /**
     * An empty default makes createGetRequest omit the '?' entirely.
     */
    public String getQueryParams() {
        return "";
    }

    public final Response createErrorResponse(int errorCode, int responseCode, String message) {
        try {
            Intrinsics.checkNotNullParameter(message, "message");
            Logger.companion.logDebugWithTag(logTag, new LogSocketResult(errorCode, responseCode, message));
            JSONObject resultJson = new JSONObject();
            this.responseCode = responseCode;
            if(this.errorCode == 0) {
                this.errorCode = errorCode;
                TransferError errorSurvey = ErrorMessages.fromCode(errorCode);
                // When ErrorMessages has no entry for the code, a fixed fallback string resource
                // is used.
                int errorMessageStringResId = errorSurvey != null ? errorSurvey.getActionResId() : 2131755231;
                String RString = context.getResources().getString(errorMessageStringResId);
                Intrinsics.checkNotNullExpressionValue(RString, "context.resources.getStr\u2026.string.error_text_blank)");
                errorMessage = RString;
                errorDetail = ErrorMessages.getMessageForError$default(context, ErrorMessages.fromCode(errorCode), 0, 4, null);
            }
            Response.Builder resultBuilder = new Response.Builder();
            Request.Builder request = (new Request.Builder()).url("http://" + destAddr + ":" + "40080");
            resultBuilder.request(request.build());
            resultBuilder.code(responseCode);
            resultBuilder.body(ResponseBody.create(MediaType.parse("application/json"), resultJson.put("message", message).toString()));
            resultBuilder.message(message);
            resultBuilder.protocol(Protocol.HTTP_2);
            Response result = resultBuilder.build();

            response = result;
            Intrinsics.checkNotNullExpressionValue(result, "result");
            return result;
        } catch (JSONException exception) {
            // Rethrows the JSONException unchecked, since this method declares no checked
            // exceptions.
            throw sneakyThrow(exception);
        }
    }

    public final String getApi() {
        return this.api;
    }

    public final DataCategory getConnectionType() {
        return this.connectionType;
    }

    public final Context getContext() {
        return this.context;
    }

    public final String getDestAddr() {
        return this.destAddr;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final String getErrorDetail() {
        return this.errorDetail;
    }

    public final int getFallbackErrorCode() {
        return this.fallbackErrorCode;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final int getProtocolVersion() {
        return this.protocolVersion;
    }

    public final String getPlatform() {
        return this.platform;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
