package jp.norvemex.mb.datamigration.presentation.datamigration.prepare;

import kotlin.jvm.internal.Lambda;
/**
 * Lazy debug message for a tap on the iOS button while key_os is 0. It captures nothing.
 */
final class RequestDLFragment$OsNotSelectedOnIos extends Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
    public static final RequestDLFragment$OsNotSelectedOnIos INSTANCE = new RequestDLFragment$OsNotSelectedOnIos();

    RequestDLFragment$OsNotSelectedOnIos() {
        super(0);
    }

    @Override
    public final java.lang.String invoke() {
        return "OS is not selected.";
    }
}
