/*
 * Builds a debug line pairing a state's contents with an estimated time truncated by toInt, so
 * 12.9 prints as 12.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import app.backup.request.MigrationState

internal class EstimatedItemTimeMessage(
    private val state: MigrationState,
    private val estimatedTime: Double
) : () -> String {
    override fun invoke(): String {
        return "item[${state.contents} estimated time:${estimatedTime.toInt()}]"
    }
}
