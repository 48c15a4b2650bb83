/*
 * Supplies, as a Function0 for Logger, the warning text logged when the executor refuses to run
 * the retry task.
 */
package app.camera;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AutoFocusRequestError extends Lambda<String> implements Function0<String> {

    @Override
    public final String invoke() {
        return "Could not request auto focus";
    }

    public static final AutoFocusRequestError INSTANCE = new AutoFocusRequestError();
    
    AutoFocusRequestError() {
        super(0);
    }
}
