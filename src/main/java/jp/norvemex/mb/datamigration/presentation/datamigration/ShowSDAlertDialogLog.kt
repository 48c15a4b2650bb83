/*
 * Returns a constant debug line naming the showSDAlertDialog call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowSDAlertDialogLog : () -> String {
  override fun invoke(): String = "showSDAlertDialog()"
}
