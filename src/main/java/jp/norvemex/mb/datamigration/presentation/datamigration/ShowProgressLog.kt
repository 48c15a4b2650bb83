/*
 * Returns a constant debug line naming the showProgress call on every invoke.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ShowProgressLog : () -> String {
  override fun invoke(): String = "call showProgress()"
}
