/*
 * Wraps an exception from starting the server and renders its toString when invoked.
 */
package jp.norvemex.mb.datamigration.presentation.client

class StartServerExceptionMessage(private val exception: java.lang.Exception) : (() -> String) {
    override fun invoke(): String {
        return exception.toString()
    }
}
