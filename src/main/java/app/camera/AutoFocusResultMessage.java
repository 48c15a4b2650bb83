/*
 * Supplies, as a Function0 for Logger, the debug text for a finished focus cycle, such as "Auto
 * focus success: false".
 */
package app.camera;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AutoFocusResultMessage extends Lambda<String> implements Function0<String> {
    final boolean success;

    @Override
    public final String invoke() {
        return "Auto focus success: " + this.success;
    }

    AutoFocusResultMessage(boolean success) {
        super(0);
        this.success = success;
    }
}
