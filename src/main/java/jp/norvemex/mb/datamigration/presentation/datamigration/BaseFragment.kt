/*
 * Base fragment that reports each subclass's screen to analytics when the fragment is attached,
 * and clears the view cache when its view is destroyed.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import java.util.LinkedHashMap
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp

open class BaseFragment : Fragment() {

    // Cache of looked-up views, emptied when the view is destroyed
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    open fun clearViewCache() {
        viewCache.clear()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the application is not a DataMigrationApp.
        val application = context.applicationContext as DataMigrationApp
        // Passes the runtime subclass's simple name as both screen name and class name; activity!!
        // throws if no activity hosts the fragment.
        application.analyticsManager.analytics.setCurrentScreen(
            activity!!,
            javaClass.simpleName,
            this.javaClass.simpleName
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
