/*
 * Builds the debug text for a calendar import failure when invoked, appending the captured error
 * code, such as 1111.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IcsParsingErrorMessage extends Lambda<String> implements Function0<String> {
   final int $errorCode;

   IcsParsingErrorMessage(int errorCode) {
      super(0);
      this.$errorCode = errorCode;
   }

   @Override
   public final String invoke() {
      return "Parsing iCalendar occurred error by errorCode : " + this.$errorCode;
   }
}
