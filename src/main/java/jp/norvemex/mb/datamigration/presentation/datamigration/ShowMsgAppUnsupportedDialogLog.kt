/*
 * Returns a constant debug line naming the showMsgAppUnsupportedDialog call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowMsgAppUnsupportedDialogLog : () -> String {
  override fun invoke(): String = "showMsgAppUnsupportedDialog()"
}
