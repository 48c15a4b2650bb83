package app.mail.encoding;

import O0.a_2;
import P0.j_2;

/**
 * Log text for when the output file cannot be opened; build() then returns 9999.
 */
final class FileWriterExceptionLog extends j_2 implements a_2 {
   private final Exception exception;

   FileWriterExceptionLog(Exception exception) {
      super(0);
      this.exception = exception;
   }

   @Override
   public final String a() {
      return "\"build(): FileWriter Exception\": " + this.exception.getMessage();
   }
}
