/*
 * Imports a contacts file uploaded over the local HTTP server. handleApi stores the body at a
 * fixed .vcf path. onAccountChecked then calls startLoading, which opens the file with a
 * ContactsImporter and imports it, and the importer reports back through parserListener. The
 * listener converts byte counts into a percent. On completion or error it sets the finished state,
 * deletes the file through cleanup and notifies the listener. A private flag in the listener makes
 * the first error final, so any completion or error callback after it is ignored.
 */
package app.api;

import app.backup.request.CompletionCallback;
import app.backup.request.DataCategory;
import app.backup.request.ErrorMessages;
import app.progress.ProgressListener;
import app.util.Logger;
import app.util.MigrationSettings;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import contacts.ContactsHelper;
import contacts.ContactsImporter;
import contacts.VCardImporter;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import jp.norvemex.mb.datamigration.R;
import org.json.JSONException;

public final class ContactsVcfResponse extends ApiHandler {
   public static final Companion COMPANION = new Companion(null);
   /**
    * Codes 711 to 716 and 799 map to string resources. Any other code skips the message fields but
    * still ends the job.
    */
   private static final Map<Integer, Integer> ERROR_MAP;
   private static final String TAG = ContactsVcfResponse.class.getSimpleName();
   /**
    * Holds the importer from the latest startLoading so that cancel can call finish on it. It is
    * null before that.
    */
   private VCardImporter contactsLoader;
   /**
    * A fixed path under the app's files directory ending in contacts.vcf. The upload, the import,
    * the hasFile checks and the deletion all use it.
    */
   private String filePath;
   private final CompletionCallback parserListener;

   // Error codes mapped to their string resources.
   static {
      ERROR_MAP = MapsKt.mapOf(TuplesKt.to(711, R.string.contact_import_no_account_action), TuplesKt.to(712, R.string.contact_import_get_account_action), TuplesKt.to(713, R.string.contact_import_file_open_action), TuplesKt.to(714, R.string.contact_import_decode_action), TuplesKt.to(715, R.string.contact_import_db_delete_action), TuplesKt.to(716, R.string.contact_import_db_insert_action), TuplesKt.to(799, R.string.contact_import_unknown_action));
   }

   public ContactsVcfResponse(Context context) {
      super(context);
      Intrinsics.checkNotNullParameter(context, "context");
      this.filePath = context.getFilesDir().getPath() + File.separator + "contacts.vcf";
      this.parserListener = new CompletionCallback() {
         // Set only by the first onStateChanged. Once it is true, onCompleted and onStateChanged
         // both return at once, so an import error is reported at most once. A successful
         // completion does not set it.
         private boolean finished;

         private static final void refreshProgress(ContactsVcfResponse response) {
            Intrinsics.checkNotNullParameter(response, "this$0");
            response.notifyListenerProgress(response.getProgressValue());
         }

         @Override
         public void onCompleted(boolean success, long count) {
            // Ignores a completion that arrives after an error has already been reported.
            if (!this.finished) {
               // Stopping short of the total bytes counts as unknown failure 799, for example 300
               // of 400 bytes. Reaching the total, as with 400 of 400, is success.
               if (ContactsVcfResponse.this.getProcessedBytes() < ContactsVcfResponse.this.getTotalBytes()) {
                  this.onStateChanged(799);
               } else {
                  Logger.LoggerCompanion logger = Logger.companion;
                  String tag = ContactsVcfResponse.TAG;
                  Intrinsics.checkNotNullExpressionValue(tag, "TAG");
                  logger.logDebugWithTag(tag, VcfParsingCompletedMessage.INSTANCE);
                  ContactsVcfResponse.this.setFinished(true);
                  ContactsVcfResponse.cleanup(ContactsVcfResponse.this);
                  ContactsVcfResponse.this.setProgressPercent(100L);
                  Handler handler = new Handler(context.getMainLooper());
                  // The 100 set above reaches the listener only through this post, which runs on
                  // the main looper after 500 ms.
                  handler.postDelayed(() -> refreshProgress(ContactsVcfResponse.this), 500L);
               }

            }
         }

         @Override
         public void onProgress(long processed) {
            ContactsVcfResponse.this.setProcessedBytes(processed);
            long percent;
            if (ContactsVcfResponse.this.getTotalBytes() > 0L) {
               // Integer percent of totalBytes: 1 of 3 bytes gives 33, and 3 of 3 gives 100 before
               // the hold below. A total of 0 yields 0 without dividing.
               percent = processed * 100L / ContactsVcfResponse.this.getTotalBytes();
            } else {
               percent = 0L;
            }

            ContactsVcfResponse.this.setProgressPercent(percent);
            Logger.LoggerCompanion logger = Logger.companion;
            String tag = ContactsVcfResponse.TAG;
            Intrinsics.checkNotNullExpressionValue(tag, "TAG");
            logger.logDebugWithTag(tag, new VcfParsingProgressMessage(processed, ContactsVcfResponse.this));
            // Hold at 99% until parsing is completed.
            if (ContactsVcfResponse.this.getProgressValue() == 100L && !ContactsVcfResponse.this.isCompleted()) {
               ContactsVcfResponse.this.setProgressPercent(99L);
            }

            ContactsVcfResponse.this.notifyListenerProgress(ContactsVcfResponse.this.getProgressValue());
         }

         @Override
         public void onStateChanged(int errorCode) {
            if (!this.finished) {
               Logger.LoggerCompanion logger = Logger.companion;
               String tag = ContactsVcfResponse.TAG;
               Intrinsics.checkNotNullExpressionValue(tag, "TAG");
               logger.logDebugWithTag(tag, new VcfParsingErrorMessage(errorCode));
               // Set before any side effect, so that any later call is dropped. One example is a
               // 799 from the catch in startLoading after the importer has already reported an
               // error.
               this.finished = true;
               ContactsVcfResponse.this.setStatusCode(errorCode);
               if (ContactsVcfResponse.ERROR_MAP.containsKey(errorCode)) {
                  Resources resources = context.getResources();
                  // Cannot be null because containsKey passed. The code is also passed through
                  // ErrorMessages for a localized text, with its default as fallback.
                  Integer resId = ContactsVcfResponse.ERROR_MAP.get(errorCode);
                  Intrinsics.checkNotNull(resId);
                  String message = resources.getString(resId);
                  Intrinsics.checkNotNullExpressionValue(message, "context.resources.getString(errorMap[errorCode]!!)");
                  ContactsVcfResponse.this.setErrorMessage(message);
                  ContactsVcfResponse.this.setLocalizedErrorMessage(ErrorMessages.getMessageForErrorOrDefault(context, ErrorMessages.fromCode(errorCode)));
               }

               // -1 is the failure progress value. The job is marked finished and the file removed
               // before the listener and reportError hear of it.
               ContactsVcfResponse.this.setProgressPercent(-1L);
               ContactsVcfResponse.this.setFinished(true);
               ContactsVcfResponse.cleanup(ContactsVcfResponse.this);
               ContactsVcfResponse.this.notifyListenerProgress(-1L);
               ContactsVcfResponse.this.reportError(errorCode);
            }
         }
      };
      this.setApiType(DataCategory.CONTACT);
   }

   public static final void cleanup(ContactsVcfResponse response) {
      response.deleteVcfFile();
   }

   private final void deleteVcfFile() {
      File file = new File(this.filePath);
      if (file.exists()) {
         // A kept-files setting leaves the upload in place. Otherwise the file is deleted, and a
         // delete that fails goes unnoticed.
         if (!MigrationSettings.companion.isFilesKept(this.getContext())) {
            file.delete();
         }
      }

   }

   private final void startLoading(boolean flag, Account account) {
      // A new importer is built on each call, bound to this account, to the shared callback and to
      // the helper's content resolver.
      VCardImporter importer = new ContactsImporter(this.getContext(), account, this.parserListener, ContactsHelper.companion.getContentResolver());
      this.contactsLoader = importer;

      try {
         Intrinsics.checkNotNull(importer);
         // open and importFile run in sequence. An exception from either one is logged and turned
         // into failure 799, which the finished flag drops if an error was already reported.
         importer.open(this.filePath, account, flag);
         VCardImporter loader = this.contactsLoader;
         Intrinsics.checkNotNull(loader);
         loader.importFile();
      } catch (Exception e) {
         Logger.LoggerCompanion logger = Logger.companion;
         String tag = TAG;
         Intrinsics.checkNotNullExpressionValue(tag, "TAG");
         logger.logErrorWithThrowable(tag, e, VcfParseFailedLogMessage.INSTANCE);
         this.parserListener.onStateChanged(799);
      }
   }

   @Override
   public void onAccountChecked(boolean flag, Account account) {
      // Code 711 is reported only when the literal check and a null account both hold. Otherwise
      // startLoading receives the account as it is, null included.
      if (Intrinsics.areEqual("sp", "nfp") && account == null) {
         this.parserListener.onStateChanged(711);
      } else {
         this.startLoading(flag, account);
      }

   }

   @Override
   public void cancel() {
      VCardImporter loader = this.contactsLoader;
      // Before startLoading there is nothing to stop, so this does nothing. Otherwise the
      // importer's finish is called.
      if (loader != null) {
         loader.finish();
      }

   }

   @Override
   public void applyError(NanoHTTPD.Response.Status responseCode, int code) {
      Intrinsics.checkNotNullParameter(responseCode, "responseCode");
      super.applyError(responseCode, code);
      // After the base error handling, records whether the upload is still on disk.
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
      // The upload handling is given the fixed .vcf file. hasFile then records whether a file
      // exists there.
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
