/*
 * Shows the transfer screen for data migration, listing only the categories whose entry in a
 * status map reports isPaused, taken from whichever service the host DataMigrationActivity holds.
 * onViewCreated picks the role: with a client service it registers as a progress listener and
 * calls onReady, and with a server service it registers as a session listener. The inner
 * ProgressListener then marks categories whose header result is OK with a check icon. It also
 * moves the progress bar, and when each paused category has a final response code it calls
 * onTransferComplete. onDetach unregisters the same listener object from a service and drops the
 * host reference.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import fi.iki.elonen.NanoHTTPD
import jp.norvemex.mb.datamigration.BuildConfig
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.DataMigrationActivity
import kotlinx.android.synthetic.main.fragment_transferring.*
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import app.progress.ProgressListener
import app.util.Logger.companion as Logger
/**
 * 転送中画面
 */
class TransferringFragment : BaseFragment() {

    /**
     * Tag passed to every debug log call in this fragment.
     */
    companion object {
        /**
         * TAG
         */
        private val TAG = TransferringFragment::class.java.simpleName
    }

    /**
     * OnTransferInteractionListener
     */
    interface OnTransferInteractionListener {

        /**
         * Called only from onViewCreated on the client path, after the progress listener is
         * registered and statusMap is filled.
         */
        fun onReady()

        /**
         * Called from onHeaders once the completion check in that method passes.
         */
        fun onTransferComplete()
    }

    /**
     * Host activity, set in onAttach and cleared in onDetach, so later callbacks reach nobody.
     */
    private var listener: OnTransferInteractionListener? = null

    /**
     * statusMap
     */
    var statusMap: Map<DataCategory, MigrationState> = mutableMapOf()
        private set

    /**
     * A single instance is added to and removed from the services, so removal must pass this same
     * object.
     */
    private val transferListener = object : ProgressListener {
        override fun onStatus(status: Int) {

        }

        // Returns early when the fragment is detached, has no activity, or its fragment manager is
        // destroyed, so the view lookups and activity casts below never run on a torn-down screen.
        override fun onHeaders(resultMap: Map<DataCategory, MigrationState>) {
            if (isDetached || activity == null) {
                return
            }
            if (activity!!.supportFragmentManager.isDestroyed) {
                return
            }

            // Compares against NanoHTTPD's OK status code. A category missing from resultMap gives
            // null, which never matches, so its icon is left unchanged.
            if (resultMap[DataCategory.CONTACT]?.getResponseCode() == NanoHTTPD.Response.Status.OK.requestStatus) {
                setCheckIcon(image_contact)
            }

            if (resultMap[DataCategory.MAIL]?.getResponseCode() == NanoHTTPD.Response.Status.OK.requestStatus) {
                setCheckIcon(image_mail)
            }

            if (resultMap[DataCategory.CALL_LOG]?.getResponseCode() == NanoHTTPD.Response.Status.OK.requestStatus) {
                setCheckIcon(image_call_log)
            }

            if (resultMap[DataCategory.CALENDAR]?.getResponseCode() == NanoHTTPD.Response.Status.OK.requestStatus) {
                setCheckIcon(image_calendar)
            }

            if (resultMap[DataCategory.IMAGE]?.getResponseCode() == NanoHTTPD.Response.Status.OK.requestStatus) {
                setCheckIcon(image_image)
            }

            if (resultMap[DataCategory.VIDEO]?.getResponseCode() == NanoHTTPD.Response.Status.OK.requestStatus) {
                setCheckIcon(image_video)
            }

            if (resultMap[DataCategory.AUDIO]?.getResponseCode() == NanoHTTPD.Response.Status.OK.requestStatus) {
                setCheckIcon(image_audio)
            }

            if (resultMap[DataCategory.EXTERNAL_IMAGE]?.getResponseCode() == NanoHTTPD.Response.Status.OK.requestStatus) {
                setCheckIcon(image_sd_image)
            }

            if (resultMap[DataCategory.EXTERNAL_VIDEO]?.getResponseCode() == NanoHTTPD.Response.Status.OK.requestStatus) {
                setCheckIcon(image_sd_video)
            }

            if (resultMap[DataCategory.EXTERNAL_AUDIO]?.getResponseCode() == NanoHTTPD.Response.Status.OK.requestStatus) {
                setCheckIcon(image_sd_audio)
            }

            // Complete判定
            var isComplete = true
            // Only paused entries can set isComplete to false. Codes 200, 500 and -1 all count as
            // finished, although only the OK code gets a check icon. Example: CONTACT and IMAGE
            // are paused and resultMap holds only CONTACT=200. IMAGE gives null, so the result is
            // incomplete. Once IMAGE reports 500, the transfer counts as complete.
            for (contents in statusMap.entries) {
                Logger.logDebugWithTag(TAG) { "check complete contents:" +
                    "$contents, resultMap contains contents[${contents.value.isPaused()}]:" +
                    "${resultMap[contents.key]?.getResponseCode()}"
                }
                if (contents.value.isPaused()) {
                    if (resultMap[contents.key]?.getResponseCode() == 200) {
                        continue
                    } else if (resultMap[contents.key]?.getResponseCode() == 500) {
                        continue
                    } else if (resultMap[contents.key]?.getResponseCode() == -1) {
                        continue
                    } else {
                        isComplete = false
                    }
                }
            }

            // Inside the object, this is transferListener, so the server removes the instance it
            // got from addSessionListener. The client registration is not removed here and stays
            // until onDetach.
            if (isComplete) {
                listener?.onTransferComplete()
                if ((activity as DataMigrationActivity?)?.serverService != null) {
                    (activity as DataMigrationActivity).serverService?.removeListener(this)
                }
            }
        }

        override fun onContentLength(length: Long) {

        }

        // done is written straight into the bar as an Int, and total and current are not used. A
        // Long above Int range would wrap when converted.
        override fun onProgress(done: Long, total: Long, current: Long) {
            Logger.logDebugWithTag(TAG) { "onTransferProgress : $done" }
            synchronized(progress_bar.progress) {
                progress_bar.setProgress(done.toInt())
            }
        }
    }

    /**
     * The host must implement OnTransferInteractionListener. Any other host throws at attach time,
     * before any view exists.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnTransferInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(jp.norvemex.mb.datamigration.R.layout.fragment_transferring, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Removes the listener from the server service if one exists, and otherwise from the client
     * service.
     */
    override fun onDetach() {
        super.onDetach()
        if ((activity as DataMigrationActivity).serverService != null) {
            (activity as DataMigrationActivity).serverService?.removeListener(transferListener)
        } else {
            (activity as DataMigrationActivity).clientService?.removeProgressListener(transferListener)
        }
        listener = null
    }

    /**
     * The client service is checked first, so when both services exist the server branch is
     * skipped. When neither exists, statusMap stays empty and every category row is hidden.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if ((activity as DataMigrationActivity).clientService != null) {
            (activity as DataMigrationActivity).clientService?.addProgressListener(transferListener)
            // The snapshot is taken after the listener is added, and both happen before onReady is
            // sent to the host.
            statusMap =
                (activity as DataMigrationActivity).clientService?.getTaskResults()?.toMutableMap()
                    ?: mutableMapOf()
            text_title.setText(R.string.datamigration_transferring)
            listener?.onReady()
        } else if ((activity as DataMigrationActivity).serverService != null) {
            (activity as DataMigrationActivity).serverService?.addSessionListener(transferListener)
            statusMap =
                (activity as DataMigrationActivity).serverService?.serverInstance?.taskStatusMap?.toMutableMap()
                    ?: mutableMapOf()
            text_title.setText(R.string.datamigration_transferred)
        }

        // A category with no entry counts as not paused, so its row is hidden.
        val isPausedContact = statusMap[DataCategory.CONTACT]?.isPaused() ?: false
        val isPausedMail = statusMap[DataCategory.MAIL]?.isPaused() ?: false
        val isPausedCalllog = statusMap[DataCategory.CALL_LOG]?.isPaused() ?: false
        val isPausedCalendar = statusMap[DataCategory.CALENDAR]?.isPaused() ?: false
        val isPausedImage = statusMap[DataCategory.IMAGE]?.isPaused() ?: false
        val isPausedVideo = statusMap[DataCategory.VIDEO]?.isPaused() ?: false
        val isPausedAudio = statusMap[DataCategory.AUDIO]?.isPaused() ?: false
        val isPausedExternalImage = statusMap[DataCategory.EXTERNAL_IMAGE]?.isPaused() ?: false
        val isPausedExternalVideo = statusMap[DataCategory.EXTERNAL_VIDEO]?.isPaused() ?: false
        val isPausedExternalAudio = statusMap[DataCategory.EXTERNAL_AUDIO]?.isPaused() ?: false

        // Each row is shown only for a paused category. A hidden row is GONE, so it takes no
        // space.
        contact_group.visibility =
            when (isPausedContact) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        mail_group.visibility =
            when (isPausedMail) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        call_log_group.visibility =
            when (isPausedCalllog) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        calendar_group.visibility =
            when (isPausedCalendar) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        image_group.visibility =
            when (isPausedImage) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        video_group.visibility =
            when (isPausedVideo) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        audio_group.visibility =
            when (isPausedAudio) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        sd_image_group.visibility =
            when (isPausedExternalImage) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        sd_video_group.visibility =
            when (isPausedExternalVideo) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        sd_audio_group.visibility =
            when (isPausedExternalAudio) {
                true -> View.VISIBLE
                else -> View.GONE
            }

        // Counts the seven internal categories shown. externalEntryCount counts the three SD-card
        // categories.
        val entryCount = listOf(
            isPausedContact, isPausedMail, isPausedCalllog, isPausedCalendar, isPausedImage,
            isPausedVideo, isPausedAudio
        ).count { it }
        val externalEntryCount = listOf(
            isPausedExternalImage, isPausedExternalVideo, isPausedExternalAudio
        ).count { it }

        // When no internal category is shown, a message replaces the internal list. The SD section
        // below follows the same rule.
        if (entryCount == 0) {
            no_item_text.visibility = View.VISIBLE
            internal_item_layout.visibility = View.GONE
        } else {
            no_item_text.visibility = View.GONE
            internal_item_layout.visibility = View.VISIBLE
        }
        if (externalEntryCount == 0) {
            no_sd_item_text.visibility = View.VISIBLE
            sd_item_layout.visibility = View.GONE
        } else {
            no_sd_item_text.visibility = View.GONE
            sd_item_layout.visibility = View.VISIBLE
        }

        // Shown when either section has nothing to list, not only when both are empty.
        if (entryCount == 0 || externalEntryCount == 0) {
            empty_item_layout.visibility = View.VISIBLE
        } else {
            empty_item_layout.visibility = View.GONE
        }

        // Dummy spacing is adjusted for every flavor except "nfp", which keeps the layout's own
        // dummy visibility.
        if (BuildConfig.FLAVOR != "nfp") {
            setDummyVisibility(entryCount, externalEntryCount)
        }
    }

    /**
     * 表示項目数に応じてダミー項目の表示を切り替える。
     *
     * @param entryCount 本体の表示項目数
     * @param externalEntryCount SDカードの表示項目数
     */
    private fun setDummyVisibility(entryCount: Int, externalEntryCount: Int) {
        val textViewDummy1 = item_dummy1
        val textViewDummy2 = item_dummy2
        val textViewDummy3 = item_dummy3
        val textViewDummy4 = item_dummy4
        val textViewDummy5 = item_dummy5
        val textViewDummy6 = item_dummy6
        val dummyList = listOf<View>(
            textViewDummy1,
            textViewDummy2,
            textViewDummy3,
            textViewDummy4,
            textViewDummy5,
            textViewDummy6
        )
        // Indices below entryCount - 1 become GONE, and the rest become INVISIBLE, which keeps
        // their space. Example: entryCount 3 makes indices 0 and 1 GONE and leaves four invisible
        // placeholders. entryCount 0 or 1 leaves all six INVISIBLE, and entryCount 7 makes all six
        // GONE.
        for (count in dummyList.indices) {
            dummyList[count].visibility = if (count < entryCount - 1) View.GONE else View.INVISIBLE
        }

        val textViewSdCardDummy1 = item_sd_dummy1
        val textViewSdCardDummy2 = item_sd_dummy2
        val textViewSdCardDummy3 = item_sd_dummy3
        val textViewSdCardDummy4 = item_sd_dummy4
        val textViewSdCardDummy5 = item_sd_dummy5
        val textViewSdCardDummy6 = item_sd_dummy6
        val dummySdIcardList = listOf<View>(
            textViewSdCardDummy1,
            textViewSdCardDummy2,
            textViewSdCardDummy3,
            textViewSdCardDummy4,
            textViewSdCardDummy5,
            textViewSdCardDummy6
        )
        // Same rule for the SD list. Since externalEntryCount is at most 3, at most two dummies
        // become GONE and at least four stay INVISIBLE.
        for (count in dummySdIcardList.indices) {
            dummySdIcardList[count].visibility = if (count < externalEntryCount - 1) View.GONE else View.INVISIBLE
        }
    }

    /**
     * チェックアイコンをセットする。
     *
     * @param imageView ImageView
     */
    private fun setCheckIcon(imageView: ImageView) {
        // The image change runs on the UI thread through runOnUiThread. If the activity is already
        // null nothing is posted, and the context check skips the change if the fragment has lost
        // its context by the time the code runs.
        activity?.runOnUiThread {
            if (context != null) {
                imageView.setImageResource(jp.norvemex.mb.datamigration.R.drawable.circle_ok)
            }
        }
    }

}
