/*
 * A singleton whose fixed message is returned unchanged on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object CancelDialogOkLog : () -> String {
  override fun invoke(): String = "canceled dialog clicked ok"
}
