/*
 * Receives a multipart HTTP upload of message backup files, saves each part under the mail backup
 * directory, then hands the saved files one at a time to the configured message application for
 * restore. handleApi runs parseMultipart to read each part's headers and saveStreamToFile to
 * stream its body, and records each saved path in pendingFiles. onSessionStart then sends one
 * restore request per file and blocks until restoreReceiver or the timeout runnable clears
 * awaitingResponse. Retryable failures go through retryRestore. Status, progress and error text
 * live in the ApiHandler base and are set through applyErrorCode, reportErrorFromException and
 * setProgressPercent.
 */
package app.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.backup.request.BackupRequests
import app.backup.request.DataCategory
import app.backup.request.ErrorMessages
import jp.norvemex.mb.datamigration.R
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.SocketException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.min
import app.progress.ProgressListener

/**
 * Receives message backup files from a multipart request body, stores them on disk and hands them
 * to the message application for restore. After all files have been received, the handler waits for
 * broadcasts reporting progress and completion.
 *
 * Two provider paths exist:
 *  - Plus Message ([isPrimaryProvider]): mapped to errorcode 9xx.
 *  - Legacy mail ([isSecondaryProvider]): mapped to errorcode 8xx.
 *
 * A restore that the application reports as failed with a retryable error code is requested again
 * after increasing delays.
 */
@Suppress("DEPRECATION")
class MessageRestoreHandler(context: Context) : ApiHandler(context) {

  /**
   * Set by updateCompatibility. It is passed as the flag argument of requestRestore2 and
   * cancelRestore2, and when false it forces the temp-file id to -1.
   */
  private var keepFiles: Boolean = false
  private var packageName: String = ""
  /**
   * Last error code read from a finish broadcast. It is reset to 0 before each request, and a
   * value of 4002 (primary provider) or 1101 (any other provider) triggers retryRestore.
   */
  private var responseErrorCode: Int = 0
  private var contentLength: Long = 0
  /**
   * Created on the main looper for each file in onSessionStart. While it is null, scheduleTimeout
   * does nothing because every use is null-safe.
   */
  private var timeoutHandler: Handler? = null
  /**
   * Set only by the timeout runnable. It makes restoreReceiver unregister itself and ignore any
   * later broadcast.
   */
  private var timedOut: Boolean = false
  /**
   * Handshake between the worker thread and the main looper. The worker thread sets it before a
   * request and polls it every second. The receiver or the timeout clears it to release the
   * worker.
   */
  private var awaitingResponse: Boolean = false
  /**
   * Last code given to applyErrorCode. onSessionStart stops before the next file when it is
   * non-zero.
   */
  private var errorCode: Int = 0

  /**
   * One-based position of the file in flight, and the numerator of the success percentage. For
   * example, with 3 pending files, success on the second gives 100*2/3 = 66.
   */
  private var processedCount: Int = 0

  /**
   * Prefix of every action and extra name the receiver matches. It is empty when no message
   * application is configured.
   */
  var appPackage: String = MigrationSettings.getMessageApplication(context) ?: ""
    private set
  private var backupLimit: Long = MigrationSettings.getMessageApplicationVersionCode(context)

  /**
   * Both provider flags are fixed at construction from the package and its version code. They
   * choose which extra names, error codes and retry code apply.
   */
  val isPrimaryProvider: Boolean =
    BackupRequests.isPlusMessageApp(appPackage, backupLimit)
  val isSecondaryProvider: Boolean =
    BackupRequests.isLegacyMail(appPackage, backupLimit)

  /**
   * Absolute paths of the saved backup files, in upload order. Requests are sent in this order,
   * and deleteBackupFiles removes these paths.
   */
  private val pendingFiles: ArrayList<String> = ArrayList()

  val handler: Handler?
    get() = timeoutHandler

  val responseErrorCodeValue: Int
    get() = responseErrorCode

  /**
   * Handles every reply from the message application. Each final outcome sets progress, notifies
   * the listener, unregisters the receiver, cancels the timer and clears awaitingResponse so that
   * onSessionStart can go on.
   */
  private val restoreReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      Logger.logDebug { "check application @ broadcast ${intent.action}" }
      if (timedOut) {
        Logger.logError { "Request creating backup message file is timed out" }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
        return
      }

      // Any broadcast, even a progress one, restarts the TIMEOUT_MS countdown, so the timeout only
      // fires after that long with no traffic.
      refreshTimeoutLog()
      when (intent.action) {
        "${appPackage}.action.RESPONSE_RCS_STATUS" -> {
          val processingStatus = intent.getIntExtra("${appPackage}.EXTRA_RCS_STATUS", -1)
          // Only status 2000 or 2001 counts as success. Any other value, including -1 when the
          // extra is missing, ends the whole restore with code 902.
          val success = processingStatus == 2000 || processingStatus == 2001
          if (!success) {
            Logger.logErrorWithTag(LOG_TAG) { "restore msg app error caused by plus message status:$processingStatus" }
            reportErrorWithMessages(902, BackupRequests.getResultString(context, processingStatus), BackupRequests.getResultMessage(context, processingStatus))
            setProgressPercent(-1L)
            setFinished(true)
            notifyListenerProgress(progressValue)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
            deleteBackupFiles()
            handler?.removeCallbacksAndMessages(null)
            awaitingResponse = false;
          }
        }
        "${appPackage}.action.RESPONSE_RESTORE" -> {
          // handleResponseIntent records the error code. A false result ends the restore with the
          // same teardown as a failed status.
          if (!handleResponseIntent(context, intent)) {
            setProgressPercent(-1L)
            setFinished(true)
            notifyListenerProgress(progressValue)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
            deleteBackupFiles()
            handler?.removeCallbacksAndMessages(null)
            awaitingResponse = false;
          }
        }
        "${appPackage}.action.FINISH_RESTORE" -> {
          val success: Boolean
          val errorMsg: String
          // The primary provider reads upper-case EXTRA_ names, while the secondary provider uses
          // the lower-case extra. prefix.
          if (isPrimaryProvider) {
            success = intent.getBooleanExtra("${appPackage}.EXTRA_RESPONSE_STATUS", false)
            setResponseErrorCode(intent.getIntExtra("${appPackage}.EXTRA_RESPONSE_ERROR_CODE", 0))
            errorMsg = intent.getStringExtra("${appPackage}.EXTRA_RESPONSE_ERROR_MSG") ?: ""
          } else if (isSecondaryProvider) {
            success = intent.getBooleanExtra("${appPackage}.extra.RESPONSE_STATUS", false)
            setResponseErrorCode(intent.getIntExtra("${appPackage}.extra.RESPONSE_ERROR_CODE", 0))
            errorMsg = intent.getStringExtra("${appPackage}.extra.RESPONSE_ERROR_MSG") ?: ""
          } else {
            success = false;
            errorMsg = ""
          }

          // A retryable failure (4002 for the primary provider, 1101 for the secondary) leaves
          // progress and the finished flag untouched, so that retryRestore can ask again. Any
          // other outcome is recorded now.
          if ((isPrimaryProvider && responseErrorCodeValue != 4002) || (isSecondaryProvider && responseErrorCodeValue != 1101) || success) {
            applyErrorCode(responseErrorCodeValue)
            setProgressPercent(if (success) {
              (100 * processedCount.toDouble() / pendingFiles.size).toLong()
            } else -1L);
            // The restore is finished at 100 (the last file succeeded) or at -1 (failure). For
            // example, 2 of 3 files done gives 66 and keeps the restore going.
            setFinished(progressValue >= 100L || progressValue < 0L)
          }
          Logger.logDebugWithTag(LOG_TAG) {
            "FINISH_RESTORE target:${pendingFiles[processedCount - 1]}\nisSuccess:$success" +
                "\nerrorCode:$responseErrorCodeValue\nerrorMsg:$errorMsg\nprogress:$progressValue\ncomplete:${isCompleted}"
          }
          notifyListenerProgress(progressValue)
          LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
          // Files are kept between requests and deleted only once the whole restore is complete.
          if (isCompleted) deleteBackupFiles()

          awaitingResponse = false;
          handler?.removeCallbacksAndMessages(null)
        }
        "${appPackage}.action.FINISH_RESTORE_VMSG" -> {
          // This variant has a single extra naming scheme, and 1101 is its only retryable code.
          val success = intent.getBooleanExtra("${appPackage}.extra.RESPONSE_STATUS", false)
          setResponseErrorCode(intent.getIntExtra("${appPackage}.extra.RESPONSE_ERROR_CODE", 0))
          val errorMsg = intent.getStringExtra("${appPackage}.extra.RESPONSE_ERROR_MSG")

          if (responseErrorCodeValue != 1101 || success) {
            applyErrorCode(responseErrorCodeValue)
            setProgressPercent(
              if (success) (100 * processedCount.toDouble() / pendingFiles.size).toLong() else -1L)
            setFinished(progressValue >= 100L || progressValue < 0L)
          }
          Logger.logDebugWithTag(LOG_TAG) {
            "FINISH_RESTORE_VMSG target:${pendingFiles[processedCount - 1]}\nisSuccess:$success" +
                "\nerrorCode:$responseErrorCodeValue\nerrorMsg:$errorMsg\nprogress:$progressValue\ncomplete:${isCompleted}"
          }
          notifyListenerProgress(progressValue)
          LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
          if (isCompleted) deleteBackupFiles()

          awaitingResponse = false;
          handler?.removeCallbacksAndMessages(null)
        }
        "${appPackage}.action.RESPONSE_CANCEL_RESTORE" -> handleResponseIntent(context, intent)
        "${appPackage}.action.NOTIFY_PROGRESS" -> {
          val request = intent.getStringExtra("${appPackage}.EXTRA_REQUEST_ACTION")
          val totalCount = intent.getLongExtra("${appPackage}.EXTRA_TOTAL_COUNT", 0)
          val totalDone = intent.getLongExtra("${appPackage}.EXTRA_TOTAL_DONE", 0)
          val thread = intent.getStringExtra("${appPackage}.EXTRA_THREAD")
          val threadTotalCount = intent.getLongExtra("${appPackage}.EXTRA_THREAD_TOTAL_COUNT", 0)
          val threadTotalDone = intent.getLongExtra("${appPackage}.EXTRA_THREAD_TOTAL_DONE", 0)

          // The application's running done count is forwarded as processed bytes.
          setProcessedBytes(totalDone)
          Logger.logDebug { "request:$request\ntotalCount:$totalCount\ntotalDone ${totalDone}\nthread:$thread\nthreadTotalCount:$threadTotalCount\nthreadTotalDone$threadTotalDone" }
        }
        "${appPackage}.action.NOTIFY_PROGRESS" -> { // never reached: same action as the branch above
          val totalCount = intent.getStringExtra("${appPackage}.extra.TOTAL_COUNT")
          val totalDone = intent.getStringExtra("${appPackage}.extra.TOTAL_DONE")
          Logger.logDebug { "Mail notify progress count:$totalCount done:$totalDone" }
        }
        "${appPackage}.action.RESPONSE_START_ACTIVITY" -> {
          // Forwards the application's request to open a screen, with all of its extras.
          val bundle = intent.extras
          if (bundle != null) {
            BackupRequests.startActivityFromExtras(context, bundle)
          } else Logger.logDebug { "${appPackage}.action.RESPONSE_START_ACTIVITY has no extras." }
        }
        "jp.norvemex.mb.datamigration.action.MAIL_FINISH_RESTORE" -> {
          // These action and extra names are fixed strings and are not prefixed by appPackage, so
          // they match regardless of the configured package.
          val success = intent.getBooleanExtra("jp.norvemex.mb.datamigration.extra.EXTRA_RESPONSE_STATUS", false)
          setResponseErrorCode(intent.getIntExtra("jp.norvemex.mb.datamigration.extra.EXTRA_ERROR_CODE", 0))
          val errorMsg = intent.getStringExtra("jp.norvemex.mb.datamigration.extra.EXTRA_ERROR_MSG")

          if (responseErrorCodeValue != 1101 || success) {
            applyErrorCode(responseErrorCodeValue)
            setProgressPercent(
              if (success) (100 * processedCount.toDouble() / pendingFiles.size).toLong() else -1L)
            setFinished(progressValue >= 100L || progressValue < 0L)
          }
          Logger.logDebugWithTag(LOG_TAG) {
            "FINISH_RESTORE target:${pendingFiles[processedCount - 1]}\nisSuccess:$success" +
                "\nerrorCode:$responseErrorCodeValue\nerrorMsg:$errorMsg\nprogress:$progressValue\ncomplete:${isCompleted}"
          }
          notifyListenerProgress(progressValue)
          LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
          if (isCompleted) deleteBackupFiles()

          awaitingResponse = false;
          handler?.removeCallbacksAndMessages(null)
        }
        "jp.norvemex.mb.datamigration.action.MAIL_CANCEL_RESTORE" -> handleResponseIntent(context, intent)
        "jp.norvemex.mb.datamigration.action.MAIL_NOTIFY_PROGRESS" -> {
          // This progress count arrives as an int extra, unlike the long extras above.
          val totalDone = intent.getIntExtra("jp.norvemex.mb.datamigration.extra.TOTAL_DONE", 0)
          setProcessedBytes(totalDone.toLong())
          Logger.logDebug { "Mail notify progress done:$totalDone" }
        }
      }
    }
  }

  init {
    // Marks this handler as the mail category for the base class.
    setApiType(DataCategory.MAIL)
  }

  /**
   * Picks 904, 803 or 1803 by provider. The error text carries the exception class, its message
   * and that code, and the localized text is looked up from the same code.
   */
  private fun reportErrorFromException(ex: Exception) {
    statusCode = when {
        isPrimaryProvider -> 904
        isSecondaryProvider -> 803
        else -> 1803
    }
    errorMessage = if (isPrimaryProvider) context.resources.getString(R.string.error_message_message_restore_loading) + "(${ex::class.java.simpleName}:${ex.message} errorCode:${statusCode})"
    else if (isSecondaryProvider) context.resources.getString(R.string.error_message_old_message_restore_loading) + "(${ex::class.java.simpleName}:${ex.message} errorCode:${statusCode})"
    else context.resources.getString(R.string.error_message_default_application_message_restore_loading) + "(${ex::class.java.simpleName}:${ex.message} errorCode:${statusCode})"
    localizedErrorMessage = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(statusCode))
  }

  private fun refreshTimeoutLog() {
    Logger.logDebugWithTag(LOG_TAG) { "update restoring backup file timer" }
    // Restarts the countdown at the full TIMEOUT_MS, which is 300000 ms or five minutes.
    scheduleTimeout(TIMEOUT_MS)
  }

  /**
   * Returns the file path when the whole part was written, or an empty string otherwise. The
   * part-written file is deleted on any failure, so callers treat an empty result as "nothing
   * saved".
   */
  private fun saveStreamToFile(session: IHTTPSession, contentLength: Long, target: File): String {
    var fileName = ""
    try {
      if (writeStreamToFile(session, contentLength, FileOutputStream(target))) {
        fileName = target.path
        Logger.logDebugWithTag(LOG_TAG) { "out data to $fileName [contentLength:$contentLength]" }
      } else {
        if (target.exists()) target.delete()
        Logger.logDebugWithTag(LOG_TAG) { "failed to out data to $fileName " }
      }
    } catch(ex: IOException) {
      reportErrorFromException(ex)
      Logger.logErrorWithTag(LOG_TAG) { "failed to load file : $ex" }
      if (target.exists()) target.delete()
    } catch(ex: Exception) {
      reportErrorFromException(ex)
      Logger.logErrorWithTag(LOG_TAG) { "failed to load file : $ex" }
      if (target.exists()) target.delete()
    }
    return fileName
  }

  private fun scheduleTimeout(delayMs: Long) {
    Logger.logDebugWithTag(LOG_TAG) { "set restoring backup file timer" }
    // Removing earlier callbacks keeps at most one pending timeout. Clearing timedOut re-arms the
    // receiver.
    timeoutHandler?.removeCallbacksAndMessages(null)
    timedOut = false
    // When the timer expires, it releases the waiting thread, records a provider-specific timeout
    // code, marks the restore finished at -1, and asks the application to cancel with a receiver
    // that ignores the reply.
    timeoutHandler?.postDelayed({
      Logger.logDebugWithTag(LOG_TAG) { "restoring backup file is timed out" }
      timedOut = true
      awaitingResponse = false
      applyErrorCode(when {
          isPrimaryProvider -> 901
          isSecondaryProvider -> 801
          // 1801 applies only when a package is configured and it equals the OEM message
          // application. 9901 covers everything else.
          appPackage.isNotEmpty() && appPackage == MigrationSettings.getOemMessageApplication(context) -> 1801
          else -> 9901
      })
      setProgressPercent(-1L)
      setFinished(true)
      notifyListenerProgress(progressValue)

      BackupRequests.cancelRestore2(context, keepFiles, object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {/* no-op */ }
      })

    }, delayMs)
  }

  /**
   * Keeps a name that resolves inside the mail directory. Any other name is reduced to its last
   * component inside that directory. For example, "../../x/a.vmg" becomes <mailDir>/a.vmg.
   */
  private fun resolveTargetFile(fileName: String): File {
    val baseDir = BackupRequests.getMailDirectory(context)
    // The trailing separator stops a sibling such as ".../mail2" from passing a prefix test for
    // ".../mail".
    val basePath = baseDir.canonicalFile.path + File.separator
    val candidate = File(fileName).canonicalFile
    return if (candidate.path.startsWith(basePath)) candidate
    else File(baseDir.path + File.separator + File(fileName).name)
  }

  /**
   * Group 2 is the parameter value without quotes, ending at a quote or semicolon. For example,
   * "multipart/form-data; boundary=abc" with BOUNDARY_PATTERN gives "abc". The default is returned
   * when the parameter is absent.
   */
  private fun extractParam(contentType: String, pattern: Pattern, defaultValue: String?): String? {
    val matcher: Matcher = pattern.matcher(contentType)
    return if (matcher.find()) matcher.group(2) else defaultValue
  }

  private fun handleResponseIntent(context: Context, intent: Intent): Boolean {
    // The package is read again from settings rather than from appPackage. A third branch handles
    // the OEM application with fixed extra names. Unknown providers return false.
    val packageName = MigrationSettings.getMessageApplication(context) ?: ""
    if (isPrimaryProvider) {
      val success = intent.getBooleanExtra("$packageName.EXTRA_RESPONSE_STATUS", false)
      applyErrorCode(intent.getIntExtra("$packageName.EXTRA_RESPONSE_ERROR_CODE", 0))
      Logger.logDebugWithTag(LOG_TAG) { "isSuccess:$success\nerrorCode:$statusCode\nerrorMsg:$errorMessage" }
      return success
    } else if (isSecondaryProvider) {
      val success = intent.getBooleanExtra("$packageName.extra.RESPONSE_STATUS", false)
      applyErrorCode(intent.getIntExtra("$packageName.extra.RESPONSE_ERROR_CODE", 0))
      Logger.logDebugWithTag(LOG_TAG) { "isSuccess:$success\nerrorCode:$statusCode\nerrorMsg:$errorMessage" }
      return success
    }
    else if (packageName.isNotEmpty() && packageName == MigrationSettings.getOemMessageApplication(context)){
      val success = intent.getBooleanExtra("jp.norvemex.mb.datamigration.extra.RESPONSE_STATUS", false)
      applyErrorCode(intent.getIntExtra("jp.norvemex.mb.datamigration.extra.ERROR_CODE", 0))
      Logger.logDebugWithTag(LOG_TAG) { "isSuccess:$success\nerrorCode:$statusCode\nerrorMsg:$errorMessage" }
      return success
    }
    return false
  }

  /**
   * Reads the stream one byte at a time up to the end of a part's header block and leaves the
   * stream at the start of the body. A boundary line starts a new map under "boundary". Later
   * lines are split on ';' and then on '=' or ':'. For example, `Content-Disposition: form-data;
   * filename="a.vmg"` stores "Content-Disposition" as "form-data" and "filename" as "a.vmg".
   */
  private fun parseMultipart(session: IHTTPSession, boundary: String, charset: Charset): HashMap<String, String>? {
    var headers: HashMap<String, String>? = null
    var running = true
    var bytesRead = 0
    val inputStream = session.inputStream
    val data = ByteArray(1); val line = ByteArray(DATA_BUFFER)
    var currentChar: Byte = 0; var charCount = 0
    while (running && bytesRead != -1) {
      try {
        if (isCancelled) {
          break
        }
        // bytesRead stays 0 until the first read, so the first pass only reads.
        if (bytesRead > 0) { // If head of loop, skip writing data.
          val b = data[0]

          // Header bytes are counted into the base class's bytes-read total.
          setBytesRead(currentBytes + bytesRead)
          // A line ends only on CR followed by LF. A lone CR is held in currentChar and never
          // stored in the line.
          if (b.toInt() == 0x0A && currentChar.toInt() == 0x0D) { // line end
            // An empty line, meaning CRLF directly after CRLF, ends the header block and leaves
            // the loop with the map filled so far.
            if (charCount == 0) running = false // header end
            else {
              val lineStr = String(line, 0, charCount, charset)
              if (lineStr.startsWith(boundary)) {
                headers = HashMap() // content start
                headers["boundary"] = lineStr
                // The closing boundary returns at once, with no header lines, which tells
                // handleApi that the upload is over.
                if (lineStr.endsWith("--")) return headers // content end
              } else {
                // A header line seen before any boundary line makes this call return null.
                // handleApi stops after two such results in a row.
                if (headers == null) return null
                for (param in lineStr.split(";")) {
                  val trimParam = param.trim { it <= ' ' }
                  val keyAndValue = trimParam.split("=").dropLastWhile { it.isEmpty() }
                  if (keyAndValue.size >= 2) {
                    headers[keyAndValue[0].trim { it <= ' ' }] = keyAndValue[1].replace("\"", "").trim { it <= ' ' }
                  } else {
                    val header = trimParam.split(":").dropLastWhile { it.isEmpty() }
                    if (header.size >= 2) headers[header[0].trim { it <= ' ' }] = header[1].trim { it <= ' ' }
                  }
                }
              }
            }
            currentChar = 0; charCount = 0
          } else {
            if (b.toInt() == 0x0D) currentChar = b
            else { line[charCount++] = b; currentChar = 0 }
          }
        }
        if (running) bytesRead = inputStream.read(data, 0, data.size)
      } catch (ex: SocketException) {
        // A dropped socket reports 502 rather than the provider-specific code used for other read
        // errors.
        statusCode = 502
        errorMessage = context.resources.getString(2131755207) + "(${ex::class.java.simpleName}:${ex.message} errorCode:${statusCode})"
        localizedErrorMessage = ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(statusCode))
        Logger.logErrorWithTag(LOG_TAG) { "failed to load file : $ex" }
        running = false
      } catch (ex: IOException) {
        reportErrorFromException(ex)
        Logger.logErrorWithTag(LOG_TAG) { "failed to load file : $ex" }
        running = false
      } catch (ex: Exception) {
        reportErrorFromException(ex)
        Logger.logErrorWithTag(LOG_TAG) { "failed to load file : $ex" }
        running = false
      }
    }
    Logger.logDebugWithTag(LOG_TAG) { "parse header result : ${headers?.toString() ?: "null"}" }
    // Once cancelled, the result is null even if headers were parsed.
    if (isCancelled) return null
    return headers
  }

  /**
   * Copies exactly contentLength bytes of the current part in chunks of at most DATA_BUFFER. Each
   * pass first writes the chunk read on the previous pass. For example, with 10 bytes, pass 1
   * writes 0 bytes and reads 10, and pass 2 writes those 10 and reads 0, after which totalRead
   * equals contentLength.
   */
  private fun writeStreamToFile(session: IHTTPSession, contentLength: Long, fileOut: OutputStream): Boolean {
    val inStream = session.inputStream;
    var success = true
    val dataBuffer = ByteArray(DATA_BUFFER); var bytesRead = 0; var totalRead = 0L
    var counter = 0
    try {
      try {
        // A contentLength of 0 skips the loop, so the percentage below never divides by zero.
        while (totalRead < contentLength && bytesRead != -1 && !isCancelled) {
          counter++
          totalRead += bytesRead
          fileOut.write(dataBuffer, 0, bytesRead)
          if (counter % 100 == 0) fileOut.flush()
          // Above Int.MAX_VALUE remaining bytes the full buffer is requested, which avoids
          // overflowing toInt().
          bytesRead = inStream.read(dataBuffer, 0, (if (contentLength - totalRead > Int.MAX_VALUE) DATA_BUFFER
                else min((contentLength - totalRead).toInt(), DATA_BUFFER)))
          notifyProgress((100 * totalRead) / contentLength, totalRead, contentLength)
        }
      } catch (ex: Exception) {
        reportErrorFromException(ex)
        Logger.logErrorWithTag(LOG_TAG) { "failed to load file : $ex" }
        // Consume the rest of this part without writing it.
        while (totalRead < contentLength && bytesRead != -1 && !isCancelled) {
          bytesRead = inStream.read(dataBuffer, 0, (if (contentLength - totalRead > Int.MAX_VALUE) DATA_BUFFER
                else min((contentLength - totalRead).toInt(), DATA_BUFFER)))
          totalRead += bytesRead
        }
        success = false
      }
    } finally {
      try {
        fileOut.flush();
        fileOut.close()
      } catch (ex: Exception) { ex.printStackTrace(); success = false }
      Logger.logDebugWithTag(LOG_TAG) { "out data to $success [read:$totalRead/contentLength:$contentLength]" }
      // Only a file whose bytes were all read and written clears the error.
      if (success && totalRead == contentLength) {
        statusCode = 0
        errorMessage = ""
        localizedErrorMessage = ""
      } else {
        success = false
      }
    }
    // A cancelled upload always reports failure, even after all bytes were written.
    return if (isCancelled) false else success;
  }

  private fun deleteBackupFiles() {
    Logger.logDebugWithTag(LOG_TAG) { "delete backup file:${pendingFiles} keepFiles:${MigrationSettings.isFilesKept(context)}" }

    // When settings keep files, nothing is deleted, including the shared temp backup file.
    if (!MigrationSettings.isFilesKept(context)) {
      pendingFiles.forEach {
        val file = File(it)
        if (file.exists()) file.delete()
      }
      val restoreFile = BackupRequests.getBackupTempFile(context)
      if (restoreFile.exists()) restoreFile.delete()
    }
  }

  private fun retryRestore(context: Context, requestFrom: String, requestTo: Boolean, receiver: BroadcastReceiver, counter: Int, category: Int) {
    // Attempts 0 to 4 wait 10, 30, 60, 90 and 120 seconds in turn. The call made with counter 5
    // gives up, records the last response code, finishes at -1 and deletes the files.
    if (counter > 4) {
      applyErrorCode(responseErrorCode)
      setProgressPercent(-1L)
      setFinished(true)
      notifyListenerProgress(progressValue)
      deleteBackupFiles()
      awaitingResponse = false;
      return
    }
    awaitingResponse = true;
    // Blocks the calling worker thread. The receiver and the timer run on the main looper.
    Thread.sleep(TIMEOUT_INTERVAL[counter])
    refreshTimeoutLog()

    Logger.logDebugWithTag(LOG_TAG) { "Retry requestRestore(): counter=$counter" }
    BackupRequests.requestRestore2(context, requestFrom, requestTo, receiver, category)
    while (awaitingResponse) Thread.sleep(1000)
    // Recurses with a higher counter only while the reply is still the retryable code. Any other
    // reply ends the chain, with its result already recorded by the receiver.
    if ((isPrimaryProvider && responseErrorCode == 4002) || (!isPrimaryProvider && responseErrorCode == 1101)) retryRestore(context, requestFrom, requestTo, receiver, counter + 1, category)
  }

  /**
   * Maps an API error code to the status code and UI strings.
   */
  fun applyErrorCode(errorCode: Int) {
    // Status and both messages come from BackupRequests lookups. Code 0 counts as success and
    // skips reportError. The stored code makes onSessionStart stop before the next file.
    this.errorCode = errorCode
    statusCode = BackupRequests.mapErrorCode(context, errorCode, false)
    errorMessage = BackupRequests.getErrorString(context, errorCode)
    localizedErrorMessage = BackupRequests.getErrorMessage(context, errorCode)
    if (errorCode != 0) reportError(statusCode)
    Logger.logDebugWithTag(LOG_TAG) { "Message API result:$errorCode, Error code:$statusCode" }
  }

  /**
   * Read by updateCompatibility. While it is empty, that method sets keepFiles to true.
   */
  fun setPackageName(packageName: String) { this.packageName = packageName }
  fun setResponseErrorCode(errorCode: Int) { this.responseErrorCode = errorCode }

  override fun cancel() {
    super.cancel()
  }

  override fun applyError(status: Response.Status, statusCode: Int) {
    super.applyError(status, statusCode)
    // Re-derives the has-file flag from pendingFiles after the base class applies the error.
    setHasFile(pendingFiles.isNotEmpty())
  }

  fun addFile(name: String) {
    pendingFiles.add(name)
    setHasFile(pendingFiles.isNotEmpty())
  }

  fun updateCompatibility() {
    // keepFiles is true on the KIDS or NFP platform, when the configured message application is
    // the OEM one, or when packageName is neither of the two listed packages.
    keepFiles = platform == "KIDS" || platform == "NFP" || "sp" == "nfp"
        || (MigrationSettings.getMessageApplication(context) == MigrationSettings.getOemMessageApplication(context))
        || !(packageName == "jp.norvemex.mb.mail" || packageName == "jp.norvemex.mb.plusmessage")
  }

  /**
   * Must run off the main thread. It sleeps and polls while the receiver and the timeout, both on
   * the main looper, decide each outcome.
   */
  override fun onSessionStart() {
    // With no files saved, it reports failure at -1 and cleans up at once.
    if (!isFileAvailable) {
      notifyListenerProgress(-1L)
      deleteBackupFiles()
      return
    }
    pendingFiles.forEach { pendingFile ->
      if (errorCode != 0) {
        notifyListenerProgress(-1L)
        deleteBackupFiles()
        return
      }
      processedCount++

      timeoutHandler = Handler(context.mainLooper)
      refreshTimeoutLog()

      // When keepFiles is set, the three fixed temp names map to ids 0, 1 and 2. Any other name,
      // or keepFiles false, gives -1. The id is passed to requestRestore2 as the category.
      val tempFileId =
        if (!keepFiles) -1 else when (File(pendingFile).name) {
          "MsgAppTempReceivedFile.vmg" -> 0
          "MsgAppTempSentFile.vmg" -> 1
          "MsgAppTempDraftFile.vmg" -> 2
          else -> -1
        }

      responseErrorCode = 0
      // The request is sent one second after awaitingResponse is raised. The loop below then polls
      // once per second until the receiver or the timeout clears it.
      awaitingResponse = true; Thread.sleep(1000); BackupRequests.requestRestore2(context, pendingFile, keepFiles, restoreReceiver, tempFileId);
      while (awaitingResponse) Thread.sleep(1000)

      if ((isPrimaryProvider && responseErrorCode == 4002) || (!isPrimaryProvider && responseErrorCode == 1101)) {
        retryRestore(context, pendingFile, keepFiles, restoreReceiver, 0, tempFileId)
      }
      // Waits REQUEST_INTERVAL between files unless the restore has already finished.
      if (!isCompleted) Thread.sleep(REQUEST_INTERVAL)
    }
  }

  /**
   * Saves each multipart part that has both Content-Length and filename, in order, until the
   * closing boundary, two null header results in a row, or cancellation. It then sets the has-file
   * flag and lets the base class build the response.
   */
  override fun handleApi(session: IHTTPSession, listener: ProgressListener): Response {
    attachListener(listener)
    updateCompatibility()

    val headers = session.headers ?: HashMap()

    contentLength = (headers["content-length"] ?: "0").toLong()
    try {
      val contentType = headers["content-type"] ?: ""
      // Without a charset parameter UTF-8 is used. An unknown charset name throws, and the outer
      // catch reports it.
      val charset: Charset = Charset.forName(extractParam(contentType, CHARSET_PATTERN, "UTF-8")!!)
      val boundary = extractParam(contentType, BOUNDARY_PATTERN, null)

      if (!boundary.isNullOrEmpty()) {
        Arrays.fill(ByteArray(DATA_BUFFER), 0.toByte())
        var running = true
        var errorCount = 0;
        while (running) {
          val newHeaders = parseMultipart(session, boundary, charset)
          // A single null result is tolerated. A second null in a row stops reading, and any
          // parsed part resets the count.
          if (newHeaders == null) { if (++errorCount > 1) running = false; }
          else {
            errorCount = 0
            if (!TextUtils.isEmpty(newHeaders["Content-Length"]) && !TextUtils.isEmpty(newHeaders["filename"])) {
              Logger.logDebugWithTag(LOG_TAG) { "get file and write to ${newHeaders["filename"]}" }
              // The filename arrives with '=' encoded as %3D.
              val fileName = (newHeaders["filename"] ?: "").replace("%3D", "=")

              // For the primary provider only the last name component is kept, always inside the
              // mail directory. Other providers go through the canonical-path check.
              val targetFile = if (isPrimaryProvider) {
                File(BackupRequests.getMailDirectory(context).path + File.separator + File(fileName).name)
              } else resolveTargetFile(fileName)

              val savedFileName =
                  saveStreamToFile(session, newHeaders["Content-Length"]?.toLong() ?: 0, targetFile)

              if (!TextUtils.isEmpty(savedFileName)) {
                // Track each file that needs to be handed off to the provider for restore.
                pendingFiles.add(savedFileName)
              } else if (isCancelled) {
                if (targetFile.exists()) targetFile.delete()
              }
            } else if (!TextUtils.isEmpty(newHeaders["boundary"])
              && newHeaders["boundary"]!!.endsWith("--")) {
              running = false
              Logger.logDebugWithTag(LOG_TAG) { "end of reading with boundary suffix --" }
            }
          }
          // Cancellation stops the loop with code 9902 after the current part.
          if (isCancelled) {
            running = false
            reportError(9902)
          }
        }
      }
    } catch(ex: Exception) {
      reportErrorFromException(ex)
      Logger.logErrorWithTag(LOG_TAG) { "failed to load file : $ex" }
    }
    // The has-file flag decides whether onSessionStart has anything to restore.
    setHasFile(!isCancelled && pendingFiles.size > 0);
    return super.handleApi(session, listener)
  }

  companion object {
    private val LOG_TAG = MessageRestoreHandler::class.java.simpleName
    /**
     * Group 1 captures the parameter name and group 2 its value. Matching ignores case, and
     * extractParam returns group 2.
     */
    private val CHARSET_PATTERN: Pattern = Pattern.compile(
          "[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?", Pattern.CASE_INSENSITIVE)
    private val BOUNDARY_PATTERN: Pattern = Pattern.compile(
          "[ |\t]*(boundary)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?", Pattern.CASE_INSENSITIVE)
    /**
     * Delays in milliseconds before retry attempts 0 to 4, indexed by the retry counter.
     */
    private val TIMEOUT_INTERVAL = longArrayOf(10000L, 30000L, 60000L, 90000L, 120000L)
    /**
     * Five minutes without any broadcast or timer refresh counts as a timeout.
     */
    private const val TIMEOUT_MS = 300000L
    /**
     * Five-second pause between consecutive file restore requests.
     */
    private const val REQUEST_INTERVAL = 5000L
    /**
     * 512 KiB. It is both the body chunk size and the header line buffer.
     */
    private const val DATA_BUFFER = 524288
  }
}
