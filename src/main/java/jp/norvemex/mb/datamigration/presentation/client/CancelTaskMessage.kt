/*
 * Builds the log line naming the API of a cancelled request.
 */
package jp.norvemex.mb.datamigration.presentation.client

import app.media.ApiRequest

class CancelTaskMessage(private val request: ApiRequest) : (() -> String) {
    override fun invoke(): String {
        return "cancel task : ${request.api}"
    }
}
