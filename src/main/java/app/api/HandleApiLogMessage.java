/*
 * Supplies the fixed debug text logged at the start of handleApi in the apps-exchange handler. The
 * text is returned on invoke.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HandleApiLogMessage extends Lambda<String> implements Function0<String> {
   public static final HandleApiLogMessage INSTANCE = new HandleApiLogMessage();

   HandleApiLogMessage() {
      super(0);
   }

   @Override
   public final String invoke() {
      return "ResponseExchangeAppsManager#handleApi";
   }
}
