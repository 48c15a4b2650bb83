/*
 * Stateless singleton that always returns the fixed text about closing servers.
 */
package app.transfer

internal object LogCloseServers : () -> String {
    override fun invoke(): String {
        return "Close servers"
    }
}
