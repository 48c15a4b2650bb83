/*
 * Logs the selected role as its raw integer value, with no mapping applied.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal class RoleSelectedLog(private val role: Int) : () -> String {
  override fun invoke(): String = """Role selected : $role"""
}
