package app.mail.encoding;

import O0.a_2;
import P0.j_2;

import java.io.FileNotFoundException;

/**
 * Log text for a FileNotFoundException that ends build() with code 1001.
 */
final class FileNotFoundBuildLog extends j_2 implements a_2 {
   private final FileNotFoundException exception;

   FileNotFoundBuildLog(FileNotFoundException exception) {
      super(0);
      this.exception = exception;
   }

   @Override
   public final String a() {
      return "build(): FileNotFoundException: " + this.exception.getMessage();
   }
}
