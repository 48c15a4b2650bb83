/*
 * Offers two role choices and reports role 1 or role 2 to the host activity through
 * RoleSelectionListener. onAttach binds the host. onViewCreated wires list rows or two layout
 * cells to selectFirstRole and selectSecondRole and disables Next. Each of those sends the role,
 * enables Next and restyles the views. No role is restored from arguments, so every new view
 * starts with nothing chosen and Next off until a tap; the select methods use requireView and so
 * run only while the view exists.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.prepare

import app.ui.prepare.RoleAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import jp.norvemex.mb.datamigration.R
import base.BaseActivity
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment
import app.util.ViewUtils.companion as ViewUtils
import jp.norvemex.mb.datamigration.R.id as ViewIds

class SelectRoleFragment: BaseFragment() {

    /**
     * Host activity between onAttach and onDetach; callbacks are skipped while it is null.
     */
    private var listener: RoleSelectionListener? = null

    /**
     * Sends role 1 and enables Next, then repaints both cells in one step, so no separate reset of
     * the other cell is needed when switching.
     */
    private fun selectFirstRole() {
        listener?.setSelectedRole(1)
        listener?.setNextEnabled(true)

        // the "nfp" variant shows a list instead of the cells
        if (!("sp" == "nfp")) {
            requireView().findViewById<LinearLayout>(ViewIds.secondRoleLayout).setBackgroundResource(R.drawable.border_4_filled_blue_b)
            requireView().findViewById<LinearLayout>(ViewIds.firstRoleLayout).setBackgroundResource(R.drawable.border_4_filled)
            requireView().findViewById<TextView>(ViewIds.secondRoleTitle).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_white))
            requireView().findViewById<TextView>(ViewIds.secondRoleDescription).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_white))
            requireView().findViewById<TextView>(ViewIds.firstRoleTitle).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_paleBlue))
            requireView().findViewById<TextView>(ViewIds.firstRoleDescription).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_paleBlue))
        }

        // roleImage is one image shared by both choices; its drawable marks which role is active,
        // and it changes in both layout variants.
        requireView().findViewById<ImageView>(ViewIds.roleImage).setImageResource(R.drawable.check_circle_filled)
    }

    /**
     * Counterpart of selectFirstRole for role 2; it rewrites the same six views with the other
     * drawables and colors, so taps can switch back and forth freely.
     */
    private fun selectSecondRole() {
        listener?.setSelectedRole(2)
        listener?.setNextEnabled(true)

        if (!("sp" == "nfp")) {
            requireView().findViewById<LinearLayout>(ViewIds.secondRoleLayout).setBackgroundResource(R.drawable.border_4_filled_blue_o)
            requireView().findViewById<LinearLayout>(ViewIds.firstRoleLayout).setBackgroundResource(R.drawable.border_4_filled_orange)
            requireView().findViewById<TextView>(ViewIds.secondRoleTitle).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_paleBlue))
            requireView().findViewById<TextView>(ViewIds.secondRoleDescription).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_paleBlue))
            requireView().findViewById<TextView>(ViewIds.firstRoleTitle).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_black))
            requireView().findViewById<TextView>(ViewIds.firstRoleDescription).setTextColor(ViewUtils.getColorCompat(resources, R.color.sb_black))
        }

        requireView().findViewById<ImageView>(ViewIds.roleImage).setImageResource(R.drawable.check_circle_filled_blue)
    }

    /* ---------- Fragment LifeCycle ---------- */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_role, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without RoleSelectionListener fails here at attach time.
        if (context is RoleSelectionListener) {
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
        // Sent before the listener is cleared, so the host's Next is left enabled once this
        // fragment is detached.
        listener?.setNextEnabled(true)
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if ("sp" == "nfp") {
            val mRoleList = view.findViewById<ListView>(R.id.roleList)
            val mRoleAdapter =
                RoleAdapter(
                    view.context
                )
            mRoleList.adapter = mRoleAdapter
            // Row order is the reverse of the method names: position 0 selects role 2 and position
            // 1 selects role 1; any other position only marks the row.
            mRoleList.setOnItemClickListener { _, view, position, _ ->
                when (position) {
                    0 -> {
                        selectSecondRole()
                    }
                    1 -> {
                        selectFirstRole()
                    }
                }
                // view here is the tapped row, shadowing the fragment's view parameter.
                view.isSelected = true
                mRoleAdapter.notifyDataSetChanged()
            }
            mRoleList.requestFocus()
            (activity as BaseActivity).setDefaultFocus(mRoleList, true)

            // Next stays off until a row is tapped, since nothing is preselected.
            listener?.setNextEnabled(false)
        } else {
            // Taps go straight to the select methods, which also re-enable Next.
            requireView().findViewById<LinearLayout>(ViewIds.secondRoleLayout).setOnClickListener {
                selectSecondRole()
            }

            requireView().findViewById<LinearLayout>(ViewIds.firstRoleLayout).setOnClickListener {
                selectFirstRole()
            }

            // We do not want to allow next button to be enabled when we have not selected anything
            listener?.setNextEnabled(false)
        }
    }

    /**
     * Implemented by the host activity and bound in onAttach; unlike OsSelectionListener it
     * carries no os value.
     */
    interface RoleSelectionListener {
        fun setSelectedRole(role: Int)
        fun setNextEnabled(enabled: Boolean)
    }
}
