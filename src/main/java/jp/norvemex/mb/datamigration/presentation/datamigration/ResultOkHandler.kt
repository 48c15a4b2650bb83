package jp.norvemex.mb.datamigration.presentation.datamigration

import app.http.HttpResponseSupport

import app.media.ContentItemHolder

internal class ResultOkHandler(private val activity: DataMigrationActivity) :
    (ContentItemHolder) -> Unit {
  override fun invoke(it: ContentItemHolder) {
    // Background setup starts only when alias() is non-null and its status equals the OK level;
    // otherwise nothing happens.
    it.alias()?.takeIf { response ->
      response.status == HttpResponseSupport.HttpResponse.StatusLevel.OK.level
    }?.also {
      DataMigrationActivity.callStartBackgroundSetup(activity)
    }
  }
}
