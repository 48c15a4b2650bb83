/*
 * Message with the handler's port, logged before the server socket is opened.
 */
package app.transfer

internal class LogReadyPort(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Ready server port " + clientHandler.port
    }
}
