/*
 * Formats the original estimated transfer time from a shared LongRef; its element is read at
 * invocation, so changes made after construction show up.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import kotlin.jvm.internal.Ref

internal class OriginalTransferTimeMessage(
    private val transferSize: Ref.LongRef
) : () -> String {
    override fun invoke(): String {
        return "Original transferring estimated time for external data: ${transferSize.element}"
    }
}
