package jp.norvemex.mb.datamigration.presentation.view.dialog;

/**
 * Lazy log message for dismissal, with the type of the dialog that is dismissed.
 */
final class DismissLogAction extends kotlin.jvm.internal.Lambda<java.lang.String> implements kotlin.jvm.functions.Function0<java.lang.String> {
    private final int dialogType;
    
    DismissLogAction(int dialogType) {
        // Arity 0 to match Function0.
        super(0);
        this.dialogType = dialogType;
    }
    
    @org.jetbrains.annotations.NotNull()
    @java.lang.Override()
    public final java.lang.String invoke() {
        return "dismiss description dialog id : " + this.dialogType;
    }
}
