/*
 * Receive failure message with apiId and connectionId but no port, ending in a newline.
 */
package app.transfer

internal class LogReceiveFailed(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server(" + clientHandler.apiId + ")[" + clientHandler.connectionId + "]: Failed to receive files.\n"
    }
}
