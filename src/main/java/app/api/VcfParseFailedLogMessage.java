/*
 * Supplies the fixed text that is logged with the exception when opening or importing a contacts
 * file throws.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class VcfParseFailedLogMessage extends Lambda<String> implements Function0<String> {
   public static final VcfParseFailedLogMessage INSTANCE = new VcfParseFailedLogMessage();

   VcfParseFailedLogMessage() {
      super(0);
   }

   @Override
   public final String invoke() {
      return "Failed to parsing vCard : ";
   }
}
