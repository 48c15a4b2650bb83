/*
 * Returns a constant debug line naming the showWrongSDPathDialog call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowWrongSDPathDialogLog : () -> String {
  override fun invoke(): String = "showWrongSDPathDialog()"
}
