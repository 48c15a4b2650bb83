/*
 * Message supplier that reports the port number given at construction.
 */
package app.transfer

internal class LogCreateServerPort(private val port: Int) : () -> String {
    override fun invoke(): String {
        return "Create server port " + port
    }
}
