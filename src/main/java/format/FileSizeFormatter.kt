package format

import java.util.Locale

/**
 * Byte counts as text for the logs: one decimal in the largest unit that keeps the value at 1 or
 * more, e.g. 1536 gives "1.5 KB".
 */
object FileSizeFormatter {
    private val units = listOf("B", "KB", "MB", "GB", "TB")

    fun formatSize(size: Long): String {
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$size B" else String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
