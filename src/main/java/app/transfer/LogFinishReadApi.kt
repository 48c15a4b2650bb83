/*
 * Marks the end of readAPI; apiId appears twice, once in the prefix and once in the final bracket.
 */
package app.transfer

internal class LogFinishReadApi(private val clientHandler: ClientHandler) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](" + clientHandler.apiId + ")[" + clientHandler.connectionId +
                "]: finish readAPI[" + clientHandler.apiId + "]"
    }
}
