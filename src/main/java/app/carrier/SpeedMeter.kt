package app.carrier

import android.content.Context
import android.os.Bundle
import java.util.Date

/**
 * Time, size and count of one transferred category, or of the whole transfer when used as the
 * summary. Its bundles carry the pairing fields of carrierInfo plus these figures for analytics.
 */
class SpeedMeter {
    @get:JvmName("getStartTime")
    var startDate: Date = Date()

    @get:JvmName("getEndTime")
    var endDate: Date = Date()

    /** Restore time in milliseconds, added up over the category's restore runs. */
    var elapsedTime: Long = 0
    /** Transfer time in milliseconds that the sender estimated. */
    var estimate: Long = 0
    var sizeHint: Long = 0
    var totalBytes: Long = 0
    var bytesDone: Long = 0
    var count: Int = 0
    /** Names of the categories a summary covers. */
    val labels: MutableList<String> = ArrayList()
    var carrierInfo: CarrierInfo = CarrierInfo()

    fun createLocalBundle(context: Context): Bundle = withFigures(carrierInfo.createBasicBundle(context))

    fun createExternalBundle(context: Context): Bundle = withFigures(carrierInfo.createFullBundle(context))

    fun createMailBundle(context: Context): Bundle = withFigures(carrierInfo.createCombinationBundle(context))

    fun createTotalBundle(context: Context): Bundle =
        withFigures(carrierInfo.createBasicBundle(context)).apply { putString("移行データ", labels.joinToString(",")) }

    private fun withFigures(bundle: Bundle): Bundle {
        val millis = endDate.time - startDate.time
        bundle.putLong("データ量", totalBytes)
        bundle.putLong("移行時間", millis)
        bundle.putLong("復元時間", elapsedTime)
        bundle.putLong("予想時間", estimate)
        bundle.putInt("件数", count)
        // Bytes per second over the transfer time; 0 when no time was measured.
        bundle.putLong("転送速度", if (millis > 0) totalBytes * 1000 / millis else 0)
        return bundle
    }
}
