/*
 * Logs the selected OS as its raw integer value, with no mapping applied.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal class OsSelectedLog(private val os: Int) : () -> String {
  override fun invoke(): String = """Os selected : $os"""
}
