package util

import android.content.Context
import app.util.MigrationSettings.companion as MigrationSettings

/**
 * The sending side's timing log: each step's time goes to the process-time log, and a whole
 * transfer's figures to the transfer log.
 */
object TimingLog {
    fun record(context: Context, line: () -> String) = MigrationSettings.logProcessTime(context, line)

    fun recordResult(context: Context, line: () -> String) = MigrationSettings.logTransferTime(context, line)

    /** True when the peer can't take the socket transfer, whatever its platform. */
    fun isRestricted(context: Context) = MigrationSettings.isEncryptionEnabled(context)
}
