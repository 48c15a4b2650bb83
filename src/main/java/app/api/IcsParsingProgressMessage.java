/*
 * Builds the calendar progress debug line from the captured byte count and the handler's total.
 * The total is read at invoke time, giving for example 512 / 2048.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IcsParsingProgressMessage extends Lambda<String> implements Function0<String> {
   final long $processed;
   final CalendarIcsResponse this$0;

   IcsParsingProgressMessage(long processed, CalendarIcsResponse response) {
      super(0);
      this.$processed = processed;
      this.this$0 = response;
   }

   @Override
   public final String invoke() {
      return "Parsing iCalendar progress : " + this.$processed + " / " + this.this$0.getTotalBytes();
   }
}
