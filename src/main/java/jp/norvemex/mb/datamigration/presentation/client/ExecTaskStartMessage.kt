/*
 * Singleton message that reads the current time on every invoke, not when it is created.
 */
package jp.norvemex.mb.datamigration.presentation.client

object ExecTaskStartMessage : () -> String {
    override fun invoke(): String {
        return "Start timing to execRequestTask: ${System.currentTimeMillis()}"
    }
}
