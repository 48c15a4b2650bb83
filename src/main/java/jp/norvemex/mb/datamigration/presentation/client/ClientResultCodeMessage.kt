/*
 * Builds a log line with the request's connection type and the result code, read from decodeSource
 * when invoked; a null source prints null.
 */
package jp.norvemex.mb.datamigration.presentation.client

import app.media.ApiRequest
import app.media.ContentItemHolder
import kotlin.jvm.internal.Ref

class ClientResultCodeMessage(
    private val request: ApiRequest,
    private val decodeSource: Ref.ObjectRef<ContentItemHolder>,
) : (() -> String) {
    override fun invoke(): String =
        "${request.connectionType} result code:${decodeSource.element.source?.code()}"
}
