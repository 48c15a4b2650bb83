/*
 * Holds the same text as StartMigrationCallbackLog; RetryMigrationListener.onDone logs this one
 * instead.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object RetryStartMigrationCallbackLog : () -> String {
  override fun invoke(): String =
      "receive callback MessagingListener.startMigration() from ClientService"
}
