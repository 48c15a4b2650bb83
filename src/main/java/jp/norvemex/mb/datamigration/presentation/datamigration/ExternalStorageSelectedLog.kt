/*
 * Formats the external-storage choice, fixed when the instance is created, into a log line.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal class ExternalStorageSelectedLog(private val selected: Boolean) :
    () -> String {
  override fun invoke(): String =
      """selected transferring external storage data : $selected"""
}
