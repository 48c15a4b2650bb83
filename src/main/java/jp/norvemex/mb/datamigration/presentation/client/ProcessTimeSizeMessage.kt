/*
 * Builds a log line with an API's processing time and request progress, printing null when no
 * request is given.
 */
package jp.norvemex.mb.datamigration.presentation.client

import app.media.ApiRequest

class ProcessTimeSizeMessage(
    private val apiName: String,
    private val request: ApiRequest?,
    private val time: Long,
) : (() -> String) {
    override fun invoke(): String {
        return "Process time [$apiName] size[${request?.progress}]: $time"
    }
}
