/*
 * Deferred log message giving, in milliseconds, how long ApiFactory.create took for one api name;
 * for example, start 1000 and end 1012 give 12.
 */
package app.media;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LogApiTime extends Lambda<String> implements Function0<String> {
    final String api;
    final long endTime;
    final long startTime;


    LogApiTime(String api, long endTime, long startTime) {
        super(0);
        this.api = api;
        this.endTime = endTime;
        this.startTime = startTime;
    }

    @Override
    public final String invoke() {
        return "Process time to getApiManager [" + this.api + "]: " + (this.endTime - this.startTime);
    }
}
