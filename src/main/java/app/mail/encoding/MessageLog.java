/*
 * Supplies the whole serialized VMSG record of a message as debug-log text, logged right after
 * that record is written to the output file.
 */
package app.mail.encoding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MessageLog extends Lambda<String> implements Function0<String> {
   private final VmsgMessage message;

   MessageLog(VmsgMessage message) {
      super(0);
      this.message = message;
   }

   @Override
   public final String invoke() {
      return this.message.serialize();
   }
}
