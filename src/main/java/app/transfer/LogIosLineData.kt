/*
 * Prefixes the current content of the line ref with a fixed label.
 */
package app.transfer

import kotlin.jvm.internal.Ref

internal class LogIosLineData(private val line: Ref.ObjectRef<String>) : () -> String {
    override fun invoke(): String {
        return "Read line data from iOS: " + line.element
    }
}
