/*
 * Supplies, as a Function0 for Logger, the warning text logged when camera.cancelAutoFocus throws
 * during AutoFocusManager.stop.
 */
package app.camera;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CancelFocusErrorMessage extends Lambda<String> implements Function0<String> {

    @Override
    public final String invoke() {
        return "Unexpected exception while cancelling focusing";
    }

    public static final CancelFocusErrorMessage INSTANCE = new CancelFocusErrorMessage();
    
    CancelFocusErrorMessage() {
        super(0);
    }
}
