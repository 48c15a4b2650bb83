package app.camera;

import O0.a_2;
import P0.j_2;

final class FocusModeMessage extends j_2 implements a_2 {

    final String focusMode;

    @Override
    public final String a() {
        // The text is built only when a() runs. useAutoFocus is already set when this message is
        // created.
        return "Current focus mode '" + this.focusMode + "'; use auto focus? " + AutoFocusManager.shouldUseAutoFocus(this.manager);
    }

    FocusModeMessage(String focusMode, AutoFocusManager manager) {
        super(0);
        this.focusMode = focusMode;
        this.manager = manager;
    }

    final AutoFocusManager manager;
}
