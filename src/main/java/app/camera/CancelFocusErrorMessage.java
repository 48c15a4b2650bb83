package app.camera;

import O0.a_2;
import P0.j_2;

final class CancelFocusErrorMessage extends j_2 implements a_2 {

    @Override
    public final String a() {
        return "Unexpected exception while cancelling focusing";
    }

    /**
     * Stateless, so one shared instance serves every logged failure.
     */
    public static final CancelFocusErrorMessage INSTANCE = new CancelFocusErrorMessage();
    
    CancelFocusErrorMessage() {
        super(0);
    }
}
