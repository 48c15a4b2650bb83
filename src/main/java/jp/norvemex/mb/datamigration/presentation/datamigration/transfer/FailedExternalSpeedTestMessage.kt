/*
 * Supplies the fixed log text for a failed EXTERNAL_EXTERNAL speed test.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

internal object FailedExternalSpeedTestMessage : () -> String {
    override fun invoke(): String {
        return "Failed speed test: EXTERNAL_EXTERNAL."
    }
}
