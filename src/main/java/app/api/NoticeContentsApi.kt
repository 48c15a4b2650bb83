/*
 * Reads a JSON notice that lists the data categories a peer will send, and records each one as a
 * MigrationState. handleApi copies the content-length and content-type headers into fields, then
 * hands off to the ApiHandler base. createResponse reads exactly that many body bytes through
 * acceptsInput, decodes them with the charset named in the content type, and lets parseJson fill
 * totalSize, overwrite, externalToInternal and contentsByType. acceptsInput depends on handleApi
 * having set both header fields first; otherwise it returns false without reading.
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
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.regex.Pattern
import kotlin.math.min

class NoticeContentsApi(context: Context) : ApiHandler(context) {

    /**
     * totalSize, overwrite and externalToInternal are copied from the top-level JSON keys
     * total-size, overwrite and externalToInternal.
     */
    var totalSize: Long = 0
        private set
    private var contentType = ""
    var overwrite = false
        private set
    /**
     * Byte count taken from the content-length header; a value of 0 makes acceptsInput skip the
     * body.
     */
    private var contentLength = 0
    /**
     * Holds one MigrationState per category, in the order items were first seen. A repeated
     * category replaces the state but keeps its original position, as LinkedHashMap does on
     * re-insertion.
     */
    val contentsByType =
        LinkedHashMap<DataCategory,MigrationState>()
    var externalToInternal = false
        private set

    /**
     * Returns group 2 of the first match, which is the charset value without surrounding quotes,
     * or defaultValue when no match occurs. For text/plain; charset="utf-8" it returns utf-8.
     */
    private fun matchCharset(input: String, pattern: Pattern, defaultValue: String?): String? {
        val m = pattern.matcher(input)
        return if (m.find()) m.group(2) else defaultValue
    }

    private fun parseJson(data:String): Boolean{
        // An empty body, such as one left by a failed read, reports false without touching any
        // field.
        if(data.isEmpty())
            return false

        try {
            val jsonObject = JSONObject(data)

            // getLong and getBoolean throw when a key is missing or has the wrong type. The catch
            // then returns false, but values already stored, including earlier content entries,
            // are kept.
            totalSize = jsonObject.getLong("total-size")
            overwrite = jsonObject.getBoolean("overwrite")
            externalToInternal = jsonObject.getBoolean("externalToInternal")
            val contents = jsonObject.getJSONArray("contents")
            var i = 0
            val size = contents.length()
            while (i < size) {
                // Each item needs content-length and count. The estimate comes from a top-level
                // estimateTime key chosen by the item's api, and stays 0 when that key is absent.
                val item = contents.get(i) as JSONObject
                var e = DataCategory.NONE
                val length = item.getLong("content-length")
                val number = item.getLong("count")
                var estimateTime: Long = 0

                when (item.get("api")) {
                    "vcard" -> {
                        e = DataCategory.CONTACT
                        if (jsonObject.has("estimateTimeContacts")) {
                            estimateTime = jsonObject.getLong("estimateTimeContacts")
                        }
                    }
                    "mail" -> {
                        e = DataCategory.MAIL
                        if (jsonObject.has("estimateTimeMail")) {
                            estimateTime = jsonObject.getLong("estimateTimeMail")
                        }
                    }
                    "call-log" -> {
                        e = DataCategory.CALL_LOG
                        if (jsonObject.has("estimateTimeCallLog")) {
                            estimateTime = jsonObject.getLong("estimateTimeCallLog")
                        }
                    }
                    "icalendar" -> {
                        e = DataCategory.CALENDAR
                        if (jsonObject.has("estimateTimeCalendar")) {
                            estimateTime = jsonObject.getLong("estimateTimeCalendar")
                        }
                    }
                    "media-image" -> {
                        // Only a Boolean true under sourceExternal selects the external category.
                        // An absent key, false or the string true all count as internal.
                        if(item.opt("sourceExternal") != true) {
                            e = DataCategory.IMAGE
                            if (jsonObject.has("estimateTimeInternalImage")) {
                                estimateTime = jsonObject.getLong("estimateTimeInternalImage")
                            }
                        }else{
                            e = DataCategory.EXTERNAL_IMAGE
                            if (jsonObject.has("estimateTimeExternalImage")) {
                                estimateTime = jsonObject.getLong("estimateTimeExternalImage")
                            }
                        }
                    }
                    "media-video" -> {
                        if(item.opt("sourceExternal") != true) {
                            e = DataCategory.VIDEO
                            if (jsonObject.has("estimateTimeInternalVideo")) {
                                estimateTime = jsonObject.getLong("estimateTimeInternalVideo")
                            }
                        }else {
                            e = DataCategory.EXTERNAL_VIDEO
                            if (jsonObject.has("estimateTimeExternalVideo")) {
                                estimateTime = jsonObject.getLong("estimateTimeExternalVideo")
                            }
                        }
                    }
                    "media-audio" -> {
                        if(item.opt("sourceExternal") != true) {
                            e = DataCategory.AUDIO
                            if (jsonObject.has("estimateTimeInternalMusic")) {
                                estimateTime = jsonObject.getLong("estimateTimeInternalMusic")
                            }
                        }else{
                            e = DataCategory.EXTERNAL_AUDIO
                            if (jsonObject.has("estimateTimeExternalMusic")) {
                                estimateTime = jsonObject.getLong("estimateTimeExternalMusic")
                            }
                        }
                    }
                }
                // Items whose api is not one of the seven listed names keep NONE and are skipped
                // without failing the parse.
                if (e != DataCategory.NONE)
                    putContent(
                        e,
                        true,
                        length,
                        number,
                        estimateTime
                    )
                i++
            }
            return true
        }catch(e: Exception){
            Logger.logError {"error: $e"}
        }
        return false
    }

    private fun putContent(
        content: DataCategory, paused: Boolean, allDataSize: Long,
        allDataNumber: Long, estimateTime: Long
    ) {
        // Always creates a fresh MigrationState, so a duplicate category loses its earlier values.
        // The byte total is stored in startTime and the item count in endTime; for content-length
        // 2048 and count 5 the state holds startTime 2048 and endTime 5.
        contentsByType[content] = MigrationState(content)
        contentsByType.get(content)?.isPaused = paused
        contentsByType[content]?.startTime = allDataSize
        contentsByType[content]?.endTime = allDataNumber
        contentsByType[content]?.speedMeter?.estimate = estimateTime
    }

    override fun acceptsInput(inputStream: InputStream): Boolean {
        if (TextUtils.isEmpty(contentType) || contentLength == 0) return false
        // Charset.forName runs outside the try, so an unknown charset name throws to the caller
        // instead of returning false.
        val charset = Charset.forName(matchCharset(contentType, CHARSET_PATTERN, "UTF-8"))
        var read = 0
        // Each read asks for at most 512 KiB and never more than the bytes still owed. For
        // contentLength 600000, the requests are 524288 and then 75712.
        val buffer = ByteArray(524288)
        var line = ""
        val body = ByteArrayOutputStream()
        try {
            var num = 0
            // Stops when contentLength bytes have been read or the stream ends early. A short body
            // is parsed as whatever arrived.
            while (read < contentLength && num != -1) {
                num = inputStream.read(buffer, 0, min(contentLength - read, buffer.size))
                if (num > 0) {
                    body.write(buffer, 0, num)
                    read += num
                }
            }
            line = String(body.toByteArray(), charset)
        } catch (ioe: Exception) {
            ioe.printStackTrace()
            Logger.logError { "failed to load file" }
        } finally {
            Logger.logDebug { "parseBody [read:$read/contentLength:$contentLength] result:$line" }
        }

        return parseJson(line)
    }

    @Throws(InterruptedException::class, JSONException::class)
    override fun createResponse(inputStream: InputStream): Response {
        // The result of acceptsInput is ignored, and the base class receives the stream after the
        // body has already been read from it.
        acceptsInput(inputStream)
        return super.createResponse(inputStream)
    }

    @Throws(InterruptedException::class, JSONException::class)
    override fun handleApi(session: IHTTPSession, listener: ProgressListener): Response? {
        Logger.logDebug { "ResponseNoticeContentsManager#handleApi" }
        val content_length = session.headers?.get("content-length") ?: "0"
        // toInt throws NumberFormatException for a non-numeric header or one beyond Int range,
        // before the base handler runs. A missing header gives 0.
        contentLength = content_length.toInt()
        this.contentType = session.headers?.get("content-type") ?: ""
        return super.handleApi(session,listener)
    }

    companion object {

        /**
         * Matches charset=value case-insensitively, allowing spaces, tabs or quotes around the
         * value. The value ends at a quote, caret or semicolon.
         */
        private val CHARSET_PATTERN = Pattern.compile(
            "[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?", Pattern.CASE_INSENSITIVE
        )

    }
}
