/*
 * Returns a constant debug line naming the showMsgAppUpdateDialog call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowMsgAppUpdateDialogLog : () -> String {
  override fun invoke(): String = "showMsgAppUpdateDialog()"
}
