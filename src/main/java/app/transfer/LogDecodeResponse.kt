/*
 * Response message with port and connectionId, and the literal 000006 instead of apiId.
 */
package app.transfer

internal class LogDecodeResponse(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](000006)[" + clientHandler.connectionId + "]: Response"
    }
}
