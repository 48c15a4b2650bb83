package app.mail.encoding;

import O0.a_2;
import P0.j_2;

/**
 * Log text for any other attachment failure; the exception is rethrown to build().
 */
final class AttachmentExceptionLog extends j_2 implements a_2 {
   private final Exception exception;

   AttachmentExceptionLog(Exception exception) {
      super(0);
      this.exception = exception;
   }

   @Override
   public final String a() {
      return "\"writeAttachmentBody(attachmentMap: Map<String, String?>): StringBuilder\": " + this.exception.getMessage();
   }
}
