/*
 * Checks whether the runtime permissions from getRequiredPermissions are granted and tells the
 * host activity through PermissionResultListener when they are. onAttach requires the host to
 * implement that interface, and onDetach releases it. checkPermissions requests any missing
 * permissions with request code 1, and onRequestPermissionsResult either notifies the listener or
 * opens ErrorActivity. onResume repeats the check, and view lookups are cached for the lifetime of
 * each view hierarchy.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.prepare

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.ErrorActivity
import permission.getRequiredPermissions
import app.util.DeviceStateChecker
import app.util.ViewUtils.companion as ViewUtils
class PermissionFragment : BaseFragment() {

    interface PermissionResultListener {

        fun onPermissionsGranted()
    }

    private var listener: PermissionResultListener? = null
    /**
     * Holds views from the current layout only; onDestroyView empties it so views from a destroyed
     * layout are not returned.
     */
    private var views: MutableMap<Int, View> = mutableMapOf()

    companion object {

    }

    override fun clearViewCache() {
        views.clear()
    }

    /**
     * Searches the fragment's root view, so it returns null before onCreateView or after the view
     * is destroyed; misses are not cached.
     */
    fun findCachedView(id: Int): View? {
        var v = views[id]
        if (v == null) {
            val cacheV = view?.findViewById<View>(id)
            if (cacheV != null) {
                v = cacheV
                views[id] = v
            }
        }
        return v
    }

    fun checkPermissions() {
        // Below API 23 this method does nothing, and the listener is not called from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val missingPermissions = DeviceStateChecker.getMissingPermissions(
                activity!!,
                getRequiredPermissions()
            ).toTypedArray()
            if (missingPermissions.isEmpty()) {
                listener?.onPermissionsGranted()
            } else {
                // Request code 1 is the case handled in onRequestPermissionsResult.
                requestPermissions(missingPermissions, 1)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PermissionResultListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_permission, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {
            1 -> {
                // all returns true for an empty grantResults, so an empty result also counts as
                // granted.
                if (grantResults.all { result ->
                        result == PackageManager.PERMISSION_GRANTED
                    }) {
                    listener?.onPermissionsGranted()
                } else {
                    // Any denial opens ErrorActivity with error code 105. FLAG_ACTIVITY_CLEAR_TOP
                    // closes the activities above an ErrorActivity already in the task.
                    startActivity(
                        Intent(activity!!, ErrorActivity::class.java).apply {
                            putExtra("extra_error_code", 105)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        })
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }



    override fun onResume() {
        super.onResume()
        // Unlike checkPermissions, this has no API level check and never requests permissions. It
        // only notifies, so onPermissionsGranted fires on every resume while all permissions are
        // granted.
        if (DeviceStateChecker.getMissingPermissions(
                activity!!,
                getRequiredPermissions()
            ).isEmpty()) {
            listener?.onPermissionsGranted()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.fragment_permission_2_2) as TextView).text = ViewUtils.fromHtmlCompat(resources.getString(R.string.request_permission_description))
    }
}
