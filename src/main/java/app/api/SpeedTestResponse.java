/*
 * Serves a speed-test upload. handleApi picks a test file from the speed-test-pattern header,
 * defaulting to 1. It passes that file to the shared upload handling, then deletes the file if it
 * exists before returning the response.
 */
package app.api;

import app.progress.ProgressListener;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;

import speedtest.SpeedTest;

public final class SpeedTestResponse extends ApiHandler {
   public static final Companion COMPANION = new Companion(null);
   private static final String TAG = SpeedTestResponse.class.getSimpleName();

   public SpeedTestResponse(Context context) {
      super(context);
      Intrinsics.checkNotNullParameter(context, "context");
   }

   @Override
   public NanoHTTPD.Response handleApi(NanoHTTPD.IHTTPSession session, ProgressListener listener) throws InterruptedException, JSONException {
      Intrinsics.checkNotNullParameter(session, "session");
      Intrinsics.checkNotNullParameter(listener, "listener");
      super.handleApi(session, listener);
      String patternHeader = session.getHeaders().get("speed-test-pattern");
      int pattern = 1;
      if (patternHeader != null) {
         // A non-numeric header makes parseInt throw NumberFormatException.
         pattern = Integer.parseInt(patternHeader);
      }

      File testFile = SpeedTest.Companion.getTestFile(this.getContext(), pattern);
      NanoHTTPD.Response response = this.handleUploadRequest(session, testFile);
      // The file is removed once the response exists, whatever the outcome of the upload handling.
      if (testFile.exists()) {
         testFile.delete();
      }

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
