/*
 * Stateless singleton returning a fixed message for the start of notifyReceiveApi.
 */
package app.transfer

internal object LogStartNotifyReceiveApi : () -> String {
    override fun invoke(): String {
        return "start notifyReceiveApi"
    }
}
