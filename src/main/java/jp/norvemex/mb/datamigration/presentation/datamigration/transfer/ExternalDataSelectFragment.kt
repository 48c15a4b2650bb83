package jp.norvemex.mb.datamigration.presentation.datamigration.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.DataMigrationActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util.MigrationSettings.companion as MigrationSettings

/**
 * The SD card's images, videos and music: their loaders count them on a background thread, and
 * Next is on once all three are counted and one of them has data.
 */
class ExternalDataSelectFragment : BaseFragment() {
    private val migrationStates = mutableMapOf<DataCategory, MigrationState>()
    private var hasSelectableData = false
    private var imageLoaded = false
    private var videoLoaded = false
    private var audioLoaded = false
    private var largeImageFound = false
    private var largeVideoFound = false
    private var largeAudioFound = false
    private var readStartTime = 0L

    fun getMigrationStates() = migrationStates

    /** The other phone's OS name, which decides what the media query leaves out. */
    fun getSelection(): String = arguments?.getString(KEY_SELECTION) ?: ""

    /** The other phone's OS version. */
    fun getLimit(): Int = arguments?.getInt(KEY_LIMIT) ?: 0

    fun getTransferMode(): Int = arguments?.getInt(KEY_TRANSFER_MODE) ?: 0

    fun getMaxFileSize(): Long = MAX_FILE_SIZE

    fun getReadStartTime() = readStartTime

    fun hasAnyData() = hasSelectableData

    fun setHasSelectableData(selectable: Boolean) {
        hasSelectableData = selectable
    }

    fun setImageLoaded(loaded: Boolean) {
        imageLoaded = loaded
    }

    fun setVideoLoaded(loaded: Boolean) {
        videoLoaded = loaded
    }

    fun setAudioLoaded(loaded: Boolean) {
        audioLoaded = loaded
    }

    fun setLargeImageFound(found: Boolean) {
        largeImageFound = found
    }

    fun setLargeVideoFound(found: Boolean) {
        largeVideoFound = found
    }

    fun setLargeAudioFound(found: Boolean) {
        largeAudioFound = found
    }

    fun findCachedViewById(id: Int): View? =
        viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * Once the three loaders are done, logs the time they took; the counted media go to the
     * sending service, those ticked as chosen, and Next is on when one is chosen.
     */
    fun refreshSelectionUi() {
        if (!(imageLoaded && videoLoaded && audioLoaded)) return
        MigrationSettings.logProcessTime(activity, ReadFilesTimeMessage(System.currentTimeMillis(), this))
        activity?.runOnUiThread {
            val host = activity as DataMigrationActivity? ?: return@runOnUiThread
            migrationStates.forEach { (category, state) ->
                val box = findCachedViewById(CHECK_BOXES[category] ?: return@forEach) as CheckBox?
                state.isPaused = box != null && box.isEnabled && box.isChecked
            }
            host.clientService?.addTaskResults(migrationStates.values.toList())
            host.setNextEnabled(hasSelectableData && migrationStates.values.any { it.isPaused })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_external_data_select, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as DataMigrationActivity?)?.setNextEnabled(false)
        CHECK_BOXES.values.forEach { id -> view.findViewById<CheckBox>(id).setOnCheckedChangeListener { _, _ -> refreshSelectionUi() } }
        readStartTime = System.currentTimeMillis()
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch(block = ExternalImageLoader(this))
        scope.launch(block = ExternalVideoLoader(this))
        scope.launch(block = ExternalAudioLoader(this))
    }

    companion object {
        val TAG: String = ExternalDataSelectFragment::class.java.simpleName
        const val KEY_SELECTION = "key_selection"
        const val KEY_LIMIT = "key_limit"
        const val KEY_TRANSFER_MODE = "key_transfer_mode"
        private val CHECK_BOXES = mapOf(DataCategory.EXTERNAL_IMAGE to R.id.externalImageCheckBox,
            DataCategory.EXTERNAL_VIDEO to R.id.externalVideoCheckBox, DataCategory.EXTERNAL_AUDIO to R.id.externalAudioCheckBox)

        /** The largest file that the SD card's FAT32 takes; a larger one is flagged. */
        private const val MAX_FILE_SIZE = 0xFFFFFFFFL
    }
}
