/*
 * Builds a log line of the HTTP response code and the decoded string, both read when invoked; a
 * null response prints null.
 */
package jp.norvemex.mb.datamigration.presentation.client

import okhttp3.Response
import kotlin.jvm.internal.Ref

class ResultCodeMessage(
    private val result: Response?,
    private val decodeSource: Ref.ObjectRef<String>,
) : (() -> String) {
    override fun invoke(): String {
        return "result:${result?.code()} and ${decodeSource.element}"
    }
}
