/*
 * Builds a debug line showing a migration state's contents and its isPaused value under the label
 * selected, read at invocation.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import app.backup.request.MigrationState

internal class CheckSelectedMessage(
    private val state: MigrationState
) : () -> String {
    override fun invoke(): String {
        return "check selected contents : Contents[${state.contents}] selected[${state.isPaused}]]"
    }
}
