/*
 * Builds a log line giving the time spent making an API result, computed as endTime minus
 * startTime.
 */
package jp.norvemex.mb.datamigration.presentation.client

class ApiResultProcessTimeMessage(
    private val apiName: String,
    private val startTime: Long,
    private val endTime: Long,
) : (() -> String) {
    override fun invoke(): String {
        return "Process time to make apiResult [$apiName]: ${endTime - startTime}"
    }
}
