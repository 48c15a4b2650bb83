/*
 * Handles ClientService callbacks for a retried migration run. Progress resets the activity first,
 * then shows the error screen with that value and finishes. Done dismisses the current dialog
 * before it resets and shows the connected dialog. Last of all it removes this listener from the
 * service.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import app.util.Logger.companion as Logger
import jp.norvemex.mb.datamigration.presentation.client.ClientService

class RetryMigrationListener internal constructor(
    private val activity: DataMigrationActivity,
    private val service: ClientService
) : ClientService.ClientListener {
  override fun onProgress(progress: Int) {
    activity.onReset()
    activity.showErrorActivity(progress, true, null)
    activity.finish()
  }

  override fun onDone() {
    Logger.logDebug(RetryStartMigrationCallbackLog)
    DataMigrationActivity.callDismissCurrentDialog(activity)
    activity.onReset()
    DataMigrationActivity.callShowConnectedDialog(activity)
    service.removeClientListener(this)
  }
}
