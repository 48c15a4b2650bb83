/*
 * Message marking the start of getFiles with port, apiId and connectionId from the handler.
 */
package app.transfer

internal class LogStartGetFiles(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](" + clientHandler.apiId + ")[" + clientHandler.connectionId + "]: start getFiles"
    }
}
