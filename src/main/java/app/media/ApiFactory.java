/*
 * Maps an api name to the ApiRequest subclass that serves it, passing on the destination, token
 * and data category id unchanged. create handles the main set of names and logs, through
 * MigrationSettings, how long the choice took. createWithQuery handles a smaller set that also
 * needs a first query string, and it logs no timing. Both return null for any name they do not
 * list, so callers must check the result before executing it.
 */
package app.media;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import app.util.MigrationSettings;

/**
 * Holds no state of its own; both factory methods live on the nested Companion.
 */
public abstract class ApiFactory {
    /**
     * The single shared Companion instance; its factory methods are static, so they can also be
     * called on the nested class directly.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        /**
         * Takes the marker only to delegate to the private constructor; the marker value is never
         * read.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Chooses the request type by an exact, case-sensitive match on api. The timing is logged
         * for every call, including unknown names that produce null.
         */
        public static ApiRequest create(Context context, String destAddr, String api, String token, int dataCategoryId) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(destAddr, "destAddr");
            Intrinsics.checkNotNullParameter(api, "api");
            Intrinsics.checkNotNullParameter(token, "token");
            // Taken before the switch, so the logged duration covers only choosing and
            // constructing the request, not running it.
            long startMS = System.currentTimeMillis();
            ApiRequest request;
            switch (api) {
                case "storage":
                case "decode":
                case "start-session":
                case "complete":
                case "access_external":
                case "close-session":
                case "info":
                case "abort":
                case "is-job-running":
                    // All nine device-level names share one task type, which gets api unchanged
                    // and so must tell them apart itself.
                    request = new DeviceInfoTask(context, destAddr, api, token, dataCategoryId);
                    break;
                case "media-audio":
                    // MediaRequest gets a media kind string and false for the local media
                    // variants.
                    request = new MediaRequest(context, destAddr, api, token, dataCategoryId, "audio", false);
                    break;
                case "notice-contents":
                    request = new SelectedContentsRequest(context, destAddr, api, token, dataCategoryId);
                    break;
                case "media-image":
                    request = new MediaRequest(context, destAddr, api, token, dataCategoryId, "image", false);
                    break;
                case "media-video":
                    request = new MediaRequest(context, destAddr, api, token, dataCategoryId, "video", false);
                    break;
                case "icalendar":
                    request = new CalendarTask(context, destAddr, api, token, dataCategoryId);
                    break;
                case "notice-result":
                    request = new ResultNoticeRequest(context, destAddr, api, token, dataCategoryId);
                    break;
                case "call-log":
                    request = new CallLogTask(context, destAddr, api, token, dataCategoryId);
                    break;
                case "external-media-audio":
                    // The external variants rewrite api to the plain media name and pass true
                    // instead, so the request path is the same as the local one; for example,
                    // "external-media-image" becomes api "media-image", kind "image", flag true.
                    request = new MediaRequest(context, destAddr, "media-audio", token, dataCategoryId, "audio", true);
                    break;
                case "external-media-image":
                    request = new MediaRequest(context, destAddr, "media-image", token, dataCategoryId, "image", true);
                    break;
                case "external-media-video":
                    request = new MediaRequest(context, destAddr, "media-video", token, dataCategoryId, "video", true);
                    break;
                case "mail":
                    request = new RequestMsgAppManager(context, destAddr, api, token, dataCategoryId);
                    break;
                case "vcard":
                    request = new ContactTaskManager(context, destAddr, api, token, dataCategoryId);
                    break;
                case "speed-test":
                    request = new SpeedTestTask(context, destAddr, api, token, dataCategoryId);
                    break;
                case "exchange-apps":
                    request = new AppListTask(context, destAddr, api, token, dataCategoryId);
                    break;
                default:
                    // Unknown names fall through to null but still reach the timing log below.
                    request = null;
                    break;
            }
            long endMS = System.currentTimeMillis();
            // The log text is built only if the LogApiTime lambda is invoked; constructing it just
            // captures the three values.
            MigrationSettings.companion.logProcessTime(context, new LogApiTime(api, endMS, startMS));
            return request;
        }

        /**
         * Accepts only close-session, decode and process-status, each becoming a DeviceInfoTask
         * with firstQuery as an extra argument; process-status is accepted only here, and no
         * timing is logged.
         */
        public static ApiRequest createWithQuery(Context context, String destAddr, String api, String token, int dataCategoryId, String firstQuery) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(destAddr, "destAddr");
            Intrinsics.checkNotNullParameter(api, "api");
            Intrinsics.checkNotNullParameter(token, "token");
            Intrinsics.checkNotNullParameter(firstQuery, "firstQuery");
            switch (api) {
                case "close-session":
                case "decode":
                case "process-status":
                    return new DeviceInfoTask(context, destAddr, api, token, dataCategoryId, firstQuery);
                default:
                    return null;
            }
        }
    }
}
