/*
 * Supplies the debug text logged when a contacts import finishes with all bytes processed. It is
 * one shared instance.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class VcfParsingCompletedMessage extends Lambda<String> implements Function0<String> {
   public static final VcfParsingCompletedMessage INSTANCE = new VcfParsingCompletedMessage();

   VcfParsingCompletedMessage() {
      super(0);
   }

   @Override
   public final String invoke() {
      return "Parsing vCard is completed";
   }
}
