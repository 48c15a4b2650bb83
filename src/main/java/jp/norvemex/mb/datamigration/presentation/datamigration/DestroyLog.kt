/*
 * Returns a constant lifecycle message naming the activity's destroy callback on every call.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object DestroyLog : () -> String {
  override fun invoke(): String = "DataMigrationActivity#onDestroy()"
}
