/*
 * Ignores the holder it is given. If a client service exists it is cancelled, and the
 * application's p2pManager.removeGroupOrStop runs in every case. The application cast throws if
 * the application is not a DataMigrationApp.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import jp.norvemex.mb.datamigration.presentation.DataMigrationApp

import app.media.ContentItemHolder

internal class ServiceShutdownAction(private val activity: DataMigrationActivity) :
    (ContentItemHolder) -> Unit {
  override fun invoke(it: ContentItemHolder) {
    activity.clientService?.cancel()

    (activity.application as DataMigrationApp).p2pManager.removeGroupOrStop()
  }
}
