/*
 * Supplies the fixed log message written when one category report is sent.
 */
package restore.server

object LogTransferReport : () -> String {
    override fun invoke() = "sendTransferReport"
}
