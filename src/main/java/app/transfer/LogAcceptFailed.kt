/*
 * Stateless singleton with a fixed message, logged when opening or accepting the server socket
 * throws.
 */
package app.transfer

internal object LogAcceptFailed : () -> String {
    override fun invoke(): String {
        return "Failed to accept socket"
    }
}
