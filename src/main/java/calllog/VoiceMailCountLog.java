package calllog;

import functions.Function0;
import app.util2.Lambda;
import app.util2.LongRef;

/**
 * Keeps the counter itself, so the message shows its value whenever it is invoked.
 */
final class VoiceMailCountLog extends Lambda implements Function0 {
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
