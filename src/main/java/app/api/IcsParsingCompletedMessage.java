/*
 * Supplies the debug text logged when a calendar import finishes with all bytes processed. It is
 * one shared instance that returns the text on invoke.
 */
package app.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IcsParsingCompletedMessage extends Lambda<String> implements Function0<String> {
   public static final IcsParsingCompletedMessage INSTANCE = new IcsParsingCompletedMessage();

   IcsParsingCompletedMessage() {
      super(0);
   }

   @Override
   public final String invoke() {
      return "Parsing iCalendar is completed";
   }
}
