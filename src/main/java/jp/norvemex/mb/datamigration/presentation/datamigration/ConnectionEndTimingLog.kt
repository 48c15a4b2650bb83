/*
 * The timestamp is read on each invoke, not when the object is first loaded.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ConnectionEndTimingLog : () -> String {
  override fun invoke(): String = """Connection end timing: ${System.currentTimeMillis()}"""
}
