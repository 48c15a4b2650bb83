/*
 * Supplies the fixed log message written as each received data set starts restoring.
 */
package restore.server

object LogRestoring : () -> String {
    override fun invoke() = "Do restoring"
}
