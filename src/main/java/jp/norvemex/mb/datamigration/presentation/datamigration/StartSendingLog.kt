/*
 * Returns a constant debug line naming the startSending call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object StartSendingLog : () -> String {
  override fun invoke(): String = "call startSending()"
}
