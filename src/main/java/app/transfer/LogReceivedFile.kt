/*
 * Reports a received file with port, apiId, connectionId and its path.
 */
package app.transfer

import java.io.File
import kotlin.jvm.internal.Ref

internal class LogReceivedFile(
    private val clientHandler: ClientHandler,
    private val file: Ref.ObjectRef<File>
) : () -> String {
    /**
     * The path is read from the ref here, when the logger invokes this.
     */
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](" + clientHandler.apiId + ")[" + clientHandler.connectionId +
                "]: received file [" + file.element.path + "]."
    }
}
