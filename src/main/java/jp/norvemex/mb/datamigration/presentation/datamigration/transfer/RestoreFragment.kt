/*
 * Shows the outcome of a data restore as a per-category summary and tells the host activity when
 * the restore has finished. When the view is created it reads the category state map from the
 * activity's server service. It then shows a row for each category whose state is paused, marks
 * each row checked or unchecked by its response code, and toggles the no-data texts, section
 * layouts and note. Completion goes through RestoreListener either at once, if the server already
 * reports the restore done, or later from progressListener once the content-length progress
 * reaches 100. The host must be a DataMigrationActivity that implements RestoreListener.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import fi.iki.elonen.NanoHTTPD.Response
import jp.norvemex.mb.datamigration.R.id as ViewIds
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import app.progress.ProgressListener
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings

import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.DataMigrationActivity
import jp.norvemex.mb.datamigration.presentation.server.ServerService

class RestoreFragment : BaseFragment() {

    /**
     * Implemented by the host activity, which onAttach enforces; onRestoreComplete is called
     * either from onViewCreated or from progressListener.
     */
    interface RestoreListener {
        fun onRestoreComplete()
    }

    /**
     * Set in onAttach and cleared in onDetach, so a progress callback that arrives after detach
     * finds null and notifies nobody.
     */
    private var listener: RestoreListener? = null
    /**
     * Set when the view is created; both completion paths log the milliseconds from this moment to
     * completion.
     */
    private var startTime: Long = 0
    /**
     * Read once in onViewCreated and not updated afterwards, since onHeaders is empty, so the rows
     * reflect the state at view creation.
     */
    private var itemStatuses: Map<DataCategory, MigrationState> = mutableMapOf()
    /**
     * Only onContentLength acts; the status, header and progress callbacks are accepted and
     * ignored. The same instance is passed to every registration and removal call in this class.
     */
    private val progressListener: ProgressListener = object : ProgressListener{
        override fun onStatus(status: Int) {
        }

        override fun onHeaders(resultMap: Map<DataCategory, MigrationState>) {
        }

        override fun onProgress(done: Long, total: Long, tag: Long) {
        }

        // Treats the value as a percentage: 99 only logs, while any value of 100 or more logs the
        // elapsed time and notifies the host. Each such call notifies again.
        override fun onContentLength(progress: Long) {
            Logger.logDebug { "check callback restore progress:" + progress }
            if (progress >= 100L) {
                val now = System.currentTimeMillis()
                MigrationSettings.logProcessTime(activity) { "Time to display RestoreFragment: ${now - startTime}" }
                listener?.onRestoreComplete()
            }
        }
    }

    /**
     * Pads each section with six placeholder rows. Index i is GONE when i < count - 1 and
     * INVISIBLE otherwise, and INVISIBLE views keep their space while GONE ones do not. Example:
     * count 3 removes indices 0 and 1 and leaves four INVISIBLE; count 0 or 1 leaves all six
     * INVISIBLE; count 7 removes all six.
     */
    private fun updateDummyVisibility(count: Int, externalCount: Int) {
        val tvDummyTransfer1 = requireView().findViewById<TextView>(ViewIds.item_dummy1)
        val tvDummyTransfer2 = requireView().findViewById<TextView>(ViewIds.item_dummy2)
        val tvDummyTransfer3 = requireView().findViewById<TextView>(ViewIds.item_dummy3)
        val tvDummyTransfer4 = requireView().findViewById<TextView>(ViewIds.item_dummy4)
        val tvDummyTransfer5 = requireView().findViewById<TextView>(ViewIds.item_dummy5)
        val tvDummyTransfer6 = requireView().findViewById<TextView>(ViewIds.item_dummy6)

        val itemsToUpdate = listOf(
            tvDummyTransfer1,
            tvDummyTransfer2,
            tvDummyTransfer3,
            tvDummyTransfer4,
            tvDummyTransfer5,
            tvDummyTransfer6
        )

        itemsToUpdate.forEachIndexed { index, tv ->
            tv.visibility = if (index < (count - 1)) View.GONE else View.INVISIBLE
        }

        val tvDummyTransfer1_1 = requireView().findViewById<TextView>(ViewIds.item_sd_dummy1)
        val tvDummyTransfer2_1 = requireView().findViewById<TextView>(ViewIds.item_sd_dummy2)
        val tvDummyTransfer3_1 = requireView().findViewById<TextView>(ViewIds.item_sd_dummy3)
        val tvDummyTransfer4_1 = requireView().findViewById<TextView>(ViewIds.item_sd_dummy4)
        val tvDummyTransfer5_1 = requireView().findViewById<TextView>(ViewIds.item_sd_dummy5)
        val tvDummyTransfer6_1 = requireView().findViewById<TextView>(ViewIds.item_sd_dummy6)

        val itemsToUpdate1 = listOf(
            tvDummyTransfer1_1,
            tvDummyTransfer2_1,
            tvDummyTransfer3_1,
            tvDummyTransfer4_1,
            tvDummyTransfer5_1,
            tvDummyTransfer6_1
        )

        // Same rule for the external section; externalCount is at most 3 here, so at most two rows
        // are removed and at least four stay INVISIBLE.
        itemsToUpdate1.forEachIndexed { index, tv ->
            tv.visibility = if (index < (externalCount - 1)) View.GONE else View.INVISIBLE
        }
    }

    /**
     * Throws a RuntimeException if the host does not implement RestoreListener, so listener is
     * only ever the host itself.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RestoreListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_restore, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the registration that onViewCreated made.
        (activity as DataMigrationActivity?)?.serverService?.removeListener(progressListener)
    }

    /**
     * Undoes the onStart registration on the server instance and clears listener so later progress
     * cannot reach a detached host.
     */
    override fun onDetach() {
        super.onDetach()
        // The cast assumes the host is a DataMigrationActivity; any other host, or a null
        // activity, makes the cast throw.
        activity.let {
            val service = (it as DataMigrationActivity).serverService
            service?.serverInstance?.removeListeners(null, progressListener)
        }
        listener = null
    }

    override fun onStart() {
        super.onStart()

        // Registers each time the fragment starts; nothing is registered while the service or its
        // server instance is null.
        activity.let {
            val service = (it as DataMigrationActivity).serverService
            service?.serverInstance?.addListeners(null, progressListener)
        }
    }

    /**
     * Records the start time, registers for session progress, reports completion early when
     * possible, then lays out every row from the state map.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startTime = System.currentTimeMillis()

        activity.let {
            val service = (it as DataMigrationActivity).serverService
            if (service != null) {
                val serverInstance = service.serverInstance
                // The session listener is added whether or not the restore is already done.
                service.addSessionListener(progressListener)
                if (serverInstance != null) {
                    // Completion is reported here only if the platform is supported and the
                    // restore is already done; otherwise it waits for onContentLength. The layout
                    // below runs in both cases.
                    if (serverInstance.isPlatformSupported() && serverInstance.isRestoreDone()) {
                        val now = System.currentTimeMillis()
                        MigrationSettings.logProcessTime(activity) { "Time to display RestoreFragment: ${now - startTime}" }
                        listener?.onRestoreComplete()
                    }
                }

                // Falls back to an empty map when the server instance or its map is null; with an
                // empty map every category row is hidden and both no-data texts are shown.
                itemStatuses = serverInstance?.taskStatusMap?.toMap() ?: mutableMapOf()
            }
        }
        // A category counts as present only when its entry exists and isPaused is true; a missing
        // entry gives false.
        val isContactPaused = itemStatuses[DataCategory.CONTACT]?.isPaused == true
        val isMailPaused = itemStatuses[DataCategory.MAIL]?.isPaused == true
        val isCallLogPaused = itemStatuses[DataCategory.CALL_LOG]?.isPaused == true
        val isCalendarPaused = itemStatuses[DataCategory.CALENDAR]?.isPaused == true
        val isImagePaused = itemStatuses[DataCategory.IMAGE]?.isPaused == true
        val isVideoPaused = itemStatuses[DataCategory.VIDEO]?.isPaused == true
        val isAudioPaused = itemStatuses[DataCategory.AUDIO]?.isPaused == true
        val isExternalImagePaused = itemStatuses[DataCategory.EXTERNAL_IMAGE]?.isPaused == true
        val isExternalVideoPaused = itemStatuses[DataCategory.EXTERNAL_VIDEO]?.isPaused == true
        val isExternalAudioPaused = itemStatuses[DataCategory.EXTERNAL_AUDIO]?.isPaused == true

        // Counts the shown rows among the seven internal categories, 0 to 7, for
        // updateDummyVisibility.
        var internalCount = 0
        if (isContactPaused) {
            internalCount += 1
            requireView().findViewById<Group>(ViewIds.group_contact).visibility = View.VISIBLE
            // The check icon appears only when responseCode equals the OK status code. Any other
            // value, or a missing entry, gives the unchecked icon. The same rule applies to every
            // category below.
            requireView().findViewById<ImageView>(ViewIds.image_contact_status).setImageResource(
                if (itemStatuses[DataCategory.CONTACT]?.responseCode == Response.Status.OK.requestStatus) {
                    R.drawable.ic_data_check
                } else {
                    R.drawable.ic_data_uncheck_03
                }
            )
        } else {
            requireView().findViewById<Group>(ViewIds.group_contact).visibility = View.GONE
        }
        if (isMailPaused) {
            internalCount += 1
            requireView().findViewById<Group>(ViewIds.group_mail).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.image_mail_status).setImageResource(
                if (itemStatuses[DataCategory.MAIL]?.responseCode == Response.Status.OK.requestStatus) {
                    R.drawable.ic_data_check
                } else {
                    R.drawable.ic_data_uncheck_03
                }
            )
        } else {
            requireView().findViewById<Group>(ViewIds.group_mail).visibility = View.GONE
        }
        if (isCallLogPaused) {
            internalCount += 1
            requireView().findViewById<Group>(ViewIds.group_call_log).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.image_call_log_status).setImageResource(
                if (itemStatuses[DataCategory.CALL_LOG]?.responseCode == Response.Status.OK.requestStatus) {
                    R.drawable.ic_data_check
                } else {
                    R.drawable.ic_data_uncheck_03
                }
            )
        } else {
            requireView().findViewById<Group>(ViewIds.group_call_log).visibility = View.GONE
        }
        if (isCalendarPaused) {
            internalCount += 1
            requireView().findViewById<Group>(ViewIds.group_calendar).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.image_calendar_status).setImageResource(
                if (itemStatuses[DataCategory.CALENDAR]?.responseCode == Response.Status.OK.requestStatus) {
                    R.drawable.ic_data_check
                } else {
                    R.drawable.ic_data_uncheck_03
                }
            )
        } else {
            requireView().findViewById<Group>(ViewIds.group_calendar).visibility = View.GONE
        }
        if (isImagePaused) {
            internalCount += 1
            requireView().findViewById<Group>(ViewIds.group_image).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.image_image_status).setImageResource(
                if (itemStatuses[DataCategory.IMAGE]?.responseCode == Response.Status.OK.requestStatus) {
                    R.drawable.ic_data_check
                } else {
                    R.drawable.ic_data_uncheck_03
                }
            )
        } else {
            requireView().findViewById<Group>(ViewIds.group_image).visibility = View.GONE
        }
        if (isVideoPaused) {
            internalCount += 1
            requireView().findViewById<Group>(ViewIds.group_video).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.image_video_status).setImageResource(
                if (itemStatuses[DataCategory.VIDEO]?.responseCode == Response.Status.OK.requestStatus) {
                    R.drawable.ic_data_check
                } else {
                    R.drawable.ic_data_uncheck_03
                }
            )
        } else {
            requireView().findViewById<Group>(ViewIds.group_video).visibility = View.GONE
        }
        if (isAudioPaused) {
            internalCount += 1
            requireView().findViewById<Group>(ViewIds.group_audio).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.image_audio_status).setImageResource(
                if (itemStatuses[DataCategory.AUDIO]?.responseCode == Response.Status.OK.requestStatus) {
                    R.drawable.ic_data_check
                } else {
                    R.drawable.ic_data_uncheck_03
                }
            )
        } else {
            requireView().findViewById<Group>(ViewIds.group_audio).visibility = View.GONE
        }


        // Counts the shown external rows, 0 to 3, kept apart so each section is padded on its own.
        var externalCount = 0
        if (isExternalImagePaused) {
            externalCount += 1
            requireView().findViewById<Group>(ViewIds.group_external_image).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.image_external_image_status).setImageResource(
                if (itemStatuses[DataCategory.EXTERNAL_IMAGE]?.responseCode == Response.Status.OK.requestStatus) {
                    R.drawable.ic_data_check
                } else {
                    R.drawable.ic_data_uncheck_03
                }
            )
        } else {
            requireView().findViewById<Group>(ViewIds.group_external_image).visibility = View.GONE
        }
        if (isExternalVideoPaused) {
            externalCount += 1
            requireView().findViewById<Group>(ViewIds.group_external_video).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.image_external_video_status).setImageResource(
                if (itemStatuses[DataCategory.EXTERNAL_VIDEO]?.responseCode == Response.Status.OK.requestStatus) {
                    R.drawable.ic_data_check
                } else {
                    R.drawable.ic_data_uncheck_03
                }
            )
        } else {
            requireView().findViewById<Group>(ViewIds.group_external_video).visibility = View.GONE
        }
        if (isExternalAudioPaused) {
            externalCount += 1
            requireView().findViewById<Group>(ViewIds.group_external_audio).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.image_external_audio_status).setImageResource(
                if (itemStatuses[DataCategory.EXTERNAL_AUDIO]?.responseCode == Response.Status.OK.requestStatus) {
                    R.drawable.ic_data_check
                } else {
                    R.drawable.ic_data_uncheck_03
                }
            )
        } else {
            requireView().findViewById<Group>(ViewIds.group_external_audio).visibility = View.GONE
        }

        //Transfer Data
        var isTransferDataTitleShown = false;
        // A section layout is shown only when at least one of its categories was shown above;
        // otherwise its no-data text replaces it.
        if(isContactPaused || isMailPaused || isCallLogPaused || isCalendarPaused || isImagePaused || isVideoPaused || isAudioPaused){
            requireView().findViewById<TextView>(ViewIds.text_no_transfer_data).visibility = View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.layout_transfer_data).visibility = View.VISIBLE
            isTransferDataTitleShown = true
        }else{
            requireView().findViewById<TextView>(ViewIds.text_no_transfer_data).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(ViewIds.layout_transfer_data).visibility = View.GONE
        }

        //External storage
        var isTransferDataExternalTitleShown = false;
        if(isExternalImagePaused || isExternalVideoPaused || isExternalAudioPaused){
            requireView().findViewById<TextView>(ViewIds.text_no_external_data).visibility = View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.layout_external_data).visibility = View.VISIBLE
            isTransferDataExternalTitleShown = true
        }else{
            requireView().findViewById<TextView>(ViewIds.text_no_external_data).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(ViewIds.layout_external_data).visibility = View.GONE
        }
        // The note is hidden only when both sections have rows. If either section is empty, for
        // example when only external images are present, the note is shown.
        if((isTransferDataTitleShown == true) && (isTransferDataExternalTitleShown == true)){
            requireView().findViewById<LinearLayout>(ViewIds.layout_partial_data_note).visibility = View.GONE
        }else{
            requireView().findViewById<LinearLayout>(ViewIds.layout_partial_data_note).visibility = View.VISIBLE
        }

        // The two literals differ, so the condition always holds and padding is always applied.
        if ("sp" != "nfp") {
            updateDummyVisibility(internalCount, externalCount)
        }
    }
}
