/*
 * Reads the JSON body of an incoming request and keeps a MigrationState for each failed entry,
 * keyed by DataCategory and exposed through results. handleApi stores the request's content-length
 * and content-type headers and then delegates to ApiHandler. createResponse reads the body through
 * acceptsInput, which needs those two fields, so handleApi must run first. acceptsInput decodes
 * the body with the header's charset and passes the text to parseContents, which calls storeNotice
 * for each failed entry.
 */
package app.api

import android.content.Context
import android.text.TextUtils
import app.backup.request.DataCategory
import app.backup.request.MigrationState
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import app.progress.ProgressListener
import app.util.Logger.companion as Logger
import org.json.JSONObject
import java.io.InputStream
import java.nio.charset.Charset
import java.util.regex.Pattern
import kotlin.math.min

class ResponseNoticeManager(context: Context) : ApiHandler(context) {

    companion object {
        /**
         * Group 2 captures the charset value, with optional quotes and spaces removed; for
         * application/json; charset=UTF-16 it yields UTF-16.
         */
        private val CHARSET_PATTERN = Pattern.compile("[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?"
                , Pattern.CASE_INSENSITIVE)
    }

    val results: Map<DataCategory, MigrationState>
        get() = resultMap
    /**
     * Nothing here clears this map, so entries from earlier bodies stay until a later failure for
     * the same category replaces them.
     */
    private val resultMap: MutableMap<DataCategory, MigrationState> = mutableMapOf()

    private var contentLength: Int = 0
    private var contentType: String = ""

    /**
     * Only the first match counts; when there is no charset parameter, defaultValue is returned.
     */
    private fun extractCharset(contentType: String, pattern: Pattern, defaultValue: String): String {
        val matcher = pattern.matcher(contentType)
        return if (matcher.find()) {
            matcher.group(2)
        } else defaultValue
    }

    /**
     * Returns false for empty text or any JSON error; entries stored before the error stay in
     * resultMap.
     */
    private fun parseContents(contents: String): Boolean {
        if (contents.isEmpty()) {
            return false
        }
        var result = true
        try {
            val jsonObj = JSONObject(contents)
            val jsonArray = jsonObj.getJSONArray("contents")
            val len = jsonArray.length()
            for (i in 0 until len) {
                val contentJsonObj = jsonArray[i] as JSONObject
                val success = contentJsonObj.getBoolean("success")
                val errorCode = contentJsonObj.getInt("errorCode")
                val errorMsg = contentJsonObj.getString("errorMsg")
                val errorMsgJp = contentJsonObj.getString("errorMsgJp")
                // The [] operator calls JSONObject.get, which throws when a key is missing, so
                // every entry needs api and media entries need sourceExternal; only a Boolean true
                // selects the external category.
                val category = when (contentJsonObj["api"]) {
                    "vcard" -> DataCategory.CONTACT
                    "mail" -> DataCategory.MAIL
                    "call-log" -> DataCategory.CALL_LOG
                    "icalendar" -> DataCategory.CALENDAR
                    "media-image" -> if (contentJsonObj["sourceExternal"] != true) DataCategory.IMAGE else DataCategory.EXTERNAL_IMAGE
                    "media-video" -> if (contentJsonObj["sourceExternal"] != true) DataCategory.VIDEO else DataCategory.EXTERNAL_VIDEO
                    "media-audio" -> if (contentJsonObj["sourceExternal"] != true) DataCategory.AUDIO else DataCategory.EXTERNAL_AUDIO
                    else -> DataCategory.NONE
                }
                // Successful entries and unknown api names are skipped.
                if (category != DataCategory.NONE && !success) {
                    storeNotice(category, errorCode, errorMsg, errorMsgJp)
                }
            }
        } catch (e: Exception) {
            // parse fail
            Logger.logError { "error: $e" }
            result = false
        }
        return result
    }

    private fun storeNotice(category: DataCategory, errorCode: Int, errorMsg: String, errorMsgJp: String) {
        resultMap[category] = MigrationState(category).apply {
            this.statusCode = errorCode
            this.label = errorMsg
            this.history.remarks = errorMsgJp
        }
    }

    override fun acceptsInput(inputStream: InputStream): Boolean {
        // Both values are set by handleApi; without them nothing is read and false is returned.
        if (TextUtils.isEmpty(contentType) || contentLength == 0) {
            // error occurred
            return false
        }
        val charset = extractCharset(contentType, CHARSET_PATTERN, "UTF-8")
        val byteSet = Charset.forName(charset)
        var result = ""
        var totalRead = 0
        try {
            val buffer = ByteArray(1024 * 512)
            val sb =
                StringBuilder()
            var read = 0
            // Each chunk is added to totalRead on the next pass, so after the last chunk one more
            // read asks for zero bytes before the loop ends; a content-length of 600000 gives
            // reads of 524288, 75712 and 0 bytes.
            while (totalRead < contentLength && read != -1) {
                totalRead += read
                read = inputStream.read(buffer, 0, min((contentLength - totalRead), 1024 * 512))
                if (read > 0) {
                    val str = String(buffer, 0, read, byteSet)
                    sb.append(str)
                }
            }
            result = sb.toString()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Logger.logError { "failed to load file" }
        } finally {
            Logger.logDebug { "parseBody [read:$totalRead/contentLength:$contentLength] result:$result" }
        }
        return parseContents(result)
    }

    override fun createResponse(inputStream: InputStream): Response {
        // The parse result is ignored, and ApiHandler builds the response either way.
        acceptsInput(inputStream)
        return super.createResponse(inputStream)
    }

    override fun handleApi(session: IHTTPSession, listener: ProgressListener): Response {
        Logger.logDebug { "ResponseNoticeResultsManager#handleApi" }
        val headers = session.headers
        // A missing content-length header gives 0, which makes acceptsInput skip the body.
        contentLength = headers?.get("content-length")?.toInt() ?: 0
        contentType = headers?.get("content-type") ?: ""
        return super.handleApi(session, listener)
    }

}
