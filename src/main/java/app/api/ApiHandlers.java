/*
 * Maps an API name from a request to a new ApiHandler through one shared static factory. Names are
 * matched exactly, and several names share one handler class. An unrecognised name is logged and
 * yields null, so callers must check for null before using the result.
 */
package app.api;

import kotlin.jvm.functions.Function0;

import app.util.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

/**
 * ApiHandlersクラス
 * 各APIに対する処理を呼び分けるクラス
 */
public abstract class ApiHandlers {
    /**
     * The only instance, since the plain constructor is private.
     */
    public static final ApiHandlerFactory factory = new ApiHandlerFactory();

    /**
     * ApiHandlerFactoryクラス
     * API名に応じたHandlerを提供するファクトリクラス
     */
    public static final class ApiHandlerFactory {
        private ApiHandlerFactory() {}

        /**
         * ApiHandlerを生成する
         * @param context コンテキスト
         * @param api API名
         * @return 生成されたApiHandler、または不明なAPIの場合はnull
         */
        public final ApiHandler createHandler(Context context, final String api) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(api, "api");
            switch (api) {
                case "info":
                case "access_external":
                case "storage":
                    // DeviceInfoApi receives the name itself, so one class can tell the three
                    // calls apart.
                    return new DeviceInfoApi(context, api);
                case "media-audio":
                case "media-image":
                case "media-video":
                    // The three media names share one handler, which is not given the name.
                    return new FileUploadHandler(context);
                case "vcard":
                    return new ContactsVcfResponse(context);
                case "icalendar":
                    return new CalendarIcsResponse(context);
                case "mail":
                    return new MessageRestoreHandler(context);
                case "speed-test":
                    return new SpeedTestResponse(context);
                case "notice-contents":
                    return new NoticeContentsApi(context);
                case "notice-result":
                    return new ResponseNoticeManager(context);
                case "call-log":
                    return new CallLogApiHandler(context);
                case "exchange-apps":
                    return new ResponseExchangeAppsManager(context);
                // Unknown names are logged, and null is returned instead of throwing.
                default:
                    Logger.companion.logDebug(new Function0<String>() {
                        @Override
                        public final String invoke() {
                            return "unknown api [" + api + "] received";
                        }
                    });
                    return null;
            }
        }
        /**
         * Delegates to the private constructor.
         */
        public /* synthetic */ ApiHandlerFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
