/*
 * Posts a JSON summary of the items chosen for migration. buildSummary makes two passes over the
 * map's values. The first adds getStartTime of each paused item into "total-size". The second
 * writes one "contents" entry per paused item. Between the passes, the two flags and ten
 * estimate-time fields copied from estimateTimes are added. createBody serialises summaryJson, so
 * buildSummary has to run first.
 */
package app.media;

import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Context;

import app.backup.request.DataCategory;
import app.backup.request.MigrationState;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SelectedContentsRequest extends ApiRequest {
    private final JSONObject summaryJson;
    /**
     * Appended to on every buildSummary call and never cleared, so entries from a second call
     * follow those of the first.
     */
    private final JSONArray contentsJson;

    public final void buildSummary(Map selectedContents, boolean overwrite, boolean externalToInternal, Map estimateTimes) throws JSONException {
        long totalSize = 0L;

        // Only items whose isPaused is true count. For example, paused items with 100 and 250 and
        // an unpaused one with 900 give a total-size of 350.
        for (Object value : selectedContents.values()) {
            MigrationState task = (MigrationState) value;
            if (task.isPaused()) {
                totalSize += task.getStartTime();
            }
        }

        this.summaryJson.put("total-size", totalSize);
        this.summaryJson.put("overwrite", overwrite);
        this.summaryJson.put("externalToInternal", externalToInternal);
        // A key missing from estimateTimes yields null. JSONObject.put with a null value removes
        // the key, so that field is left out of the body.
        this.summaryJson.put("estimateTimeContacts", estimateTimes.get("estimateTimeContacts"));
        this.summaryJson.put("estimateTimeCalendar", estimateTimes.get("estimateTimeCalendar"));
        this.summaryJson.put("estimateTimeCallLog", estimateTimes.get("estimateTimeCallLog"));
        this.summaryJson.put("estimateTimeMail", estimateTimes.get("estimateTimeMail"));
        this.summaryJson.put("estimateTimeInternalImage", estimateTimes.get("estimateTimeInternalImage"));
        this.summaryJson.put("estimateTimeInternalVideo", estimateTimes.get("estimateTimeInternalVideo"));
        this.summaryJson.put("estimateTimeInternalMusic", estimateTimes.get("estimateTimeInternalMusic"));
        this.summaryJson.put("estimateTimeExternalImage", estimateTimes.get("estimateTimeExternalImage"));
        this.summaryJson.put("estimateTimeExternalVideo", estimateTimes.get("estimateTimeExternalVideo"));
        this.summaryJson.put("estimateTimeExternalMusic", estimateTimes.get("estimateTimeExternalMusic"));

        // Uses the same filter as the first pass, so the summed total and the listed entries cover
        // exactly the same items.
        for (Object value : selectedContents.values()) {
            MigrationState task = (MigrationState) value;
            JSONObject content = new JSONObject();
            if (task.isPaused()) {
                DataCategory category = task.getContents();
                // An unlisted category leaves the entry without an "api" key, but the entry is
                // still added.
                switch (category) {
                    case CONTACT:
                        content.put("api", "vcard");
                        break;
                    case MAIL:
                        content.put("api", "mail");
                        break;
                    case CALL_LOG:
                        content.put("api", "call-log");
                        break;
                    case CALENDAR:
                        content.put("api", "icalendar");
                        break;
                    case IMAGE:
                    case EXTERNAL_IMAGE:
                        content.put("api", "media-image");
                        break;
                    case VIDEO:
                    case EXTERNAL_VIDEO:
                        content.put("api", "media-video");
                        break;
                    case AUDIO:
                    case EXTERNAL_AUDIO:
                        content.put("api", "media-audio");
                        break;
                    default:
                        break;
                }

                content.put("sourceExternal", task.isRunning());
                // content-length repeats the value summed into total-size, while count takes
                // getEndTime.
                content.put("content-length", task.getStartTime());
                content.put("count", task.getEndTime());
                this.contentsJson.put(content);
            }
        }

        this.summaryJson.put("contents", this.contentsJson);
    }

    @Override
    public RequestBody createBody() {
        String body = this.summaryJson.toString();
        return this.createJsonBody(body);
    }

    @Override
    public Request createRequest() throws IOException, JSONException {
        return this.createPostRequest();
    }

    public SelectedContentsRequest(Context context, String destAddr, String api, String token, int platform) {
        super(context, destAddr, api, token, platform);

        this.summaryJson = new JSONObject();
        this.contentsJson = new JSONArray();
    }
}
