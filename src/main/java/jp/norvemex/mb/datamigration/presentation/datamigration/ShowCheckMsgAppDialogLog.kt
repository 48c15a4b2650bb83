/*
 * Returns a constant debug line naming the showCheckMsgAppDialog call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowCheckMsgAppDialogLog : () -> String {
  override fun invoke(): String = "showCheckMsgAppDialog()"
}
