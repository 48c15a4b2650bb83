/*
 * Returns a constant lifecycle message naming the activity's resume callback on every call.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ResumeLog : () -> String {
  override fun invoke(): String = "DataMigrationActivity#onResume()"
}
