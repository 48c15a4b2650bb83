/*
 * Reads image file paths on removable storage for the external data selection screen and records
 * their total byte size and count in the fragment's migration state for EXTERNAL_IMAGE. Unlike the
 * audio loader it checks no section visibility: it reuses or creates the image state, queries
 * paths through MediaPathFinder, sums sizes of existing files, and flags large images on the
 * fragment. It then posts the image row's checkbox, icon, size, time and count updates to the UI
 * thread, marks images loaded, refreshes the selection UI and logs the elapsed time. When the
 * activity is null it only logs a debug line.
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
 * 外部メディアの写真を読み込むLoader
 */
internal class ExternalImageLoader(
    private val fragment: ExternalDataSelectFragment
) : suspend CoroutineScope.() -> Unit {
    /**
     * @suppress
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Start of the timing window logged as the image process time.
        val startMillis = System.currentTimeMillis()
        // external picture
        val imageState =
            (
                fragment.getMigrationStates()
                    .takeIf { it.containsKey(DataCategory.EXTERNAL_IMAGE) }
                    ?.get(DataCategory.EXTERNAL_IMAGE)
                    ?: MigrationState(DataCategory.EXTERNAL_IMAGE)
                )
        // With no activity the query cannot run; images are not marked loaded and the selection UI
        // is not refreshed on this path.
        if (null == fragment.activity) {
            Logger.logDebugWithTag(ExternalDataSelectFragment.TAG, ActivityNullImageMessage)
        } else {
            val mediasReader = MediaPathFinder
            val medias = mediasReader.queryRemovableFiles(
                fragment.activity!!,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                fragment.getSelection(),
                fragment.getLimit()
            )
            // Boxed long so the forEach lambda can add to it. Missing files add no bytes but still
            // count: paths of 500 bytes, 700 bytes and one deleted file give 1200 bytes and a
            // count of 3.
            var mediasSize = Ref.LongRef()
            medias.forEach {
                val fs: File = File(it)
                if (fs.exists()) {
                    // Greater than or equal, so an image exactly at getMaxFileSize() counts as
                    // large, unlike the strict check in the audio and video loaders.
                    if (fs.length() >= fragment.getMaxFileSize()) {
                        fragment.setLargeImageFound(true)
                    }
                    mediasSize.element += fs.length()
                }
            }
            // Stays true whenever hasAnyData() already reports true, so finding no images never
            // clears it.
            fragment.setHasSelectableData(
                fragment.hasAnyData() || medias.isNotEmpty()
            )

            // startTime takes the byte total and endTime the file count, and the state is put back
            // so a newly created one is stored.
            imageState.startTime = mediasSize.element
            imageState.endTime = medias.size.toLong()
            imageState.isRunning = true
            fragment.getMigrationStates()[DataCategory.EXTERNAL_IMAGE] = imageState
            // Queued when called off the main thread, so setImageLoaded and refreshSelectionUi
            // below may run before these views are updated.
            fragment.activity?.runOnUiThread {
                val imageCheckBox = fragment.findCachedViewById(
                    ViewIds.externalImageCheckBox
                ) as CheckBox?
                val imageSizeView = fragment.findCachedViewById(
                    ViewIds.externalImageSize
                ) as TextView?
                val imageTimeView = fragment.findCachedViewById(
                    ViewIds.externalImageTime
                ) as TextView?
                val imageCountView = fragment.findCachedViewById(
                    ViewIds.externalImageCount
                ) as TextView?
                val resource = fragment.activity?.resources
                // Depends only on whether any image paths were returned; there is no transfer-mode
                // check here.
                val checkBoxEnabled = medias.isNotEmpty()
                val iconResId = if (checkBoxEnabled) {
                    R.drawable.t27_settings_transfer_image_checked
                } else {
                    R.drawable.t27_settings_transfer_image_unchecked
                }
                ViewUtils.applyEnabledStyle(
                    resource,
                    checkBoxEnabled,
                    imageCheckBox,
                    imageSizeView,
                    imageTimeView,
                    imageCountView,
                    iconResId
                )
                ViewUtils.bindTransferSize(
                    resource,
                    medias.size.toLong(),
                    mediasSize.element,
                    imageSizeView,
                    imageTimeView,
                    imageCountView
                )
            }
            // finished select image
            fragment.setImageLoaded(true)
            fragment.refreshSelectionUi()
            // set log as execution logs.
            val endMillis = System.currentTimeMillis()
            // Logs end minus start milliseconds through ExternalImageTimeMessage.
            MigrationSettings.logProcessTime(fragment.requireContext(), ExternalImageTimeMessage(endMillis, startMillis))
        }
    }
}
