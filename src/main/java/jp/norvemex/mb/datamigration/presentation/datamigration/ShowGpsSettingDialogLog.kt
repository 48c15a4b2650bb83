/*
 * Returns a constant debug line naming the showGpsSettingDialog call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowGpsSettingDialogLog : () -> String {
  override fun invoke(): String = "showGpsSettingDialog()"
}
