/*
 * Shows port, apiId, connectionId and the data ref's text, which is read when invoked, so later
 * updates to the ref show up.
 */
package app.transfer

import kotlin.jvm.internal.Ref

internal class LogReceivedData(
    private val clientHandler: ClientHandler,
    private val data: Ref.ObjectRef<String>
) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](" + clientHandler.apiId + ")[" + clientHandler.connectionId +
                "]: received data [" + data.element + "]"
    }
}
