/*
 * Reports the current value of the shared boolean ref, read at invocation time.
 */
package app.transfer

import kotlin.jvm.internal.Ref

internal class LogRestoreCompleted(private val isRestoreCompleted: Ref.BooleanRef) : () -> String {
    override fun invoke(): String {
        return "isRestoreCompleted: " + isRestoreCompleted.element
    }
}
