/*
 * Builds a log line with a named TCP task's elapsed processing time.
 */
package jp.norvemex.mb.datamigration.presentation.client

class ExecTcpTaskTimeMessage(private val name: String, private val elapsed: Long) : (() -> String) {
    override fun invoke(): String {
        return "Process time to execTcpTask[$name]: $elapsed"
    }
}
