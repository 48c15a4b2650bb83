/*
 * Returns a constant lifecycle message naming the activity's configuration-change callback on
 * every call.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ConfigurationChangedLog : () -> String {
  override fun invoke(): String = "DataMigrationActivity#onConfigurationChanged()"
}
