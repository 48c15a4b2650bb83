/*
 * Function object that returns the fixed log text "call onSendCompleted" when invoked.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object SendCompletedLogger : () -> String {
    override fun invoke(): String = "call onSendCompleted"
}
