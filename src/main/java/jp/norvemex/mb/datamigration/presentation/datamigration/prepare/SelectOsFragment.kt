/*
 * Shows three choices, as cells or, in the other layout variant, as a list, and reports the chosen
 * os and role codes to the host activity through OsSelectionListener. onAttach binds the host as
 * the listener, and onCreate seeds os and role from the arguments. onViewCreated then restores the
 * matching highlight and wires the clicks. Every selection goes through selectOsAt, which restyles
 * the cells through highlightOs and unhighlightOs, pushes both codes to the listener and enables
 * Next. Those helpers use requireView, so they may run only while the view exists, from
 * onViewCreated until onDestroyView.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.prepare

import app.ui.prepare.OsDestinationAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import jp.norvemex.mb.datamigration.R
import base.BaseActivity
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment
import app.util.ViewUtils.companion as ViewUtils
import jp.norvemex.mb.datamigration.R.id as ViewIds

class SelectOsFragment : BaseFragment() {

    /**
     * Host activity, set in onAttach and cleared in onDetach; every call through it is
     * null-checked, so callbacks are dropped while it is null.
     */
    private var listener: OsSelectionListener? = null

    private var role = 0
    /**
     * os 0 matches no preselection case in onViewCreated and leaves Next disabled there; role is
     * only read when os is 1.
     */
    private var os = 0
    /**
     * Row to mark in the list adapter; -1 means none.
     */
    private var selectedIndex = -1

    /**
     * Must be implemented by the host activity, or onAttach throws; each selection sends os, then
     * role, then enables Next.
     */
    interface OsSelectionListener {
        fun setSelectedRole(role: Int)
        fun setSelectedOs(os: Int)
        fun setNextEnabled(enabled: Boolean)
    }

    /**
     * Takes a cell's R.id, not a list position. The mapping is iosCell → os 2, role 0; androidFrom
     * → os 1, role 1; androidTo → os 1, role 2. The other two cells are reset, so only one stays
     * highlighted.
     */
    private fun selectOsAt(index : Int) {
        // An id outside these three cases changes no view or code, yet Next is still enabled
        // below.
        when(index) {
            R.id.iosCell -> {
                highlightOs(R.id.iosCell)
                unhighlightOs(R.id.androidFrom)
                unhighlightOs(R.id.androidTo)
                listener?.setSelectedOs(2)
                listener?.setSelectedRole(0)
                os = 2; role = 0
            }
            R.id.androidTo -> {
                unhighlightOs(R.id.iosCell)
                unhighlightOs(R.id.androidFrom)
                highlightOs(R.id.androidTo)
                listener?.setSelectedOs(1)
                listener?.setSelectedRole(2)
                os = 1; role = 2
            }
            R.id.androidFrom -> {
                unhighlightOs(R.id.iosCell)
                highlightOs(R.id.androidFrom)
                unhighlightOs(R.id.androidTo)
                listener?.setSelectedOs(1)
                listener?.setSelectedRole(1)
                os = 1; role = 1
            }
        }
        listener?.setNextEnabled(true)
    }

    /**
     * Marks one cell as selected with the filled blue border, pale blue title and description and
     * a check_circle icon; requireView throws if the view is not there.
     */
    private fun highlightOs(osId: Int) {
        // the "nfp" variant shows a list instead of the cells
        if ("sp" == "nfp") { return }
        // Each branch restyles its cell and yields the id of that cell's check image; an unknown
        // id yields -1, so no image is touched.
        val viewId = when (osId) {
            R.id.iosCell -> {
                requireView().findViewById<ConstraintLayout>(ViewIds.iosLayout).setBackgroundResource(R.drawable.border_4_filled_blue)
                requireView().findViewById<TextView>(ViewIds.iosTitle).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_paleBlue))
                requireView().findViewById<TextView>(ViewIds.iosDescription).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_paleBlue))
                ViewIds.iosCheck
            }
            R.id.androidTo -> {
                requireView().findViewById<ConstraintLayout>(ViewIds.androidToLayout).setBackgroundResource(R.drawable.border_4_filled_blue)
                requireView().findViewById<TextView>(ViewIds.androidToTitle).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_paleBlue))
                requireView().findViewById<TextView>(ViewIds.androidToDescription).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_paleBlue))
                ViewIds.androidToCheck
            }
            R.id.androidFrom -> {
                requireView().findViewById<ConstraintLayout>(ViewIds.androidFromLayout).setBackgroundResource(R.drawable.border_4_filled_blue)
                requireView().findViewById<TextView>(ViewIds.androidFromTitle).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_paleBlue))
                requireView().findViewById<TextView>(ViewIds.androidFromDescription).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_paleBlue))
                ViewIds.androidFromCheck
            }
            else -> {
                -1
            }
        }
        if (viewId != -1) {
            requireView().findViewById<ImageView>(viewId).setImageResource(R.drawable.check_circle)
        }
    }

    /**
     * Mirror of highlightOs that restores the unselected border, default text color and plain
     * circle; both must handle the same three ids, or a cell could stay highlighted after another
     * is picked.
     */
    private fun unhighlightOs(osId: Int) {
        // Same variant guard as highlightOs, so the two styling methods always act on the same
        // layout.
        if ("sp" == "nfp") { return }
        val viewId = when(osId) {
            R.id.iosCell -> {
                requireView().findViewById<ConstraintLayout>(ViewIds.iosLayout).setBackgroundResource(R.drawable.border_4_unselected)
                requireView().findViewById<TextView>(ViewIds.iosTitle).setTextColor(ViewUtils.getColorCompat(resources, R.color.text_default))
                requireView().findViewById<TextView>(ViewIds.iosDescription).setTextColor(ViewUtils.getColorCompat(resources, R.color.text_default))
                ViewIds.iosCheck
            }
            R.id.androidTo -> {
                requireView().findViewById<ConstraintLayout>(ViewIds.androidToLayout).setBackgroundResource(R.drawable.border_4_unselected)
                requireView().findViewById<TextView>(ViewIds.androidToTitle).setTextColor(ViewUtils.getColorCompat(resources, R.color.text_default))
                requireView().findViewById<TextView>(ViewIds.androidToDescription).setTextColor(ViewUtils.getColorCompat(resources, R.color.text_default))
                ViewIds.androidToCheck
            }
            R.id.androidFrom -> {
                requireView().findViewById<ConstraintLayout>(ViewIds.androidFromLayout).setBackgroundResource(R.drawable.border_4_unselected)
                requireView().findViewById<TextView>(ViewIds.androidFromTitle).setTextColor(ViewUtils.getColorCompat(resources, R.color.text_default))
                requireView().findViewById<TextView>(ViewIds.androidFromDescription).setTextColor(ViewUtils.getColorCompat(resources, R.color.text_default))
                ViewIds.androidFromCheck
            }
            else -> {
                -1
            }
        }

        if(viewId != -1) {
            requireView().findViewById<ImageView>(viewId).setImageResource(R.drawable.circle)
        }
    }

    /* ---------- Fragment LifeCycle ---------- */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key both give 0. Example: key_os 1 with key_role 1
        // restores the androidFrom cell when the view is created.
        os = if (arguments != null) arguments!!.getInt("key_os", 0) else 0
        role = if (arguments != null) arguments!!.getInt("key_role", 0) else 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_os, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without the interface fails here at attach time rather than on the first
        // selection.
        if (context is OsSelectionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Sent while the listener is still set, so the host's Next is left enabled after this
        // fragment leaves; after the null assignment no callback reaches the host.
        listener?.setNextEnabled(true)
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reset on every view creation, so a recreated view never reuses a stale list row.
        selectedIndex = -1

        // selectedIndex follows the list order: 0 is iOS, 1 is androidFrom, 2 is androidTo. os 2
        // ignores role, and os 1 with a role other than 1 or 2 preselects nothing. This must run
        // before the final Next update, because selectOsAt always enables Next and the last call
        // then sets it from os.
        when {
            // Example: os 2 highlights the iOS cell, sends os 2 and role 0, and the final update
            // keeps Next on since 2 != 0; os 0 matches no case and the final update turns Next
            // off.
            os == 2 -> {
                selectOsAt(R.id.iosCell)
                selectedIndex = 0
            }
            (os == 1 && role == 2) -> {
                selectOsAt(R.id.androidTo)
                selectedIndex = 2
            }
            (os == 1 && role == 1) -> {
                selectOsAt(R.id.androidFrom)
                selectedIndex = 1
            }
        }

        // In the list variant, highlightOs and unhighlightOs return early, so the adapter's
        // selected index is the only visual mark.
        if ("sp" == "nfp") {
            val mOsList = view.findViewById<ListView>(R.id.osList)
            val mOsAdapter =
                OsDestinationAdapter(view.context)
            mOsList.adapter = mOsAdapter
            // Positions use the same order as selectedIndex; any other position selects nothing
            // but is still passed to the adapter.
            mOsList.setOnItemClickListener { _, _, position, _ ->
                when (position) {
                    0 -> {
                        selectOsAt(R.id.iosCell)
                    }
                    1 -> {
                        selectOsAt(R.id.androidFrom)
                    }
                    2 -> {
                        selectOsAt(R.id.androidTo)
                    }
                }
                mOsAdapter.setSelectedIndex(position)
                // Redraws the rows so the newly selected one is shown.
                mOsAdapter.notifyDataSetChanged()
            }
            // The cast below throws if the activity is not a BaseActivity or is null.
            mOsList.requestFocus()
            (activity as BaseActivity).setDefaultFocus(mOsList, true)

            // The preselection above ran before this adapter existed, so its row is applied here.
            if (selectedIndex != -1) {
                mOsAdapter.setSelectedIndex(selectedIndex)
                mOsAdapter.notifyDataSetChanged()
            }
        } else {
            // Click listeners sit on the layout views, but selectOsAt is given the cell ids, which
            // are the ids its when matches.
            requireView().findViewById<ConstraintLayout>(ViewIds.iosLayout).setOnClickListener {
                selectOsAt(R.id.iosCell)
            }

            requireView().findViewById<ConstraintLayout>(ViewIds.androidFromLayout).setOnClickListener {
                selectOsAt(R.id.androidFrom)
            }

            requireView().findViewById<ConstraintLayout>(ViewIds.androidToLayout).setOnClickListener {
                selectOsAt(R.id.androidTo)
            }
        }

        // We do not want to allow next button to be enabled when we have not selected anything
        listener?.setNextEnabled(os != 0)
    }

    companion object {

    }
}
