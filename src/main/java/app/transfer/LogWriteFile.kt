/*
 * Write message with port, apiId, connectionId, file path and size.
 */
package app.transfer

import java.io.File
import kotlin.jvm.internal.Ref

internal class LogWriteFile(
    private val clientHandler: ClientHandler,
    private val file: Ref.ObjectRef<File>,
    private val size: Ref.LongRef
) : () -> String {
    /**
     * Both refs are read here, so path and size reflect their values when the logger invokes this.
     */
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](" + clientHandler.apiId + ")[" + clientHandler.connectionId + "]: write file [" +
                file.element.path + "] (size=" + size.element + ")"
    }
}
