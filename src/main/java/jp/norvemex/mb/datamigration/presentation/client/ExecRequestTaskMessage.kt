/*
 * Builds the log line naming a request task being executed.
 */
package jp.norvemex.mb.datamigration.presentation.client

class ExecRequestTaskMessage(private val taskName: String) : (() -> String) {
    override fun invoke(): String {
        return "execute request task : $taskName"
    }
}
