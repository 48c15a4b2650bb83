/*
 * Builds the debug-log text for a failure to open the output FileWriter, after which the export
 * returns code 9999 without touching any cursor.
 */
package app.mail.encoding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FileWriterExceptionLog extends Lambda<String> implements Function0<String> {
   private final Exception exception;

   FileWriterExceptionLog(Exception exception) {
      super(0);
      this.exception = exception;
   }

   @Override
   public final String invoke() {
      return "\"build(): FileWriter Exception\": " + this.exception.getMessage();
   }
}
