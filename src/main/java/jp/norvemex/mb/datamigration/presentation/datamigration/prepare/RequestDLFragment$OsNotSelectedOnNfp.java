package jp.norvemex.mb.datamigration.presentation.datamigration.prepare;

import kotlin.jvm.internal.Lambda;
/**
 * Lazy debug message for a tap on the NFP button while key_os is 0. It captures nothing.
 */
final class RequestDLFragment$OsNotSelectedOnNfp extends Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
    public static final RequestDLFragment$OsNotSelectedOnNfp INSTANCE = new RequestDLFragment$OsNotSelectedOnNfp();

    RequestDLFragment$OsNotSelectedOnNfp() {
        super(0);
    }

    @Override
    public final java.lang.String invoke() {
        return "OS is not selected.";
    }
}
