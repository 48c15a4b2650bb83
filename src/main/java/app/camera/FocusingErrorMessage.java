package app.camera;

import O0.a_2;
import P0.j_2;

final class FocusingErrorMessage extends j_2 implements a_2 {

    @Override
    public final String a() {
        return "Unexpected exception while focusing";
    }
    
    /**
     * Stateless, so one shared instance serves every logged failure.
     */
    public static final FocusingErrorMessage INSTANCE = new FocusingErrorMessage();
    
    FocusingErrorMessage() {
        super(0);
    }
}
