/*
 * Supplies, as a Function0 for Logger, the warning text logged when camera.autoFocus throws and a
 * retry is queued instead.
 */
package app.camera;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FocusingErrorMessage extends Lambda<String> implements Function0<String> {

    @Override
    public final String invoke() {
        return "Unexpected exception while focusing";
    }
    
    public static final FocusingErrorMessage INSTANCE = new FocusingErrorMessage();
    
    FocusingErrorMessage() {
        super(0);
    }
}
