/*
 * Sends GET requests whose query string depends on the API name. getQueryParams picks the query:
 * receipt or session IDs come from the label set by the six-argument constructor, and "info"
 * builds a device description. The remaining names defer to the base class.
 */
package app.media;

import okhttp3.Request;

import android.content.Context;
import android.os.Build;

import app.util.Logger;
import app.util.MigrationSettings;

public final class DeviceInfoTask extends ApiRequest {
    @Override
    public String getQueryParams() {
        Logger.companion.logDebug(() -> "create query of [" + this.getApi() + "]");
        String api = this.getApi();
        // For example, api "close-session" with label "s1" yields "sessionId=s1". The listed
        // no-argument names and any unknown name all reach the base query.
        switch (api) {
            case "storage":
            case "start-session":
            case "complete":
            case "access_external":
            case "abort":
            case "is-job-running":
                break;
            case "process-status":
            case "decode":
                return "receipt-id=" + this.getLabel();
            case "close-session":
                return "sessionId=" + this.getLabel();
            case "info":
                return this.buildDeviceInfoQuery();
            default:
                break;
        }
        return super.getQueryParams();
    }

    @Override
    public Request createRequest() {
        return this.createGetRequest();
    }

    /**
     * Joins devicetype, model, OS release, the fixed app version fields and four platform minimum
     * versions into one ampersand-separated string, and logs how many milliseconds that took.
     */
    private final String buildDeviceInfoQuery() {
        long startTime = System.currentTimeMillis();
        StringBuilder queryBuilder = new StringBuilder();
        // Product flavor check: "sp" build reports itself as Android
        queryBuilder.append("devicetype=").append("sp".equals("nfp") ? "NFP" : "Android");
        queryBuilder.append("&devicename=").append(Build.MODEL);
        queryBuilder.append("&os_version=").append(Build.VERSION.RELEASE);
        queryBuilder.append("&app_version_name=1.10.0");
        queryBuilder.append("&app_version=36110000");
        // Sends one minimum version for each platform name passed to getMinVersion.
        queryBuilder.append("&min_android_version=").append(MigrationSettings.companion.getMinVersion(this.getContext(), "Android"));
        queryBuilder.append("&min_ios_version=").append(MigrationSettings.companion.getMinVersion(this.getContext(), "iOS"));
        queryBuilder.append("&min_nfp_version=").append(MigrationSettings.companion.getMinVersion(this.getContext(), "NFP"));
        queryBuilder.append("&min_kids_version=").append(MigrationSettings.companion.getMinVersion(this.getContext(), "KIDS"));
        String query = queryBuilder.toString();
        // The elapsed time is captured here, and the lambda that builds the message is handed to
        // logProcessTime.
        long endTime = System.currentTimeMillis();
        MigrationSettings.companion.logProcessTime(this.getContext(), () -> "Process time to getDeviceInfo: " + (endTime - startTime));
        return query;
    }

    public DeviceInfoTask(Context context, String destinationAddress, String api, String token, int targetType, String query) {
        this(context, destinationAddress, api, token, targetType);

        // The label supplies the receipt or session ID used by the "process-status", "decode" and
        // "close-session" queries.
        this.setLabel(query);
    }

    public DeviceInfoTask(Context context, String destinationAddress, String api, String token, int targetType) {
        super(context, destinationAddress, api, token, targetType);
    }
}
