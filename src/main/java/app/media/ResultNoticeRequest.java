/*
 * Posts a JSON summary of how each migration item ended. buildResultNotice turns every
 * MigrationState in the map into an entry and stores the array under "contents" in payload.
 * createBody serialises payload, so a payload that was never built is sent as {}.
 */
package app.media;

import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Context;

import app.backup.request.DataCategory;
import app.backup.request.MigrationState;

import app.util.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResultNoticeRequest extends ApiRequest {
    private final JSONObject payload;
    /**
     * Shared across calls, so calling buildResultNotice twice appends the second set of entries
     * after the first.
     */
    private final JSONArray contentsJson;

    public final JSONObject getPayload() {
        return this.payload;
    }

    public final void buildResultNotice(Map results) throws JSONException {
        // The map's keys are ignored. Only its values are read, in the map's iteration order.
        Iterator iterator = results.values().iterator();

        while (iterator.hasNext()) {
            MigrationState it = (MigrationState) iterator.next();
            JSONObject json = new JSONObject();
            DataCategory category = it.getContents();
            // A category not listed here gives an entry with no "api" key, but the entry is still
            // added.
            switch (category) {
                case CONTACT:
                    json.put("api", "vcard");
                    break;
                case MAIL:
                    json.put("api", "mail");
                    break;
                case CALL_LOG:
                    json.put("api", "call-log");
                    break;
                case CALENDAR:
                    json.put("api", "icalendar");
                    break;
                case IMAGE:
                case EXTERNAL_IMAGE:
                    json.put("api", "media-image");
                    break;
                case VIDEO:
                case EXTERNAL_VIDEO:
                    json.put("api", "media-video");
                    break;
                case AUDIO:
                case EXTERNAL_AUDIO:
                    json.put("api", "media-audio");
                    break;
                default:
                    break;
            }

            json.put("sourceExternal", it.isRunning());
            // A status code of 0 marks success. Any other code is reported as a failure, with the
            // same number in errorCode.
            json.put("success", it.getStatusCode() == 0);
            json.put("errorCode", it.getStatusCode());
            json.put("errorMsg", it.getLabel());
            json.put("errorMsgJp", it.getHistory().getRemarks());
            this.contentsJson.put(json);
        }

        this.payload.put("contents", this.contentsJson);
        Logger.companion.logDebug(() -> "prepare sending notice-result : " + this.getPayload());
    }

    @Override
    public RequestBody createBody() {
        String body = this.payload.toString();
        return this.createJsonBody(body);
    }

    @Override
    public Request createRequest() throws IOException, JSONException {
        return this.createPostRequest();
    }

    public ResultNoticeRequest(Context context, String destAddr, String api, String token, int platform) {
        super(context, destAddr, api, token, platform);

        this.payload = new JSONObject();
        this.contentsJson = new JSONArray();
    }
}
