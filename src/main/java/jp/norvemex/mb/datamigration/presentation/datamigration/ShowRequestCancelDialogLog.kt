/*
 * Returns a constant debug line naming the showRequestCancelDialog call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowRequestCancelDialogLog : () -> String {
  override fun invoke(): String = "showRequestCancelDialog()"
}
