/*
 * Formats request code and intent data into a log line; a missing intent shows as null.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import android.content.Intent

internal class ActivityResultLog(private val requestCode: Int, private val data: Intent?) :
    () -> String {
  override fun invoke(): String = "onActivityResult() with code $requestCode data:${data?.data}"
}
