/*
 * Failure message holding only the path of the file in the ref, read when invoked.
 */
package app.transfer

import java.io.File
import kotlin.jvm.internal.Ref

internal class LogWriteFileFailed(private val file: Ref.ObjectRef<File>) : () -> String {
    override fun invoke(): String {
        return "Failed to write file: " + file.element.path
    }
}
