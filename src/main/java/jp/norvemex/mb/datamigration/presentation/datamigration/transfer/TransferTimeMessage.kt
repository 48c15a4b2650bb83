/*
 * Formats the estimated external transfer time from a shared LongRef whose element is read when
 * invoked, not at construction.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import kotlin.jvm.internal.Ref

internal class TransferTimeMessage(
    private val transferSize: Ref.LongRef
) : () -> String {
    override fun invoke(): String {
        return "Transferring estimated time for external data: ${transferSize.element}"
    }
}
