package jp.norvemex.mb.datamigration.presentation.view.dialog;

/**
 * Lazy log message for dismissal. It reads the static type at call time, so it reports the value
 * from the latest newInstance call.
 */
final class DismissLogAction extends kotlin.jvm.internal.Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
    public static final jp.norvemex.mb.datamigration.presentation.view.dialog.DismissLogAction INSTANCE = new DismissLogAction();
    
    DismissLogAction() {
        // Arity 0 to match Function0.
        super(0);
    }
    
    @org.jetbrains.annotations.NotNull()
    @java.lang.Override()
    public final java.lang.String invoke() {
        return "dismiss description dialog id : " + DescriptionDialog.getDialogType();
    }
}
