/*
 * Returns a constant debug line naming the startPairing call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object StartPairingLog : () -> String {
  override fun invoke(): String = "startPairing()"
}
