/*
 * Builds the log line recording the end timestamp of a request task.
 */
package jp.norvemex.mb.datamigration.presentation.client

class ExecTaskEndMessage(private val endTime: Long) : (() -> String) {
    override fun invoke(): String {
        return "End timing to execRequestTask: $endTime"
    }
}
