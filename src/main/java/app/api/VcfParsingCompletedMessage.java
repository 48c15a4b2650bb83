package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class VcfParsingCompletedMessage extends Lambda implements Function0 {
   public static final VcfParsingCompletedMessage INSTANCE = new VcfParsingCompletedMessage();

   VcfParsingCompletedMessage() {
      super(0);
   }

   @Override
   public final String invoke() {
      return "Parsing vCard is completed";
   }
}
