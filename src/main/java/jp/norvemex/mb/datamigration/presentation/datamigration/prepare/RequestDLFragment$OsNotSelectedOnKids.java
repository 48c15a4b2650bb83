package jp.norvemex.mb.datamigration.presentation.datamigration.prepare;

import kotlin.jvm.internal.Lambda;
/**
 * Lazy debug message for a tap on the Kids button while key_os is 0. It captures nothing.
 */
final class RequestDLFragment$OsNotSelectedOnKids extends Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
    public static final RequestDLFragment$OsNotSelectedOnKids INSTANCE = new RequestDLFragment$OsNotSelectedOnKids();

    RequestDLFragment$OsNotSelectedOnKids() {
        super(0);
    }

    @Override
    public final java.lang.String invoke() {
        return "OS is not selected.";
    }
}
