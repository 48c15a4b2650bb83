/*
 * Debug line with apiId, connectionId, apiSize and dataCount, each read from the handler when
 * invoked.
 */
package app.transfer

internal class LogApiSize(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server(" + clientHandler.apiId + ")[" + clientHandler.connectionId + "]: Received api size=" + clientHandler.apiSize +
                ", dataCount=" + clientHandler.dataCount
    }
}
