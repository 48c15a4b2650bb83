/*
 * Builds the debug-log text for an unexpected exception while an attachment's bytes are read,
 * putting a fixed writeAttachmentBody signature label before the exception message.
 */
package app.mail.encoding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AttachmentExceptionLog extends Lambda<String> implements Function0<String> {
   private final Exception exception;

   AttachmentExceptionLog(Exception exception) {
      super(0);
      this.exception = exception;
   }

   @Override
   public final String invoke() {
      return "\"writeAttachmentBody(attachmentMap: Map<String, String?>): StringBuilder\": " + this.exception.getMessage();
   }
}
