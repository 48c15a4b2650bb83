/*
 * Message marking the start of readAPI, tagged with the handler's port, apiId and connectionId.
 */
package app.transfer

internal class LogStartReadApi(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](" + clientHandler.apiId + ")[" + clientHandler.connectionId + "]: start readAPI"
    }
}
