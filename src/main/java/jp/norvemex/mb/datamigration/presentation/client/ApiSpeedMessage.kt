/*
 * Builds an API speed log line from the request's progress and the elapsed time, working out the
 * rate only when invoked.
 */
package jp.norvemex.mb.datamigration.presentation.client

import app.media.ApiRequest

class ApiSpeedMessage(
    private val apiName: String,
    private val request: ApiRequest?,
    private val time: Long,
) : (() -> String) {
    override fun invoke(): String {
        // Progress 5000 over time 200 gives 25000 per thousand time units; a null request counts
        // as 0 here but prints as null in the size field.
        val rate = (((request?.progress?:0L).toDouble() / time.toDouble()) * 1000).toLong()
        return "api[$apiName] size:${request?.progress} time:$time rate:$rate"
    }
}
