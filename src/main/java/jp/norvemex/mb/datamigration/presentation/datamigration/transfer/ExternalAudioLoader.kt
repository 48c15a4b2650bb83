/*
 * Reads audio file paths on removable storage for the external data selection screen, stores their
 * total byte size and count in the fragment's migration state map, and updates the audio row. It
 * runs as a coroutine body and does work only when the audio section view exists and is visible.
 * It queries paths through MediaPathFinder, sums the sizes of files that still exist, flags
 * oversize files on the fragment, then posts view updates to the UI thread. The visible and hidden
 * paths both end by marking audio loaded and refreshing the selection UI; a null activity only
 * logs.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import jp.norvemex.mb.datamigration.R
import kotlinx.coroutines.CoroutineScope
import app.transfer.MediaPathFinder
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import jp.norvemex.mb.datamigration.R.id as ViewIds
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import app.util.ViewUtils.companion as ViewUtils
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * 外部メディアの音楽情報を読み込むLoader
 */
internal class ExternalAudioLoader(
    private val fragment: ExternalDataSelectFragment
) : suspend CoroutineScope.() -> Unit {
    /**
     * @suppress
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Start of the timing window reported by the process-time log at the end.
        val startMillis = System.currentTimeMillis()
        // A missing or hidden audio section skips the query; the else branch only disables the
        // checkbox, then still marks audio loaded and refreshes the UI.
        val audioSectionCls: ConstraintLayout? =
            fragment.findCachedViewById(ViewIds.externalAudioSection) as ConstraintLayout?
        if (null != audioSectionCls &&
            View.VISIBLE == audioSectionCls.visibility
        ) {
            // external music
            val audioState =
                (
                    fragment.getMigrationStates()
                        .takeIf { it.containsKey(DataCategory.EXTERNAL_AUDIO) }
                        ?.get(DataCategory.EXTERNAL_AUDIO)
                        ?: MigrationState(DataCategory.EXTERNAL_AUDIO)
                    )
            // Without an activity there is no context for the query, so only a debug line is
            // written; audio is not marked loaded and the UI is not refreshed on this path.
            if (null == fragment.activity) {
                Logger.logDebugWithTag(ExternalDataSelectFragment.TAG, ActivityNullAudioMessage)
            } else {
                val mediasReader = MediaPathFinder
                val medias = mediasReader.queryRemovableFiles(
                    fragment.activity!!,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    fragment.getSelection(),
                    fragment.getLimit()
                )
                // A mutable long box lets the forEach lambda add to the total. A path whose file
                // no longer exists adds nothing to the size but still counts in medias.size: files
                // of 100 and 200 bytes plus one missing file give 300 bytes and a count of 3.
                var mediasSize = Ref.LongRef()
                medias.forEach {
                    val fs: File = File(it)
                    if (fs.exists()) {
                        // Strictly greater, so a file exactly at getMaxFileSize() does not set the
                        // large-audio flag; the flag is only ever set true here, never cleared.
                        if (fs.length() > fragment.getMaxFileSize()) {
                            fragment.setLargeAudioFound(true)
                        }
                        mediasSize.element += fs.length()
                    }
                }
                // ORing with hasAnyData() keeps the value true whenever hasAnyData() already
                // returns true, so an empty audio result cannot turn it off.
                fragment.setHasSelectableData(
                    fragment.hasAnyData() || medias.isNotEmpty()
                )

                // startTime receives the byte total and endTime the file count; writing the state
                // back to the map also stores a state that was freshly created above.
                audioState.startTime = mediasSize.element
                audioState.endTime = medias.size.toLong()
                audioState.isRunning = true
                fragment.getMigrationStates()[DataCategory.EXTERNAL_AUDIO] = audioState
                // If the coroutine is not on the main thread this block is queued, so
                // setAudioLoaded and refreshSelectionUi below can run before these views change.
                fragment.activity?.runOnUiThread {
                    // audio's checkbox
                    val audioCheckBox = fragment.findCachedViewById(
                        ViewIds.externalAudioCheckBox
                    ) as CheckBox?
                    val audioSizeView = fragment.findCachedViewById(
                        ViewIds.externalAudioSize
                    ) as TextView?
                    val audioTimeView = fragment.findCachedViewById(
                        ViewIds.externalAudioTime
                    ) as TextView?
                    val audioCountView = fragment.findCachedViewById(
                        ViewIds.externalAudioCount
                    ) as TextView?
                    val resource = fragment.activity?.resources
                    // Enabled only when files were found and the transfer mode is not 2; in mode 2
                    // the checkbox stays disabled even when files exist.
                    val checkBoxEnabled = medias.isNotEmpty() && fragment.getTransferMode() != 2
                    val iconResId = if (checkBoxEnabled) {
                        R.drawable.t27_settings_transfer_checkbox_checked
                    } else {
                        R.drawable.t27_settings_transfer_checkbox_unchecked
                    }
                    ViewUtils.applyEnabledStyle(
                        resource,
                        checkBoxEnabled,
                        audioCheckBox,
                        audioSizeView,
                        audioTimeView,
                        audioCountView,
                        iconResId
                    )
                    ViewUtils.bindTransferSize(
                        resource,
                        medias.size.toLong(),
                        mediasSize.element,
                        audioSizeView,
                        audioTimeView,
                        audioCountView
                    )
                }
                // finished select audio
                fragment.setAudioLoaded(true)
                fragment.refreshSelectionUi()
                // set log as execution logs.
                val endMillis = System.currentTimeMillis()
                MigrationSettings.logProcessTime(fragment.requireContext(), ExternalAudioTimeMessage(endMillis, startMillis))
            }
        } else {
            // external music
            (fragment.findCachedViewById(
                ViewIds.externalAudioCheckBox
            ) as CheckBox?)?.isEnabled = false
            // Nothing was read here, yet audio is still marked loaded before the refresh.
            fragment.setAudioLoaded(true)
            fragment.refreshSelectionUi()
        }
    }
}
