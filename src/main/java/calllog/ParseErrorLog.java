/*
 * Singleton log message logged with the exception when restoreCallLog cannot parse the input,
 * before code 1014.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
final class ParseErrorLog extends Lambda<String> implements Function0<String> {
    public static final ParseErrorLog INSTANCE = new ParseErrorLog();

    ParseErrorLog() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "CallLogParser#parse() fromJson() : ";
    }
}
