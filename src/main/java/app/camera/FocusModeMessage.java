package app.camera;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Builds the log line naming the current focus mode and whether the given AutoFocusManager uses
 * auto focus, such as "Current focus mode 'auto'; use auto focus? true".
 */
final class FocusModeMessage extends Lambda<String> implements Function0<String> {

    final String focusMode;

    @Override
    public final String invoke() {
        return "Current focus mode '" + this.focusMode + "'; use auto focus? " + AutoFocusManager.shouldUseAutoFocus(this.manager);
    }

    FocusModeMessage(String focusMode, AutoFocusManager manager) {
        super(0);
        this.focusMode = focusMode;
        this.manager = manager;
    }

    final AutoFocusManager manager;
}
