/*
 * Constant log message announcing that the server is stopping.
 */
package jp.norvemex.mb.datamigration.presentation.client

object StopServerMessage : () -> String {
    override fun invoke(): String {
        return "stop server"
    }
}
