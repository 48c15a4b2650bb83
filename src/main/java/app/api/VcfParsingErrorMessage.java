/*
 * Builds the debug text for a contacts import failure when invoked, appending the captured error
 * code, such as 799.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class VcfParsingErrorMessage extends Lambda<String> implements Function0<String> {
   final int $errorCode;

   VcfParsingErrorMessage(int errorCode) {
      super(0);
      this.$errorCode = errorCode;
   }

   @Override
   public final String invoke() {
      return "Parsing vCard occurred error by errorCode : " + this.$errorCode;
   }
}
