package app.media;

import a1.A_2;
import a1.d_2;
import a1.p_2;
import a1.s_2;
import a1.t_2;
import a1.u_2;
import a1.v_2;
import a1.x_2;
import a1.y_2;
import a1.z_2;

import android.content.Context;
import android.text.TextUtils;

import app.backup.request.DataCategory;
import app.backup.request.ErrorMessages;
import app.backup.request.TransferError;
import app.progress.ProgressListener;
import app.transfer.MediaPathFinder;
import util.Logger;
import app.util.MigrationSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest {
    private static final String logTag;
    private final String api;
    private final String destAddr;
    private final String token;
    private boolean canceled;
    private d_2 call;
    private final Context context;
    private int errorCode;
    private boolean executing;
    private int responseCode;
    private z_2 response;
    private ProgressListener progressListener;
    private long progress;
    private long progressTotal;
    private long uploadedBytes;
    private long requestLength;
    private DataCategory connectionType;
    private String errorMessage;
    private int fallbackErrorCode;
    private final int apiId;
    private int protocolVersion;
    private String label;
    private String query;
    private String errorDetail;
    private String platform;
    public static final Companion Companion;


    static {
        Companion = new Companion((P0.g_2)null);
        logTag = ApiRequest.class.getSimpleName();
    }

    public ApiRequest(Context context, String destAddr, String api, String token, int apiId) {
        P0.i_2.d((Object)context, "context");
        P0.i_2.d((Object)destAddr, "destAddr");
        P0.i_2.d((Object)api, "api");
        P0.i_2.d((Object)token, "token");
        this.destAddr = (String)destAddr;
        this.api = (String)api;
        this.token = (String)token;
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

    public z_2 execute(String api, u_2 okhttp) {
        P0.i_2.d((Object)api, "api");
        P0.i_2.d((Object)okhttp, "okhttp");
        this.executing = true;
        long startMS = System.currentTimeMillis();
        try {
            x_2 request = this.createRequest();
            call = okhttp.p(request);
            response = call != null ? call.execute() : null;
            responseCode = response != null ? response.i() : -1;
        } catch(FileNotFoundException exception) {
            Logger.companion.logErrorWithTag(logTag, new LogFileNotFound(exception));
            responseCode = -1;
            errorCode = fallbackErrorCode;
            errorMessage = context.getResources().getString(2131755211)+ "(" + exception.getClass().getSimpleName() + ":" + exception.getMessage() + " errorCode:" + errorCode + ")";
            errorDetail = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(errorCode), 0, 4, null);
        } catch(IOException exception) {
            Logger.companion.logErrorWithTag(logTag, new LogIOFailure(exception));
            responseCode = -1;
            errorCode = 501;
            errorMessage = context.getResources().getString(2131755207)+ "(" + exception.getClass().getSimpleName() + ":" + exception.getMessage() + " errorCode:" + errorCode + ")";
            errorDetail = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(errorCode), 0, 4, null);
        } catch(Exception exception) {
            Logger.companion.logErrorWithTag(logTag, new LogFailure(exception));
            responseCode = -1;
            errorCode = 503;
            errorMessage = context.getResources().getString(2131755207)+ "(" + exception.getClass().getSimpleName() + ":" + exception.getMessage() + " errorCode:" + errorCode + ")";
            errorDetail = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(errorCode), 0, 4, null);
        } finally {
            long endMS = System.currentTimeMillis();
            MigrationSettings.companion.logProcessTime(context, new LogRequestTime(api, endMS, startMS));
            executing = false;
        }
        return response;
    }

    public final void setConnectionType(DataCategory type) {
        P0.i_2.d((Object)type, "<set-?>");
        this.connectionType = type;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final void setErrorMessage(String errorMessage) {
        P0.i_2.d((Object)errorMessage, "<set-?>");
        this.errorMessage = errorMessage;
    }

    public final void setErrorDetail(String errorDetail) {
        P0.i_2.d((Object)errorDetail, "<set-?>");
        this.errorDetail = errorDetail;
    }

    public final void setFallbackErrorCode(int fallbackErrorCode) {
        this.fallbackErrorCode = fallbackErrorCode;
    }

    public final void setLabel(String label) {
        P0.i_2.d((Object)label, "<set-?>");
        this.label = label;
    }

    public final void setProgressListener(ProgressListener listener) {
        P0.i_2.d((Object)listener, "listener");
        this.progressListener = listener;
    }

    public final void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public final void setPlatform(String platform) {
        P0.i_2.d((Object)platform, "<set-?>");
        this.platform = platform;
    }

    public final void setProgressTotal(long progressTotal) {
        this.progressTotal = progressTotal;
    }

    public final void setProgress(long progress) {
        this.progress = progress;
    }

    public static final void updateProgress(ApiRequest request, long total, long progress) {
        request.notifyProgress(total, progress);
    }

    public static final void setUploaded(ApiRequest request, long bytes) {
        request.uploadedBytes = bytes;
    }

    /**
     * Appends the key in double quotes, percent-encoding line breaks, quotes and '='.
     */
    protected final StringBuilder appendQuotedValue(StringBuilder target, String key) {
        P0.i_2.d((Object)target, "target");
        P0.i_2.d((Object)key, "key");
        target.append('"');
        int length = key.length();
        for (int i = 0; i < length; ++i) {
            char c = key.charAt(i);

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

    public void cancel() {
        d_2 call = this.call;
        if(call != null) {
            call.cancel();
        }
        this.canceled = true;
    }

    public y_2 createBody() throws IOException, JSONException {
        y_2 requestBody = y_2.d(s_2.d("text/plain"), "not implemented api");
        P0.i_2.c((Object)requestBody, "create(MediaType.parse(S\u2026), \"not implemented api\")");
        return requestBody;
    }

    public abstract x_2 createRequest() throws IOException, JSONException;

    public final y_2 createFileBody(File file) {
        P0.i_2.d((Object)file, "file");
        Logger.companion.logDebug(new LogFileSize(file));
        y_2 requestBody = y_2.c(s_2.d("application/octet-stream"), file);
        P0.i_2.c((Object)requestBody, "create(MediaType.parse(S\u2026TYPE_OCTET_STREAM), file)");
        return requestBody;
    }

    public final x_2 createGetRequest() {
        final String querys = getQueryParams();

        final class GetRequestLog extends P0.j_2 implements O0.a_2 {
            GetRequestLog() {
                super(0);
            }

            @Override
            public final String a() {
                return new StringBuilder().append("get request token[***] http://")
                        .append(ApiRequest.this.getDestAddr()).append(":40080/v1/").append(ApiRequest.this.getApi())
                        .append(ApiRequest.this.getApiId() == 0 ? "" : "/" + ApiRequest.this.getApiId())
                        .append(!TextUtils.isEmpty(querys) ? "?" : "").append(querys).toString();
            }
        }

        Logger.companion.logDebugWithTag(logTag, new GetRequestLog());
        x_2 request = (new x_2.a_2()).j(new StringBuilder().append("http://").append(destAddr).append(":").append("40080").append("/v1/").append(api).append(apiId == 0 ? "" : "/" + apiId).append(!TextUtils.isEmpty((CharSequence)querys) ? "?" : "").append(querys).toString()).a("token", token).c().b();
        P0.i_2.c((Object)request, "Builder()\n            .u\u2026et()\n            .build()");
        return request;
    }

    public final y_2 createJsonBody(String jsonStr) {
        P0.i_2.d((Object)jsonStr, "jsonStr");
        y_2 requestBody = y_2.d(s_2.d("application/json"), jsonStr);
        P0.i_2.c((Object)requestBody, "create(MediaType.parse(S\u2026MIME_TYPE_JSON), jsonStr)");
        return requestBody;
    }

    public y_2 createMultipartBody(String[] files, Map extras) {
        P0.i_2.d((Object)files, "files");
        t_2.a_2 multipartBuilder = (new t_2.a_2()).d(t_2.j);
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
                if(internalStoragePath.length() > 0 && X0.m_2.l(filePath, internalStoragePath, false, 2, null)) {
                    Logger.companion.logDebug(new LogExternalPath(internalStoragePath));
                    appendQuotedValue(builder, X0.m_2.j(filePath, internalStoragePath + "/", "", false, 4, null));
                } else if(removeableStoragePath.length() > 0 && X0.m_2.l(filePath, removeableStoragePath, false, 2, null)) {
                    Logger.companion.logDebug(new LogInternalPath(removeableStoragePath));
                    appendQuotedValue(builder, X0.m_2.j(filePath, removeableStoragePath + "/", "", false, 4, null));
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
                    y_2 requestBody = y_2.c(s_2.d("application/octet-stream"), file);
                    multipartBuilder.a(p_2.e("Content-Disposition", builder.toString()), requestBody);
                } else {
                    errorCode = fallbackErrorCode;
                }
            }
        }
        t_2 requestBody = multipartBuilder.c();
        P0.i_2.c((Object)requestBody, "multipartBuilder.build()");
        return requestBody;
    }

    public final x_2 createPostRequest() throws IOException, JSONException {
        return createPostRequestWith((Map)null);
    }

    public final x_2 createPostRequestWith(Map extraHeaders) throws IOException, JSONException {
        Logger.companion.logDebug(LogPostRequest.INSTANCE);
        ProgressRequestBody uploadProgressRequestBody = new ProgressRequestBody(createBody(), new CountingSink.ByteCountListener() {
            @Override
            public void onProgress(long bytesWritten, long contentLength) {
                ApiRequest.setUploaded(ApiRequest.this, bytesWritten);
                ApiRequest.updateProgress(ApiRequest.this, 100L * bytesWritten / contentLength, bytesWritten);
            }

        });
        requestLength = uploadProgressRequestBody.a();
        x_2.a_2 request = (new x_2.a_2()).j("http://" + destAddr + ":" + "40080" + "/v1/" + api + "/" + apiId).a("token", token).g((y_2)uploadProgressRequestBody);
        if(extraHeaders != null) {
            for (Map.Entry element : (Set<Map.Entry>) extraHeaders.entrySet()) {
                request.a((String)element.getKey(), (String)element.getValue());
            }
        }
        x_2 result = request.b();
        P0.i_2.c((Object)result, "builder.build()");
        return result;
    }

    public String getQueryParams() {
        return "";
    }

    public final z_2 createErrorResponse(int errorCode, int responseCode, String message) {
        try {
            P0.i_2.d((Object)message, "message");
            Logger.companion.logDebugWithTag(logTag, new LogSocketResult(errorCode, responseCode, message));
            JSONObject resultJson = new JSONObject();
            this.responseCode = responseCode;
            if(this.errorCode == 0) {
                this.errorCode = errorCode;
                TransferError errorSurvey = ErrorMessages.fromCode(errorCode);
                int errorMessageStringResId = errorSurvey != null ? errorSurvey.getActionResId() : 2131755231;
                String RString = context.getResources().getString(errorMessageStringResId);
                P0.i_2.c((Object)RString, "context.resources.getStr\u2026.string.error_text_blank)");
                errorMessage = RString;
                errorDetail = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(errorCode), 0, 4, null);
            }
            z_2.a_2 resultBuilder = new z_2.a_2();
            x_2.a_2 request = (new x_2.a_2()).j("http://" + destAddr + ":" + "40080");
            resultBuilder.o(request.b());
            resultBuilder.g(responseCode);
            resultBuilder.b(A_2.m(s_2.d("application/json"), resultJson.put("message", message).toString()));
            resultBuilder.j(message);
            resultBuilder.m(v_2.HTTP_2);
            z_2 result = resultBuilder.c();

            response = result;
            P0.i_2.c((Object)result, "result");
            return result;
        } catch (JSONException exception) {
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
        public Companion(P0.g_2 marker) {
            this();
        }

        private Companion() {
        }
    }
}
