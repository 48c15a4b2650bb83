/*
 * MigrationListener passes this to MigrationSettings.logProcessTime; the timestamp is read each
 * time it is invoked.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object DismissProgressTimingLog : () -> String {
  override fun invoke(): String =
      """Dismissing connecting progress timing: ${System.currentTimeMillis()}"""
}
