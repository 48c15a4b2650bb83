package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

internal class ExternalAudioTimeMessage(
    private val endMillis: Long,
    private val startMillis: Long
) : () -> String {
    /**
     * Elapsed milliseconds, e.g. end 1500 and start 1200 log 300.
     */
    override fun invoke(): String {
        return "Process time for external audio: ${endMillis - startMillis}"
    }
}
