/*
 * Reads video file paths on removable storage for the external data selection screen and stores
 * their total size and count in the fragment's EXTERNAL_VIDEO migration state. It reuses or
 * creates that state, queries paths through MediaPathFinder, sums sizes of files that exist, and
 * flags large videos on the fragment. View updates for the video row are posted to the UI thread,
 * after which videos are marked loaded, the selection UI is refreshed and the elapsed time is
 * logged. No section visibility is checked; a null activity only produces a debug log.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import android.provider.MediaStore
import android.widget.CheckBox
import android.widget.TextView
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
 * 外部メディアの動画を読み込むLoader
 */
internal class ExternalVideoLoader(
    private val fragment: ExternalDataSelectFragment
) : suspend CoroutineScope.() -> Unit {

    /**
     * @suppress
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Start of the timing window logged as the video process time.
        val startMillis = System.currentTimeMillis()
        val videoState =
            (
                fragment.getMigrationStates()
                    .takeIf { it.containsKey(DataCategory.EXTERNAL_VIDEO) }
                    ?.get(DataCategory.EXTERNAL_VIDEO)
                    ?: MigrationState(DataCategory.EXTERNAL_VIDEO)
                )
        // With no activity only a debug line is logged; videos are not marked loaded and no
        // refresh happens on this path.
        if (null == fragment.activity) {
            Logger.logDebugWithTag(ExternalDataSelectFragment.TAG, ActivityNullVideoMessage)
        } else {
            val mediasReader = MediaPathFinder
            val medias = mediasReader.queryRemovableFiles(
                fragment.activity!!,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                fragment.getSelection(),
                fragment.getLimit()
            )
            // Boxed long so the lambda can add to it. A path whose file is gone adds no bytes but
            // still counts, so 2 GB and 1 GB files plus one missing path give 3 GB and a count of
            // 3.
            var mediasSize = Ref.LongRef()
            medias.forEach {
                val fs: File = File(it)
                if (fs.exists()) {
                    // Strictly greater, so a video exactly at getMaxFileSize() does not set the
                    // flag; the flag is only set true, never reset here.
                    if (fs.length() > fragment.getMaxFileSize()) {
                        fragment.setLargeVideoFound(true)
                    }
                    mediasSize.element += fs.length()
                }
            }
            // Remains true whenever hasAnyData() already returns true, so an empty video result
            // never clears it.
            fragment.setHasSelectableData(
                fragment.hasAnyData() || medias.isNotEmpty()
            )
            // startTime holds the byte total and endTime the file count for this category.
            videoState.startTime = mediasSize.element
            videoState.endTime = medias.size.toLong()
            videoState.isRunning = true

            // Writing the state back stores it even when it was freshly created above rather than
            // found in the map.
            fragment.getMigrationStates()[DataCategory.EXTERNAL_VIDEO] = videoState

            // If the coroutine is off the main thread this block is queued, so setVideoLoaded and
            // refreshSelectionUi below may run before the views update.
            fragment.activity?.runOnUiThread {
                val videoCheckBox = fragment.findCachedViewById(
                    ViewIds.externalVideoCheckBox
                ) as CheckBox?
                val videoSizeView = fragment.findCachedViewById(
                    ViewIds.externalVideoSize
                ) as TextView?
                val videoTimeView = fragment.findCachedViewById(
                    ViewIds.externalVideoTime
                ) as TextView?
                val videoCountView = fragment.findCachedViewById(
                    ViewIds.externalVideoCount
                ) as TextView?
                val videoResource = fragment.activity?.resources
                // Depends only on whether any video paths were found; no transfer-mode check
                // applies here.
                val videoEnabled = medias.isNotEmpty()
                val videoIcon = if (videoEnabled) {
                    R.drawable.t27_settings_transfer_video_checked
                } else {
                    R.drawable.t27_settings_transfer_video_unchecked
                }
                ViewUtils.applyEnabledStyle(
                    videoResource,
                    videoEnabled,
                    videoCheckBox,
                    videoSizeView,
                    videoTimeView,
                    videoCountView,
                    videoIcon
                )
                ViewUtils.bindTransferSize(
                    videoResource,
                    medias.size.toLong(),
                    mediasSize.element,
                    videoSizeView,
                    videoTimeView,
                    videoCountView
                )
            }
            // Set before the refresh so refreshSelectionUi sees videos as loaded.
            fragment.setVideoLoaded(true)
            // finished select video
            fragment.refreshSelectionUi()
            // set log as execution logs.
            val endMillis = System.currentTimeMillis()
            MigrationSettings.logProcessTime(fragment.requireContext(), ExternalVideoTimeMessage(endMillis, startMillis))
        }
    }
}
