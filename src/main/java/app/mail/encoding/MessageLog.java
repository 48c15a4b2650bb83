package app.mail.encoding;

import O0.a_2;
import P0.j_2;

/**
 * Logs the full VMSG text of each written message; a() serializes it again.
 */
final class MessageLog extends j_2 implements a_2 {
   private final VmsgMessage message;

   MessageLog(VmsgMessage message) {
      super(0);
      this.message = message;
   }

   @Override
   public final String a() {
      return this.message.serialize();
   }
}
