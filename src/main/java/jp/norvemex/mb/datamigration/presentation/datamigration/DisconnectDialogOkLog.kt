/*
 * A singleton whose fixed message is returned unchanged on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object DisconnectDialogOkLog : () -> String {
  override fun invoke(): String = "disconnect dialog clicked ok"
}
