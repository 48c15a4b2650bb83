/*
 * Returns a constant debug line naming the showBridaLia call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowBridaLiaLog : () -> String {
  override fun invoke(): String = "showBridaLia()"
}
