/*
 * Reads mail message, address and attachment rows from a content provider through a
 * ContentResolver. It also opens attachment data as read-only file descriptors. Each get*Cursor
 * call runs one query, stores the resulting cursor in its field and reports a Status: NULL when
 * nothing was queried or the provider returned null, COUNT_0 for an empty result, and SUCCESS
 * otherwise. Callers then advance with the matching moveToNext* method, read the current row with
 * get*Map, and release the cursor with the matching close* method. The three cursors and the
 * attachment descriptor are independent fields, so an address or attachment pass can run while the
 * message cursor stays open.
 */
package app.mail.encoding;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import app.util.Logger;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SecurityCursorReader implements SecurityCursorSource {

   private final ContentResolver resolver;
   /**
    * Null until getMessageCursor stores a query result, and null again after closeMessageCursor;
    * each message method checks it before use.
    */
   private Cursor messageCursor;
   private Cursor addressCursor;
   private Cursor attachmentCursor;
   /**
    * Holds the descriptor behind the last FileDescriptor returned by openAttachmentFileDescriptor,
    * so that it can be closed later.
    */
   private ParcelFileDescriptor attachmentDescriptor;

   public SecurityCursorReader(ContentResolver resolver) {
      Intrinsics.checkNotNullParameter(resolver, "resolver");
      this.resolver = resolver;
   }

   /**
    * Queries message rows for one folder type and keeps the cursor for moveToNextMessage and
    * getMessageMap.
    */
   @Override
   public Status getMessageCursor(int folderType) {
      Pair<String, String[]> selection;
      // Maps the caller's folder type to the stored column value: 0 selects rows with
      // ref_folderType "1", 1 selects "2", and 2 selects "3".
      switch (folderType) {
         case 0 -> selection = new Pair<>("ref_folderType=?", new String[]{"1"});
         case 1 -> selection = new Pair<>("ref_folderType=?", new String[]{"2"});
         case 2 -> selection = new Pair<>("ref_folderType=?", new String[]{"3"});
         // Any other value, for example 3 or -1, returns NULL before any query, so messageCursor
         // keeps whatever it held before.
         default -> {
            Logger.companion.logDebugWithTag(
                    "ENCODE_VMESSAGE_LOG",
                    new Function0() {
                       @Override
                       public String invoke() {
                          return "\"getMessageCursor(folderType: Int): CursorState\": \"folderType("
                                  + folderType + ") is invalid\"";
                       }
                    }
            );
            return Status.NULL;
         }
      }
      // A null projection returns all columns, and a null sort order leaves row order to the
      // provider; the folder value is passed as a bound selection argument.
      Cursor nullableCursor = this.resolver.query(
              Uri.parse("content://decoremail/extapp/message-security"),
              null,
              selection.getFirst(),
              selection.getSecond(),
              null
      );
      // Stored before the null and count checks, so an empty cursor is still reachable by
      // closeMessageCursor.
      this.messageCursor = nullableCursor;
      if (nullableCursor == null) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"getMessageCursor(folderType: Int): CursorState\": \"messageCursor is Null\"";
                    }
                 }
         );
         return Status.NULL;
      }
      // COUNT_0 differs from NULL because a cursor exists and still needs closing.
      if (nullableCursor.getCount() == 0) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"getMessageCursor(folderType: Int): CursorState\": \"messageCursor count is 0\"";
                    }
                 }
         );
         return Status.COUNT_0;
      }
      return Status.SUCCESS;
   }

   @Override
   public void closeMessageCursor() {
      Logger.companion.logDebugWithTag(
              "ENCODE_VMESSAGE_LOG",
              new Function0() {
                 @Override
                 public String invoke() {
                    return "closeMessageCursor()";
                 }
              }
      );
      // Closes only when a cursor exists, and then clears the field, so repeated calls or calls
      // before any query do nothing.
      Cursor nullableCursor = this.messageCursor;
      if (nullableCursor != null) {
         nullableCursor.close();
      }
      this.messageCursor = null;
   }

   /**
    * Copies the current row of the message cursor into a map. The cursor must already be on a row,
    * meaning moveToNextMessage returned true; otherwise Android's getString throws.
    */
   @Override
   public Map getMessageMap() {
      // Every key starts at null, so a column the cursor lacks still appears in the result with a
      // null value; Kotlin's mutableMapOf keeps this insertion order.
      Map<String, String> row = MapsKt.mutableMapOf(
              TuplesKt.to("ref_id", null),
              TuplesKt.to("ref_flagRead", null),
              TuplesKt.to("ref_msgType", null),
              TuplesKt.to("ref_folderType", null),
              TuplesKt.to("ref_timeStamp", null),
              TuplesKt.to("ref_flagPriority", null),
              TuplesKt.to("ref_subject", null),
              TuplesKt.to("ref_textContent", null),
              TuplesKt.to("ref_htmlContent", null),
              TuplesKt.to("ref_flagAttachment", null),
              TuplesKt.to("ref_flagLoaded", null),
              TuplesKt.to("ref_messageId", null)
      );

      // Calling put on keys that already exist only replaces values, so changing the map while
      // iterating its keySet does not disturb the iteration.
      for (String columnName : row.keySet()) {
         Cursor c = this.messageCursor;
         Integer index = c != null ? c.getColumnIndex(columnName) : null;
         // The index is null when no cursor is stored and -1 when the cursor lacks the column. For
         // example, if ref_messageId is absent, that entry is logged and stays null.
         if (index == null || index == -1) {
            Logger.companion.logDebugWithTag(
                    "ENCODE_VMESSAGE_LOG",
                    new Function0() {
                       @Override
                       public String invoke() {
                          return "\"getMessageMap(): MutableMap<String, String?>\": \"columnIndex(" + columnName + ") is "
                                  + index + "\"";
                       }
                    }
            );
         } else {
            String value = this.messageCursor != null ? this.messageCursor.getString(index) : null;
            row.put(columnName, value);
         }
      }

      return row;
   }

   /**
    * A freshly queried cursor sits before its first row, so the first call moves onto row one. A
    * call past the last row returns false, as does a call with no cursor.
    */
   @Override
   public boolean moveToNextMessage() {
      if (this.messageCursor == null) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"messageCursorMoveToNext(): Boolean\": \"messageCursor is Null\"";
                    }
                 }
         );
         return false;
      }
      return this.messageCursor.moveToNext();
   }

   @Override
   public int getMessageCount() {
      // Returns 0 both with no cursor and with an empty one.
      return this.messageCursor != null ? this.messageCursor.getCount() : 0;
   }

   /**
    * Queries the address rows of one message, whose id is appended as the final path segment, for
    * example "42", with no selection.
    */
   @Override
   public Status getAddressCursor(String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      // Empty or whitespace-only ids, such as "  ", return NULL without a query, and addressCursor
      // is left unchanged.
      if (id.length() == 0 || StringsKt.isBlank(id)) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"getAddressCursor(id: String): CursorState\": \"id(" + id + ") is invalid\"";
                    }
                 }
         );
         return Status.NULL;
      }

      String query = "content://decoremail/extapp/address/message-security/" + id;
      Cursor cursor = this.resolver.query(Uri.parse(query), null, null, null, null);
      // Stored before the checks so that closeAddressCursor can release even an empty result.
      this.addressCursor = cursor;

      if (cursor == null) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"getAddressCursor(id: String): CursorState\": \"addressCursor is Null\"";
                    }
                 }
         );
         return Status.NULL;
      }

      if (cursor.getCount() == 0) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"getAddressCursor(id: String): CursorState\": \"addressCursor count is 0\"";
                    }
                 }
         );
         return Status.COUNT_0;
      }

      return Status.SUCCESS;
   }

   @Override
   public void closeAddressCursor() {
      Logger.companion.logDebugWithTag(
              "ENCODE_VMESSAGE_LOG",
              new Function0() {
                 @Override
                 public String invoke() {
                    return "closeAddressCursor()";
                 }
              }
      );
      // Same null-safe close-and-clear pattern as closeMessageCursor.
      Cursor cursor = this.addressCursor;
      if (cursor != null) {
         cursor.close();
      }
      this.addressCursor = null;
   }

   /**
    * Reads the three address columns of the current row. It has the same preconditions and
    * null-filling rules as getMessageMap, and requires moveToNextAddress to have returned true.
    */
   @Override
   public Map getAddressMap() {
      Map<String, String> row = MapsKt.mutableMapOf(
              TuplesKt.to("ref_addressType", null),
              TuplesKt.to("ref_address", null),
              TuplesKt.to("ref_displayName", null)
      );

      for (String columnName : row.keySet()) {
         Cursor c = this.addressCursor;
         Integer index = c != null ? c.getColumnIndex(columnName) : null;
         if (index == null || index == -1) {
            Logger.companion.logDebugWithTag(
                    "ENCODE_VMESSAGE_LOG",
                    new Function0() {
                       @Override
                       public String invoke() {
                          return "\"getAddressMap(): MutableMap<String, String?>\": \"columnIndex(" + columnName + ") is "
                                  + index + "\"";
                       }
                    }
            );
         } else {
            String value = this.addressCursor != null ? this.addressCursor.getString(index) : null;
            row.put(columnName, value);
         }
      }

      return row;
   }

   /**
    * Returns false both with no cursor and after the last address row.
    */
   @Override
   public boolean moveToNextAddress() {
      if (this.addressCursor == null) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"addressCursorMoveToNext(): Boolean\": \"addressCursor is Null\"";
                    }
                 }
         );
         return false;
      }
      return this.addressCursor.moveToNext();
   }

   /**
    * Queries attachment rows for one message id, in the same way as getAddressCursor, and stores
    * the result in attachmentCursor.
    */
   @Override
   public Status getAttachmentCursor(String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      // A blank or empty id returns NULL before any query.
      if (id.length() == 0 || StringsKt.isBlank(id)) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"getAttachmentCursor(id: String): CursorState\": \"id(" + id + ") is invalid\"";
                    }
                 }
         );
         return Status.NULL;
      }

      String query = "content://decoremail/extapp/attachment/message-security/" + id;
      Cursor cursor = this.resolver.query(Uri.parse(query), null, null, null, null);
      this.attachmentCursor = cursor;

      if (cursor == null) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"getAttachmentCursor(id: String): CursorState\": \"attachmentCursor is Null\"";
                    }
                 }
         );
         return Status.NULL;
      }

      if (cursor.getCount() == 0) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"getAttachmentCursor(id: String): CursorState\": \"attachmentCursor count is 0\"";
                    }
                 }
         );
         return Status.COUNT_0;
      }

      return Status.SUCCESS;
   }

   /**
    * Releases both the attachment cursor and the descriptor from openAttachmentFileDescriptor, so
    * a FileDescriptor obtained earlier becomes unusable after this call.
    */
   @Override
   public void closeAttachmentCursor() {
      Logger.companion.logDebugWithTag(
              "ENCODE_VMESSAGE_LOG",
              new Function0() {
                 @Override
                 public String invoke() {
                    return "closeAttachmentCursor()";
                 }
              }
      );
      Cursor cursor = this.attachmentCursor;
      if (cursor != null) {
         cursor.close();
      }
      this.attachmentCursor = null;
      // An IOException from closing the descriptor is swallowed, so that the field is still
      // cleared afterwards.
      try {
         if (this.attachmentDescriptor != null) {
            this.attachmentDescriptor.close();
         }
      } catch (IOException ignored) {
      }
      this.attachmentDescriptor = null;
   }

   /**
    * Reads the eight attachment columns of the current row as strings, ref_data and ref_size
    * included. The same null-filling rules as getMessageMap apply, and moveToNextAttachment must
    * have returned true.
    */
   @Override
   public Map getAttachmentMap() {
      Map<String, String> row = MapsKt.mutableMapOf(
              TuplesKt.to("ref_id", null),
              TuplesKt.to("ref_fileName", null),
              TuplesKt.to("ref_mimeType", null),
              TuplesKt.to("ref_contentId", null),
              TuplesKt.to("ref_data", null),
              TuplesKt.to("ref_encoding", null),
              TuplesKt.to("ref_attachment_continue_download_status", null),
              TuplesKt.to("ref_size", null)
      );

      for (String columnName : row.keySet()) {
         Cursor c = this.attachmentCursor;
         Integer index = c != null ? c.getColumnIndex(columnName) : null;
         if (index == null || index == -1) {
            Logger.companion.logDebugWithTag(
                    "ENCODE_VMESSAGE_LOG",
                    new Function0() {
                       @Override
                       public String invoke() {
                          return "\"getAttachmentMap():  MutableMap<String, String?>\": \"columnIndex(" + columnName + ") is "
                                  + index + "\"";
                       }
                    }
            );
         } else {
            String value = this.attachmentCursor != null ? this.attachmentCursor.getString(index) : null;
            row.put(columnName, value);
         }
      }

      return row;
   }

   /**
    * Returns false both with no cursor and after the last attachment row.
    */
   @Override
   public boolean moveToNextAttachment() {
      if (this.attachmentCursor == null) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"attachmentCursorMoveToNext(): Boolean\": \"attachmentCursor is Null\"";
                    }
                 }
         );
         return false;
      }
      return this.attachmentCursor.moveToNext();
   }

   /**
    * Opens the attachment content for one id in read-only mode. It returns the raw FileDescriptor,
    * which stays valid only until the next call or until closeAttachmentCursor.
    */
   @Override
   public FileDescriptor openAttachmentFileDescriptor(String id) throws Exception {
      Intrinsics.checkNotNullParameter(id, "id");
      // A blank id throws a bare Exception with no message rather than returning null.
      if (id.length() == 0 || StringsKt.isBlank(id)) {
         Logger.companion.logDebugWithTag(
                 "ENCODE_VMESSAGE_LOG",
                 new Function0() {
                    @Override
                    public String invoke() {
                       return "\"openAttachmentFileDescriptor(id: String): FileDescriptor?\": \"id is empty or blank\"";
                    }
                 }
         );
         throw new Exception();
      } else {
         try {
            // This path differs from the one used by the attachment row query in
            // getAttachmentCursor.
            String query = "content://decoremail/attachment-security/" + id;
            FileDescriptor result = null;
            // openFileDescriptor can itself throw FileNotFoundException, and a null result is
            // turned into the same exception below.
            ParcelFileDescriptor parcelFileDescriptor = this.resolver.openFileDescriptor(
                    Uri.parse(query),
                    "r"
            );
            // Converting null to an exception lets both failure cases share the log-and-rethrow
            // path.
            if (parcelFileDescriptor == null) {
               throw new FileNotFoundException();
            }
            // Kept open while the caller reads it, and closed at the next open or at
            // closeAttachmentCursor.
            if (this.attachmentDescriptor != null) {
               this.attachmentDescriptor.close();
            }
            this.attachmentDescriptor = parcelFileDescriptor;
            // The returned FileDescriptor belongs to the stored ParcelFileDescriptor, so callers
            // must not use it once that is closed.
            result= parcelFileDescriptor.getFileDescriptor();
            return result;
         } catch (FileNotFoundException err) {
            Logger.companion.logDebugWithTag(
                    "ENCODE_VMESSAGE_LOG",
                    new Function0() {
                       @Override
                       public String invoke() {
                          return "\"openAttachmentFileDescriptor(id: String): FileDescriptor?\": " + err.getMessage();
                       }
                    }
            );
            throw err;
         }
      }
   }
}
