/*
 * Exports the messages of one folder into a file as VMSG records. build opens a FileWriter, then
 * asks the cursor source for the folder's message cursor; for each message row it opens that
 * message's address and attachment cursors, fills a VmsgMessage, and writes its serialize output.
 * buildAddresses and buildBody read the cursors that build has just opened, so they must run after
 * getAddressCursor and getAttachmentCursor for the same message. The formatter decodes column
 * values and produces the MIME pieces: boundaries, headers, folded or encoded words and base64.
 * The result is a Pair of a success flag and a status code.
 */
package app.mail.encoding;

import kotlin.Pair;

import kotlin.text.StringsKt;

import android.content.ContentResolver;

import app.util.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class VmsgEncoder {
   private final ContentResolver contentResolver;
   private final File file;
   private final MailEncoder formatter;
   /**
    * Passed to getMessageCursor to pick the folder whose messages are exported.
    */
   private final int folderId;
   /**
    * Holds the message, address and attachment cursor state that build, buildAddresses, buildBody
    * and buildAttachment share; build closes all three cursors in its finally block.
    */
   private final SecurityCursorSource manager;

   public VmsgEncoder(File file, int folderId, ContentResolver contentResolver, SecurityCursorSource manager, MailEncoder formatter) {
      this.file = file;
      this.folderId = folderId;
      this.contentResolver = contentResolver;
      this.manager = manager;
      this.formatter = formatter;
   }

   // Bits 8 and 16 of mask select the default manager and formatter.
   public VmsgEncoder(File file, int folderId, ContentResolver contentResolver, SecurityCursorSource manager, MailEncoder formatter, int mask, DefaultConstructorMarker marker) {
      // A SecurityCursorReader over the same contentResolver replaces manager, and a new
      // MimeMailEncoder replaces formatter; e.g. mask 24 replaces both, while mask 8 keeps the
      // given formatter.
      this(file, folderId, contentResolver,
            (mask & 8) != 0 ? new SecurityCursorReader(contentResolver) : manager,
            (mask & 16) != 0 ? new MimeMailEncoder() : formatter);
   }

   /**
    * Reads the address cursor for the current message to its end, putting each decoded address
    * into the Reply-To, Cc, To or From list chosen by its decoded type; a row of any other type
    * adds no address.
    */
   private final Contact buildAddresses() {
      Contact addresses = new Contact();

      while(this.manager.moveToNextAddress()) {
         Map row = this.manager.getAddressMap();
         String address = this.formatter.decodeColumnValue("ref_address", (String)row.get("ref_address"));
         String type = this.formatter.decodeColumnValue("ref_addressType", (String)row.get("ref_addressType"));
         // Each case number is the hashCode of the string tested inside that case, and the equals
         // check rejects any other string with the same hash; the match is case-sensitive, so "to"
         // matches nothing.
         switch(type.hashCode()) {
         case -365026178:
            if (type.equals("Reply-To")) {
               addresses.getReplyTo().add(address);
            }
            break;
         case 2176:
            if (type.equals("Cc")) {
               addresses.getCc().add(address);
            }
            break;
         case 2715:
            if (type.equals("To")) {
               addresses.getTo().add(address);
            }
            break;
         case 2198474:
            if (type.equals("From")) {
               addresses.getFrom().add(address);
            }
         }

         // Set on every row, so the Contact keeps the display name of the last address row; with
         // no rows Contact keeps its own default name.
         addresses.setName(this.formatter.decodeColumnValue("ref_displayName", (String)row.get("ref_displayName")));
      }

      return addresses;
   }

   // Returns "9999" when an attachment of the mail is still being downloaded.
   private final String buildBody(String text, String html, boolean checkAttachmentsForHtml, boolean isHtml, boolean hasAttachment) throws Exception {
      StringBuilder bodyContent = new StringBuilder();
      // Attachment rows are collected in a first pass so that the html decision and the download
      // check are finished before any output, while the attachment parts are written last, after
      // the text parts.
      List<Map> attachments = new ArrayList<>();

      while(this.manager.moveToNextAttachment()) {
         Map attachment = this.manager.getAttachmentMap();
         // The early return drops everything collected so far; build compares the body with this
         // sentinel and does not write the message.
         if (Intrinsics.areEqual(this.formatter.decodeColumnValue("ref_attachment_continue_download_status", (String)attachment.get("ref_attachment_continue_download_status")), "1")) {
            return "9999";
         }

         attachments.add(attachment);
         // Runs only when build passed checkAttachmentsForHtml; an attachment whose mime type is
         // text/html, in any case, makes the mail html, and once isHtml is true it stays true.
         if (!isHtml && checkAttachmentsForHtml) {
            isHtml = StringsKt.equals((String)attachment.get("ref_mimeType"), "text/html", true);
         }
      }

      if (isHtml) {
         String htmlHeader = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"X-VF-htmlmail", "1.0"}, 2));
         bodyContent.append(htmlHeader);
      }

      String boundary;
      // A plain mail without attachments gets no boundary; e.g. isHtml false and hasAttachment
      // false give "", so both length checks below are skipped and the body is the bare text part
      // plus a trailing CRLF.
      if (!isHtml && !hasAttachment) {
         boundary = "";
      } else {
         boundary = this.formatter.generateBoundary();
      }

      if (boundary.length() > 0) {
         bodyContent.append(this.formatter.contentTypeHeader(isHtml, hasAttachment, boundary));
         bodyContent.append(this.formatter.boundaryLine(boundary));
      }

      // An empty html string yields a single text/plain part, even when isHtml was set from an
      // html attachment.
      if (html.length() == 0) {
         bodyContent.append(this.buildTextPart("text/plain", text));
      } else {
         // With attachments, text and html parts go into their own nested multipart.
         String alternativeBoundary;
         // Without attachments the outer boundary separates the text and html parts directly.
         if (hasAttachment) {
            alternativeBoundary = this.formatter.generateBoundary();
            bodyContent.append(this.formatter.contentTypeHeader(true, false, alternativeBoundary));
            bodyContent.append(this.formatter.boundaryLine(alternativeBoundary));
         } else {
            alternativeBoundary = boundary;
         }

         bodyContent.append(this.buildTextPart("text/plain", text));
         bodyContent.append(this.formatter.boundaryLine(alternativeBoundary));
         bodyContent.append(this.buildTextPart("text/html", html));
         // The nested multipart is closed here so that the attachment parts that follow sit under
         // the outer boundary.
         if (hasAttachment) {
            bodyContent.append(this.formatter.closingBoundary(alternativeBoundary));
         }
      }

      // Each collected attachment becomes one part preceded by an outer boundary line, and the
      // closing boundary ends the outer multipart.
      if (boundary.length() > 0) {
         for (Map attachment : attachments) {
            bodyContent.append(this.formatter.boundaryLine(boundary));
            bodyContent.append(this.buildAttachment(attachment));
         }

         bodyContent.append(this.formatter.closingBoundary(boundary));
      }

      return bodyContent.append("\r\n").toString();
   }

   /**
    * Builds one MIME part for an attachment row: Content-Type with an optional name, base64
    * transfer encoding, Content-Disposition with an optional filename, an optional Content-ID,
    * then a blank line and the base64 file bytes when ref_data is non-empty. Read failures are
    * logged and rethrown, so build's catch blocks end the whole export.
    */
   private final StringBuilder buildAttachment(Map<String, String> attachment) throws Exception {
      StringBuilder builder = new StringBuilder();
      String fileName = this.formatter.decodeColumnValue("ref_fileName", attachment.get("ref_fileName"));
      String mimeType = this.formatter.decodeColumnValue("ref_mimeType", attachment.get("ref_mimeType"));
      // When both flags hold, encodeWords wins over foldLine, both here and in the disposition
      // header.
      boolean longName = this.formatter.exceedsLineLength(fileName);
      boolean specialName = this.formatter.hasControlChars(fileName);
      String contentType;
      if (fileName.length() > 0) {
         contentType = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-Type", mimeType + "; name=\"" + (specialName ? this.formatter.encodeWords(fileName, "Content-Type: " + mimeType + "; name=\"\"") : longName ? this.formatter.foldLine(fileName, "Content-Type: " + mimeType + "; name=\"\"") : fileName) + "\""}, 2));
      } else {
         contentType = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-Type", mimeType}, 2));
      }

      builder.append(contentType);
      String encoding = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-Transfer-Encoding", "base64"}, 2));
      builder.append(encoding);
      String data = this.formatter.decodeColumnValue("ref_data", attachment.get("ref_data"));
      String contentId = this.formatter.decodeColumnValue("ref_contentId", attachment.get("ref_contentId"));
      String disposition;
      // text/html, or text/plain with an empty name and empty data, gives bodytext; any other part
      // is inline when it has a content id and attachment otherwise; e.g. image/png with content
      // id "abc" gives inline, and text/plain named "a.txt" without one gives attachment.
      if (!StringsKt.equals(mimeType, "text/html", true) && (!StringsKt.equals(mimeType, "text/plain", true) || fileName.length() != 0 || data.length() != 0)) {
         if (contentId.length() > 0) {
            disposition = "inline";
         } else {
            disposition = "attachment";
         }
      } else {
         disposition = "bodytext";
      }

      String dispositionHeader;
      if (fileName.length() > 0) {
         // The raw decoded name is encoded again with the disposition header's own prefix, because
         // the Content-Type line used a different prefix.
         if (specialName) {
            fileName = this.formatter.encodeWords(fileName, "Content-Disposition: " + disposition + "; filename=\"\"");
         } else if (longName) {
            fileName = this.formatter.foldLine(fileName, "Content-Disposition: " + disposition + "; filename=\"\"");
         }

         dispositionHeader = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-Disposition", disposition + "; filename=\"" + fileName + "\""}, 2));
      } else {
         dispositionHeader = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-Disposition", disposition}, 2));
      }

      builder.append(dispositionHeader);
      if (contentId.length() > 0) {
         String contentIdHeader = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-ID", "<" + contentId + ">"}, 2));
         builder.append(contentIdHeader);
      }

      // ref_data only decides whether content is written; the bytes come from the file descriptor
      // opened by the row's id, with a missing id passed as "".
      if (data.length() > 0) {
         try {
            String id = attachment.get("ref_id");
            FileDescriptor descriptor = this.manager.openAttachmentFileDescriptor(id == null ? "" : id);
            FileInputStream stream = new FileInputStream(descriptor);
            // The buffer is sized by available() and filled with a single read call.
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            // The blank line separates the part headers from the base64 content.
            builder.append("\r\n");
            builder.append(this.formatter.encodeBase64(bytes));
         } catch (FileNotFoundException exception) {
            Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new AttachmentFileNotFoundLog(exception));
            throw exception;
         } catch (Exception exception) {
            Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new AttachmentExceptionLog(exception));
            throw exception;
         }
      }

      return builder;
   }

   /**
    * The charset is us-ascii when the formatter reports the text as neither too long for one line
    * nor holding control characters, and UTF-8 otherwise; the body is a blank line followed by
    * encodeBase64Text of the text.
    */
   private final StringBuilder buildTextPart(String contentType, String text) {
      StringBuilder builder = new StringBuilder();
      String header = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-Type", contentType + "; charset=\"" + (!this.formatter.exceedsLineLength(text) && !this.formatter.hasControlChars(text) ? "us-ascii" : "UTF-8") + "\""}, 2));
      StringBuilder result = builder.append(header);
      header = String.format("%s: %s\r\n", Arrays.copyOf(new Object[]{"Content-Transfer-Encoding", "base64"}, 2));
      return result.append(header).append("\r\n").append(this.formatter.encodeBase64Text(text));
   }

   /**
    * Returns (false, 9999) when the writer cannot be opened or an unexpected exception occurs,
    * (false, 1003) for a NULL message cursor, (false, 3000) for an empty folder or when every
    * message was skipped, (false, 1001) on FileNotFoundException, and (true, 0) otherwise. A
    * writer failure returns before the try, so no cursor is opened or closed then.
    */
   public Pair build() throws IOException {
      Writer writer;
      try {
         writer = new FileWriter(this.file);
      } catch (Exception exception) {
         Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new FileWriterExceptionLog(exception));
         return new Pair(Boolean.FALSE, 9999);
      }

      try {
         Status status = this.manager.getMessageCursor(this.folderId);
         switch(status) {
         case NULL:
            return new Pair(Boolean.FALSE, 1003);
         case COUNT_0:
            return new Pair(Boolean.FALSE, 3000);
         default:
            // Counts only messages dropped because an attachment is still downloading.
            int skipped = 0;

            while(this.manager.moveToNextMessage()) {
               Map message = this.manager.getMessageMap();
               String id = (String)message.get("ref_id");
               if (id == null) {
                  id = "";
               }

               // A message whose address or attachment cursor comes back NULL is passed over
               // without being written and without being counted in skipped.
               if (this.manager.getAddressCursor(id) != Status.NULL) {
                  String attachmentId = (String)message.get("ref_id");
                  if (attachmentId == null) {
                     attachmentId = "";
                  }

                  if (this.manager.getAttachmentCursor(attachmentId) != Status.NULL) {
                     // Mask 7 gives the message a fresh Contact, BodyPart and MessageHeader.
                     VmsgMessage vmsg = new VmsgMessage(null, null, null, 7, null);
                     vmsg.setStatus(this.formatter.decodeColumnValue("ref_flagRead", (String)message.get("ref_flagRead")));
                     // setFolderName decides isInbox, so it must run before the check below; any
                     // type other than "SMS" takes the internet-mail path.
                     vmsg.setFolderName(this.formatter.decodeColumnValue("ref_msgType", (String)message.get("ref_msgType")));
                     vmsg.setBox(this.formatter.decodeColumnValue("ref_folderType", (String)message.get("ref_folderType")));
                     // Reads the address cursor opened for this message above.
                     vmsg.setAddressComponent(this.buildAddresses());
                     if (vmsg.isInbox()) {
                        vmsg.getInetBodyComponent().setDate(this.formatter.decodeColumnValue("ref_timeStamp", (String)message.get("ref_timeStamp")));
                        vmsg.getInetBodyComponent().setXPriority(this.formatter.decodeColumnValue("ref_flagPriority", (String)message.get("ref_flagPriority")));
                        vmsg.getInetBodyComponent().setMessageId(this.formatter.decodeColumnValue("ref_messageId", (String)message.get("ref_messageId")));
                        MessageHeader header = vmsg.getInetBodyComponent();
                        String subject = this.formatter.stripCarriageReturns(this.formatter.decodeColumnValue("ref_subject", (String)message.get("ref_subject")));
                        header.setSubject(this.formatter.encodeWords(subject, "Subject: "));
                        MessageHeader bodyHeader = vmsg.getInetBodyComponent();
                        String text = this.formatter.stripCarriageReturns(this.formatter.decodeColumnValue("ref_textContent", (String)message.get("ref_textContent")));
                        String html = this.formatter.stripCarriageReturns(this.formatter.decodeColumnValue("ref_htmlContent", (String)message.get("ref_htmlContent")));
                        String loaded = (String)message.get("ref_flagLoaded");
                        boolean checkAttachmentsForHtml;
                        // ref_flagLoaded is compared raw, without decodeColumnValue; html
                        // attachments are looked for only when it is "0" or "2" and the decoded
                        // box is "INBOX".
                        if (!Intrinsics.areEqual(loaded, "0") && !Intrinsics.areEqual(loaded, "2")) {
                           checkAttachmentsForHtml = false;
                        } else {
                           checkAttachmentsForHtml = Intrinsics.areEqual(vmsg.getBox(), "INBOX");
                        }

                        // isHtml comes from the decoded html content before carriage returns are
                        // stripped, and hasAttachment from the raw attachment flag being "1".
                        bodyHeader.setBody(this.buildBody(text, html, checkAttachmentsForHtml, this.formatter.decodeColumnValue("ref_htmlContent", (String)message.get("ref_htmlContent")).length() > 0, Intrinsics.areEqual(message.get("ref_flagAttachment"), "1")));
                        if (Intrinsics.areEqual(vmsg.getInetBodyComponent().getBody(), "9999")) {
                           ++skipped;
                           Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new AttachmentStatusLog(vmsg));
                           continue;
                        }
                     } else {
                        // SMS records carry only a date and a quoted-printable body, and their
                        // text keeps its carriage returns.
                        vmsg.getSmsBodyComponent().setDate(this.formatter.decodeColumnValue("ref_timeStamp", (String)message.get("ref_timeStamp")));
                        BodyPart smsBody = vmsg.getSmsBodyComponent();
                        String text = this.formatter.decodeColumnValue("ref_textContent", (String)message.get("ref_textContent"));
                        smsBody.setBody(this.formatter.encodeQuotedPrintable(text));
                     }

                     writer.write(vmsg.serialize());
                     Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new MessageLog(vmsg));
                  }
               }
            }

            // E.g. 3 messages with 3 skipped return (false, 3000), while 2 skipped out of 3 return
            // (true, 0).
            if (this.manager.getMessageCount() == skipped) {
               return new Pair(Boolean.FALSE, 3000);
            }

            return new Pair(Boolean.TRUE, 0);
         }
      } catch (FileNotFoundException exception) {
         Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new FileNotFoundBuildLog(exception));
         return new Pair(Boolean.FALSE, 1001);
      } catch (Exception exception) {
         Logger.companion.logDebugWithTag("ENCODE_VMESSAGE_LOG", new BuildExceptionLog(exception));
         return new Pair(Boolean.FALSE, 9999);
      } finally {
         // Runs on every return inside the try, including the 1003 and 3000 cases, so the cursors
         // and the writer are closed each time.
         this.manager.closeMessageCursor();
         this.manager.closeAddressCursor();
         this.manager.closeAttachmentCursor();
         writer.close();
      }
   }
}
