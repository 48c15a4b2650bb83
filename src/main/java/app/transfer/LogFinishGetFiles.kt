/*
 * Message marking the end of getFiles, tagged with port, apiId and connectionId read when invoked.
 */
package app.transfer

internal class LogFinishGetFiles(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](" + clientHandler.apiId + ")[" + clientHandler.connectionId +
                "]: finish getFiles"
    }
}
