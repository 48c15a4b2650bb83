/*
 * Builds the end-of-transfer summary screen for the receiving side of a data migration. It reads
 * the per-category MigrationState map (peers) from the hosting activity's server service and uses
 * it to choose which category rows, section titles and "nothing received" labels show. It also
 * sets how many spacer groups take up space. Each row whose state has isPaused set then gets a
 * success or failure icon and text. Failures show a tappable link that opens a dialog describing
 * the error. All work happens once in onViewCreated, so the layout must already be inflated before
 * any lookup runs.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import jp.norvemex.mb.datamigration.BuildConfig
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.server.ServerService
import app.backup.request.DataCategory
import app.backup.request.ErrorMessages
import app.backup.request.MigrationState
import app.backup.request.TransferError
import app.util.Logger.companion as Logger
import java.util.regex.Matcher
import java.util.regex.Pattern

class FinishReceivingFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) = super.onCreate(savedInstanceState)

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false so the fragment framework attaches the returned view itself; every
        // later requireView() lookup depends on this layout containing the listed ids.
        return inflater.inflate(R.layout.fragment_finish_receiving, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.logDebug { "check finish receiving" }

        // The cast requires the host to be DataMigrationActivity. With no service, peers is an
        // empty map, so every row is hidden, both "nothing" titles show and the dummy count layout
        // is visible.
        val service = (activity as DataMigrationActivity).serverService
        val peers = service?.peers ?: LinkedHashMap()
        // These count the categories present in peers, not the ones that succeeded: internalInx
        // ranges from 0 to 7 and externalInx from 0 to 3. They only size the spacer groups in
        // setDummyLayoutVisibility.
        var internalInx = 0
        var externalInx = 0

        // A row is hidden first when its key is absent. Rows for present keys can still be hidden
        // later, in the loop below, when their state is not paused.
        if (!peers.containsKey(DataCategory.CONTACT)) {
            hideView(requireView().findViewById(R.id.group_count_contact))
        } else {
            internalInx++
        }

        if (!peers.containsKey(DataCategory.MAIL)) {
            hideView(requireView().findViewById(R.id.group_count_mail))
        } else {
            internalInx++
        }

        if (!peers.containsKey(DataCategory.CALL_LOG)) {
            hideView(requireView().findViewById(R.id.group_count_calllog))
        } else {
            internalInx++
        }

        if (!peers.containsKey(DataCategory.CALENDAR)) {
            hideView(requireView().findViewById(R.id.group_count_calendar))
        } else {
            internalInx++
        }

        if (!peers.containsKey(DataCategory.IMAGE)) {
            hideView(requireView().findViewById(R.id.group_count_image))
        } else {
            internalInx++
        }

        if (!peers.containsKey(DataCategory.VIDEO)) {
            hideView(requireView().findViewById(R.id.group_count_video))
        } else {
            internalInx++
        }

        if (!peers.containsKey(DataCategory.AUDIO)) {
            hideView(requireView().findViewById(R.id.group_count_audio))
        } else {
            internalInx++
        }

        if (!peers.containsKey(DataCategory.EXTERNAL_IMAGE)) {
            hideView(requireView().findViewById(R.id.group_count_external_image))
        } else {
            externalInx++
        }

        if (!peers.containsKey(DataCategory.EXTERNAL_VIDEO)) {
            hideView(requireView().findViewById(R.id.group_count_external_video))
        } else {
            externalInx++
        }

        if (!peers.containsKey(DataCategory.EXTERNAL_AUDIO)) {
            hideView(requireView().findViewById(R.id.group_count_external_audio))
        } else {
            externalInx++
        }

        val isInternalExist: Boolean
        // The section title switches on the same seven internal keys counted above, so
        // isInternalExist is true exactly when internalInx > 0.
        if (peers.containsKey(DataCategory.CONTACT) ||
            peers.containsKey(DataCategory.MAIL) ||
            peers.containsKey(DataCategory.CALL_LOG) ||
            peers.containsKey(DataCategory.CALENDAR) ||
            peers.containsKey(DataCategory.IMAGE) ||
            peers.containsKey(DataCategory.VIDEO) ||
            peers.containsKey(DataCategory.AUDIO)
        ) {
            isInternalExist = true
            requireView().findViewById<TextView>(R.id.textview_title_nothing).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_internal_title).visibility =
                View.VISIBLE
        } else {
            isInternalExist = false
            requireView().findViewById<TextView>(R.id.textview_title_nothing).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layout_internal_title).visibility =
                View.GONE
        }

        val isExternalExist: Boolean
        // The three external keys are mirrored in the same way, so isExternalExist is true exactly
        // when externalInx > 0.
        if (peers.containsKey(DataCategory.EXTERNAL_IMAGE) ||
            peers.containsKey(DataCategory.EXTERNAL_VIDEO) ||
            peers.containsKey(DataCategory.EXTERNAL_AUDIO)
        ) {
            isExternalExist = true
            requireView().findViewById<TextView>(R.id.textview_title_nothing_external).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_external_title).visibility =
                View.VISIBLE
        } else {
            isExternalExist = false
            requireView().findViewById<TextView>(R.id.textview_title_nothing_external).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layout_external_title).visibility =
                View.GONE
        }

        // The dummy count layout stays visible whenever at least one section is empty. For
        // example, with only CONTACT present it is shown next to the external "nothing" label.
        if (isInternalExist && isExternalExist) {
            requireView().findViewById<LinearLayout>(R.id.layout_dummy_file_count).visibility =
                View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_dummy_file_count).visibility =
                View.VISIBLE
        }

        // The "nfp" flavor leaves the spacer groups at whatever visibility the layout gives them.
        if (BuildConfig.FLAVOR != "nfp") {
            setDummyLayoutVisibility(internalInx, externalInx)
        }

        // Each entry either fills its row or hides it, so after this loop the only visible rows
        // are for categories present with isPaused true.
        for ((category, state) in peers) {
            Logger.logDebug { "receive [$category] finished result [count : ${state.totalBytes}/${state.endTime}, transfer : ${state.lastUpdate}, restore : ${state.bytesDone}, responseCode : ${state.responseCode}, errorCode : ${state.statusCode}, message : ${state.label}]" }

            // A paused state is treated as a finished result to display. The when below picks the
            // text/icon pair for that category's row.
            if (state.isPaused) {
                val statusTextView: TextView?
                val statusIconView: ImageView?
                when (category) {
                    DataCategory.CONTACT -> {
                        statusTextView = requireView().findViewById(R.id.textview_status_contact)
                        statusIconView = requireView().findViewById(R.id.imageview_status_contact)
                    }
                    DataCategory.MAIL -> {
                        statusTextView = requireView().findViewById(R.id.textview_status_mail)
                        statusIconView = requireView().findViewById(R.id.imageview_status_mail)
                    }
                    DataCategory.CALL_LOG -> {
                        statusTextView = requireView().findViewById(R.id.textview_status_calllog)
                        statusIconView = requireView().findViewById(R.id.imageview_status_calllog)
                    }
                    DataCategory.CALENDAR -> {
                        statusTextView = requireView().findViewById(R.id.textview_status_calendar)
                        statusIconView = requireView().findViewById(R.id.imageview_status_calendar)
                    }
                    DataCategory.IMAGE -> {
                        statusTextView = requireView().findViewById(R.id.textview_status_image)
                        statusIconView = requireView().findViewById(R.id.imageview_status_image)
                    }
                    DataCategory.VIDEO -> {
                        statusTextView = requireView().findViewById(R.id.textview_status_video)
                        statusIconView = requireView().findViewById(R.id.imageview_status_video)
                    }
                    DataCategory.AUDIO -> {
                        statusTextView = requireView().findViewById(R.id.textview_status_audio)
                        statusIconView = requireView().findViewById(R.id.imageview_status_audio)
                    }
                    DataCategory.EXTERNAL_IMAGE -> {
                        statusTextView =
                            requireView().findViewById(R.id.textview_status_external_image)
                        statusIconView =
                            requireView().findViewById(R.id.imageview_status_external_image)
                    }
                    DataCategory.EXTERNAL_VIDEO -> {
                        statusTextView =
                            requireView().findViewById(R.id.textview_status_external_video)
                        statusIconView =
                            requireView().findViewById(R.id.imageview_status_external_video)
                    }
                    DataCategory.EXTERNAL_AUDIO -> {
                        statusTextView =
                            requireView().findViewById(R.id.textview_status_external_audio)
                        statusIconView =
                            requireView().findViewById(R.id.imageview_status_external_audio)
                    }
                    else -> {
                        // A category without a row gets null views. bindReceiveResult then changes
                        // nothing on screen, because every view access there uses ?..
                        statusTextView = null
                        statusIconView = null
                    }
                }
                bindReceiveResult(statusTextView, state, statusIconView)
            } else {

                // A present but unpaused category loses its row, even though it still counted
                // toward internalInx or externalInx.
                when (category) {
                    DataCategory.CONTACT -> {
                        hideView(requireView().findViewById(R.id.group_count_contact))
                    }
                    DataCategory.MAIL -> {
                        hideView(requireView().findViewById(R.id.group_count_mail))
                    }
                    DataCategory.CALL_LOG -> {
                        hideView(requireView().findViewById(R.id.group_count_calllog))
                    }
                    DataCategory.CALENDAR -> {
                        hideView(requireView().findViewById(R.id.group_count_calendar))
                    }
                    DataCategory.IMAGE -> {
                        hideView(requireView().findViewById(R.id.group_count_image))
                    }
                    DataCategory.VIDEO -> {
                        hideView(requireView().findViewById(R.id.group_count_video))
                    }
                    DataCategory.AUDIO -> {
                        hideView(requireView().findViewById(R.id.group_count_audio))
                    }
                    DataCategory.EXTERNAL_IMAGE -> {
                        hideView(requireView().findViewById(R.id.group_count_external_image))
                    }
                    DataCategory.EXTERNAL_VIDEO -> {
                        hideView(requireView().findViewById(R.id.group_count_external_video))
                    }
                    DataCategory.EXTERNAL_AUDIO -> {
                        hideView(requireView().findViewById(R.id.group_count_external_audio))
                    }
                    else -> {
                        // DO_NOTHING
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Each array holds six spacer groups. Index i becomes INVISIBLE (keeps its space) when i >=
     * max - 1, and GONE otherwise. For example, internalMax = 3 gives threshold 2: groups 0 and 1
     * are GONE, and groups 2 to 5 keep space. A max of 0 or 1 leaves all six taking space, and a
     * max of 7 or more removes all six. The number of spacers that keep space is therefore 6 -
     * (max - 1), clamped to 0..6.
     */
    private fun setDummyLayoutVisibility(
        internalMax: Int,
        externalMax: Int
    ) {
        // findViewById<Group> is used without a null check, so these six ids (and the six sd_ ids)
        // must exist in the layout for this flavor.
        val dummyInternalImageGroup = arrayOf(
            requireView().findViewById<Group>(R.id.dummy1_layout),
            requireView().findViewById<Group>(R.id.dummy2_layout),
            requireView().findViewById<Group>(R.id.dummy3_layout),
            requireView().findViewById<Group>(R.id.dummy4_layout),
            requireView().findViewById<Group>(R.id.dummy5_layout),
            requireView().findViewById<Group>(R.id.dummy6_layout)
        )
        val dummyExternalImageGroup = arrayOf(
            requireView().findViewById<Group>(R.id.sd_dummy1_layout),
            requireView().findViewById<Group>(R.id.sd_dummy2_layout),
            requireView().findViewById<Group>(R.id.sd_dummy3_layout),
            requireView().findViewById<Group>(R.id.sd_dummy4_layout),
            requireView().findViewById<Group>(R.id.sd_dummy5_layout),
            requireView().findViewById<Group>(R.id.sd_dummy6_layout)
        )

        for (i in dummyInternalImageGroup.indices) {
            if (i >= internalMax - 1) {
                dummyInternalImageGroup[i].visibility = View.INVISIBLE
            } else {
                dummyInternalImageGroup[i].visibility = View.GONE
            }
        }

        for (i in dummyExternalImageGroup.indices) {
            if (i >= externalMax - 1) {
                dummyExternalImageGroup[i].visibility = View.INVISIBLE
            } else {
                dummyExternalImageGroup[i].visibility = View.GONE
            }
        }
    }

    /**
     * Fills one row from its state. Any non-zero statusCode takes precedence over the byte counts
     * and produces a linked failure message. A zero statusCode falls back to comparing totalBytes
     * with endTime.
     */
    private fun bindReceiveResult(
        textView: TextView?,
        state: MigrationState,
        imageView: ImageView?
    ) {
        if (state.statusCode != 0) {
            // Codes that ErrorMessages cannot map fall back to TransferError.UNKNOWN_ERROR, so
            // capturedError is never null and its three resource ids can be read without checks.
            val capturedError =
                ErrorMessages.fromCode(state.statusCode) ?: TransferError.UNKNOWN_ERROR
            imageView?.setImageResource(R.drawable.listicon_error)

            val linkStr = resources.getString(capturedError.titleResId)
            // The row text is the generic failure message followed by the error title in
            // parentheses, and only that title becomes the link.
            val resStr =
                "${resources.getString(R.string.message_receive_failed)}(${linkStr})"

            textView?.text = createSpannedLink(
                resStr,
                linkStr,
                object : ClickableSpan() {
                    // The dialog is built lazily on each tap. It uses the error's messageResId as
                    // its title, and the state's label as its body when that label is non-empty,
                    // otherwise the error's action text.
                    override fun onClick(v: View) {
                        // If the fragment has lost its activity by tap time, activity is null and
                        // no dialog is shown. Inside, context!! throws if the fragment is
                        // detached.
                        activity?.runOnUiThread {
                            // The two branches build identical dialogs: "nfp" uses the platform
                            // AlertDialog and the other flavors use the AppCompat one.
                            val dialog: Dialog = if (BuildConfig.FLAVOR == "nfp") {
                                AlertDialog.Builder(context!!)
                                    .setTitle(capturedError.messageResId)
                                    .setMessage(
                                        if (state.label.isNotEmpty()) state.label
                                        else resources.getString(capturedError.actionResId)
                                    )
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create()
                            } else {
                                androidx.appcompat.app.AlertDialog.Builder(context!!)
                                    .setTitle(capturedError.messageResId)
                                    .setMessage(
                                        if (state.label.isNotEmpty()) state.label
                                        else resources.getString(capturedError.actionResId)
                                    )
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create()
                            }
                            dialog.show()

                            // The text view is redrawn so the span's pressed state clears after
                            // the dialog opens.
                            textView?.invalidate()
                        }
                    }
                }
            )
            // Without LinkMovementMethod the ClickableSpan receives no touch events and the link
            // would not react.
            textView?.movementMethod = LinkMovementMethod.getInstance()
        } else {
            // Success requires endTime > 0 and totalBytes equal to endTime. For example, 12 and 12
            // show the success string formatted with both values, 10 and 12 show the plain
            // failure, and an endTime of 0 fails regardless of totalBytes.
            if (state.endTime > 0) {
                if (state.totalBytes - state.endTime == 0L) {
                    imageView?.setImageResource(R.drawable.listicon_success)
                    textView?.text = resources.getString(
                        R.string.message_receive_success,
                        state.totalBytes,
                        state.endTime
                    )
                } else {
                    imageView?.setImageResource(R.drawable.listicon_error)
                    textView?.setText(R.string.message_receive_failed)
                }
            } else {
                imageView?.setImageResource(R.drawable.listicon_error)
                textView?.setText(R.string.message_receive_failed)
            }
        }
    }

    /**
     * Wraps the first occurrence of linkString inside resString in the given span. linkString is
     * compiled as a regular expression, so its characters are matched with regex meaning rather
     * than literally.
     */
    private fun createSpannedLink(
        resString: String,
        linkString: String,
        clickableSpan: ClickableSpan
    ): SpannableString {
        val spannableString = SpannableString(resString)
        val pattern = Pattern.compile(linkString)
        val matcher: Matcher = pattern.matcher(resString)
        // When there is no match, both indices stay 0 and the span is set over an empty range at
        // the start. In that case there is no visible link, but no exception is thrown either.
        var startIx = 0
        var endIx = 0
        // find() stops at the first match. If the failure message itself contains the title text,
        // that earlier occurrence becomes the link instead of the parenthesised one. For instance,
        // "Failed(Timeout)" with "Timeout" gives start 7 and end 14.
        if (matcher.find()) {
            startIx = matcher.start()
            endIx = matcher.end()
        }
        // INCLUSIVE_INCLUSIVE makes the span grow with text inserted at either edge, although this
        // text is not edited afterwards.
        spannableString.setSpan(clickableSpan, startIx, endIx, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        return spannableString
    }

    /**
     * Accepts a null view so that callers can pass findViewById results for ids absent from a
     * layout variant without checking.
     */
    private fun hideView(view: View?) {
        view?.visibility = View.GONE
    }
}
