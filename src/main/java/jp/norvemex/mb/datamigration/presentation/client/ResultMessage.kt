package jp.norvemex.mb.datamigration.presentation.client

import okhttp3.Response as TaskResult

/**
 * A null result is printed as "null" and does not throw.
 */
class ResultMessage(private val result: TaskResult?) : (() -> String) {
    override fun invoke(): String {
        return "res:$result"
    }
}
