/*
 * Opens several client sockets to one receiver, one per port from pickPorts, and drives one
 * transfer task over each. For each ServerConnection, prepare turns an ApiRequest into a six-digit
 * API code, an ordered list of files and a byte total. runTask then sends a one-line JSON header
 * and needs a status-code of 200 in reply. After that it streams each file's raw bytes, reads a
 * JSON status after each file, and for an "iOS" peer sends an extra decode request per file. All
 * connections share one listener, so a connection whose file exchange fails copies its result onto
 * every other connection and marks them aborted. Setting canceled on the manager reaches each
 * listed connection, address must be set before createConnections, and closeAll closes and forgets
 * them all.
 */
package app.transfer

import android.content.Context
import app.backup.request.CpuInfo
import app.backup.request.DataCategory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.iki.elonen.NanoHTTPD.Response.Status
import app.media.ApiRequest
import app.media.CalendarTask
import app.media.CallLogTask
import app.media.ContactTaskManager
import app.media.RequestMsgAppManager
import app.media.MediaRequest
import app.media.SpeedTestTask
import app.progress.ProgressListener
import okhttp3.Response
import app.util.Logger.companion as Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

class ConnectionManager(private val context: Context) {
    companion object {
        private val TAG = ConnectionManager::class.java.simpleName

        /**
         * Takes one port per CPU core, capped at 8, counting up from 55010. For example, 4 cores
         * give 55010..55013 and 12 cores give 55010..55017. A count of 0 yields an empty array,
         * and createConnections then builds no connections.
         */
        fun pickPorts(): IntArray {
            val ports = if (CpuInfo.coreCount() <= 8) {
                CpuInfo.coreCount()
            } else {
                8
            }.let { restrictedCount ->
                mutableListOf<Int>().apply {
                    repeat(restrictedCount) { index ->
                        add(55010 + index)
                    }
                }
            }
            return ports.toIntArray()
        }
    }

    /**
     * Host used by every ServerConnection; it is read only when createConnections runs, so it must
     * be assigned before that call.
     */
    var address : String = ""

    /**
     * Carries one connection's final failure, namely its code, message and HTTP-style status,
     * tagged with the port of the connection that failed.
     */
    interface ResultListener {
        fun onResult(port: Int, resultCode: Int, resultMessage: String, resultStatus: Int)
    }

    /**
     * The setter pushes the flag to each connection already in the list; connections created
     * afterwards start with their own flag false until it is set again.
     */
    var canceled = false
        set(value) {
            field = value
            connections.forEach { it.canceled = value }
        }

    /**
     * Copies a failure onto every connection except the one on the reporting port and sets aborted
     * on them. Their sendFiles loops check that flag after each file, and runTask leaves the
     * copied result fields in place when aborted is set.
     */
    private val listener: ResultListener = object : ResultListener {
        override fun onResult(port: Int, resultCode: Int, resultMessage: String, resultStatus: Int) {
            for (i in 0..<connections.size) {
                if (connections[i].port != port) {
                    connections[i].aborted = true
                    connections[i].resultCode = resultCode
                    connections[i].resultMessage = resultMessage
                    connections[i].resultStatus = resultStatus
                }
            }
        }
    }

    /**
     * Computed once when the manager is built; assigning a new array before createConnections
     * changes which ports get sockets.
     */
    var ports = pickPorts()

    val connections = mutableListOf<ServerConnection>()

    /**
     * Clears the list after closing, so a later createConnections starts from an empty list
     * instead of appending to stale sockets.
     */
    fun closeAll() {
        connections.forEach { it.close() }
        connections.clear()
    }

    /**
     * Each ServerConnection connects inside its constructor, so this call blocks until every port
     * is connected or one throws. If one throws, the connections made before it stay in the list.
     */
    fun createConnections(deviceType: String) {
        ports.forEach { connections.add(ServerConnection(context, address, it, deviceType, listener ))}
    }

    /**
     * One client socket to address:port that carries one prepared task at a time. serverOs chooses
     * how replies are read and whether a decode request follows each file.
     */
    class ServerConnection(private val context: Context, address: String, val port: Int, private val serverOs: String, private val errorListener: ResultListener) {
        /**
         * Assigned by prepare, which must run before runTask, since sendFiles, reportProgress and
         * the error responses all go through it.
         */
        lateinit var manager: ApiRequest
        /**
         * Sent as "id" in the header and in each decode request; copied from manager.apiId by
         * prepare.
         */
        var taskId = 0
        /**
         * Set from another connection through the shared listener; once true, this connection
         * stops after its current file and does not report its own failure.
         */
        var aborted = false
        var dataCount: Long = 0L
        /**
         * Running byte total across all files of the current task; prepare resets it to 0 and
         * reportProgress turns it into a percentage.
         */
        var bytesSent: Long = 0L
        var canceled = false
        var fromExternal = false
        var externalToInternal = false
        var fileCount: Long = 0L
        var totalSize: Long = 0L
        /**
         * 0 means success, 9902 means the cancel flag was seen, 9901 covers other failures, and
         * 599 is used when the peer answers a file with status 500.
         */
        var resultCode: Int = 0
        var resultStatus : Int = -1
        var resultMessage : String = ""
        /**
         * Prefix of every request line, chosen in prepare from manager.api; the when blocks in
         * sendApiRequest and sendFiles branch on it.
         */
        var apiCode = ""
        var mediaType = DataCategory.NONE
        /**
         * Comma-joined "name:size" pairs built by prepare, for example "a.jpg:100,b.jpg:200"; it
         * is sent in the header only for the media and mail codes.
         */
        var fileList = ""
        /**
         * Files that sendFiles streams, in this order. For the media codes the entries are
         * appended to a storage root, and for the other codes they are used as paths directly.
         */
        private var files = mutableListOf<String>()
        /**
         * Taken from each successful file reply other than a speed test, and sent back in the next
         * decode request.
         */
        var receiptId = ""

        /**
         * A var because connectSocket swaps in a fresh socket after each timed-out attempt, and
         * the stream fields are built from whichever socket finally connects.
         */
        private var socket = Socket()
        /**
         * reader and dataInput both read through the one buffered input, and writer and the raw
         * file bytes share the one buffered output. As a result, header lines and file data reach
         * the peer in the order they are flushed.
         */
        private val input : InputStream
        private val output : BufferedOutputStream
        private val reader : BufferedReader
        private val writer : BufferedWriter
        private val dataInput : DataInputStream

        private val gson = Gson()
        private val mapType: Type = object : TypeToken<MutableMap<String, Any>>() {}.type
        /**
         * 512 KiB scratch array, shared by file streaming in sendFiles and by raw reads from iOS
         * peers in readResponse.
         */
        private val buffer = ByteArray(512 * 1024)
        /**
         * These decode fields are reused across calls; sendDecodeRequest clears or overwrites each
         * of them before use.
         */
        private val decodeMap = mutableMapOf<String, Any>()
        private var decodeJson : String = ""
        private var decodeRequest = ""
        private var decodeResponse = ""
        private val decodeResult = mutableMapOf<String, Any>()

        init {
            Logger.logDebugWithTag(TAG) { "Create client socket [$address:$port]" }
            // A five-minute read timeout; endOfStream lowers it briefly and then restores this
            // same value.
            socket.soTimeout = 300_000
            socket.tcpNoDelay = true
            // Binding to null takes any free local address and port before connecting.
            socket.bind(null)
            connectSocket(address, 0)
            input = BufferedInputStream(socket.getInputStream())
            output = BufferedOutputStream(socket.getOutputStream())
            reader = BufferedReader(InputStreamReader(input))
            writer = BufferedWriter(OutputStreamWriter(output))
            dataInput = DataInputStream(input)
            Logger.logDebugWithTag(TAG) { "Initialized client socket [$address:$port]" }
        }

        /**
         * Retries by recursion. Each attempt waits up to 1500 ms, so counts 0 through 39 give 40
         * attempts, or about 60 s, before count 40 throws. Only timeouts are retried; other
         * connect errors, such as a refused connection, escape at once.
         */
        private fun connectSocket(address: String, count: Int) {
            Logger.logDebugWithTag(TAG) { "Try connect[count=$count] to $address:$port" }
            if (count > 39) {
                throw SocketTimeoutException("Failed to connect socket [$address:$port]")
            }
            try {
                socket.connect(InetSocketAddress(address, port),1500)
            } catch (_: SocketTimeoutException) {
                // A failed connect closes the socket, so the retry takes a new one set up alike.
                socket = Socket().apply { soTimeout = 300_000; tcpNoDelay = true; bind(null) }
                connectSocket(address, count + 1)
            }
        }

        /**
         * Skips sockets that are already closed, so calling it again, as closeAll may, does
         * nothing more.
         */
        fun close() {
            try {
                if (!socket.isClosed) socket.close()
            } catch (_: UninitializedPropertyAccessException) {
                Logger.logDebugWithTag(TAG) { "Client socket is not initialized." }
            }
        }

        private fun reportProgress(listener: ProgressListener?, sent: Long) {
            // Percent of the whole task, e.g. 250 of 1000 bytes gives 25; a task of 0 bytes is
            // 100 % sent.
            listener?.let { callback ->
                val percent = if (totalSize > 0) ((sent * 100) / totalSize) else 100L
                // With a null listener none of this runs, so manager.progress is also left
                // unchanged.
                manager.progress = sent
                manager.setProgressTotal(percent)
                callback.onProgress(percent, sent, totalSize)
            }
        }

        /**
         * Returns "" as soon as cancel is seen. For an iOS peer it returns whatever bytes are
         * ready, with no line framing, so one JSON reply can arrive over several calls and callers
         * append reads until the text parses. For other peers it returns one text line.
         */
        private fun readResponse() : String {
            var input = ""
            if (serverOs == "iOS") {
                // Polls without sleeping; each pass in which no byte is ready also spends up to
                // 100 ms in endOfStream.
                do {
                    if (canceled) return ""
                    // A peer that closed the connection ends the wait as a failed read.
                    if (dataInput.available() == 0 && endOfStream()) throw EOFException("Connection closed by peer")
                } while (dataInput.available() == 0)
                // Keeps reading while more bytes are already buffered; a pause in the sender ends
                // the loop even if the reply is incomplete.
                do {
                    val readSize = dataInput.read(buffer)
                    input += String(buffer, 0, readSize, Charsets.UTF_8)
                } while (dataInput.available() > 0)
            } else {
                // Waits until input has bytes or the peer closes, then lets the line reader take
                // one line.
                do {
                    if (canceled) return ""
                } while (this.input.available() == 0 && !endOfStream())
                input = reader.readLine()
            }
            return input
        }

        /**
         * Waits up to 100 ms for the next byte and leaves it unread; true when the peer has closed
         * the connection.
         */
        private fun endOfStream(): Boolean {
            // A short timeout keeps the probe from blocking for the full five minutes; the finally
            // block always restores the long value.
            socket.soTimeout = 100
            input.mark(1)
            return try {
                (input.read() == -1).also { closed -> if (!closed) input.reset() }
            } catch (_: SocketTimeoutException) {
                false
            } finally {
                socket.soTimeout = 300_000
            }
        }

        /**
         * Sends the task header as one line, the API code followed directly by JSON, for example
         * 000003{"id":7,"data-count":12,"file-size":4096,"port":55010}. It then waits for a JSON
         * reply. Only a status-code of 200 gives 0; otherwise the method returns 9901, or 9902
         * when canceled is set at the point where the failure is classified.
         */
        private fun sendApiRequest() : Int {
            val startTime = System.currentTimeMillis()
            Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Start sending API" }
            val apiRequest = mutableMapOf<String, Any>().apply {
                put("id", taskId)
                put("data-count", dataCount)
                put("file-size", totalSize)
                put("port", port)
                // Only the speed-test, media and mail codes add keys; the calendar, contact and
                // call-log codes send just the four base keys.
                when (apiCode) {
                    "000001" -> put("speedtest-pattern", (manager as SpeedTestTask).pattern)
                    "000004", "000005", "000009" -> {
                        put("filelist", fileList)
                        put("from-external", fromExternal)
                        put("external-to-internal", externalToInternal)
                    }
                    "000007" -> {
                        put("file-count", fileCount)
                        put("filelist", fileList)
                    }
                }
            }
            val json = gson.toJson(apiRequest)
            Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Sending API data [$apiCode$json]" }
            try {
                writer.write("$apiCode$json")
                writer.newLine()
                writer.flush()
            } catch (_: Exception) {
                if (canceled) {
                    resultCode = 9902
                    resultStatus = Status.OK.requestStatus
                    resultMessage = "Cancel to send API [$apiCode]."
                    return resultCode
                } else {
                    resultCode = 9901
                    resultMessage = "Failed to send API [$apiCode]."
                    resultStatus = Status.INTERNAL_ERROR.requestStatus
                    return resultCode
                }
            }
            Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Sent API[$apiCode] data" }
            var readLine: String? = ""
            try {
                // An IOException is turned into null here, so a dropped connection and a closed
                // stream both reach the failure branch below.
                readLine = readResponse()
            } catch (_: IOException) {
                readLine = null
            }
            if (readLine == null) {
                if (canceled) {
                    resultCode = 9902
                    resultStatus = Status.OK.requestStatus
                    resultMessage = "Cancel to send API [$apiCode]."
                }  else {
                    resultCode = 9901
                    resultMessage = "Failed to send API [$apiCode]."
                    resultStatus = Status.INTERNAL_ERROR.requestStatus
                }
            } else {
                if (canceled) {
                    resultCode = 9902
                    resultStatus = Status.OK.requestStatus
                    resultMessage = "Cancel to send API [$apiCode]."
                } else {
                    // Retries the parse with each further read appended. If a read fails, the loop
                    // ends with 9901, or with 9902 when canceled is set; a single successful parse
                    // always ends the loop.
                    var map: Map<String, Any>
                    do {
                        map = try {
                            gson.fromJson(readLine, mapType)
                        } catch (_: Exception) {
                            // The response may arrive in pieces; keep reading until it parses
                            val more = try {
                                readResponse()
                            } catch (_: IOException) {
                                null
                            }
                            if (more != null) {
                                readLine += more
                                if (canceled) {
                                    resultCode = 9902
                                    resultStatus = Status.OK.requestStatus
                                    resultMessage = "Cancel to send API [$apiCode]."
                                    break
                                } else {
                                    continue
                                }
                            }
                            if (canceled) {
                                resultCode = 9902
                                resultStatus = Status.OK.requestStatus
                                resultMessage = "Cancel to send API [$apiCode]."
                            } else {
                                resultCode = 9901
                                resultMessage = "Failed to send API [$apiCode]."
                                resultStatus = Status.INTERNAL_ERROR.requestStatus
                            }
                            break
                        }
                        // Gson reads JSON numbers into a Map<String, Any> as Double, hence this
                        // cast. A reply without status-code gives null and counts as a failure.
                        val statusCode = map["status-code"] as Double?
                        if (statusCode?.toInt() == 200) {
                            resultCode = 0
                            resultStatus = Status.OK.requestStatus
                            resultMessage = "Success to send API [$apiCode]."
                        } else {
                            resultCode = 9901
                            resultMessage = "Failed to send API [$apiCode]."
                            resultStatus = Status.INTERNAL_ERROR.requestStatus
                        }
                        break
                    } while (true)
                }
            }
            val endTime = System.currentTimeMillis()
            Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Finish sending API(time:${endTime - startTime})" }
            return resultCode
        }

        /**
         * Sends "000006" followed by JSON holding id, the latest receipt-id and port, then reads
         * one reply, where a status-code of 200 gives 0. The reply is parsed once without
         * appending further reads, and a parse exception leaves this method. sendFiles catches
         * only IOException, so that exception reaches runTask's general handler.
         */
        private fun sendDecodeRequest() : Int {
            Logger.logDebugWithTag(TAG) { "Client[$port](000006)[$taskId]: Start decode API" }
            var readLine: String?
            decodeMap.clear()
            decodeMap["id"] = taskId
            decodeMap["receipt-id"] = receiptId
            decodeMap["port"] = port

            decodeJson = ""
            decodeJson = gson.toJson(decodeMap)

            decodeRequest = ""
            decodeRequest = "000006" + decodeJson

            Logger.logDebugWithTag(TAG) { "Client[$port](000006)[$taskId]: Sending API data [$decodeRequest]" }

            try {
                writer.write("$decodeRequest")
                writer.newLine()
                writer.flush()
            } catch (_: Exception) {
                if (canceled) {
                    resultCode = 9902
                    resultStatus = Status.OK.requestStatus
                    // The messages quote the task's apiCode, not 000006, so logs and error
                    // responses name the task being transferred.
                    resultMessage = "Cancel to send API [$apiCode]."
                    return resultCode
                } else {
                    resultCode = 9901
                    resultMessage = "Failed to send API [$apiCode]."
                    resultStatus = Status.INTERNAL_ERROR.requestStatus
                    return resultCode
                }
            }

            Logger.logDebugWithTag(TAG) { "Client[$port](000006)[$taskId]: Sent decode API data" }

            decodeResponse = ""
            try {
                readLine = readResponse()
            } catch (_: IOException) {
                readLine = null
            }
            if (readLine == null) {
                if (canceled) {
                    resultCode = 9902
                    resultStatus = Status.OK.requestStatus
                    resultMessage = "Cancel to decode [$apiCode]."
                } else {
                    resultCode = 9901
                    resultMessage = "Failed to decode [$apiCode]."
                    resultStatus = Status.INTERNAL_ERROR.requestStatus
                }
            } else {
                if (canceled) {
                    resultCode = 9902
                    resultStatus = Status.OK.requestStatus
                    resultMessage = "Cancel to decode [$apiCode]."
                } else {
                    decodeResponse = readLine
                    decodeResult.clear()
                    // putAll after clear means decodeResult holds only this reply's keys.
                    decodeResult.putAll(gson.fromJson(decodeResponse, mapType))
                    val statusCode = decodeResult["status-code"] as Double?
                    if (statusCode?.toInt() == 200) {
                        resultCode = 0
                        resultMessage = "Success to decode [$apiCode]."
                        resultStatus = Status.OK.requestStatus
                    } else {
                        resultCode = 9901
                        resultMessage = "Failed to decode [$apiCode]."
                        resultStatus = Status.INTERNAL_ERROR.requestStatus
                    }
                }
            }
            Logger.logDebugWithTag(TAG) { "Client[$port](000006)[$taskId]: Finish decode API" }
            return resultCode
        }

        /**
         * Streams each listed file in order and waits for a JSON status after every file. A 200
         * stores receiptId, a 500 gives 599, and anything else gives 9901. The first nonzero
         * result stops the loop and, unless this connection is aborted, is broadcast through
         * errorListener. An IOException also stops the loop; it is only logged, and the method
         * returns whatever resultCode holds at that point.
         */
        private fun sendFiles(progressListener: ProgressListener?) : Int {
            val startTime = System.currentTimeMillis()
            Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Start sending files" }

            var readLine : String
            val map = mutableMapOf<String, Any>()
            var file : File

            // Only the media codes prefix names with a storage root, which is the removable root
            // when the request came from external storage.
            val filePath: String = when (apiCode) {
                "000004", "000005", "000009" -> { // Audio, Image, Video
                    if ((manager as MediaRequest).fromExternal) {
                        MediaPathFinder.getRemovableStorageRoot(context)
                    } else { // Internal file
                        MediaPathFinder.getExternalStorageRoot()
                    }
                }
                else -> {
                    context.filesDir.path
                }
            }

            var socketException: IOException? = null

            for (filePosition in 0..<files.size ) {
                try {
                    val fileSendStartTime = System.currentTimeMillis()
                    file = when (apiCode) {
                        "000004", "000005", "000009" -> { // Audio, Image, Video
                            File("$filePath${files[filePosition]}")
                        }
                        else -> {
                            File(files[filePosition])
                        }
                    }

                    Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Send file: ${file.path}" }

                    if (canceled) {
                        Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Canceled" }
                        break
                    }
                    // Sends the file in chunks of up to 512 KiB and reports progress after each
                    // one, so a 1.2 MiB file goes out as two full chunks plus one of about 205
                    // KiB.
                    val inputStream = file.inputStream()
                    var readBytes = inputStream.read(buffer)
                    while (readBytes != -1 && !canceled) {
                        output.write(buffer, 0, readBytes)
                        bytesSent += readBytes
                        reportProgress(progressListener, bytesSent)
                        readBytes = inputStream.read(buffer)
                    }
                    // Flushing before reading the reply makes sure the whole file has left the
                    // buffer; otherwise the peer could wait for bytes this side still holds.
                    output.flush()
                    reportProgress(progressListener, bytesSent)
                    inputStream.close()

                    // A sibling's failure is checked only between files, so the file in flight is
                    // always finished first.
                    if (aborted) {
                        Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Failed on other thread." }
                        break
                    }

                    if (canceled) {
                        Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Canceled" }
                        break
                    }

                    val sendFileTime = System.currentTimeMillis()
                    Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Send file[${file.path} (${file.length()})] time: ${sendFileTime - fileSendStartTime}" }

                    // An IOException here, or from the appended reads below, leaves through the
                    // catch at the end of the loop body.
                    readLine = readResponse()
                    if (aborted) {
                        Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Failed on other thread." }
                    } else if (canceled) {
                        resultCode = 9902
                        resultStatus = Status.OK.requestStatus
                        resultMessage = "Cancel to send API [$apiCode]."
                    } else {
                        map.clear()
                        // Keeps appending reads until the text parses; the only ways out besides a
                        // parse are a cancel and an IOException from readResponse.
                        do {
                            try {
                                map.putAll(gson.fromJson(readLine, mapType))
                            } catch (_: Exception) {
                                if (canceled) break
                                readLine += readResponse()
                                continue
                            }
                            break
                        } while (true)
                        if (aborted) {
                            Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Failed on other thread." }
                        } else if (canceled) {
                            resultCode = 9902
                            resultStatus = Status.OK.requestStatus
                            resultMessage = "Cancel to send API [$apiCode]."
                        } else {
                            val statusCode = map["status-code"] as Double?
                            if (statusCode?.toInt() == 200) {
                                resultCode = 0
                                resultMessage = "Success to send file [$apiCode / ${file.path}]."
                                resultStatus = Status.OK.requestStatus
                                if (apiCode != "000001") {
                                    // Speed-test replies are skipped here. For every other code a
                                    // 200 reply is expected to carry receipt-id as a string,
                                    // because the decode request that may follow sends it back.
                                    receiptId = map["receipt-id"] as String
                                }
                            } else if (statusCode?.toInt() == 500) {
                                resultCode = 599
                                resultMessage = "Failed to send file [$apiCode / ${file.path}]."
                                resultStatus = Status.INTERNAL_ERROR.requestStatus
                            } else {
                                resultCode = 9901
                                resultMessage = "Failed to send file [$apiCode / ${file.path}]."
                                resultStatus = Status.INTERNAL_ERROR.requestStatus
                            }
                            map.clear()
                        }
                    }
                    // This is the only place a failure is broadcast to the other connections. An
                    // aborted connection stays silent, so it does not overwrite the result it was
                    // given with its own.
                    if (resultCode != 0) {
                        if (!aborted) errorListener.onResult(port, resultCode, resultMessage, resultStatus)
                        break
                    }

                    // iOS receivers need a decode request after each file
                    if (apiCode != "000001" && serverOs == "iOS") {
                        val startDecodeTime = System.currentTimeMillis()
                        // A decode failure stops the loop at the next check but is not broadcast
                        // through errorListener.
                        resultCode = sendDecodeRequest()
                        val decodeTime = System.currentTimeMillis()
                        Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Send file[${file.path} (${file.length()})] time: ${decodeTime - startDecodeTime}" }
                    }

                    if (resultCode != 0) {
                        break
                    }
                } catch (e: IOException) {
                    socketException = e
                    break
                }
            }

            socketException?.let { Logger.logDebugWithThrowable(TAG, it) { "Client[$port]($apiCode)[$taskId]: Failed to send socket, " } }
            val endTime = System.currentTimeMillis()
            Logger.logDebugWithTag(TAG) { "Client[$port]($apiCode)[$taskId]: Finish sending(time:${endTime - startTime})" }
            return resultCode
        }

        /**
         * Runs the header phase and then, only when that returns 0, the file phase. Either way the
         * returned Response comes from manager.createErrorResponse with the final code, status and
         * message, so a success also goes through it with code 0. A user cancel overrides any code
         * from sendFiles with 9902.
         */
        suspend fun runTask(progressListener: ProgressListener?): Response? {
            var result: Response? = null
            resultCode = 0
            try {
                resultCode = sendApiRequest()
            } catch (e: Exception) {
                if (canceled) {
                    resultStatus = Status.OK.requestStatus
                    resultMessage = "Cancelled by user operation."
                    resultCode = 9902
                } else {
                    // When aborted, the fields copied from the failing sibling are kept instead of
                    // being replaced with this connection's own failure.
                    if (!aborted) {
                        resultCode = 9901
                        resultMessage = "Failed to send API [$apiCode]."
                        resultStatus = Status.INTERNAL_ERROR.requestStatus
                    }
                }
                // This value is replaced by the second try below, which always runs and builds a
                // new response.
                result = manager.createErrorResponse(resultCode, resultStatus, resultMessage)
            }
            try {
                if (resultCode == 0) {
                    resultCode = sendFiles(progressListener)
                }
                if (canceled) {
                    resultStatus = Status.OK.requestStatus
                    resultMessage = "Cancelled by user operation."
                    resultCode = 9902
                }
                result = manager.createErrorResponse(resultCode, resultStatus, resultMessage)
            } catch (e: UninitializedPropertyAccessException) {
                Logger.logDebugWithTag(TAG) { "manager is not initialized." }
            } catch (_: Exception) {
                // Any other exception, such as a parse failure escaping sendDecodeRequest, ends up
                // here and becomes 9901 unless cancel or abort applies.
                if (!aborted) {
                    if (canceled) {
                        resultStatus = Status.OK.requestStatus
                        resultMessage = "Cancelled by user operation."
                        resultCode = 9902
                    } else {
                        resultCode = 9901
                        resultMessage = "Failed to send files [$apiCode]."
                        resultStatus = Status.INTERNAL_ERROR.requestStatus
                    }
                }
                result = manager.createErrorResponse(resultCode, resultStatus, resultMessage)
            }
            return result
        }

        /**
         * Resets the per-task byte counters and the file list, then picks apiCode, mediaType and
         * the file data by casting manager to the type its api string implies. A wrong type throws
         * ClassCastException. Fields a branch does not assign, such as fileList or fromExternal,
         * keep their values from an earlier prepare. The method returns 0, or the mail export's
         * error code.
         */
        fun prepare(manager: ApiRequest): Int {
            this.manager = manager
            this.taskId = manager.apiId
            files.clear()
            bytesSent = 0
            totalSize = 0
            when (manager.api) {
                "icalendar" -> {
                    apiCode = "000003"
                    mediaType = DataCategory.CALENDAR
                    // The cast smart-casts the parameter, so the rest of the branch reads
                    // CalendarTask members directly.
                    manager as CalendarTask
                    dataCount = manager.recordCount
                    files.add(manager.filePath)
                    totalSize = manager.fileSize
                }
                "vcard" -> {
                    apiCode = "000002"
                    mediaType = DataCategory.CONTACT
                    manager as ContactTaskManager
                    dataCount = manager.recordCount
                    files.add(manager.filePath)
                    totalSize = manager.fileSize
                }
                "mail" -> {
                    apiCode = "000007"
                    mediaType = DataCategory.MAIL
                    manager as RequestMsgAppManager
                    // The mail export runs here, synchronously inside prepare; on an error the
                    // method returns before any file is added.
                    manager.updateVMessageFlag()
                    manager.requestBackup()
                    if (manager.errorCode != 0) {
                        resultCode = manager.errorCode
                        return resultCode
                    }
                    dataCount = 3L
                    var args = StringBuilder()
                    for (i in 0..<manager.exportResult.names.size) {
                        files.add(manager.exportResult.names[i])
                        totalSize += manager.exportResult.sizes[i]
                        if (i != 0) {
                            args.append(",")
                        }
                        // Builds the list alongside the byte total, for example names x and y with
                        // sizes 10 and 20 give "x:10,y:20" and a totalSize of 30.
                        args.append(manager.exportResult.names[i]).append(":").append(manager.exportResult.sizes[i])
                    }
                    fileList = args.toString()
                    fileCount = manager.exportResult.count
                }
                "media-audio" -> {
                    // The three media branches differ only in apiCode and mediaType. Each name is
                    // streamed later relative to the root chosen in sendFiles.
                    apiCode = "000009"
                    mediaType = DataCategory.AUDIO
                    manager as MediaRequest
                    dataCount = manager.batch.count
                    val args = StringBuilder()
                    for (i in 0..<manager.batch.names.size) {
                        files.add(manager.batch.names[i])
                        totalSize += manager.batch.sizes[i]
                        if (i != 0) {
                            args.append(",")
                        }
                        args.append(manager.batch.names[i]).append(":").append(manager.batch.sizes[i])
                    }
                    fileList = args.toString()
                    fromExternal = manager.fromExternal
                    externalToInternal = manager.externalToInternal
                }
                "media-image" -> {
                    apiCode = "000004"
                    mediaType = DataCategory.IMAGE
                    manager as MediaRequest
                    dataCount = manager.batch.count
                    val args = StringBuilder()
                    for (i in 0..<manager.batch.names.size) {
                        files.add(manager.batch.names[i])
                        totalSize += manager.batch.sizes[i]
                        if (i != 0) {
                            args.append(",")
                        }
                        args.append(manager.batch.names[i]).append(":").append(manager.batch.sizes[i])
                    }
                    fileList = args.toString()
                    fromExternal = manager.fromExternal
                    externalToInternal = manager.externalToInternal
                }
                "media-video" -> {
                    apiCode = "000005"
                    mediaType = DataCategory.VIDEO
                    manager as MediaRequest
                    dataCount = manager.batch.count
                    val args = StringBuilder()
                    for (i in 0..<manager.batch.names.size) {
                        files.add(manager.batch.names[i])
                        totalSize += manager.batch.sizes[i]
                        if (i != 0) {
                            args.append(",")
                        }
                        args.append(manager.batch.names[i]).append(":").append(manager.batch.sizes[i])
                    }
                    fileList = args.toString()
                    fromExternal = manager.fromExternal
                    externalToInternal = manager.externalToInternal
                }
                "call-log" -> {
                    apiCode = "000008"
                    mediaType = DataCategory.CALL_LOG
                    manager as CallLogTask
                    dataCount = manager.recordCount
                    files.add(manager.filePath)
                    totalSize = manager.fileSize
                }
                "external-media-image" -> {
                    apiCode = "000004"
                    mediaType = DataCategory.EXTERNAL_IMAGE
                    manager as MediaRequest
                    dataCount = manager.batch.count
                    val args = StringBuilder()
                    for (i in 0..<manager.batch.names.size) {
                        totalSize += manager.batch.sizes[i]
                        if (i != 0) {
                            args.append(",")
                        }
                        args.append(manager.batch.names[i]).append(":").append(manager.batch.sizes[i])
                    }
                    fileList = args.toString()
                    fromExternal = manager.fromExternal
                    externalToInternal = manager.externalToInternal
                }
                "external-media-video" -> {
                    apiCode = "000005"
                    mediaType = DataCategory.EXTERNAL_VIDEO
                    manager as MediaRequest
                    dataCount = manager.batch.count
                    val args = StringBuilder()
                    for (i in 0..<manager.batch.names.size) {
                        totalSize += manager.batch.sizes[i]
                        if (i != 0) {
                            args.append(",")
                        }
                        args.append(manager.batch.names[i]).append(":").append(manager.batch.sizes[i])
                    }
                    fileList = args.toString()
                    fromExternal = manager.fromExternal
                    externalToInternal = manager.externalToInternal
                }
                "external-media-audio" -> {
                    apiCode = "000009"
                    mediaType = DataCategory.EXTERNAL_AUDIO
                    manager as MediaRequest
                    dataCount = manager.batch.count
                    val args = StringBuilder()
                    for (i in 0..<manager.batch.names.size) {
                        totalSize += manager.batch.sizes[i]
                        if (i != 0) {
                            args.append(",")
                        }
                        args.append(manager.batch.names[i]).append(":").append(manager.batch.sizes[i])
                    }
                    fileList = args.toString()
                    fromExternal = manager.fromExternal
                    externalToInternal = manager.externalToInternal
                }
                "speed-test" -> {
                    apiCode = "000001"
                    mediaType = DataCategory.NONE
                    dataCount = 1L
                    manager as SpeedTestTask
                    totalSize = manager.fileSize
                    files.add(manager.dummyFile?.path ?: "")
                }
            }
            return 0
        }
    }
}
