/*
 * Answers a request by reading its body, listing launchable apps and reporting on the device's
 * message application. handleApi first copies content-length and content-type from the headers.
 * acceptsInput needs both to read exactly that many bytes, in the declared charset, into
 * parsedBody. createResponse drains the body that way and gathers the package names of launcher
 * activities. It then refreshes the message app info and, for a plus-message app, requests the RCS
 * status by broadcast and polls for the reply. The result is returned as JSON with the app list
 * and the mail fields.
 */
package app.api;

import app.backup.request.BackupRequests;
import app.progress.ProgressListener;
import app.util.DeviceStateChecker;
import app.util.Logger;
import app.util.MigrationSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseExchangeAppsManager extends ApiHandler {
   public static final Companion COMPANION = new Companion(null);
   /**
    * Case-insensitive (flag 2). Group 2 captures the value after charset=, with optional quotes,
    * stopping at a quote or semicolon. For example, text/plain; charset="Shift_JIS" yields
    * Shift_JIS.
    */
   private static final Pattern CHARSET_PATTERN = Pattern.compile("[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?", 2);
   /**
    * Declared body size from the content-length header, 0 when the header is missing. acceptsInput
    * reads no more than this.
    */
   private int contentLength;
   private String contentType = "";
   /**
    * Null until the RCS broadcast arrives. createResponse polls this field and sends -1 while it
    * is still null.
    */
   private Integer mailStatus;
   /**
    * The decoded request body from the last acceptsInput, empty until then. It feeds the debug log
    * and the result of acceptsInput.
    */
   private String parsedBody = "";

   public ResponseExchangeAppsManager(Context context) {
      super(context);
      Intrinsics.checkNotNullParameter(context, "context");
   }

   public static final int getContentLength(ResponseExchangeAppsManager manager) {
      return manager.contentLength;
   }

   /**
    * Returns group 2 of the first match, or defaultCharset when nothing matches.
    */
   private final String findCharset(String text, Pattern pattern, String defaultCharset) {
      Matcher matcher = pattern.matcher(text);
      String charsetName = defaultCharset;
      if (matcher.find()) {
         charsetName = matcher.group(2);
      }

      return charsetName;
   }

   @Override
   public boolean acceptsInput(InputStream inputStream) {
      Intrinsics.checkNotNullParameter(inputStream, "inputStream");
      boolean contentTypeEmpty = TextUtils.isEmpty(this.contentType);
      boolean result = false;
      // With no content type or a zero length, nothing is read, false is returned and parsedBody
      // keeps its earlier value.
      if (!contentTypeEmpty && this.contentLength != 0) {
         Pattern pattern = CHARSET_PATTERN;
         Intrinsics.checkNotNullExpressionValue(pattern, "CHARSET_PATTERN");
         // Uses the charset named in the content type, or UTF-8 when none is named.
         // Charset.forName runs outside the try, so an unknown name throws to the caller.
         String charsetName = this.findCharset(this.contentType, pattern, "UTF-8");
         Charset charset = Charset.forName(charsetName);
         byte[] buffer = new byte[524288];
         Ref.IntRef readCounter = new Ref.IntRef();
         StringBuilder builder = new StringBuilder();

         try {
            int readCount = 0;

            while(true) {
               // The counter lags by one pass: each pass first adds the previous read, then asks
               // for what remains, capped at the 512 KiB buffer. For 1000 bytes read as 600 then
               // 400, the counter goes 0, 600, 1000, and a final zero-length read ends the loop.
               // End of stream (-1) also stops it.
               if (readCounter.element < this.contentLength && readCount != -1) {
                  readCounter.element += readCount;
                  readCount = Math.min(this.contentLength - readCounter.element, 524288);
                  readCount = inputStream.read(buffer, 0, readCount);
                  if (readCount > 0) {
                     Intrinsics.checkNotNullExpressionValue(charset, "encoding");
                     builder.append(new String(buffer, 0, readCount, charset));
                  }
                  continue;
               }

               String body = builder.toString();
               Intrinsics.checkNotNullExpressionValue(body, "sb.toString()");
               this.parsedBody = body;
               break;
            }
         } catch (Exception e) {
            e.printStackTrace();
            Logger.companion.logError(FileLoadFailedLogMessage.INSTANCE);
         } finally {
            Logger.companion.logDebug(new ParseBodyLogMessage(readCounter, this));
         }

         // True only when some text was decoded into parsedBody.
         if (this.parsedBody.length() > 0) {
            result = true;
         }
      }

      return result;
   }

   @Override
   public NanoHTTPD.Response createResponse(InputStream inputStream) throws InterruptedException, JSONException {
      Intrinsics.checkNotNullParameter(inputStream, "inputStream");
      // Consumes the request body into parsedBody. The boolean result is not used here.
      this.acceptsInput(inputStream);
      List resolveInfos = DeviceStateChecker.Companion.getLauncherActivities(this.getContext());
      JSONObject json = new JSONObject();
      JSONArray apps = new JSONArray();
      Iterator iterator = resolveInfos.iterator();

      while(iterator.hasNext()) {
         // Each launcher entry adds its package name, in the order returned.
         apps.put(((ResolveInfo)iterator.next()).activityInfo.applicationInfo.packageName);
      }

      DeviceStateChecker.Companion.loadMessageAppInfo(this.getContext());
      MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
      String messageApplication = settings.getMessageApplication(this.getContext());
      String packageName = messageApplication;
      // A missing message app becomes an empty name before the plus-message check.
      if (messageApplication == null) {
         packageName = "";
      }

      boolean isPlusMessage = BackupRequests.isPlusMessageApp(packageName, settings.getMessageApplicationVersionCode(this.getContext()));
      Context context = this.getContext();
      // Resets the stored status to -1 before asking, so a stale value does not remain when no
      // broadcast comes.
      settings.setMessageApplicationStatus(context, -1);
      if (isPlusMessage) {
         BackupRequests.requestRcsStatus(this.getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               Intrinsics.checkNotNullParameter(context, "context");
               Intrinsics.checkNotNullParameter(intent, "intent");
               MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;
               // Reads the status from an extra named after the configured message app's package,
               // -1 when the extra is absent, and also saves it in the settings.
               ResponseExchangeAppsManager.this.setMailStatus(intent.getIntExtra(settings.getMessageApplication(context) + ".EXTRA_RCS_STATUS", -1));
               Integer status = ResponseExchangeAppsManager.this.getMailStatus();
               int statusValue;
               if (status != null) {
                  statusValue = status;
               } else {
                  statusValue = -1;
               }

               settings.setMessageApplicationStatus(context, statusValue);
            }
         });
      }

      json.put("apps", apps);
      long waited = 0L;

      // Wait up to 5 seconds for the RCS status broadcast.
      while(isPlusMessage && this.mailStatus == null && waited < 5000L) {
         // Polling in 100 ms steps allows at most 50 sleeps. For an app that is not a plus-message
         // app the loop is skipped entirely.
         Thread.sleep(100L);
         waited += 100L;
      }

      json.put("mail_package_name", MigrationSettings.companion.getMessageApplication(this.getContext()));
      json.put("mail_version_name", MigrationSettings.companion.getMessageApplicationVersionName(this.getContext()));
      json.put("mail_version_code", MigrationSettings.companion.getMessageApplicationVersionCode(this.getContext()));
      json.put("mail_disabled", MigrationSettings.companion.isMessageApplicationDisabled(this.getContext()));
      Integer status = this.mailStatus;
      int statusValue;
      if (status != null) {
         statusValue = status;
      } else {
         statusValue = -1;
      }

      // Sends -1 when no status arrived in time or the app is not a plus-message app.
      json.put("mail_status", statusValue);
      this.setResponseCode(NanoHTTPD.Response.Status.OK);
      NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(this.getResponseCode(), "application/json", json.toString());
      Intrinsics.checkNotNullExpressionValue(response, "newFixedLengthResponse(r…PE_JSON, json.toString())");
      return response;
   }

   public final Integer getMailStatus() {
      return this.mailStatus;
   }

   public final String getParsedBody() {
      return this.parsedBody;
   }

   public final void setMailStatus(Integer mailStatus) {
      this.mailStatus = mailStatus;
   }

   @Override
   public NanoHTTPD.Response handleApi(NanoHTTPD.IHTTPSession session, ProgressListener listener) throws InterruptedException, JSONException {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(listener, "listener");
      Logger.companion.logDebug(HandleApiLogMessage.INSTANCE);
      Map<String, String> headers = session.getHeaders();
      String lengthHeader;
      if (headers != null) {
         lengthHeader = headers.get("content-length");
      } else {
         lengthHeader = null;
      }

      if (lengthHeader == null) {
         lengthHeader = "0";
      }

      // A missing header gives 0, which makes acceptsInput read nothing. parseInt throws
      // NumberFormatException on a non-numeric value.
      this.contentLength = Integer.parseInt(lengthHeader);
      Map<String, String> typeHeaders = session.getHeaders();
      String typeHeader = null;
      if (typeHeaders != null) {
         typeHeader = typeHeaders.get("content-type");
      }

      if (typeHeader == null) {
         typeHeader = "";
      }

      // Stored before delegating to the base handler, so acceptsInput sees this request's values
      // whenever it runs afterwards.
      this.contentType = typeHeader;
      return super.handleApi(session, listener);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
