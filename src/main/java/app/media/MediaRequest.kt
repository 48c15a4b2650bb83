/*
 * Builds the upload request for one media kind (video, audio or image) taken from internal or
 * removable storage. The constructor replaces the connectionType given to ApiRequest with a
 * DataCategory picked from the api name and fromExternal. createBody queries MediaStore for
 * matching files through MediaPathFinder and wraps their paths and two form fields in a multipart
 * body. createRequest builds a POST with the same two form fields and logs how long that took. Set
 * externalToInternal before calling either method for its value to be sent.
 */
package app.media

import android.content.Context
import android.provider.MediaStore
import app.backup.request.DataCategory
import app.backup.request.FileBatch
import okhttp3.Request
import okhttp3.RequestBody
import app.transfer.MediaPathFinder
import app.util.MigrationSettings.companion as MigrationSettings
import org.json.JSONException
import java.io.IOException

class MediaRequest(
    context: Context, destAddr: String, api: String, token: String,
    connectionType: Int, private val mediaType: String, val fromExternal: Boolean
)
    : ApiRequest(context, destAddr, api, token, connectionType) {

    var externalToInternal = false
    var batch = FileBatch(mutableListOf(), mutableListOf(), 0L, 0)

    init {

        // Data category of this request, chosen by media API and source storage
        this.connectionType = when(api){
            "media-video" -> {
                if(fromExternal)
                    DataCategory.EXTERNAL_VIDEO
                else
                    DataCategory.VIDEO
            }
            "media-image" -> {
                if(fromExternal)
                    DataCategory.EXTERNAL_IMAGE
                else
                    DataCategory.IMAGE
            }
            "media-audio" -> {
                if(fromExternal)
                    DataCategory.EXTERNAL_AUDIO
                else
                    DataCategory.AUDIO
            }
            else -> {
                // Any other api name maps to NONE, whatever fromExternal is.
                DataCategory.NONE
            }
        }
    }

    override fun createBody(): RequestBody {

        val pathList = mutableListOf<String>()

        // mediaType selects the MediaStore table and fallbackErrorCode. An unrecognised type sets
        // errorCode 9901 and leaves mediaUri null, so no files are queried and the body carries
        // only the form fields.
        val mediaUri = when (mediaType) {
            "video" -> {
                fallbackErrorCode = 1301
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            }
            "audio" -> {
                fallbackErrorCode = 1401
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }
            "image" -> {
                fallbackErrorCode = 1201
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            else -> {
                errorCode = 9901
                null
            }
        }

        mediaUri?.let {
            // Removable and internal files are queried against the same table URI, using the
            // platform and protocolVersion held by ApiRequest.
            val pathsForTransfer = if (fromExternal)
                MediaPathFinder.queryRemovableFiles(context, it, platform, protocolVersion)
            else
                MediaPathFinder.queryInternalFiles(context, it, platform, protocolVersion)
            pathList += pathsForTransfer
        }

        val form = mutableMapOf<String, String>()
        form["from-external"] = fromExternal.toString()
        form["external-to-internal"] = externalToInternal.toString()

        // Both form values are sent as the strings true or false.
        return createMultipartBody(pathList.toTypedArray(), form)
    }

    @Throws(IOException::class, JSONException::class)
    override fun createRequest(): Request {
        val form = mutableMapOf<String, String>()
        form["from-external"] = fromExternal.toString()
        form["external-to-internal"] = externalToInternal.toString()
        // Only createPostRequestWith is timed, and the log names the DataCategory set in init.
        val startTime = System.currentTimeMillis()
        val request = createPostRequestWith(form)
        val endTime = System.currentTimeMillis()
        MigrationSettings.logProcessTime(context,{"Process time to create request for ${connectionType}: ${endTime-startTime}"})

        return request
    }
}
