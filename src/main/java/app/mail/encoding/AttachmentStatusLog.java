/*
 * Builds the debug-log text for a mail that is skipped because an attachment is still downloading,
 * naming the mail by the subject already set on its internet header.
 */
package app.mail.encoding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AttachmentStatusLog extends Lambda<String> implements Function0<String> {
   private final VmsgMessage message;

   AttachmentStatusLog(VmsgMessage message) {
      super(0);
      this.message = message;
   }

   @Override
   public final String invoke() {
      return "This mail's(title: (" + this.message.getInetBodyComponent().getSubject() + ")) attachment info table's download_status is \"downloading(1)\", eliminate it";
   }
}
