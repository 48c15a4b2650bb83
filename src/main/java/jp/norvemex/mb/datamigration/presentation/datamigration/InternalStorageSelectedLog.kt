package jp.norvemex.mb.datamigration.presentation.datamigration

/**
 * Counterpart of ExternalStorageSelectedLog; the flag is fixed when the instance is created.
 */
internal class InternalStorageSelectedLog(private val selected: Boolean) :
    () -> String {
  override fun invoke(): String =
      """selected transferring internal storage data : $selected"""
}
