/*
 * Returns a constant debug line naming the showDisconnectDialog call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowDisconnectDialogLog : () -> String {
  override fun invoke(): String = "showDisconnectDialog()"
}
