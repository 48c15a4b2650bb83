/*
 * Builds a log line from the response's own string form, or null.
 */
package jp.norvemex.mb.datamigration.presentation.client

import okhttp3.Response

class ResultMessage(private val result: Response?) : (() -> String) {
    override fun invoke(): String {
        return "res:$result"
    }
}
