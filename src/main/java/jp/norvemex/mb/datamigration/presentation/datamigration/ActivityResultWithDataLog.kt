/*
 * Builds the same text as ActivityResultDataLog from request code, result code and the intent's
 * data URI, or null without an intent.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import android.content.Intent

internal class ActivityResultWithDataLog(
    private val requestCode: Int,
    private val result: Int,
    private val data: Intent?
) : () -> String {
  override fun invoke(): String =
      "onActivityResult() with code:$requestCode result:$result data:${data?.data}"
}
