/*
 * Builds the body-read debug line on invoke from the shared counter, the handler's content length
 * and the parsed body. The counter is a mutable reference, so the line shows its value at logging
 * time, not at creation.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

final class ParseBodyLogMessage extends Lambda<String> implements Function0<String> {
   final Ref.IntRef $readCounter;
   final ResponseExchangeAppsManager this$0;

   ParseBodyLogMessage(Ref.IntRef readCounter, ResponseExchangeAppsManager manager) {
      super(0);
      this.$readCounter = readCounter;
      this.this$0 = manager;
   }

   @Override
   public final String invoke() {
      return "parseBody [read:" + this.$readCounter.element + "/contentLength:" + ResponseExchangeAppsManager.getContentLength(this.this$0) + "] result:" + this.this$0.getParsedBody();
   }
}
