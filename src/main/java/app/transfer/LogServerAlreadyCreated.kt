/*
 * Stateless singleton supplying a fixed message that the server already exists.
 */
package app.transfer

internal object LogServerAlreadyCreated : () -> String {
    override fun invoke(): String {
        return "Server is already created."
    }
}
