/*
 * Builds a log line from request code, result code and the intent's data URI, printing null when
 * no intent is given.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import android.content.Intent

internal class ActivityResultDataLog(
    private val requestCode: Int,
    private val result: Int,
    private val data: Intent?
) : () -> String {
  override fun invoke(): String =
      "onActivityResult() with code:$requestCode result:$result data:${data?.data}"
}
