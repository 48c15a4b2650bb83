/*
 * MigrationListener.onDone passes this to Logger.logDebug when the done callback arrives.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object StartMigrationCallbackLog : () -> String {
  override fun invoke(): String =
      "receive callback MessagingListener.startMigration() from ClientService"
}
