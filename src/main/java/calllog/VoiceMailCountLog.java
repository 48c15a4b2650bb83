/*
 * Log message that shares the skipped voice mail counter of restoreCallLog by reference, so it
 * shows the count at the moment it is invoked.
 */
package calllog;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.LongRef;
final class VoiceMailCountLog extends Lambda<String> implements Function0<String> {
    final LongRef voiceMailCount;

    VoiceMailCountLog(LongRef longRef) {
        super(0);
        voiceMailCount = longRef;
    }

    @Override
    public final String invoke() {
        return "Exclude voice mail count : " + voiceMailCount.element;
    }
}
