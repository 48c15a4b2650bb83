/*
 * Response message with port, apiId and connectionId, each read from the handler when invoked.
 */
package app.transfer

internal class LogResponse(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](" + clientHandler.apiId + ")[" + clientHandler.connectionId + "]: Response"
    }
}
