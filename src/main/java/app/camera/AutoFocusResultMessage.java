package app.camera;

import O0.a_2;
import P0.j_2;

final class AutoFocusResultMessage extends j_2 implements a_2 {
    final boolean success;

    @Override
    public final String a() {
        return "Auto focus success: " + this.success;
    }

    /**
     * Holds one callback's result, so a new instance is made each time.
     */
    AutoFocusResultMessage(boolean success) {
        super(0);
        this.success = success;
    }
}
