/*
 * Formats elapsed reading time as nowMillis minus the fragment's read start time, which is fetched
 * from the fragment only when invoked.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

internal class ReadFilesTimeMessage(
    private val nowMillis: Long,
    private val fragment: ExternalDataSelectFragment
) : () -> String {
    override fun invoke(): String {
        return "Process time for reading external files: ${nowMillis - fragment.getReadStartTime()}"
    }
}
