/*
 * Message naming port, apiId, connectionId and the failed file's path, which is read from the ref
 * when invoked rather than when built.
 */
package app.transfer

import java.io.File
import kotlin.jvm.internal.Ref

internal class LogCreateFileFailed(
    private val clientHandler: ClientHandler,
    private val file: Ref.ObjectRef<File>
) : () -> String {
    override fun invoke(): String {
        return "Server[" + clientHandler.port + "](" + clientHandler.apiId + ")[" + clientHandler.connectionId +
                "]: failed to create file [" + file.element.path + "]"
    }
}
