/*
 * Debug line with port, connectionId and the handler's decodeData; it prints the literal 000006
 * where other messages print apiId.
 */
package app.transfer

internal class LogDecodeData(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](000006)[" + clientHandler.connectionId + "]: received data for decode [" +
                clientHandler.decodeData + "]"
    }
}
