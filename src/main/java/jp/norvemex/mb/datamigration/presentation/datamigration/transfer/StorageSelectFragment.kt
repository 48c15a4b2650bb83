/*
 * Lets the user pick one of three options (play card, sp, memory card) and keeps the host
 * activity's selection and next buttons in step with that choice. onAttach takes the host as
 * OnStorageSelectListener. onCreate reads whether removable storage is mounted and registers a
 * mount receiver. onViewCreated wires each option layout to selectTarget. selectTarget, the
 * receiver and the first setup all restyle options by view id through highlightOption,
 * unhighlightOption, disableOption and setOptionEnabled. The shared mounted flag decides whether
 * sp and memory card are usable, and the receiver stays registered from onCreate to onDestroy,
 * longer than the view.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import app.ui.transfer.StorageAdapter
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import jp.norvemex.mb.datamigration.R
import base.BaseActivity
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment
import app.util.DeviceStateChecker
import app.util.ViewUtils.companion as ViewUtils
/**
 * [Fragment] to select storage.
 */
class StorageSelectFragment : BaseFragment() {

    /**
     * Host callbacks, set in onAttach and cleared in onDetach; every call uses ?. so broadcasts
     * arriving after detach reach no host.
     */
    private var listener: OnStorageSelectListener? = null
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it can fire while no
     * view exists.
     */
    private var mountReceiver: BroadcastReceiver? = null

    /**
     * Whether removable storage is mounted: seeded in onCreate, then overwritten by each mount or
     * unmount broadcast, and read when options are styled.
     */
    private var mounted = false

    private lateinit var nfpAdapter: StorageAdapter

    /**
     * Implemented by the hosting activity; onAttach throws if it is missing. selectTarget maps
     * each choice to a fixed pair of these two flags.
     */
    interface OnStorageSelectListener {
        fun setSelectionEnabled(enable: Boolean)
        fun setNextEnabled(enable: Boolean)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails fast at attach time, so the rest of the class can assume a host that receives
        // button state.
        listener = if (context is OnStorageSelectListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both host buttons start off until the user picks an option.
        listener?.setSelectionEnabled(false)
        listener?.setNextEnabled(false)

        // Throws if the fragment has no activity yet; the mount check below needs a context.
        val activity = activity!!

        // Read before the view exists so that onViewCreated can style the options from it straight
        // away.
        mounted = DeviceStateChecker.hasMountedRemovableStorage(activity)

        registerMountReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_transfer_storage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Variant check ("sp" build vs. the "nfp" list layout)
        if ("sp" == "nfp") {
            // skip following configuration
            run {
                val storageList = view.findViewById<ListView>(R.id.storage_list)
                val context = view.context
                nfpAdapter = StorageAdapter(context, mounted)
                storageList.adapter = nfpAdapter
                storageList.onItemClickListener =
                    AdapterView.OnItemClickListener { _, itemView, position, _ ->
                        if (nfpAdapter.isEnabled(position)) {
                            when (position) {
                                0 -> selectTarget(R.id.layout_play_card)
                                1 -> selectTarget(R.id.layout_sp)
                                2 -> selectTarget(R.id.layout_memory_card)
                            }
                            itemView.isSelected = true
                            nfpAdapter.notifyDataSetChanged()
                        }
                    }
                storageList.requestFocus()

                val act = activity as BaseActivity
                act.setDefaultFocus(storageList, true)
            }
            return
        }

        // The three layouts come from fragment_transfer_storage; each !! throws if an id is
        // missing from that layout, rather than leaving an option without a click handler.
        val target = requireView().findViewById<ConstraintLayout>(R.id.layout_play_card)
        target!!.setOnClickListener { selectTarget(R.id.layout_play_card) }

        val targetSp = requireView().findViewById<ConstraintLayout>(R.id.layout_sp)
        targetSp!!.setOnClickListener { selectTarget(R.id.layout_sp) }

        val targetCa = requireView().findViewById<ConstraintLayout>(R.id.layout_memory_card)
        targetCa!!.setOnClickListener { selectTarget(R.id.layout_memory_card) }

        // Applies the mount state to the two storage-backed options, e.g. with no card mounted sp
        // and memory card get their greyed image and disabled colour and stop taking clicks. The
        // play card option is left as inflated.
        if (mounted) {
            unhighlightOption(R.id.layout_sp)
            unhighlightOption(R.id.layout_memory_card)
        } else {
            disableOption(R.id.layout_sp)
            disableOption(R.id.layout_memory_card)
        }
    }

    override fun onDetach() {
        super.onDetach()

        // Dropping the host here keeps the receiver, which can outlive attachment, from calling
        // into a detached activity.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, while context is still available; onDetach runs
        // after this.
        unregisterMountReceiver()

        super.onDestroy()
    }

    /**
     * Marks one option as chosen, unmarks the others and tells the host which buttons apply. Play
     * card turns selection on and next off, sp turns selection off and next on, memory card turns
     * both on. Any other id resets everything and turns both off. The play card branch touches sp
     * and memory card only when mounted, so disabled options keep their greyed look.
     */
    private fun selectTarget(viewId: Int?) {
        if (viewId == R.id.layout_play_card) {
            highlightOption(R.id.layout_play_card)
            if (mounted) {
                unhighlightOption(R.id.layout_sp)
                unhighlightOption(R.id.layout_memory_card)
            }
            listener?.setSelectionEnabled(true)
            listener?.setNextEnabled(false)
        } else if (viewId == R.id.layout_sp) {
            unhighlightOption(R.id.layout_play_card)
            highlightOption(R.id.layout_sp)
            unhighlightOption(R.id.layout_memory_card)
            listener?.setSelectionEnabled(false)
            listener?.setNextEnabled(true)
        } else if (viewId == R.id.layout_memory_card) {
            unhighlightOption(R.id.layout_play_card)
            unhighlightOption(R.id.layout_sp)
            highlightOption(R.id.layout_memory_card)
            listener?.setSelectionEnabled(true)
            listener?.setNextEnabled(true)
        } else {
            // Reset path: with storage mounted the two options are unhighlighted and made
            // clickable again, otherwise they are greyed out and disabled.
            unhighlightOption(R.id.layout_play_card)
            if (mounted) {
                setOptionEnabled(R.id.layout_sp, false)
                setOptionEnabled(R.id.layout_memory_card, false)
            } else {
                disableOption(R.id.layout_sp)
                disableOption(R.id.layout_memory_card)
            }
            listener?.setSelectionEnabled(false)
            listener?.setNextEnabled(false)
        }
    }

    /**
     * The flag only chooses between highlight and unhighlight. Whatever its value, an option that
     * is found ends up enabled, clickable and focusable, and this is how options greyed by
     * disableOption come back after a mount. A missing view returns without changing state.
     */
    private fun setOptionEnabled(viewId: Int, enabled: Boolean) {
        if ("sp" == "nfp") return
        if (enabled) {
            highlightOption(viewId)
        } else {
            unhighlightOption(viewId)
        }
        when (viewId) {
            R.id.layout_play_card -> {
                val option = requireView().findViewById<ConstraintLayout>(R.id.layout_play_card) ?: return

                option.isEnabled = true
                option.isClickable = true
                option.isFocusable = true
            }

            R.id.layout_sp -> {
                val option = requireView().findViewById<ConstraintLayout>(R.id.layout_sp) ?: return

                option.isEnabled = true
                option.isClickable = true
                option.isFocusable = true
            }

            R.id.layout_memory_card -> {
                val option = requireView().findViewById<ConstraintLayout>(R.id.layout_memory_card) ?: return

                option.isEnabled = true
                option.isClickable = true
                option.isFocusable = true
            }
        }
    }

    /**
     * Chosen look: pressed frame background and selection text colour, with the normal image.
     * requireView throws without a view, so callers outside the view lifetime must check first.
     */
    private fun highlightOption(viewId: Int) {
        if ("sp" == "nfp") return
        when (viewId) {
            R.id.layout_play_card -> {
                // The image lookup uses !! and throws if the id is absent, while the background
                // and text lookups use ?. and are skipped.
                requireView().findViewById<ImageView>(R.id.image_play_card)!!.setImageResource(
                    R.drawable.mini_play_card
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_play_card)?.setBackgroundResource(
                    R.drawable.bg_frame_trans_list_repeat_press
                )
                requireView().findViewById<TextView>(R.id.text_play_card)?.setTextColor(
                    ViewUtils.getColorCompat(
                        resources, R.color.selection
                    )
                )
            }

            R.id.layout_sp -> {
                requireView().findViewById<ImageView>(R.id.image_sp)!!.setImageResource(
                    R.drawable.mini_sp
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_sp)?.setBackgroundResource(
                    R.drawable.bg_frame_trans_list_repeat_press
                )
                requireView().findViewById<TextView>(R.id.text_sp)?.setTextColor(
                    ViewUtils.getColorCompat(
                        resources, R.color.selection
                    )
                )
            }

            R.id.layout_memory_card -> {
                requireView().findViewById<ImageView>(R.id.image_memory_card)!!.setImageResource(
                    R.drawable.mini_memory_card
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_memory_card)?.setBackgroundResource(
                    R.drawable.bg_frame_trans_list_repeat_press
                )
                requireView().findViewById<TextView>(R.id.text_memory_card)?.setTextColor(
                    ViewUtils.getColorCompat(
                        resources, R.color.selection
                    )
                )
            }
        }
    }

    /**
     * Normal look: catch frame background and base text colour. Enabled, clickable and focusable
     * are left untouched, so a disabled option stays disabled here.
     */
    private fun unhighlightOption(viewId: Int) {
        if ("sp" == "nfp") return
        when (viewId) {
            R.id.layout_play_card -> {
                requireView().findViewById<ImageView>(R.id.image_play_card)!!.setImageResource(
                    R.drawable.mini_play_card
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_play_card)?.setBackgroundResource(
                    R.drawable.bg_frame_trans_list_repeat_catch
                )
                requireView().findViewById<TextView>(R.id.text_play_card)?.setTextColor(
                    ViewUtils.getColorCompat(resources, R.color.text_base)
                )
            }

            R.id.layout_sp -> {
                requireView().findViewById<ImageView>(R.id.image_sp)!!.setImageResource(
                    R.drawable.mini_sp
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_sp)?.setBackgroundResource(
                    R.drawable.bg_frame_trans_list_repeat_catch
                )
                requireView().findViewById<TextView>(R.id.text_sp)?.setTextColor(
                    ViewUtils.getColorCompat(resources, R.color.text_base)
                )
            }

            R.id.layout_memory_card -> {
                requireView().findViewById<ImageView>(R.id.image_memory_card)!!.setImageResource(
                    R.drawable.mini_memory_card
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_memory_card)?.setBackgroundResource(
                    R.drawable.bg_frame_trans_list_repeat_catch
                )
                requireView().findViewById<TextView>(R.id.text_memory_card)?.setTextColor(
                    ViewUtils.getColorCompat(resources, R.color.text_base)
                )
            }
        }
    }

    /**
     * Unusable look: the "2" variant image, catch background and disabled text colour. The layout
     * is then made not enabled, not clickable and not focusable, so its click listener no longer
     * fires. Only setOptionEnabled undoes this.
     */
    private fun disableOption(viewId: Int) {
        if ("sp" == "nfp") return
        when (viewId) {
            R.id.layout_play_card -> {
                requireView().findViewById<ImageView>(R.id.image_play_card)!!.setImageResource(
                    R.drawable.mini_play_card2
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_play_card)?.setBackgroundResource(
                    R.drawable.bg_frame_trans_list_repeat_catch
                )
                requireView().findViewById<TextView>(R.id.text_play_card)!!.setTextColor(
                    ViewUtils.getColorCompat(resources, R.color.right_disabled)
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_play_card)?.isEnabled = false
                requireView().findViewById<ConstraintLayout>(R.id.layout_play_card)?.isClickable = false
                requireView().findViewById<ConstraintLayout>(R.id.layout_play_card)?.isFocusable = false
            }

            R.id.layout_sp -> {
                requireView().findViewById<ImageView>(R.id.image_sp)!!.setImageResource(
                    R.drawable.mini_sp2
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_sp)?.setBackgroundResource(
                    R.drawable.bg_frame_trans_list_repeat_catch
                )
                requireView().findViewById<TextView>(R.id.text_sp)!!.setTextColor(
                    ViewUtils.getColorCompat(resources, R.color.right_disabled)
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_sp)?.isEnabled = false
                requireView().findViewById<ConstraintLayout>(R.id.layout_sp)?.isClickable = false
                requireView().findViewById<ConstraintLayout>(R.id.layout_sp)?.isFocusable = false
            }

            R.id.layout_memory_card -> {
                requireView().findViewById<ImageView>(R.id.image_memory_card)!!.setImageResource(
                    R.drawable.mini_memory_card2
                )
                // Unlike the other two branches, a missing memory card layout throws here instead
                // of being skipped.
                requireView().findViewById<ConstraintLayout>(R.id.layout_memory_card)!!.setBackgroundResource(
                    R.drawable.bg_frame_trans_list_repeat_catch
                )
                requireView().findViewById<TextView>(R.id.text_memory_card)!!.setTextColor(
                    ViewUtils.getColorCompat(resources, R.color.right_disabled)
                )
                requireView().findViewById<ConstraintLayout>(R.id.layout_memory_card)?.isEnabled = false
                requireView().findViewById<ConstraintLayout>(R.id.layout_memory_card)?.isClickable = false
                requireView().findViewById<ConstraintLayout>(R.id.layout_memory_card)?.isFocusable = false
            }
        }
    }

    private fun registerMountReceiver() {
        mountReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Any other action returns before touching flags or views.
                when (intent?.action) {
                    Intent.ACTION_MEDIA_MOUNTED -> {
                        mounted = true

                    }

                    Intent.ACTION_MEDIA_UNMOUNTED -> {
                        mounted = false
                    }

                    else -> return
                }

                // A mount change drops the current choice, since every option is unhighlighted
                // below, so both host buttons go off until the user picks again.
                listener?.setSelectionEnabled(false)
                listener?.setNextEnabled(false)
                // Without a view (the screen waits on the back stack), onViewCreated applies
                // mounted when the view comes back.
                if (view == null) return

                if ("sp" == "nfp") {
                    nfpAdapter.setSelectable(mounted)
                } else {
                    // Play card is always unhighlighted and re-enabled. The storage options follow
                    // the new mount state, e.g. after an unmount sp and memory card are greyed out
                    // and stop taking clicks, even if one of them was just chosen.
                    setOptionEnabled(R.id.layout_play_card, false)
                    if (mounted) {
                        setOptionEnabled(R.id.layout_sp, false)
                        setOptionEnabled(R.id.layout_memory_card, false)
                    } else {
                        disableOption(R.id.layout_sp)
                        disableOption(R.id.layout_memory_card)
                    }
                }

                if ("sp" == "nfp") nfpAdapter.notifyDataSetChanged()
            }
        }

        // Media mount broadcasts carry a file: URI, and a filter without a data scheme matches
        // only intents without data, so the scheme is needed for these actions to arrive.
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        filter.addDataScheme(ContentResolver.SCHEME_FILE)

        // Registration is skipped when there is no context. Unregistration in onDestroy uses the
        // same receiver field.
        context?.registerReceiver(mountReceiver, filter)
    }

    private fun unregisterMountReceiver() {
        // Unregisters the receiver stored by registerMountReceiver. Nothing is done when context
        // is null.
        context?.unregisterReceiver(mountReceiver)
    }
}
