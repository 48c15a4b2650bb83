/*
 * Supplies the fixed log message written after the restore server stops.
 */
package restore.server

object LogServerStop : () -> String {
    override fun invoke() = "server stop!!"
}
