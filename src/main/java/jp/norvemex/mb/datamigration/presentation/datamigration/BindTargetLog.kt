/*
 * Reads the activity's boundService at invoke time, so each message shows its current value.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal class BindTargetLog(private val activity: DataMigrationActivity) : () -> String {
  override fun invoke(): String = "bind to ${activity.boundService}"
}
