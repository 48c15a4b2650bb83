/*
 * Builds the debug-log text for a FileNotFoundException that ends the export with code 1001,
 * putting a build() label before the exception message.
 */
package app.mail.encoding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.io.FileNotFoundException;

final class FileNotFoundBuildLog extends Lambda<String> implements Function0<String> {
   private final FileNotFoundException exception;

   FileNotFoundBuildLog(FileNotFoundException exception) {
      super(0);
      this.exception = exception;
   }

   @Override
   public final String invoke() {
      return "build(): FileNotFoundException: " + this.exception.getMessage();
   }
}
