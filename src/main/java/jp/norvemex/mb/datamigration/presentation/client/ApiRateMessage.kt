/*
 * Builds an API log line, reading sizeRef only when invoked so it shows the size at that moment;
 * the rate is truncated, so 1234.9 prints as 1234.
 */
package jp.norvemex.mb.datamigration.presentation.client

import kotlin.jvm.internal.Ref

class ApiRateMessage(
    private val apiName: String,
    private val sizeRef: Ref.LongRef,
    private val time: Long,
    private val rate: Double,
) : (() -> String) {
    override fun invoke(): String {
        return "api[$apiName] size:${sizeRef.element} time:$time rate:${rate.toLong()}"
    }
}
