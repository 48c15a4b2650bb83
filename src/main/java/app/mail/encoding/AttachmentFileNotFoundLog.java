/*
 * Builds the debug-log text for a FileNotFoundException raised while an attachment's content is
 * opened or read, putting a fixed writeAttachmentBody signature label before the exception
 * message.
 */
package app.mail.encoding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.io.FileNotFoundException;

final class AttachmentFileNotFoundLog extends Lambda<String> implements Function0<String> {
   private final FileNotFoundException exception;

   AttachmentFileNotFoundLog(FileNotFoundException exception) {
      super(0);
      this.exception = exception;
   }

   @Override
   public final String invoke() {
      return "\"writeAttachmentBody(attachmentMap: Map<String, String?>): StringBuilder\": " + this.exception.getMessage();
   }
}
