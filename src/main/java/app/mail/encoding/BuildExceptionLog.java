package app.mail.encoding;

import O0.a_2;
import P0.j_2;

/**
 * Log text for any other exception that ends build() with code 9999.
 */
final class BuildExceptionLog extends j_2 implements a_2 {
   private final Exception exception;

   BuildExceptionLog(Exception exception) {
      super(0);
      this.exception = exception;
   }

   @Override
   public final String a() {
      return "build(): Exception(): " + this.exception.getMessage();
   }
}
