/*
 * Sends a "start-session" request with a ResultOkHandler; returns null without a request if
 * clientService is null.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal class StartSessionCoroutine(private val activity: DataMigrationActivity) {
    fun runCoroutine() = activity.clientService?.request("start-session", ResultOkHandler(activity))
}
