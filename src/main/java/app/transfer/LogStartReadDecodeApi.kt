/*
 * Start of readDecodeAPI message; it shows port and connectionId with the literal 000006 in place
 * of apiId.
 */
package app.transfer

internal class LogStartReadDecodeApi(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](000006)[" + clientHandler.connectionId + "]: start readDecodeAPI"
    }
}
