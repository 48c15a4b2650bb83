/*
 * Builds a debug line with a state's contents, its isPaused value labeled selected, and its
 * startTime labeled size, read when invoked.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import app.backup.request.MigrationState

internal class CheckSelectedSizeMessage(
    private val state: MigrationState
) : () -> String {
    override fun invoke(): String {
        return "check selected contents size : Contents[${state.contents}] selected[${state.isPaused}] size[${state.startTime}]"
    }
}
