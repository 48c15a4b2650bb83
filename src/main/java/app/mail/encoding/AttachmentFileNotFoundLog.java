package app.mail.encoding;

import O0.a_2;
import P0.j_2;

import java.io.FileNotFoundException;

/**
 * Log text for an attachment whose file descriptor could not be opened; the exception is then
 * rethrown.
 */
final class AttachmentFileNotFoundLog extends j_2 implements a_2 {
   private final FileNotFoundException exception;

   AttachmentFileNotFoundLog(FileNotFoundException exception) {
      super(0);
      this.exception = exception;
   }

   @Override
   public final String a() {
      return "\"writeAttachmentBody(attachmentMap: Map<String, String?>): StringBuilder\": " + this.exception.getMessage();
   }
}
