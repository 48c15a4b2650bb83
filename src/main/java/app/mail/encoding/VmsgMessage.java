/*
 * Holds one message's address block, SMS body, internet-mail header and body, and its status, type
 * and box values, and renders them as one VMSG text record. Callers fill it through the setters,
 * and setFolderName sets the inbox flag that decides which body serialize renders. serialize
 * writes the fixed envelope lines around two renderings of the address component and the chosen
 * body, with every line ending in CRLF.
 */
package app.mail.encoding;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class VmsgMessage {
   private Contact addressComponent;
   private BodyPart smsBodyComponent;
   private MessageHeader inetBodyComponent;
   private String status;
   private String folderName;
   private String box;
   /**
    * Starts true and is changed only by setFolderName.
    */
   private boolean inbox;

   public VmsgMessage(Contact addressComponent, BodyPart smsBodyComponent, MessageHeader inetBodyComponent) {
      this.addressComponent = addressComponent;
      this.smsBodyComponent = smsBodyComponent;
      this.inetBodyComponent = inetBodyComponent;
      this.inbox = true;
      this.status = "";
      this.folderName = "";
      this.box = "";
   }

   // Bits 1, 2 and 4 of mask select fresh default components.
   public VmsgMessage(Contact addressComponent, BodyPart smsBodyComponent, MessageHeader inetBodyComponent, int mask, DefaultConstructorMarker marker) {
      // E.g. mask 7 replaces all three arguments, and mask 4 replaces only the internet-mail
      // header.
      this((mask & 1) != 0 ? new Contact() : addressComponent,
            (mask & 2) != 0 ? new BodyPart() : smsBodyComponent,
            (mask & 4) != 0 ? new MessageHeader() : inetBodyComponent);
   }

   /**
    * Writes BEGIN:VMSG, the version and the status, type and box lines, a fixed folder number 0
    * and an empty folder name, then renderVCard(inbox, true), BEGIN:VENV, renderVCard(inbox,
    * false), another BEGIN:VENV and BEGIN:VBODY, the body, and finally the matching END lines in
    * reverse order.
    */
   public final String serialize() {
      StringBuilder builder = new StringBuilder();
      String line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"BEGIN", "VMSG"}, 2));
      StringBuilder result = builder.append(line);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"VERSION", "1.1"}, 2));
      result = result.append(line);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"X-IRMC-STATUS", this.status}, 2));
      result = result.append(line);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"X-IRMC-TYPE", this.folderName}, 2));
      result = result.append(line);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"X-IRMC-BOX", this.box}, 2));
      result = result.append(line);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"X-S-FOLDERNO", "0"}, 2));
      result = result.append(line);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"X-S-FOLDERNAME", ""}, 2));
      result = result.append(line).append(this.addressComponent.renderVCard(this.inbox, true));
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"BEGIN", "VENV"}, 2));
      result = result.append(line).append(this.addressComponent.renderVCard(this.inbox, false));
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"BEGIN", "VENV"}, 2));
      result = result.append(line);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"BEGIN", "VBODY"}, 2));
      result = result.append(line);
      String body;
      // Internet mail renders its body with the address component passed in; otherwise the SMS
      // body renders on its own.
      if (this.inbox) {
         body = this.inetBodyComponent.render(this.addressComponent);
      } else {
         if (this.inbox) {
            throw new NoWhenBranchMatchedException();
         }

         body = this.smsBodyComponent.render();
      }

      result = result.append(body);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"END", "VBODY"}, 2));
      result = result.append(line);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"END", "VENV"}, 2));
      result = result.append(line);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"END", "VENV"}, 2));
      result = result.append(line);
      line = String.format("%s:%s\r\n", Arrays.copyOf(new Object[]{"END", "VMSG"}, 2));
      return result.append(line).toString();
   }

   public final MessageHeader getInetBodyComponent() {
      return this.inetBodyComponent;
   }

   public final BodyPart getSmsBodyComponent() {
      return this.smsBodyComponent;
   }

   public final String getBox() {
      return this.box;
   }

   public final boolean isInbox() {
      return this.inbox;
   }

   public final void setAddressComponent(Contact addressComponent) {
      this.addressComponent = addressComponent;
   }

   public final void setBox(String box) {
      this.box = box;
   }

   public final void setStatus(String status) {
      this.status = status;
   }

   public final void setFolderName(String value) {
      // Only the exact value "SMS" clears the flag; e.g. "INBOX" and "MMS" both give true, while
      // "SMS" gives false.
      this.inbox = Intrinsics.areEqual(value, "INBOX") || !Intrinsics.areEqual(value, "SMS");
      this.folderName = value;
   }
}
