/*
 * Returns a constant debug line naming the showUnmountedSDDialog call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowUnmountedSDDialogLog : () -> String {
  override fun invoke(): String = "showUnmountedSDDialog()"
}
