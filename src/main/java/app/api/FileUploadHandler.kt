/*
 * Receives a multipart HTTP upload through a NanoHTTPD session, writes each file part to device
 * storage, then hands the results to the media scanner. handleApi takes the media category from
 * the URI and the boundary and charset from the content-type header, then loops. In each pass,
 * parseMultipartHeaders reads one part's header lines and leaves the stream at that part's body.
 * copyStream then pulls exactly that part's Content-Length bytes into either a document-tree file
 * (createDocumentFile) or a plain file (saveStreamToFile). Saved paths collect in uploadedFiles,
 * which onSessionStart later scans, or it finishes after a short delay for document-tree writes.
 * Progress counters, error fields and the cancel flag are shared with the base handler, so header
 * parsing and body copying must alternate in order on the same stream.
 */
package app.api

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import jp.norvemex.mb.datamigration.R
import app.backup.request.DataCategory
import app.backup.request.ErrorMessages
import app.progress.ProgressListener
import app.transfer.MediaPathFinder
import app.util.Logger.companion as Logger
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.LinkedHashMap
import java.util.Locale
import java.util.regex.Pattern

/**
 * 파일 업로드 처리 핸들러
 */
class FileUploadHandler(context: Context) : app.api.ApiHandler(context) {
    /**
     * True when the current part targets removable storage. handleApi overwrites it from each file
     * part's from-external header through updateMediaType, so after the loop it holds the last
     * file part's value, which onSessionStart reads.
     */
    private var external = false
    /**
     * Holds absolute file paths for plain-file writes and tree-relative names for document-tree
     * writes. Its size is the file count and, on the scanning path, the denominator of the
     * progress percentage.
     */
    private val uploadedFiles = ArrayList<String>()

    /**
     * Set from each file part's external-to-internal header. Together with external, it chooses
     * between the document tree, the removable storage root and the app folder on primary storage.
     */
    private var externalToInternal = false
    /**
     * Taken from the request's content-length header in handleApi. It stays 0 when the header is
     * missing, and then updateProgress reports nothing.
     */
    private var totalBytes = 0L
    /**
     * Notified with the category of the first file part only, then cleared in handleApi.
     */
    private var mediaListener: MediaTypeListener? = null

    /** 외부 저장소로 업로드 여부 확인 */
    fun isExternal(): Boolean { return external }

    fun setMediaTypeListener(listener: MediaTypeListener) {
        mediaListener = listener
    }

    fun setExternalToInternal(externalToInternal: Boolean) {
        this.externalToInternal = externalToInternal
    }

    /**
     * Can be set before a request, but handleApi resets it to false from the URI and then from
     * each file part's headers.
     */
    fun setExternal(external: Boolean) {
        this.external = external
    }

    /**
     * Receives the DataCategory that updateMediaType computed for the first file part of a
     * request.
     */
    interface MediaTypeListener {
        /**
         * 미디어 유형 전달
         * @param dataContent the content type of media
         * @see DataCategory if dataType is not correct, NONE will be returned
         */
        fun onMediaType(dataContent: DataCategory)
    }

    /**
     * 각 API 에서 받을 데이터 범위 내 개별 파일들 저장
     */
    private fun saveStreamToFile(session : NanoHTTPD.IHTTPSession,
                                 contentLength : Long, destination :  File): String {

        // Stays empty unless the copy succeeds, so the caller treats an empty result as failure.
        var savedFilePath = ""
        try {
            // copyStream closes the FileOutputStream in its finally block, so no close is needed
            // here.
            if(copyStream(session, contentLength, FileOutputStream(destination))) {
                savedFilePath = destination.path
                Logger.logDebugWithTag(TAG) { "out data to $savedFilePath [contentLength:$contentLength]" }
            } else {
                // Removes the partial file left by a short, failed or cancelled copy.
                if(destination.exists()) destination.delete()
                Logger.logDebugWithTag(TAG) { "failed to out data to $savedFilePath " }
            }
        } catch (e: IOException) {
            // Reached when the FileOutputStream can't be opened, for example when the destination
            // can't be written; the partly created file is removed below.
            statusCode = 1503
            errorMessage = context.resources.getString(R.string.internet_server_error) + "(${
                e.javaClass.simpleName}:${e.message} errorCode:${statusCode})"
            localizedErrorMessage = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(statusCode))

            Logger.logError { "failed to load file : $e" }

            if(destination.exists()) destination.delete()

        } catch (e: Exception) {
            statusCode = 1503
            errorMessage = context.resources.getString(R.string.internet_server_error) + "(${
                e.javaClass.simpleName}:${e.message} errorCode:${statusCode})"
            localizedErrorMessage = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(statusCode))

            Logger.logError { "failed to load file : $e" }

            if(destination.exists()) destination.delete()

        }

        return savedFilePath
    }

    /**
     * 파일 업로드 진행 state 추적
     */
    private fun updateProgress(readSize: Long) {
        // Counts against the whole request body length, so the percentage covers all parts. For
        // example, totalBytes 2,000,000 and bytesRead 500,000 gives 25.
        if(readSize > 0) {
            bytesRead += readSize
            if (totalBytes > 0) {
                listener?.onProgress((bytesRead * 100) / totalBytes, bytesRead, totalBytes)
            }
        }
    }

    /**
     * 파일 중복 확인 및 중복 시 파일명 변경
     */
    private fun ensureUniqueFile(target: File): File {
        Logger.logDebugWithTag(TAG) { "Check duplicate: ${target.path}" }
        // Creates missing parent directories so the existence checks below look at the real
        // folder.
        if(target.parentFile != null && !target.parentFile!!.exists()) target.parentFile?.mkdirs()

        var checked = target
        // Splits at the last dot, so photo.jpg tries photo(1).jpg, then photo(2).jpg, until a name
        // is free.
        val name = checked.name.substringBeforeLast(".")
        val extension = checked.name.substringAfterLast(".")

        var idx = 1
        while(checked.exists()) {
            checked = File(checked.parentFile, "$name($idx).$extension")
            idx++
        }

        return checked
    }

    /**
     * Walks relativePath inside the granted document tree, finding or creating each folder, then
     * creates the file in the last one. For example, DCIM/Camera/a.jpg looks up or makes DCIM,
     * then Camera, and creates a.jpg there. It returns null and reports 1601 when the tree can't
     * be opened or the path leaves the removable storage root.
     */
    private fun createDocumentFile(selectedDir: Uri, relativePath: String) : DocumentFile? {
        var docu: DocumentFile?

        Logger.logDebug { "createDocumentFileWithCheckingDuplicate uri = $selectedDir, path = $relativePath" }

        // fromTreeUri gives null for a tree it can't open, and the ?. calls below then keep docu
        // null.
        docu = DocumentFile.fromTreeUri(context, selectedDir)
        val folders = relativePath.split("/")

        val fileSplit =  folders[folders.size - 1].split(".")

        // Every segment but the last is a folder; the last is the file name.
        if (folders.size > 1) {
            for (i in 0 until folders.size - 1) {
                val found = docu?.findFile(folders[i])
                if (found != null) {
                    docu = found
                } else {
                    // createDirectory returns null on failure, which turns the remaining segments
                    // into no-ops and ends in the 1601 branch.
                    docu = docu?.createDirectory(folders[i])
                }
            }
        }

        if(docu != null) {
            val list = ArrayList<DocumentFile>()
            for(each in docu!!.listFiles()) {
                list.add(each)
            }

            //set new name with indicating number
            val internalSavingPath = MediaPathFinder.getRemovableStorageRoot(context) + '/' + relativePath
            // The same relative path under the removable root's file-system path is checked for
            // escape and then used to choose a free name. A name already taken on that file system
            // therefore gets a (n) suffix in the tree as well.
            if (!isInsideFolder(MediaPathFinder.getRemovableStorageRoot(context).toString(), internalSavingPath)) {
                reportError(1601)
                return null
            }
            val tempFile = File(internalSavingPath)
            // ensureUniqueFile also creates the matching parent folders on the file-system side.
            val newFileName = ensureUniqueFile(tempFile).name

            //create document file
            docu = docu.createFile("application/octet-stream", newFileName) //mimetype: octet-stream related to binary files

            Logger.logDebug { "create file : ${docu?.name}" }
            return docu
        } else {
            reportError(1601)
            return null
        }

    }

    /**
     * 파일 중복 확인 및 중복 시 파일명 변경
     */
    private fun createFileWithDuplicateCheck(fileName: String): File {
        Logger.logDebug { "createFileWIthCheckingDuplicate by fileName = $fileName" }

        // Works on the full path string. /x/a.jpg becomes /x/a(1).jpg, then /x/a(2).jpg, and a
        // name with no dot gets the suffix at the end, so /x/a becomes /x/a(1).
        var destination = File(fileName)
        val parentPath = destination.parent
        val parentFolder = File(parentPath)
        if(!parentFolder.exists()) parentFolder.mkdirs()
        var num = 0

        val fileSplit =  destination.name.split(".")
        val fileType = if (fileSplit.size > 1) "." + fileSplit[fileSplit.size - 1] else "" //file extension

        while (destination.exists()) {
            num += 1

            val indicatingNumber = String.format(Locale.US, "(%d)", num)
            // removeSuffix strips only the extension, so the counter always sits before it.
            val newFileName = fileName.removeSuffix(fileType) + indicatingNumber + fileType

            destination = File(newFileName)
        }

        Logger.logDebug { "create file : ${destination.path}" }
        return destination
    }

    /**
     * 경로가 기준 폴더 내부에 있는지 확인
     */
    private fun isInsideFolder(base: String, path: String): Boolean {
        // Canonical paths resolve .. and symbolic links, so /root/DCIM/../../etc is judged by
        // where it really points.
        val basePath = File(base).canonicalPath
        // Appending the separator keeps a sibling such as /root/abc from passing as inside
        // /root/ab; the base path itself doesn't pass either.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return File(path).canonicalPath.startsWith(prefix)
    }

    /**
     * 지정 파라미터명으로 값 추출
     */
    private fun extractParam(header: String, pattern: Pattern, defaultValue : String?) : String? {
        // Group 2 is the value after the equals sign: with BOUNDARY_PATTERN, multipart/form-data;
        // boundary=XYZ yields XYZ. The first match wins, and no match returns defaultValue.
        val m = pattern.matcher(header)
        return if (m.find()) m.group(2) else defaultValue
    }

    /**
     * Multipart Form Data 에서 한줄씩 읽어서 줄바꿈 (\r\n) 이 나올때 읽어 들인 값이 boundary 이면 HeaderMap 구성
     * 이후 헤더 줄의 값들을 HeaderMap 에 담고, 빈 줄이 나오면 반환
     * 마지막 boundary (-- 로 끝남) 이면 바로 return
     */
    private fun parseMultipartHeaders(session : NanoHTTPD.IHTTPSession, boundary : String, charset : Charset) : HashMap<String, String>? {
        // Reads one byte per call so the stream is never consumed past the blank line that ends
        // the headers; the part body is left for copyStream.
        var index = 0
        // Collects the bytes of the current line, without CR and LF.
        val headerLine = ByteArray(512 * 1024)
        var returnHash : HashMap<String, String>? = null
        val bin = session.inputStream
        val readBuff = ByteArray(1)
        var prevByte: Byte = 0

        val readLen = 1
        // Goes false on the blank line that ends a header block.
        var returnStatus = true
        // Holds the last read count: 0 before the first read, 1 per byte, and -1 at end of stream,
        // which ends the loop.
        var contentLength = 0

        try {
            while( returnStatus && contentLength != -1) {
                if(isCancelled) break

                if (contentLength > 0) {
                    // Header bytes count toward the shared bytesRead total that updateProgress
                    // also uses.
                    bytesRead += contentLength

                    // A line ends only on CR followed by LF; a lone CR is held in prevByte and
                    // dropped.
                    if (readBuff[0] == '\n'.code.toByte() && prevByte == '\r'.code.toByte()) {
                        // A blank line ends the header block. Right after a body, the CRLF before
                        // the next delimiter is also read as a blank line with no map yet, so that
                        // call returns null and handleApi's retry then reads the delimiter.
                        if (index > 0) {
                            val headerString =
                                    String(headerLine, 0, index, charset)

                            // Delimiter lines are -- plus the boundary, and each one starts a
                            // fresh map whose boundary entry keeps the whole line. The closing
                            // delimiter, ending with --, returns at once with only that entry,
                            // which handleApi uses to stop.
                            if (headerString.startsWith("--$boundary")) {
                                returnHash = HashMap<String, String>()
                                returnHash["boundary"] = headerString
                                if (headerString.endsWith("--")) {
                                    return returnHash
                                }
                            } else if (returnHash == null) {
                                return null
                            } else {
                                // Header lines are split on ; and each piece on = or :. For
                                // Content-Disposition: form-data; name="file";
                                // filename="DCIM/a.jpg" the map gets
                                // Content-Disposition=form-data, name=file and
                                // filename=DCIM/a.jpg, and Content-Length: 1234 gives
                                // Content-Length=1234. Keys keep their case.
                                val temp: Array<String> = headerString.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                for (segment in temp) {
                                    val splitSegment = segment.trim().split("=".toRegex()).dropLastWhile { it.isEmpty() }
                                    if (splitSegment.size >= 2) {
                                        val segmentKey = segment.split("=")[0].trim()
                                        // Only the text between the first and second = is kept,
                                        // with quotes removed.
                                        val segmentValue = segment.split("=")[1].replace("\"", "").trim()
                                        returnHash[segmentKey] = segmentValue
                                    } else {
                                        val anotherSplitSegment = segment.trim().split(":".toRegex()).dropLastWhile { it.isEmpty() }
                                        if(anotherSplitSegment.size >= 2) {
                                            val segmentKey = segment.split(":")[0].trim()
                                            val segmentValue = segment.split(":")[1].trim()
                                            returnHash[segmentKey] = segmentValue
                                        }
                                    }
                                }
                            }
                        } else {
                            // if string size zero, stop
                            returnStatus = false
                        }

                        // Resetting both before the next line keeps a CR from one line from
                        // pairing with a later byte.
                        index = 0
                        prevByte = 0
                    } else if(readBuff[0] == '\r'.code.toByte()) {
                        prevByte = readBuff[0]
                    } else {
                        headerLine[index] = readBuff[0]
                        index++
                        prevByte = 0
                    }
                }

                // No further byte is read once the header block has ended, so the body's first
                // byte stays in the stream.
                if(returnStatus) {
                    contentLength = bin.read(readBuff, 0, readLen)
                }
            }
        } catch (e: IOException) {
            // A read failure sets error 1503 but still returns the map built so far.
            statusCode = 1503
            errorMessage = context.resources.getString(R.string.internet_server_error) + "(${
                e.javaClass.simpleName}:${e.message} errorCode:${statusCode})"
            localizedErrorMessage = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(statusCode))

            Logger.logError { "failed to load file : $e" }

        } catch (e: Exception) {
            statusCode = 1503
            errorMessage = context.resources.getString(R.string.internet_server_error) + "(${
                e.javaClass.simpleName}:${e.message} errorCode:${statusCode})"
            localizedErrorMessage = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(statusCode))

            Logger.logError { "failed to load file : $e" }
        }

        Logger.logDebugWithTag(TAG) { "parse header result : ${returnHash?.toString() ?: "null"}" }
        // A cancelled parse returns null whatever was read.
        if(isCancelled) returnHash = null

        return returnHash
    }

    /**
     * 실제 데이터를 읽어서 저장
     */
    private fun copyStream(session : NanoHTTPD.IHTTPSession,
                           contentLength : Long, out : OutputStream) : Boolean {
        // Copies exactly contentLength bytes from the session stream to out and closes out. It
        // returns true only for a complete copy with no cancel or error.
        var status = true
        val read = session.inputStream
        val buffer = ByteArray(512 * 1024)
        var readBufferSize: Long
        // Local count for this part; it shadows the shared bytesRead that updateProgress advances.
        var bytesRead = 0L
        var size = 0
        // Starts at 0, so the first pass writes nothing and only issues the first read.
        var readBytes = 0

        try {
            // Each read is capped at the bytes left in this part, so the next delimiter stays in
            // the stream. For contentLength 1,200,000 the reads ask for 524,288, 524,288, then
            // 151,424. A contentLength of 0 skips the loop and yields an empty file.
            while (bytesRead < contentLength && readBytes != -1) {
                if(isCancelled) break
                size++
                bytesRead += readBytes
                out.write(buffer, 0, readBytes)

                // Flushes every hundred passes rather than after each chunk.
                if(size % 100 == 0) {
                    out.flush()
                }
                updateProgress(readBytes.toLong())
                readBufferSize = contentLength - bytesRead
                readBytes = read.read(buffer, 0, if(readBufferSize > 512 * 1024) 512 * 1024 else readBufferSize.toInt())
            }
        } catch (e: Exception) {
            statusCode = 1503
            errorMessage = context.resources.getString(R.string.internet_server_error) + "(${
                e.javaClass.simpleName}:${e.message} errorCode:${statusCode})"
            localizedErrorMessage = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(statusCode))

            Logger.logError { "failed to load file : $e" }

            // After a failure the rest of this part's bytes are read and dropped, so the next
            // parseMultipartHeaders call starts at the following delimiter.
            while (bytesRead < contentLength && readBytes != -1) {
                if(isCancelled) break
                readBufferSize = contentLength - bytesRead
                readBytes = read.read(buffer, 0, if(readBufferSize > 512 * 1024) 512 * 1024 else readBufferSize.toInt())
                bytesRead += readBytes
                updateProgress(readBytes.toLong())
            }
            status = false
        } finally {
            try {
                // out is closed here on every path, including cancel and error.
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
                status = false
            }

            Logger.logDebugWithTag(TAG) { "out data to ${status} [read:${bytesRead}/contentLength:${contentLength}]" }
            // Only a file whose bytes were all read and written clears the error.
            if(status && bytesRead == contentLength) {
                statusCode = 0
                errorMessage = ""
                localizedErrorMessage = ""
            } else {
                // A stream that ends early, returning -1 before contentLength bytes, lands here
                // with bytesRead short of contentLength.
                status = false
            }
        }

        // A cancel overrides even a complete copy.
        if(isCancelled) status = false

        return status
    }

    fun getFileCount() : Int {
        return uploadedFiles.size
    }

    private fun onScanComplete(size : Int) {
        // processedBytes here counts finished document-tree writes, so 3 of 4 files gives 75 and
        // an empty request counts as 100. The session is marked finished either way.
        progressPercent = if(size > 0) (processedBytes * 100) / size else 100L
        setFinished(true)
        listener?.onContentLength(progressPercent)
    }

    /**
     * Maps the URI segment to a category; for example, media-video with isExternal true gives
     * EXTERNAL_VIDEO, and any other segment gives NONE. It also records isExternal in external.
     */
    private fun updateMediaType(mediaContent: String, isExternal: Boolean) {
        if(external != isExternal) {
            external = isExternal
        }

        apiType = when(mediaContent) {
            "media-image" -> { if(isExternal) DataCategory.EXTERNAL_IMAGE else DataCategory.IMAGE }
            "media-video" -> { if(isExternal) DataCategory.EXTERNAL_VIDEO else DataCategory.VIDEO }
            "media-audio" -> { if(isExternal) DataCategory.EXTERNAL_AUDIO else DataCategory.AUDIO }
            else -> DataCategory.NONE
        }
    }

    /**
     * 응답 전 수신 데이터 확인
     */
    override fun acceptsInput(stream: InputStream): Boolean {
        // Refreshes the has-file state from the saved paths before the base check; createResponse
        // calls this.
        setHasFile(uploadedFiles.size > 0)

        return super.acceptsInput(stream)
    }

    /**
     * 수신한 파일의 미디어 스캔 및 진행률 갱신
     */
    override fun onSessionStart() {
        // Counts scanner callbacks, one per scanned path.
        var idx = 0
        val size = uploadedFiles.size

        Logger.logDebug { "restore $size files, from ${if(this.external) "external" else "internal"} to ${if(!externalToInternal) "external" else "internal"}" }

        /**
         * 문서 트리(SAF)로 직접 저장한 경우 미디어 스캔 없이 완료 처리
         */
        if(this.external && !this.externalToInternal && FLAVOR != "nfp" && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // This branch matches the condition handleApi uses for document-tree writes, and
            // FLAVOR is the constant sp, so its nfp check always passes. Here uploadedFiles holds
            // tree-relative names rather than file paths, and this branch doesn't pass them to the
            // scanner; completion is posted to the main looper after 500 ms.
            Handler(context.mainLooper).postDelayed({
                onScanComplete(size)
            }, 500)
        } else {
            // The scanner calls back once per path. After the third of four callbacks progress is
            // 75, and the session is marked finished at 100.
            MediaScannerConnection.scanFile(context, uploadedFiles.toTypedArray(), null) { path, uri ->
                processedBytes = (++idx).toLong()
                progressPercent = if(size > 0) (processedBytes * 100) / size else 100L

                Logger.logDebug { "Restore [$path] progress $progressPercent = $idx/$size" }
                setFinished(progressPercent >= 100)
                listener?.onContentLength((idx * 100 / size).toLong())
            }
        }
    }

    override fun cancel() {
        super.cancel()

        // Recomputed after the base cancel so that files saved before cancelling are still
        // reported.
        setHasFile(uploadedFiles.size > 0)
    }

    /**
     * 응답 메시지 처리
     */
    override fun createResponse(inputStream: InputStream): NanoHTTPD.Response {
        // Builds a JSON body with message, plus id on success, such as {"id":…, "message":"Get
        // receive media data"}. A user cancel still answers 200 OK with an error message, and any
        // other failure of acceptsInput answers 500.
        val json = JSONObject()
        val status = if(acceptsInput(inputStream) && !isCancelled) {
            responseCode = NanoHTTPD.Response.Status.OK

            json.put("id", requestId)
            "Get receive media data"
        } else {
            if(isCancelled) {
                responseCode = NanoHTTPD.Response.Status.OK
                "Error : Canceled by user operation"
            } else {
                responseCode = NanoHTTPD.Response.Status.INTERNAL_ERROR
                "Error : Failed to receive files"
            }
        }
        json.put("message", status)
        val response = NanoHTTPD.newFixedLengthResponse(responseCode, "application/json", json.toString())

        return response
    }

    /**
     * API 수행 에러 시 상태 변경
     */
    override fun applyError(responseCode: NanoHTTPD.Response.Status, errorCode: Int) {
        super.applyError(responseCode, errorCode)
        // Keeps the has-file state after the base error handling, so files saved before the error
        // still count.
        setHasFile(uploadedFiles.isNotEmpty())
    }

    /**
     * Lets callers add to the same counter that onScanComplete divides by the uploadedFiles size.
     */
    fun incrementCount() {
        processedBytes++
    }

    /**
     * Adds a path from outside handleApi; onSessionStart scans or counts it with the rest.
     */
    fun addFilePath(filePath: String){
        uploadedFiles.add(filePath)
    }

    /**
     * 파일 전송 처리 부분
     */
    override fun handleApi(session: NanoHTTPD.IHTTPSession,
                           listener: ProgressListener): NanoHTTPD.Response {
        // Counts null header parses in a row. The loop ends on the second one, and any non-null
        // parse resets it, since one null is expected after every part body.
        var max_recursive_loop = 0
        var finished: Boolean
        var contentType: String?
        val postMap = session.headers ?: LinkedHashMap<String, String>()

        // Total request body length, used as the denominator in updateProgress. A non-numeric
        // value throws here, outside the try below.
        totalBytes = postMap.get("content-length")?.toLong() ?: 0

        attachListener(listener)

        try {
            // For a URI such as /upload/media-image the parts are "", upload and media-image, so
            // index 2 carries the media type.
            val uriParts = session.uri.split("/")

            val mediaContent = if(uriParts.size > 2) {
                uriParts[2] //media-[content type]
            } else { "" }

            // Resets external to false until a file part says otherwise.
            updateMediaType(mediaContent, false)

            contentType = postMap.get("content-type")
            contentType = contentType ?: ""

            // Charset.forName throws for an unknown name, which the outer catch turns into 1503.
            val charset: Charset = Charset.forName(extractParam(contentType, CHARSET_PATTERN, "UTF-8"))
            val contentBoundary: String? = extractParam(contentType, BOUNDARY_PATTERN, null)
            // Without a boundary, no part is read and control goes straight to the base handler.
            if (!TextUtils.isEmpty(contentBoundary)) {
                // loop Guard
                finished = false
                // prepare buffers
                val fileByteBuff = ByteArray(512 * 1024)
                fileByteBuff.fill(0) // init

                // prepare empty HashMap
                var mapFileInfo: HashMap<String, String>? = LinkedHashMap<String, String>()

                while (!finished) {
                    mapFileInfo = parseMultipartHeaders(session, contentBoundary!!, charset)
                    if (mapFileInfo == null) {
                        /*twice try*/
                        max_recursive_loop += 1
                        if (max_recursive_loop > 1) {
                            finished = true
                        }
                    } else {
                        if (!mapFileInfo["Content-Length"].isNullOrEmpty()
                                && !mapFileInfo["filename"].isNullOrEmpty()
                        ) {
                            // Each file part carries its own from-external and
                            // external-to-internal headers, so one request can mix targets; the
                            // last values remain for onSessionStart.
                            val fromExternal = mapFileInfo["from-external"]?.toBoolean() ?: false
                            updateMediaType(mediaContent, fromExternal)

                            mediaListener?.onMediaType(apiType)
                            // The media-type listener fires once per handler, for the first file
                            // part.
                            if(mediaListener != null) mediaListener = null

                            externalToInternal = mapFileInfo["external-to-internal"]?.toBoolean() ?: false

                            val fileName = mapFileInfo["filename"]
                            Logger.logDebugWithTag(TAG) { "get file and write to $fileName, check external from[$external] to[$externalToInternal] " }

                            var contentLength = 0L
                            // write through the granted document tree on older Android versions
                            if(external && !externalToInternal && FLAVOR != "nfp" &&
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                                // This fallback is used only when no persisted grant allows
                                // writing.
                                var selectedDir = Uri.fromFile(Environment.getExternalStorageDirectory())

                                for(persistedPermissionUri in context.contentResolver.persistedUriPermissions) {
                                    if(persistedPermissionUri.isWritePermission) {
                                        //update selectedUri
                                        selectedDir = persistedPermissionUri.uri
                                        break // use the first writable one
                                    }
                                }

                                // Drops everything up to the first slash, so /DCIM/a.jpg and
                                // x/DCIM/a.jpg both become DCIM/a.jpg; a name without a slash
                                // stays whole.
                                val relativePath = mapFileInfo["filename"]?.substringAfter("/") ?: ""

                                val newFile = createDocumentFile(selectedDir, relativePath)

                                var fileWritten = newFile != null
                                if(newFile != null) {
                                    contentLength = mapFileInfo["Content-Length"]?.toLong() ?: 0L
                                    // copyStream closes this stream when it finishes.
                                    val out = context.contentResolver.openOutputStream(newFile.uri)!!
                                    if (!copyStream(session, contentLength, out)) {
                                        // A failed or cancelled copy removes the half-written
                                        // document.
                                        newFile.delete()
                                        fileWritten = false
                                    }
                                } else {
                                    // The part's body is still read off, so the parts after it parse.
                                    var left = mapFileInfo["Content-Length"]?.toLong() ?: 0L
                                    while (left > 0) {
                                        // skip may move fewer bytes than asked, so it repeats
                                        // until the body is passed or skip stops advancing.
                                        val skipped = session.inputStream.skip(left)
                                        if (skipped <= 0) break
                                        left -= skipped
                                    }
                                }

                                if (fileWritten) {
                                    Logger.logDebug { "success to file : ${newFile?.name}, size : ${newFile?.length()}" }
                                    // Only the tree-relative path is recorded. On this path
                                    // processedBytes counts the file for onScanComplete's
                                    // percentage.
                                    uploadedFiles.add(relativePath)
                                    processedBytes++
                                }

                            } else {
                                val requestedName = mapFileInfo["filename"] ?: ""
                                // Picks the root the requested name must stay inside: the app
                                // folder on primary storage when moving external data inside, the
                                // removable root for external targets, the primary root for
                                // absolute names, and the app folder otherwise.
                                var basePath = if(external && externalToInternal) {
                                    MediaPathFinder.getExternalStorageRoot().toString() + '/' + context.packageName
                                } else if(external) {
                                    MediaPathFinder.getRemovableStorageRoot(context).toString()
                                } else if(requestedName.startsWith("/")) {
                                    MediaPathFinder.getExternalStorageRoot().toString()
                                } else {
                                    MediaPathFinder.getExternalStorageRoot().toString() + '/' + context.packageName
                                }
                                var filePath = basePath + '/' + requestedName
                                // If the joined path came out relative, both paths are placed
                                // under the app folder on primary storage before the check.
                                if (!filePath.startsWith("/")) {
                                    filePath = "${MediaPathFinder.getExternalStorageRoot()}/${context.packageName}/$filePath"
                                    basePath = "${MediaPathFinder.getExternalStorageRoot()}/${context.packageName}/$basePath"
                                }
                                // Rejects names such as ../../etc/x that resolve outside basePath.
                                // The IOException goes to the outer catch, which sets 1503 and
                                // stops the whole request, not just this part.
                                if (!isInsideFolder(basePath, filePath)) {
                                    throw IOException("invalid file name : $requestedName")
                                }
                                // An existing file is kept, and the new one is saved as name(1),
                                // name(2) and so on.
                                val destination: File = createFileWithDuplicateCheck(filePath)

                                contentLength = mapFileInfo["Content-Length"]?.toLong() ?: 0L
                                val savedFilePath = saveStreamToFile(session, contentLength, destination)
                                if (!TextUtils.isEmpty(savedFilePath)) {
                                    uploadedFiles.add(savedFilePath)

                                    // Only removable-storage writes are counted here; other files
                                    // are counted by scanner callbacks in onSessionStart.
                                    if(external && !externalToInternal) {
                                        processedBytes++
                                    }
                                } else {
                                    if (isCancelled && destination.exists()) {
                                        destination.delete()
                                    }
                                }

                            }
                        } else if (!TextUtils.isEmpty(mapFileInfo["boundary"])) {
                            // parseMultipartHeaders returns the closing delimiter's map with only
                            // this entry, which ends the loop. A part with neither a filename and
                            // Content-Length nor a closing boundary is passed over.
                            if (mapFileInfo["boundary"]!!.endsWith("--")) {
                                Logger.logDebugWithTag(TAG) { "end of reading with boundary suffix --" }
                                finished = true
                            }
                        }
                        max_recursive_loop = 0
                    }

                    if(isCancelled) {
                        // Error 9902 marks a user cancel; the loop stops after the current part.
                        reportError(9902)
                        finished = true
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure in the loop, including a rejected path, ends the whole upload with 1503;
            // files already saved stay in uploadedFiles.
            statusCode = 1503
            errorMessage = context.resources.getString(R.string.internet_server_error) + "(${
                e.javaClass.simpleName}:${e.message} errorCode:${statusCode})"
            localizedErrorMessage = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(statusCode))

            Logger.logError { "failed to load file : $e" }
        }

        // Control passes to the base handler in every case: after success, error or cancel.
        return super.handleApi(session, listener)
    }

    companion object {
        private val TAG = FileUploadHandler::class.java.simpleName

        /**
         * Both patterns allow spaces or tabs around the key and the equals sign, plus an optional
         * quote. Group 1 is the key, and group 2 captures the value up to a quote, semicolon or
         * caret.
         */
        private val CHARSET_PATTERN = Pattern.compile("[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?", Pattern.CASE_INSENSITIVE)
        private val BOUNDARY_PATTERN = Pattern.compile("[ |\t]*(boundary)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?", Pattern.CASE_INSENSITIVE)

        /** build flavor of this app */
        private const val FLAVOR = "sp"
    }
}
