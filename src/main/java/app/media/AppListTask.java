/*
 * Builds a JSON report of the launcher apps on the device and of the configured mail app, and
 * sends it as the body of a POST request. createBody gathers launcher package names into an "apps"
 * array. It then adds the mail package, version name, version code and disabled flag read from
 * MigrationSettings, and wraps the string as a JSON body. createRequest hands off to the base POST
 * builder.
 */
package app.media;

import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Context;
import android.content.pm.ResolveInfo;

import app.util.DeviceStateChecker;
import app.util.Logger;
import app.util.MigrationSettings;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppListTask extends ApiRequest {
    @Override
    public RequestBody createBody() throws JSONException {
        List installedApps = DeviceStateChecker.Companion.getLauncherActivities(this.getContext());

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        // One entry is added per resolved launcher activity, so a package with two launcher
        // activities appears twice. Nothing removes duplicates.
        for (ResolveInfo res : (List<ResolveInfo>) installedApps) {
            array.put(res.activityInfo.applicationInfo.packageName);
        }

        json.put("apps", array);
        json.put("mail_package_name", MigrationSettings.companion.getMessageApplication(this.getContext()));
        json.put("mail_version_name", MigrationSettings.companion.getMessageApplicationVersionName(this.getContext()));
        json.put("mail_version_code", MigrationSettings.companion.getMessageApplicationVersionCode(this.getContext()));
        json.put("mail_disabled", MigrationSettings.companion.isMessageApplicationDisabled(this.getContext()));
        Logger.companion.logDebug(() -> "check installed app list : " + String.valueOf(json));

        String body = json.toString();

        return this.createJsonBody(body);
    }

    @Override
    public Request createRequest() throws IOException, JSONException {
        return this.createPostRequest();
    }

    public AppListTask(Context context, String destinationAddress, String api, String token, int targetType) {
        super(context, destinationAddress, api, token, targetType);
    }
}
