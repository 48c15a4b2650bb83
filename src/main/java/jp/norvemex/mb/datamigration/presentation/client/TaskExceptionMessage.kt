/*
 * Wraps a task exception and renders its toString text only when invoked.
 */
package jp.norvemex.mb.datamigration.presentation.client

class TaskExceptionMessage(private val exception: Exception) : (() -> String)
{
    override fun invoke(): String {
        return exception.toString()
    }
}
