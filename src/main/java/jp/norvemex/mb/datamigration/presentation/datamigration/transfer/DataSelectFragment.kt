/*
 * Works out how much of each data category (messages, contacts, calendar, call log, images, videos
 * and audio) can be sent, shows each count and size, and decides when Next may be pressed.
 * onViewCreated reads the peer's device type and OS version from the client service, starts a
 * speed test, and runs seven tasks one after another on an IO coroutine. The media scans finish
 * inline, while contacts, calendar and call log start work on service tasks and finish later in
 * callbacks. Each finished category writes a MigrationState into categoryStates under its lock,
 * sets its done flag and calls refreshNextButton. The message count instead arrives as broadcasts
 * from the message app, guarded by a 60-second timeout that every reply restarts.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.backup.request.BackupRequests
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import app.backup.request.RateTable
import java.io.File
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import jp.norvemex.mb.datamigration.presentation.client.ClientService
import jp.norvemex.mb.datamigration.presentation.datamigration.DataMigrationActivity
import app.transfer.MediaPathFinder
import speedtest.SpeedTest
import app.media.CalendarTask
import app.media.CallLogTask
import app.media.ContactTaskManager
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import app.util.ViewUtils.companion as ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
/**
 * Every background task and callback below reaches back into this fragment's private fields, so
 * this class holds all of the shared state. UI work is always routed through
 * activity.runOnUiThread.
 */
class DataSelectFragment : Fragment() {

    companion object {
        private val TAG = DataSelectFragment::class.java.simpleName
        /**
         * How long the message app may stay silent before requestTimeout fails the message
         * category. updateRequestTimer restarts this wait on every broadcast that arrives in time.
         */
        private const val REQUEST_TIMEOUT_MILLIS = 60_000L
        /**
         * Gives the checkbox for each category. onViewCreated uses it to attach change listeners,
         * and refreshNextButton uses it to find the box that decides whether a state counts as
         * chosen. All seven categories have an entry.
         */
        private val CHECK_BOXES = mapOf(DataCategory.MAIL to R.id.permissionCheckBox, DataCategory.CONTACT to R.id.contactCheckBox,
            DataCategory.CALENDAR to R.id.calendarCheckBox, DataCategory.CALL_LOG to R.id.callLogCheckBox,
            DataCategory.IMAGE to R.id.imageCheckBox, DataCategory.VIDEO to R.id.videoCheckBox, DataCategory.AUDIO to R.id.audioCheckBox)
    }

    /**
     * onViewCreated resets this to false before any task runs. Each task then ORs in whether it
     * found something, so once it is true it stays true.
     */
    private var anySelected: Boolean = true
    private val receiver = TransferBroadcastReceiver(this)
    /**
     * Holds the device type read in onViewCreated. The media scans pass it to
     * MediaPathFinder.queryInternalFiles as the selection argument.
     */
    private var selection: String = ""
    /**
     * Holds the OS version parsed as an Int in onViewCreated, or 0 when it is not a plain number.
     * It is passed to the media scans as their limit argument.
     */
    private var limit: Int = 0
    /**
     * There is one done flag per category. Each is set once that category finishes, whether it
     * succeeds, fails or has its section hidden. refreshNextButton needs all seven to be true.
     */
    private var permissionDone: Boolean = false
    private var callLogDone: Boolean = false
    private var calendarDone: Boolean = false
    private var imageDone: Boolean = false
    private var audioDone: Boolean = false
    private var videoDone: Boolean = false
    private var contactDone: Boolean = false
    /**
     * resetCalendarUi shows this value as the calendar size after an export failure.
     */
    private var calendarSize: Long = 0
    /**
     * Holds the time in milliseconds of the latest message request or in-time reply.
     */
    private var lastUpdateTime: Long = 0
    /**
     * A value of 2 makes the audio and call-log rows show as disabled. The value is also passed to
     * ContactTaskManager.start.
     */
    private var mode: Int = 0
    /**
     * Only requestTimeout sets this flag. Once it is true, every later broadcast just fails the
     * message category again instead of being handled.
     */
    private var isRequestTimedOut: Boolean = false
    /**
     * This is false when the client service reports mail as disabled. PermissionCheckTask then
     * fails the message category without sending any request.
     */
    private var canRequestMessage: Boolean = false
    /**
     * The map is written from the IO coroutine, from service-task callbacks and from the receiver,
     * and it is read on the UI thread. For that reason every access is synchronized on the map
     * itself.
     */
    private val categoryStates: MutableMap<DataCategory, MigrationState> = mutableMapOf()

    /**
     * Records the measured link speed and then marks the app ready for migration. That readiness
     * is one of the conditions refreshNextButton checks before it enables Next.
     */
    class SpeedTestListener(private val service: ClientService,
                            private val fragment: DataSelectFragment,
                            private val startTime: Long) : SpeedTest.Callback {
        override fun onFinished(status: Int, speed: Long) {
            // Only a positive speed with status 1 is stored. The key is 2 for an iOS peer and 1
            // otherwise, which matches the number onViewCreated passes to startSpeedTest. Any
            // other result leaves RateTable as it was and is only logged.
            if (speed > 0L && status == 1) {
                if (service.getDeviceType() == "iOS") {
                    RateTable.update(2, speed)
                } else {
                    RateTable.update(1, speed)
                }
            } else {
                Logger.logDebugWithTag(TAG) { "Failed speed test: INTERNAL_INTERNAL." }
            }
            // Readiness is set whether or not the test succeeded, so a failed speed test does not
            // keep Next disabled. If the activity is already gone, nothing is set.
            val app = fragment.activity?.application as DataMigrationApp?
            app?.setMigrationReady(true)
            val endTime = System.currentTimeMillis()
            MigrationSettings.logProcessTime(fragment.activity) { "Process time for speed test: ${endTime - startTime}" }
            // Refreshing is needed here because isMigrationReady has just changed, and it is part
            // of Next's condition.
            fragment.refreshNextButton()
        }
    }

    /**
     * Handles replies about the message category. Most action and extra names are built from the
     * configured message app's package string, so those branches match only that app's replies.
     * The last branch matches this app's own fixed action.
     */
    class TransferBroadcastReceiver(private val fragment: DataSelectFragment) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.logDebugWithTag(TAG) { "receive mail broadcast action[${intent.action}] @DataSelectFragment" }
            // A reply that comes after the timeout does not bring the category back; it fails the
            // category again.
            if (fragment.isRequestTimedOut) {
                fragment.onRequestFailed()
                Logger.logErrorWithTag(TAG) { "Request creating backup message file is timed out" }
            } else {
                // Any reply that arrives in time restarts the 60-second wait before its action is
                // even examined, and this includes actions that no branch handles.
                fragment.updateRequestTimer()
                when (intent.action) {
                    "${MigrationSettings.getMessageApplication(context)}.action.RESPONSE_RCS_STATUS" -> {
                        // Both extras default to -1 when they are missing. -1 is not in the
                        // failure list, so a reply without a status keeps the request open.
                        val statusRcs = intent.getIntExtra("${MigrationSettings.getMessageApplication(context)}.EXTRA_RCS_STATUS", -1)
                        val errorCode = intent.getIntExtra("${MigrationSettings.getMessageApplication(context)}.EXTRA_RESPONSE_ERROR_CODE", -1)
                        val errorMsg = intent.getStringExtra("${MigrationSettings.getMessageApplication(context)}.EXTRA_RESPONSE_ERROR_MSG")
                        Logger.logDebugWithTag(TAG) { "rcs status:$statusRcs, errorCode:$errorCode, errorMsg:$errorMsg" }
                        // these RCS statuses end the request as failed
                        when (statusRcs) {
                            2002, 2004, 2003, 9999 -> {
                                fragment.onRequestFailed()
                            }
                        }
                    }
                    "${MigrationSettings.getMessageApplication(context)}.action.RESPONSE_ROOM_LIST" -> {
                        // The room list carries only a message count, so handleRoomList passes a
                        // size of 0.
                        fragment.run { handleRoomList(context, intent) }
                    }
                    "${MigrationSettings.getMessageApplication(context)}.action.RESPONSE_MAIL_STATUS" -> {
                        // Missing extras give 0. A count of 0 makes updateMailStatus disable and
                        // untick the message checkbox.
                        val size = intent.getLongExtra("${MigrationSettings.getMessageApplication(context)}.extra.ESTIMATED_MBK_SIZE", 0L)
                        val count = intent.getIntExtra("${MigrationSettings.getMessageApplication(context)}.extra.ESTIMATED_MBK_MAIL_COUNT", 0)
                        Logger.logDebugWithTag(TAG) { "get mail status [size:$size, count:$count]" }
                        fragment.updateMailStatus(count, size)
                    }
                    "${MigrationSettings.getMessageApplication(context)}.action.RESPONSE_START_ACTIVITY" -> {
                        // This response is logged together with a string resource and then treated
                        // as having nothing to export. Passing count 0 and size 0 finishes the
                        // message category in its disabled state.
                        val err = fragment.resources.getString(2131755349)
                        Logger.logDebugWithTag(TAG) { "isSuccess:false\nerrorCode:4004\nerrorMsg:$err" }
                        fragment.updateMailStatus(0, 0L)
                    }
                    "jp.norvemex.mb.datamigration.action.RESPONSE_MAIL_STATUS" -> {
                        // This is the app's own mail-status reply, which uses fixed extra names
                        // rather than names built from the message app.
                        val totalSize = intent.getLongExtra("jp.norvemex.mb.datamigration.extra.MAIL_TOTAL_SIZE", 0L)
                        val totalCount = intent.getIntExtra("jp.norvemex.mb.datamigration.extra.MAIL_TOTAL_COUNT", 0)
                        Logger.logDebugWithTag(TAG) { "get mail status [size:$totalSize, count:$totalCount]" }
                        fragment.updateMailStatus(totalCount, totalSize)
                    }
                }
            }
        }
    }

    /**
     * Settles the message category at startup. A hidden section finishes it at once. Otherwise it
     * either sends the room-list request and arms the timeout, or it fails straight away when
     * messaging is not allowed.
     */
    private class PermissionCheckTask(private val fragment: DataSelectFragment) {
        suspend fun runSuspend() {
            // The time of the request is recorded before the outcome is known.
            fragment.lastUpdateTime = System.currentTimeMillis()
            val section = fragment.view?.findViewById<ConstraintLayout>(R.id.permissionSection)
            // This condition is also true when the view is already gone (null), so a destroyed
            // view makes the category count as done and disabled. The section is GONE when no
            // message app is configured.
            if (section?.visibility != View.VISIBLE) {
                fragment.view?.findViewById<CheckBox>(R.id.permissionCheckBox)?.isEnabled = false
                fragment.permissionDone = true; fragment.refreshNextButton()
            } else {
                if (fragment.canRequestMessage) {
                    // runSuspend runs on the IO dispatcher, so the text change has to be posted to
                    // the main thread.
                    fragment.activity?.runOnUiThread { showMissingText() }
                    if (fragment.activity != null) {
                        // The fragment's receiver is passed along with the request. The timer is
                        // armed right after, so a reply that never comes fails the category after
                        // 60 seconds. With no activity, only a log line is written and
                        // permissionDone stays false.
                        BackupRequests.requestRoomList2(fragment.activity!!, fragment.receiver)
                        fragment.updateRequestTimer()
                    } else Logger.logDebugWithTag(TAG) { "Activity is null." }
                } else fragment.onRequestFailed()
            }
        }
        /**
         * Returns without doing anything when the fragment is no longer attached to an activity.
         */
        private fun showMissingText() {
            val resources = fragment.activity?.resources ?: return
            fragment.view?.findViewById<TextView>(R.id.permissionMissingText)?.text = resources.getText(2131755437)
        }
    }

    /**
     * Counts audio files in the device's audio media store and sums their sizes. A hidden audio
     * section finishes the category at once as disabled.
     */
    private class AudioScanTask(private val fragment: DataSelectFragment) {
        suspend fun runSuspend() {
            val startTime = System.currentTimeMillis()
            val section = fragment.view?.findViewById<ConstraintLayout>(R.id.audioSection)
            if (section?.visibility != View.VISIBLE) {
                fragment.view?.findViewById<CheckBox>(R.id.audioCheckBox)?.isEnabled = false
                fragment.audioDone = true; fragment.refreshNextButton()
            } else {
                // Reuses any AUDIO state already in the map, or else makes a new one. The state is
                // not put into the map until the scan has finished.
                val state = synchronized(fragment.categoryStates) { if (fragment.categoryStates.containsKey(DataCategory.AUDIO) && fragment.categoryStates[DataCategory.AUDIO] != null) fragment.categoryStates[DataCategory.AUDIO]!! else MigrationState(DataCategory.AUDIO) }
                if (fragment.activity != null) {
                    val files = MediaPathFinder.queryInternalFiles(fragment.activity!!, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, fragment.selection, fragment.limit)
                    var sizeSum = 0L
                    for (path in files) {
                        val file = File(path)
                        // Paths that no longer exist still add to the count but add no bytes. For
                        // example, three paths with one missing and the others 100 and 200 bytes
                        // long give a count of 3 and a size of 300.
                        if (file.exists()) sizeSum += file.length()
                    }
                    fragment.anySelected = fragment.anySelected || files.isNotEmpty()
                    // The byte total goes into startTime and the file count into endTime. Mail,
                    // contacts, calendar and call log use the same two fields in the same way.
                    state.startTime = sizeSum
                    state.endTime = files.size.toLong()
                    synchronized(fragment.categoryStates) { fragment.categoryStates[DataCategory.AUDIO] = state }
                    // The UI update and the refresh are both posted from the IO thread through
                    // runOnUiThread, so the UI update is queued first.
                    fragment.activity?.runOnUiThread { updateAudioUi(files, sizeSum) }
                    fragment.audioDone = true; fragment.refreshNextButton()
                    val endTime = System.currentTimeMillis()
                    MigrationSettings.logProcessTime(fragment.requireContext()) { "Process time for internal audio: ${endTime - startTime}" }
                } else Logger.logDebugWithTag(TAG) { "Activity is null." }
            }
        }
        private fun updateAudioUi(files: List<String>, sizeSum: Long) {
            // The checkbox is enabled only when some files were found and mode is not 2. The icon
            // resource follows that same choice.
            val isSelect = files.isNotEmpty() && fragment.mode != 2
            val checkBoxRes = if (isSelect) 2131230892 else 2131230893

            fun view(id: Int): View? = fragment.view?.findViewById(id)

            val resources = fragment.activity?.resources
            // Styles the checkbox and the three texts as enabled or disabled, using the chosen
            // icon.
            ViewUtils.applyEnabledStyle(
                resources,
                isSelect,
                view(R.id.audioCheckBox) as CheckBox?,
                view(R.id.audioSizeText) as TextView?,
                view(R.id.audioTimeText) as TextView?,
                view(R.id.audioCountText) as TextView?,
                checkBoxRes
            )

            // Shows the file count and total bytes in the size, time and count texts.
            ViewUtils.bindTransferSize(
                resources,
                files.size.toLong(),
                sizeSum,
                view(R.id.audioSizeText) as TextView?,
                view(R.id.audioTimeText) as TextView?,
                view(R.id.audioCountText) as TextView?
            )
        }
    }

    /**
     * Counts image files and sums their sizes, the same way as the audio scan but with no check of
     * section visibility. It scans whenever the activity is present.
     */
    private class ImageScanTask(private val fragment: DataSelectFragment) {
        suspend fun runSuspend() {
            val startTime = System.currentTimeMillis()
            // Takes any existing IMAGE state (or a new one) and at once puts a blank
            // MigrationState into the map in its place. Until the scan stores the filled state,
            // refreshNextButton sees that blank entry.
            val state = synchronized(fragment.categoryStates) { if (fragment.categoryStates.containsKey(DataCategory.IMAGE) && fragment.categoryStates[DataCategory.IMAGE] != null) fragment.categoryStates[DataCategory.IMAGE]!! else MigrationState(DataCategory.IMAGE) }.apply { synchronized(fragment.categoryStates) { fragment.categoryStates[DataCategory.IMAGE] = MigrationState(DataCategory.IMAGE) } }
            if (fragment.activity != null) {
                // Files are queried from the external images store, using the same selection and
                // limit as the other scans.
                val files = MediaPathFinder.queryInternalFiles(fragment.activity!!, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fragment.selection, fragment.limit)
                var sizeSum = 0L
                for (path in files) {
                    val file = File(path)
                    if (file.exists()) sizeSum += file.length()
                }
                fragment.anySelected = fragment.anySelected || files.isNotEmpty()
                state.startTime = sizeSum
                state.endTime = files.size.toLong()
                synchronized(fragment.categoryStates) { fragment.categoryStates[DataCategory.IMAGE] = state }
                fragment.activity?.runOnUiThread { updateImageUi(files, sizeSum) }
                // The category is marked done only after its state is stored, so refreshNextButton
                // never sees imageDone set while a blank state is still in the map.
                fragment.imageDone = true; fragment.refreshNextButton()
                val endTime = System.currentTimeMillis()
                MigrationSettings.logProcessTime(fragment.requireContext()) { "Process time for internal image: ${endTime - startTime}" }
            } else Logger.logDebugWithTag(TAG) { "Activity is null." }
        }

        private fun updateImageUi(files: List<String>, sizeSum: Long) {
            val selected: Boolean
            val iconRes: Int

            // Any image found enables the row. Unlike audio and call log, mode plays no part here.
            if (files.isNotEmpty()) {
                selected = true
                iconRes = 2131230888
            } else {
                selected = false
                iconRes = 2131230889
            }

            fun view(id: Int): View? = fragment.view?.findViewById(id)

            val resources = fragment.activity?.resources
            ViewUtils.applyEnabledStyle(
                resources,
                selected,
                view(R.id.imageCheckBox) as CheckBox?,
                view(R.id.imageSizeText) as TextView?,
                view(R.id.imageTimeText) as TextView?,
                view(R.id.imageCountText) as TextView?,
                iconRes
            )

            ViewUtils.bindTransferSize(
                resources,
                files.size.toLong(),
                sizeSum,
                view(R.id.imageSizeText) as TextView?,
                view(R.id.imageTimeText) as TextView?,
                view(R.id.imageCountText) as TextView?
            )
        }
    }

    /**
     * Counts video files and sums their sizes, following the same steps as the image scan,
     * including the blank placeholder state during the scan.
     */
    private class VideoScanTask(private val fragment: DataSelectFragment) {
        suspend fun runSuspend() {
            val startTime = System.currentTimeMillis()
            // As with images, the map briefly holds a fresh VIDEO state while the taken one is
            // being filled.
            val state = synchronized(fragment.categoryStates) { if (fragment.categoryStates.containsKey(DataCategory.VIDEO) && fragment.categoryStates[DataCategory.VIDEO] != null) fragment.categoryStates[DataCategory.VIDEO]!! else MigrationState(DataCategory.VIDEO) }.apply { synchronized(fragment.categoryStates) { fragment.categoryStates[DataCategory.VIDEO] = MigrationState(DataCategory.VIDEO) } }
            if (fragment.activity != null) {
                val files = MediaPathFinder.queryInternalFiles(fragment.activity!!, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fragment.selection, fragment.limit)
                var sizeSum = 0L
                for (path in files) {
                    val file = File(path)
                    if (file.exists()) sizeSum += file.length()
                }
                fragment.anySelected = fragment.anySelected || files.isNotEmpty()
                state.startTime = sizeSum
                state.endTime = files.size.toLong()
                synchronized(fragment.categoryStates) { fragment.categoryStates[DataCategory.VIDEO] = state }
                fragment.activity?.runOnUiThread { updateVideoUi(files, sizeSum) }
                fragment.videoDone = true; fragment.refreshNextButton()
                val endTime = System.currentTimeMillis()
                MigrationSettings.logProcessTime(fragment.requireContext()) { "Process time for internal video: ${endTime - startTime}" }
            } else Logger.logDebugWithTag(TAG) { "Activity is null." }
        }

        private fun updateVideoUi(videos: List<String>, totalSize: Long) {
            // The row is enabled whenever at least one video was found, whatever the mode.
            val showAsEnabled = videos.isNotEmpty()
            val iconRes = if (showAsEnabled) 2131230890 else 2131230891

            fun findView(idRes: Int): View? = fragment.view?.findViewById(idRes)

            val packageResources = fragment.activity?.resources
            ViewUtils.applyEnabledStyle(
                packageResources,
                showAsEnabled,
                findView(R.id.videoCheckBox) as CheckBox?,
                findView(R.id.videoSizeText) as TextView?,
                findView(R.id.videoTimeText) as TextView?,
                findView(R.id.videoCountText) as TextView?,
                iconRes
            )

            ViewUtils.bindTransferSize(
                packageResources,
                videos.size.toLong(),
                totalSize,
                findView(R.id.videoSizeText) as TextView?,
                findView(R.id.videoTimeText) as TextView?,
                findView(R.id.videoCountText) as TextView?
            )
        }
    }

    /**
     * Starts building the call log on the service's "call-log" task. The task reports back through
     * CallLogSyncCallback, so runSuspend returns before the count is known, and the next scan
     * starts meanwhile. A hidden section finishes the category at once.
     */
    private class CallLogSyncTask(private val fragment: DataSelectFragment) {
        suspend fun runSuspend() {
            val startTime = System.currentTimeMillis()
            val section = fragment.view?.findViewById<ConstraintLayout>(R.id.callLogSection)
            if (section?.visibility != View.VISIBLE) {
                fragment.view?.findViewById<CheckBox>(R.id.callLogCheckBox)?.isEnabled = false
                fragment.callLogDone = true; fragment.refreshNextButton()
            } else {
                // Reuses any stored CALL_LOG state so that the callback fills in the same object.
                val state = synchronized(fragment.categoryStates) { if (fragment.categoryStates.containsKey(DataCategory.CALL_LOG) && fragment.categoryStates[DataCategory.CALL_LOG] != null) fragment.categoryStates[DataCategory.CALL_LOG]!! else MigrationState(DataCategory.CALL_LOG) }
                // This is null when there is no activity, no client service or no such task. In
                // that case nothing starts and callLogDone stays false.
                val task = (fragment.activity as DataMigrationActivity?)?.clientService?.findTask("call-log")?.second as CallLogTask?
                if (task != null) {
                    // The listener is attached before startComposing, so it is already in place when
                    // composing begins.
                    task.setListener(CallLogSyncCallback(fragment, task, state, startTime))
                    task.startComposing()
                }
            }
        }

        /**
         * Both outcomes set callLogDone so that Next is not held back. Only onCompleted stores a
         * state, so after a failure the map keeps whatever CALL_LOG entry it already had.
         */
        class CallLogSyncCallback(private val fragment: DataSelectFragment, private val task: CallLogTask,
                                  private val state: MigrationState, private val startTime: Long) : CallLogTask.Callback {
            override fun onFailed() { fragment.activity?.runOnUiThread { resetCallLogUi() }
                fragment.callLogDone = true; fragment.refreshNextButton()
                val endTime = System.currentTimeMillis()
                MigrationSettings.logProcessTime(fragment.requireContext()) { "Process time for call log: ${endTime - startTime}" } }
            /**
             * The size and count are read from the task once it reports completion. The byte size
             * goes into startTime and the record count into endTime.
             */
            override fun onCompleted() { val fileSize = task.fileSize; val recordCount = task.recordCount
                fragment.anySelected = fragment.anySelected || recordCount > 0
                state.startTime = fileSize
                state.endTime = recordCount
                synchronized(fragment.categoryStates) { fragment.categoryStates[DataCategory.CALL_LOG] = state }
                fragment.activity?.runOnUiThread { updateCallLogUi(recordCount, fileSize) }
                fragment.callLogDone = true; fragment.refreshNextButton()
                val endTime = System.currentTimeMillis()
                MigrationSettings.logProcessTime(fragment.requireContext()) { "Process time for call log: ${endTime - startTime}" } }

            private fun updateCallLogUi(count: Long, size: Long) {
                // The row is enabled only for a non-empty log when mode is not 2, the same rule
                // the audio scan uses.
                val isSelect = count > 0L && fragment.mode != 2
                val iconRes = if (isSelect) 2131230886 else 2131230887

                fun view(id: Int): View? = fragment.view?.findViewById(id)

                val resources = fragment.activity?.resources
                ViewUtils.applyEnabledStyle(
                    resources,
                    isSelect,
                    view(R.id.callLogCheckBox) as CheckBox?,
                    view(R.id.callLogSizeText) as TextView?,
                    view(R.id.callLogTimeText) as TextView?,
                    view(R.id.callLogCountText) as TextView?,
                    iconRes
                )

                // The count shown is read again from the task at the moment the UI is updated.
                val recordCount = task.recordCount
                ViewUtils.bindTransferSize(
                    resources,
                    recordCount,
                    size,
                    view(R.id.callLogSizeText) as TextView?,
                    view(R.id.callLogTimeText) as TextView?,
                    view(R.id.callLogCountText) as TextView?
                )
            }

            /**
             * After a failure, the row shows as disabled with zero records and zero bytes.
             */
            private fun resetCallLogUi() {
                fun view(id: Int): View? = fragment.view?.findViewById(id)

                val resources = fragment.activity?.resources
                ViewUtils.applyEnabledStyle(
                    resources,
                    false,
                    view(R.id.callLogCheckBox) as CheckBox?,
                    view(R.id.callLogSizeText) as TextView?,
                    view(R.id.callLogTimeText) as TextView?,
                    view(R.id.callLogCountText) as TextView?,
                    2131230887
                )

                ViewUtils.bindTransferSize(
                    resources,
                    0L,
                    0L,
                    view(R.id.callLogSizeText) as TextView?,
                    view(R.id.callLogTimeText) as TextView?,
                    view(R.id.callLogCountText) as TextView?
                )
            }
        }
    }

    /**
     * Starts calendar export on the service's "icalendar" task, with no check of section
     * visibility. If no task is found, calendarDone stays false.
     */
    private class CalendarSyncTask(private val fragment: DataSelectFragment) {
        suspend fun runSuspend() {
            val startTime = System.currentTimeMillis()
            val state = synchronized(fragment.categoryStates) { if (fragment.categoryStates.containsKey(DataCategory.CALENDAR) && fragment.categoryStates[DataCategory.CALENDAR] != null) fragment.categoryStates[DataCategory.CALENDAR]!! else MigrationState(DataCategory.CALENDAR) }
            val task = (fragment.activity as DataMigrationActivity?)?.clientService?.findTask("icalendar")?.second as CalendarTask?
            if (task != null) {
                // The callback is attached before export starts, so its result is not lost.
                task.setListener(CalendarSyncCallback(fragment, task, state, startTime))
                task.startExporting()
            }
        }

        class CalendarSyncCallback(private val fragment: DataSelectFragment, private val task: CalendarTask,
                                   private val state: MigrationState, private val startTime: Long) : CalendarTask.Callback {
            /**
             * A failure marks the calendar as done without storing a state.
             */
            override fun onFailed() { fragment.activity?.runOnUiThread { resetCalendarUi() }
                fragment.calendarDone = true; fragment.refreshNextButton()
                val endTime = System.currentTimeMillis()
                MigrationSettings.logProcessTime(fragment.requireContext()) { "Process time for calendar: ${endTime - startTime}" } }
            /**
             * Stores the exported file size and record count in the state, and then enables or
             * disables the row.
             */
            override fun onCompleted() { val fileSize = task.fileSize; val recordCount = task.recordCount
                fragment.anySelected = fragment.anySelected || recordCount > 0
                state.startTime = fileSize
                state.endTime = recordCount
                synchronized(fragment.categoryStates) { fragment.categoryStates[DataCategory.CALENDAR] = state }
                fragment.activity?.runOnUiThread { updateCalendarUi(recordCount, fileSize) }
                fragment.calendarDone = true; fragment.refreshNextButton()
                val endTime = System.currentTimeMillis()
                MigrationSettings.logProcessTime(fragment.requireContext()) { "Process time for calendar: ${endTime - startTime}" } }

            private fun updateCalendarUi(count: Long, fileSize: Long) {
                // The row is enabled whenever at least one event exists, whatever the mode.
                val isSelect = count > 0L
                val iconRes = if (isSelect) 2131230879 else 2131230880

                fun view(id: Int): View? = fragment.view?.findViewById(id)

                val resources = fragment.activity?.resources
                ViewUtils.applyEnabledStyle(
                    resources,
                    isSelect,
                    view(R.id.calendarCheckBox) as CheckBox?,
                    view(R.id.calendarSizeText) as TextView?,
                    view(R.id.calendarTimeText) as TextView?,
                    view(R.id.calendarCountText) as TextView?,
                    iconRes
                )

                ViewUtils.bindTransferSize(
                    resources,
                    task.recordCount,
                    fileSize,
                    view(R.id.calendarSizeText) as TextView?,
                    view(R.id.calendarTimeText) as TextView?,
                    view(R.id.calendarCountText) as TextView?
                )
            }

            /**
             * Unlike the other reset methods, this one shows the task's record count and
             * calendarSize rather than zeros.
             */
            private fun resetCalendarUi() {
                fun view(id: Int): View? = fragment.view?.findViewById(id)

                val resources = fragment.activity?.resources
                ViewUtils.applyEnabledStyle(
                    resources,
                    false,
                    view(R.id.calendarCheckBox) as CheckBox?,
                    view(R.id.calendarSizeText) as TextView?,
                    view(R.id.calendarTimeText) as TextView?,
                    view(R.id.calendarCountText) as TextView?,
                    2131230880
                )

                ViewUtils.bindTransferSize(
                    resources,
                    task.recordCount,
                    fragment.calendarSize,
                    view(R.id.calendarSizeText) as TextView?,
                    view(R.id.calendarTimeText) as TextView?,
                    view(R.id.calendarCountText) as TextView?
                )
            }
        }
    }

    /**
     * Starts contact export on the service's "vcard" task, passing the current mode. If no task is
     * found, contactDone stays false.
     */
    private class ContactSyncTask(private val fragment: DataSelectFragment) {
        suspend fun runSuspend() {
            val startTime = System.currentTimeMillis()
            val state = synchronized(fragment.categoryStates) { if (fragment.categoryStates.containsKey(DataCategory.CONTACT) && fragment.categoryStates[DataCategory.CONTACT] != null) fragment.categoryStates[DataCategory.CONTACT]!! else MigrationState(DataCategory.CONTACT) }
            val task = (fragment.activity as DataMigrationActivity?)?.clientService?.findTask("vcard")?.second as ContactTaskManager?
            if (task != null) {
                task.setListener(ContactSyncCallback(fragment, task, state, startTime))
                task.start(fragment.mode)
            }
        }

        class ContactSyncCallback(private val fragment: DataSelectFragment, private val task: ContactTaskManager,
                                  private val state: MigrationState, private val startTime: Long) : ContactTaskManager.ContactCallback {
            /**
             * Stores the vCard size and record count, enables the row when there is at least one
             * contact, and marks the category done.
             */
            override fun onSuccess() { val fileSize = task.fileSize; val recordCount = task.recordCount
                fragment.anySelected = fragment.anySelected || recordCount > 0
                state.startTime = fileSize
                state.endTime = recordCount
                synchronized(fragment.categoryStates) { fragment.categoryStates[DataCategory.CONTACT] = state }
                fragment.activity?.runOnUiThread { updateContactUi(recordCount, fileSize) }
                fragment.contactDone = true; fragment.refreshNextButton()
                val endTime = System.currentTimeMillis()
                MigrationSettings.logProcessTime(fragment.requireContext()) { "Process time for contact: ${endTime - startTime}" } }

            /**
             * A failure marks contacts as done and shows zero contacts. Any CONTACT entry already
             * in the map is left in place.
             */
            override fun onFailure() { fragment.activity?.runOnUiThread { resetContactUi() }; fragment.contactDone = true
                fragment.refreshNextButton()
                val endTime = System.currentTimeMillis()
                MigrationSettings.logProcessTime(fragment.requireContext()) { "Process time for contact: ${endTime - startTime}" } }

            private fun updateContactUi(recordCount: Long, fileSize: Long) {
                // The row is enabled whenever a contact exists, whatever the mode.
                val isSelect = recordCount > 0L
                val iconRes = if (isSelect) 2131230881 else 2131230882

                fun view(id: Int): View? = fragment.view?.findViewById(id)

                val resources = fragment.activity?.resources
                ViewUtils.applyEnabledStyle(
                    resources,
                    isSelect,
                    view(R.id.contactCheckBox) as CheckBox?,
                    view(R.id.contactSizeText) as TextView?,
                    view(R.id.contactTimeText) as TextView?,
                    view(R.id.contactCountText) as TextView?,
                    iconRes
                )

                ViewUtils.bindTransferSize(
                    resources,
                    task.recordCount,
                    fileSize,
                    view(R.id.contactSizeText) as TextView?,
                    view(R.id.contactTimeText) as TextView?,
                    view(R.id.contactCountText) as TextView?
                )
            }

            private fun resetContactUi() {
                fun getView(id: Int): View? = fragment.view?.findViewById(id)

                val resources = fragment.activity?.resources
                ViewUtils.applyEnabledStyle(
                    resources,
                    false,
                    getView(R.id.contactCheckBox) as CheckBox?,
                    getView(R.id.contactSizeText) as TextView?,
                    getView(R.id.contactTimeText) as TextView?,
                    getView(R.id.contactCountText) as TextView?,
                    2131230882
                )

                ViewUtils.bindTransferSize(
                    resources,
                    0L,
                    0L,
                    getView(R.id.contactSizeText) as TextView?,
                    getView(R.id.contactTimeText) as TextView?,
                    getView(R.id.contactCountText) as TextView?
                )
            }
        }
    }

    /**
     * Posted on the fragment's view by updateRequestTimer. The flag is set before failing, so any
     * broadcast that arrives after this is also treated as a failure.
     */
    private val requestTimeout = Runnable { isRequestTimedOut = true; onRequestFailed() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_data_select, container, false)

    /** Counts each category in the background; the message app's replies reach the receiver. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes the host is a DataMigrationActivity. Without a client service, no
        // counting or speed test starts and Next is never refreshed.
        val client = (activity as DataMigrationActivity).clientService ?: return
        selection = client.getDeviceType()
        // For example, "13" becomes 13, while "13.1" or an empty string becomes 0.
        limit = client.getOsVersion().toIntOrNull() ?: 0
        canRequestMessage = !client.getMailDisabled()
        // Starts at false so that only data a task actually finds can turn it on.
        anySelected = false
        // With no message app configured, the message section is hidden, and PermissionCheckTask
        // then finishes that category immediately.
        if (MigrationSettings.getMessageApplication(requireContext()).isNullOrEmpty()) {
            view.findViewById<View>(R.id.permissionSection).visibility = View.GONE
        }
        // Any change to a tick recomputes which states are chosen and whether Next is enabled.
        CHECK_BOXES.values.forEach { id -> view.findViewById<CheckBox>(id).setOnCheckedChangeListener { _, _ -> refreshNextButton() } }
        view.findViewById<View>(R.id.data_select_help).setOnClickListener { startActivity(Intent(activity, DataSelectHelpActivity::class.java)) }
        // This first refresh shows Next disabled, because no done flag is set yet.
        refreshNextButton()
        // The speed test runs alongside the counting. Its listener marks the app ready, which is
        // the final condition for Next.
        client.startSpeedTest(if (selection == "iOS") 2 else 1, SpeedTestListener(client, this, System.currentTimeMillis()))
        // The tasks run in this order on one coroutine. Contact, calendar and call log return once
        // their service tasks have started, so their results can arrive while the media scans are
        // still running.
        CoroutineScope(Dispatchers.IO).launch {
            PermissionCheckTask(this@DataSelectFragment).runSuspend()
            ContactSyncTask(this@DataSelectFragment).runSuspend()
            CalendarSyncTask(this@DataSelectFragment).runSuspend()
            CallLogSyncTask(this@DataSelectFragment).runSuspend()
            ImageScanTask(this@DataSelectFragment).runSuspend()
            VideoScanTask(this@DataSelectFragment).runSuspend()
            AudioScanTask(this@DataSelectFragment).runSuspend()
        }
    }

    override fun onDestroyView() {
        // Removes any pending timeout so that it cannot fire once the view is gone, and stops the
        // receiver from getting further replies.
        view?.removeCallbacks(requestTimeout)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        super.onDestroyView()
    }

    /**
     * The counted categories go to the sending service, those ticked as chosen. Next is on once
     * every category has been counted, the speed test has finished and one category is chosen.
     */
    fun refreshNextButton() {
        // Every category must be settled and the speed test must have marked the app ready.
        val done = permissionDone && callLogDone && calendarDone && imageDone && audioDone && videoDone && contactDone &&
            (activity?.application as DataMigrationApp?)?.isMigrationReady == true
        activity?.runOnUiThread {
            val host = activity as DataMigrationActivity? ?: return@runOnUiThread
            // Takes a snapshot under the lock, so that background writes cannot change the map
            // while it is iterated here.
            val states = synchronized(categoryStates) { categoryStates.toMap() }
            states.forEach { (category, state) ->
                val box = view?.findViewById<CheckBox>(CHECK_BOXES[category] ?: return@forEach)
                // isPaused is true exactly when the box exists, is enabled and is ticked. This
                // flag is what the service and the Next check treat as chosen.
                state.isPaused = box != null && box.isEnabled && box.isChecked
            }
            // Every refresh sends the full current list, including categories that are not chosen.
            host.clientService?.addTaskResults(states.values.toList())
            // For example, if every flag is set and data was found but the user unticks every box,
            // no state has isPaused set and Next stays off.
            host.setNextEnabled(done && anySelected && states.values.any { it.isPaused })
        }
    }

    /** The message app did not answer in time or refused: messages are left out. */
    private fun onRequestFailed() {
        // Cancels the pending timeout so that it does not fail the category a second time.
        view?.removeCallbacks(requestTimeout)
        // Disabling the box makes the next refresh mark any MAIL state as not chosen.
        activity?.runOnUiThread { view?.findViewById<CheckBox>(R.id.permissionCheckBox)?.isEnabled = false }
        permissionDone = true; refreshNextButton()
    }

    /** The wait for the message app's reply starts again from now. */
    private fun updateRequestTimer() {
        // Records when the latest reply or request happened.
        lastUpdateTime = System.currentTimeMillis()
        view?.removeCallbacks(requestTimeout)
        // Removing before posting keeps at most one timeout pending.
        view?.postDelayed(requestTimeout, REQUEST_TIMEOUT_MILLIS)
    }

    /** The room list gives the number of messages that the message app will export. */
    private fun handleRoomList(context: Context, intent: Intent) {
        // The count is read as a Long and then truncated to an Int. The size is unknown here, so 0
        // is passed.
        val count = intent.getLongExtra("${MigrationSettings.getMessageApplication(context)}.EXTRA_TOTAL_COUNT", 0L)
        updateMailStatus(count.toInt(), 0L)
    }

    private fun updateMailStatus(count: Int, size: Long) {
        // A reply that carries counts ends the wait for the message app.
        view?.removeCallbacks(requestTimeout)
        // A fresh state is made each time, replacing any earlier MAIL entry. The byte size goes
        // into startTime and the count into endTime.
        val state = MigrationState(DataCategory.MAIL)
        state.startTime = size
        state.endTime = count.toLong()
        synchronized(categoryStates) { categoryStates[DataCategory.MAIL] = state }
        anySelected = anySelected || count > 0
        activity?.runOnUiThread {
            val checkBox = view?.findViewById<CheckBox>(R.id.permissionCheckBox)
            // A count of 0 disables and unticks the box, so messages are not chosen. A positive
            // count ticks the box by default.
            checkBox?.isEnabled = count > 0
            checkBox?.isChecked = count > 0
            ViewUtils.bindTransferSize(resources, count.toLong(), size, view?.findViewById(R.id.permissionSizeText),
                view?.findViewById(R.id.permissionTimeText), view?.findViewById(R.id.permissionCountText))
        }
        // Whether this runs on the main thread or not, the checkbox change takes effect before
        // refreshNextButton's posted block reads the box.
        permissionDone = true; refreshNextButton()
    }

}
