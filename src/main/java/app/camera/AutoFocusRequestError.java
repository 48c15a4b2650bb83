package app.camera;

import O0.a_2;
import P0.j_2;

final class AutoFocusRequestError extends j_2 implements a_2 {

    @Override
    public final String a() {
        return "Could not request auto focus";
    }

    /**
     * Stateless, so one shared instance serves every logged failure.
     */
    public static final AutoFocusRequestError INSTANCE = new AutoFocusRequestError();
    
    AutoFocusRequestError() {
        super(0);
    }
}
