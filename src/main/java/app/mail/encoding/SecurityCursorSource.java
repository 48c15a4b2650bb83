/*
 * Defines cursor-style access to message, address and attachment rows. A caller requests a cursor,
 * advances it with moveToNext*, reads each row with get*Map, and then closes it.
 */
package app.mail.encoding;

import java.io.FileDescriptor;
import java.util.Map;

public interface SecurityCursorSource {

   Map getMessageMap();

   void closeAttachmentCursor();

   void closeMessageCursor();

   boolean moveToNextAttachment();

   boolean moveToNextMessage();

   Status getMessageCursor(int folderType);

   Map getAddressMap();

   int getMessageCount();

   void closeAddressCursor();

   Status getAttachmentCursor(String id);

   Status getAddressCursor(String id);

   FileDescriptor openAttachmentFileDescriptor(String id) throws Exception;

   Map getAttachmentMap();

   boolean moveToNextAddress();
}
