/*
 * Marks the end of readAPI; the parentheses hold the literal 000006, while the last bracket shows
 * apiId.
 */
package app.transfer

internal class LogDecodeFinishReadApi(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](000006)[" + clientHandler.connectionId + "]: finish readAPI[" +
                clientHandler.apiId + "]"
    }
}
