/*
 * Builds the contacts progress debug line from the captured byte count and the handler's total.
 * The total is read when invoked, giving for example 300 / 400.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class VcfParsingProgressMessage extends Lambda<String> implements Function0<String> {
   final long $processed;
   final ContactsVcfResponse this$0;

   VcfParsingProgressMessage(long processed, ContactsVcfResponse response) {
      super(0);
      this.$processed = processed;
      this.this$0 = response;
   }

   @Override
   public final String invoke() {
      return "Parsing vCard progress : " + this.$processed + " / " + this.this$0.getTotalBytes();
   }
}
