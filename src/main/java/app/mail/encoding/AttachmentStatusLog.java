package app.mail.encoding;

import O0.a_2;
import P0.j_2;

/**
 * Log text naming, by subject, a mail left out because an attachment is still downloading.
 */
final class AttachmentStatusLog extends j_2 implements a_2 {
   private final VmsgMessage message;

   AttachmentStatusLog(VmsgMessage message) {
      super(0);
      this.message = message;
   }

   @Override
   public final String a() {
      return "This mail's(title: (" + this.message.getInetBodyComponent().getSubject() + ")) attachment info table's download_status is \"downloading(1)\", eliminate it";
   }
}
