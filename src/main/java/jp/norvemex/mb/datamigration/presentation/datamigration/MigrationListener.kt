/*
 * Handles ClientService callbacks for a migration run. A progress callback passes that value to
 * showErrorActivity and then finishes the activity. The done callback logs, records timing, resets
 * the activity and shows the connected dialog. Only after all of that does it unregister itself
 * from the service.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings

import jp.norvemex.mb.datamigration.presentation.client.ClientService

class MigrationListener internal constructor(
    private val activity: DataMigrationActivity,
    private val service: ClientService
) : ClientService.ClientListener {
  override fun onProgress(progress: Int) {
    activity.showErrorActivity(progress, true, null)
    activity.finish()
  }

  override fun onDone() {
    Logger.logDebug(StartMigrationCallbackLog)
    MigrationSettings.logProcessTime(activity, DismissProgressTimingLog)
    activity.onReset()
    DataMigrationActivity.callShowConnectedDialog(activity)
    service.removeClientListener(this)
  }
}
