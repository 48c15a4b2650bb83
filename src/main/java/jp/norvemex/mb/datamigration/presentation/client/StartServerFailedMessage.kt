/*
 * Constant log message reporting that the MessagingServer failed to start.
 */
package jp.norvemex.mb.datamigration.presentation.client

object StartServerFailedMessage : () -> String {
    override fun invoke(): String {
        return "Failed start MessagingServer"
    }
}
