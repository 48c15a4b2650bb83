/*
 * Builds the debug-log text for an exception other than FileNotFoundException that ends the
 * export, as a build() label followed by the exception message.
 */
package app.mail.encoding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BuildExceptionLog extends Lambda<String> implements Function0<String> {
   private final Exception exception;

   BuildExceptionLog(Exception exception) {
      super(0);
      this.exception = exception;
   }

   @Override
   public final String invoke() {
      return "build(): Exception(): " + this.exception.getMessage();
   }
}
