/*
 * Imports a calendar file uploaded over the local HTTP server. handleApi stores the body at a
 * fixed .ics path through handleUploadRequest. Once onAccountChecked gets an account, startLoading
 * hands that path to a CalendarIcsLoader, which reports back through the single parserListener.
 * The listener turns byte counts into a percent, sets the finished state, fills status and error
 * text from ERROR_MAP, and pushes progress to the listener. Both the success path and the error
 * path call cleanup, which removes the .ics file unless the settings say to keep files.
 */
package app.api;

import app.backup.request.CompletionCallback;
import app.backup.request.DataCategory;
import app.backup.request.ErrorMessages;
import app.calendar.export.CalendarIcsLoader;
import app.progress.ProgressListener;
import app.util.Logger;
import app.util.MigrationSettings;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import jp.norvemex.mb.datamigration.R;
import org.json.JSONException;

public final class CalendarIcsResponse extends ApiHandler {
   public static final Companion COMPANION = new Companion(null);
   /**
    * Maps the import codes 1111 to 1118, plus 1199, to string resources. A code missing here still
    * sets the status code and fails the job, but leaves the error messages as they were.
    */
   private static final Map<Integer, Integer> ERROR_MAP;
   private static final String TAG = CalendarIcsResponse.class.getSimpleName();
   /**
    * A new loader is created on each startLoading call and kept so that cancel can reach it. It is
    * null until the first load.
    */
   private CalendarIcsLoader calendarLoader;
   /**
    * The fixed path is the app's files directory plus calendar.ics. The upload in handleApi, the
    * loader, the hasFile checks and deleteIcsFile all use it.
    */
   private String filePath;
   /**
    * Built once in the constructor and handed to every loader, so all progress, completion and
    * error events for this handler go through this one callback.
    */
   private final CompletionCallback parserListener;

   // Error codes mapped to their string resources.
   static {
      ERROR_MAP = MapsKt.mapOf(TuplesKt.to(1111, R.string.calendar_import_no_account_action), TuplesKt.to(1112, R.string.calendar_import_file_open_action), TuplesKt.to(1113, R.string.calendar_import_no_data_action), TuplesKt.to(1114, R.string.calendar_import_decode_action), TuplesKt.to(1115, R.string.calendar_import_db_delete_calendar_action), TuplesKt.to(1116, R.string.calendar_import_db_insert_calendar_action), TuplesKt.to(1117, R.string.calendar_import_db_delete_event_action), TuplesKt.to(1118, R.string.calendar_import_db_insert_event_action), TuplesKt.to(1199, R.string.calendar_import_unknown_action));
   }

   public CalendarIcsResponse(Context context) {
      super(context);
      Intrinsics.checkNotNullParameter(context, "context");
      this.filePath = context.getFilesDir().getPath() + File.separator + "calendar.ics";
      this.parserListener = new CompletionCallback() {
         // Runs on the main looper half a second after a successful finish and pushes the final
         // progress value to the listener.
         private static final void refreshProgress(CalendarIcsResponse response) {
            Intrinsics.checkNotNullParameter(response, "this$0");
            response.notifyListenerProgress(response.getProgressValue());
         }

         @Override
         public void onCompleted(boolean success, long count) {
            // Fewer processed bytes than the total means the loader stopped early, so it counts as
            // unknown failure 1199. For example, 900 of 1000 bytes fails and 1000 of 1000
            // succeeds.
            if (CalendarIcsResponse.this.getProcessedBytes() < CalendarIcsResponse.this.getTotalBytes()) {
               this.onStateChanged(1199);
            } else {
               Logger.LoggerCompanion logger = Logger.companion;
               String tag = CalendarIcsResponse.TAG;
               Intrinsics.checkNotNullExpressionValue(tag, "TAG");
               logger.logDebugWithTag(tag, IcsParsingCompletedMessage.INSTANCE);
               // Marks the job finished and deletes the file before setting 100. The listener
               // hears that 100 only through the delayed post below.
               CalendarIcsResponse.this.setFinished(true);
               CalendarIcsResponse.cleanup(CalendarIcsResponse.this);
               CalendarIcsResponse.this.setProgressPercent(100L);
               Handler handler = new Handler(context.getMainLooper());
               handler.postDelayed(() -> refreshProgress(CalendarIcsResponse.this), 500L);
            }

         }

         @Override
         public void onProgress(long processed) {
            CalendarIcsResponse.this.setProcessedBytes(processed);
            long percent;
            if (CalendarIcsResponse.this.getTotalBytes() > 0L) {
               // Whole percent with integer division: 512 of 2048 bytes gives 25, and 2047 of 2048
               // gives 99. A total of zero gives 0, so there is no division by zero.
               percent = processed * 100L / CalendarIcsResponse.this.getTotalBytes();
            } else {
               percent = 0L;
            }

            CalendarIcsResponse.this.setProgressPercent(percent);
            Logger.LoggerCompanion logger = Logger.companion;
            String tag = CalendarIcsResponse.TAG;
            Intrinsics.checkNotNullExpressionValue(tag, "TAG");
            logger.logDebugWithTag(tag, new IcsParsingProgressMessage(processed, CalendarIcsResponse.this));
            // Hold at 99% until parsing is completed.
            if (CalendarIcsResponse.this.getProgressValue() == 100L && !CalendarIcsResponse.this.isCompleted()) {
               CalendarIcsResponse.this.setProgressPercent(99L);
            }

            CalendarIcsResponse.this.notifyListenerProgress(CalendarIcsResponse.this.getProgressValue());
         }

         @Override
         public void onStateChanged(int errorCode) {
            Logger.LoggerCompanion logger = Logger.companion;
            String tag = CalendarIcsResponse.TAG;
            Intrinsics.checkNotNullExpressionValue(tag, "TAG");
            logger.logDebugWithTag(tag, new IcsParsingErrorMessage(errorCode));
            CalendarIcsResponse.this.setStatusCode(errorCode);
            if (CalendarIcsResponse.ERROR_MAP.containsKey(errorCode)) {
               Resources resources = context.getResources();
               // The lookup cannot be null because containsKey passed. The same code is also
               // turned into a localized message through ErrorMessages, which falls back to its
               // default.
               Integer resId = CalendarIcsResponse.ERROR_MAP.get(errorCode);
               Intrinsics.checkNotNull(resId);
               String message = resources.getString(resId);
               Intrinsics.checkNotNullExpressionValue(message, "context.resources.getString(errorMap[errorCode]!!)");
               CalendarIcsResponse.this.setErrorMessage(message);
               CalendarIcsResponse.this.setLocalizedErrorMessage(ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(errorCode)));
            }

            // A progress of -1 is the failure signal. It is stored and sent to the listener, then
            // reportError follows, all after the file is deleted.
            CalendarIcsResponse.this.setProgressPercent(-1L);
            CalendarIcsResponse.this.setFinished(true);
            CalendarIcsResponse.cleanup(CalendarIcsResponse.this);
            CalendarIcsResponse.this.notifyListenerProgress(-1L);
            CalendarIcsResponse.this.reportError(errorCode);
         }
      };
      this.setApiType(DataCategory.CALENDAR);
   }

   public static final void cleanup(CalendarIcsResponse response) {
      response.deleteIcsFile();
   }

   private final void deleteIcsFile() {
      File file = new File(this.filePath);
      if (file.exists()) {
         // The file stays on disk when the migration settings say to keep files. Otherwise it is
         // deleted, and a failed delete goes unnoticed.
         if (!MigrationSettings.companion.isFilesKept(this.getContext())) {
            file.delete();
         }
      }

   }

   private final void startLoading(boolean flag, Account account) {
      this.calendarLoader = new CalendarIcsLoader(this.getContext(), this.parserListener);
      CalendarIcsLoader loader = this.calendarLoader;
      if (loader != null) {
         // When prepare returns false, nothing starts and this method reports nothing itself.
         if (loader.prepare(this.filePath, account, flag)) {
            loader = this.calendarLoader;
            if (loader != null) {
               loader.start();
               return;
            }
         }
      }

   }

   @Override
   public void onAccountChecked(boolean flag, Account account) {
      // Without an account the import cannot run, so code 1111 goes straight through the failure
      // path, which deletes the file and reports the error.
      if (account != null) {
         this.startLoading(flag, account);
      } else {
         this.parserListener.onStateChanged(1111);
      }

   }

   @Override
   public void cancel() {
      // Does nothing before the first startLoading, because no loader exists yet.
      CalendarIcsLoader loader = this.calendarLoader;
      if (loader != null) {
         loader.cancel();
      }

   }

   @Override
   public void applyError(NanoHTTPD.Response.Status responseCode, int code) {
      Intrinsics.checkNotNullParameter(responseCode, "responseCode");
      super.applyError(responseCode, code);
      // After the base error handling, hasFile records whether the upload is still at filePath.
      this.setHasFile((new File(this.filePath)).exists());
   }

   public final String getFilePath() {
      return this.filePath;
   }

   @Override
   public NanoHTTPD.Response handleApi(NanoHTTPD.IHTTPSession session, ProgressListener listener) throws InterruptedException, JSONException {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(listener, "listener");
      super.handleApi(session, listener);
      File file = new File(this.filePath);
      // handleUploadRequest is given the fixed file. hasFile then records whether a file now
      // exists there for the import that follows.
      NanoHTTPD.Response response = this.handleUploadRequest(session, file);
      this.setHasFile(file.exists());
      return response;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
