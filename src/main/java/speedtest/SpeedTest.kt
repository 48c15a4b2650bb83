package speedtest

import android.content.Context
import java.io.File

/**
 * The speed test's data: the file of each pattern, sent by the sending phone and received by the
 * other, and the amount it holds.
 */
class SpeedTest {
    companion object {
        private const val BYTES_PER_PATTERN = 1_000_000L

        /** Bytes sent for a pattern; the rate is this amount over the time the upload took. */
        @JvmStatic
        fun calculateRate(context: Context, pattern: Int): Long = BYTES_PER_PATTERN * pattern

        /** Where the receiving phone saves the upload of a pattern. */
        fun getTestFile(context: Context, pattern: Int): File = File(context.cacheDir, "speed_test_received_$pattern")

        /** Writes the file that the sending phone uploads for a pattern. */
        fun createDummyFile(context: Context, pattern: Int): File =
            File(context.cacheDir, "speed_test_$pattern").apply { writeBytes(ByteArray(calculateRate(context, pattern).toInt())) }
    }

    interface Callback {
        fun onFinished(status: Int, speed: Long)
    }
}
