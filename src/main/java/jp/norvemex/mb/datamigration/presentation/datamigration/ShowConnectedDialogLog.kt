/*
 * Returns a constant debug line naming the showConnectedDialog call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowConnectedDialogLog : () -> String {
  override fun invoke(): String = "showConnectedDialog()"
}
