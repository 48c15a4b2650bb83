package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IcsParsingErrorMessage extends Lambda implements Function0 {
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
