/*
 * A stateless Kotlin zero-argument function with one shared INSTANCE. Its invoke runs the empty
 * runNoOp and returns Unit, which gives a soft key an action that does nothing when pressed.
 */
package jp.norvemex.mb.datamigration.presentation.view.dialog;

// ProgressDialog の左ソフトキー用の何もしないアクション
final class NoOpActionOne extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public static final jp.norvemex.mb.datamigration.presentation.view.dialog.NoOpActionOne INSTANCE = new NoOpActionOne();
    
    NoOpActionOne() {
        super(0);
    }
    
    @java.lang.Override()
    public kotlin.Unit invoke() {
        runNoOp();
        return kotlin.Unit.INSTANCE;
    }
    
    public final void runNoOp() {
    }
}
