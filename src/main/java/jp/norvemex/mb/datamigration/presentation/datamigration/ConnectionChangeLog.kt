/*
 * Formats the connection flag, fixed at construction, into a log line on each call.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

internal class ConnectionChangeLog(private val isConnected: Boolean) :
    () -> String {
  override fun invoke(): String = """onConnectionChange:isConnected $isConnected"""
}
