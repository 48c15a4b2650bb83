package jp.norvemex.mb.datamigration.presentation.datamigration

import fi.iki.elonen.NanoHTTPD

import app.media.ContentItemHolder

internal class ResultOkHandler(private val activity: DataMigrationActivity) :
    (ContentItemHolder) -> Unit {
  override fun invoke(it: ContentItemHolder) {
    // Background setup starts only when source() is non-null and its status equals the OK level;
    // otherwise nothing happens.
    it.source()?.takeIf { response ->
      response.code() == NanoHTTPD.Response.Status.OK.requestStatus
    }?.also {
      DataMigrationActivity.callStartBackgroundSetup(activity)
    }
  }
}
