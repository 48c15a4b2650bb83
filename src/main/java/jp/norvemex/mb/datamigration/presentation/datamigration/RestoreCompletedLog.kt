/*
 * Returns a constant message naming the onRestoreCompleted call each time it is invoked.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object RestoreCompletedLog : () -> String {
  override fun invoke(): String = "call onRestoreCompleted()"
}
