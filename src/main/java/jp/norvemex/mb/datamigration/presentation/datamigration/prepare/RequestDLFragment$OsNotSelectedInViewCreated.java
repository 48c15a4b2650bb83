package jp.norvemex.mb.datamigration.presentation.datamigration.prepare;

import kotlin.jvm.internal.Lambda;
/**
 * Supplies the debug message lazily when onViewCreated finds key_os 0. One shared instance
 * suffices since nothing is captured.
 */
final class RequestDLFragment$OsNotSelectedInViewCreated extends Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
    public static final RequestDLFragment$OsNotSelectedInViewCreated INSTANCE = new RequestDLFragment$OsNotSelectedInViewCreated();

    RequestDLFragment$OsNotSelectedInViewCreated() {
        super(0);
    }

    @Override
    public final java.lang.String invoke() {
        return "OS is not selected.";
    }
}
