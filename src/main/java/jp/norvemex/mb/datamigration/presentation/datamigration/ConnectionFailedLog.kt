/*
 * Returns a fixed failure message that ends in a colon and a space.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal object ConnectionFailedLog : () -> String {
  override fun invoke(): String = "Connection failed: "
}
