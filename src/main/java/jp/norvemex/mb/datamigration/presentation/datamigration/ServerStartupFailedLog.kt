/*
 * Reads the activity's boundService at invoke time and names it in the failure message.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal class ServerStartupFailedLog(private val activity: DataMigrationActivity) :
    () -> String {
  override fun invoke(): String = "Server startup failed. Unbind the ${activity.boundService}"
}
