/*
 * Callback that asks the service to exchange apps once a request's holder reports an OK status.
 */
package jp.norvemex.mb.datamigration.presentation.client

import app.media.ContentItemHolder
import fi.iki.elonen.NanoHTTPD.Response

/**
 * [ContentItemHolder]を処理するコールバック
 */
class ExecRequestSuccessCallback(private val service: ClientService) : (ContentItemHolder) -> Unit {

    fun handleResult(it: ContentItemHolder) {
        // A missing source maps to -1, which never matches OK (200), so nothing is requested in
        // that case.
        val code = it.source?.code() ?: -1
        if (code == Response.Status.OK.requestStatus) {
            // ステータスがOKならコールバックを呼び出す
            service.requestExchangeApps()
        }
    }

    override fun invoke(holder: ContentItemHolder) {
        handleResult(holder)
    }
}
