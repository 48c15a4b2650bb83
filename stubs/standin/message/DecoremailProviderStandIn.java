package standin.message;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the legacy mail app's provider (authority "decoremail"), which is another program:
 * its messages, their addresses and attachments in an in-memory database, with the uris and ref_
 * columns that this app reads.
 * <ul>
 * <li>extapp/message-security: the messages (ref_folderType 1 inbox, 2 sent, 3 outbox)</li>
 * <li>extapp/address/message-security/&lt;message id&gt;: the addresses of a message</li>
 * <li>extapp/attachment/message-security/&lt;message id&gt;: the attachments of a message</li>
 * <li>attachment-security/&lt;attachment id&gt;: an attachment's bytes, opened read-only</li>
 * </ul>
 */
public class DecoremailProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "decoremail";
    public static final Uri MESSAGES = Uri.parse("content://decoremail/extapp/message-security");

    private SQLiteDatabase db;

    public static Uri addresses(long messageId) {
        return Uri.parse("content://decoremail/extapp/address/message-security/" + messageId);
    }

    public static Uri attachments(long messageId) {
        return Uri.parse("content://decoremail/extapp/attachment/message-security/" + messageId);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE messages (ref_id INTEGER PRIMARY KEY, ref_flagRead TEXT, ref_msgType TEXT, ref_folderType TEXT,"
                + " ref_timeStamp TEXT, ref_flagPriority TEXT, ref_subject TEXT, ref_textContent TEXT, ref_htmlContent TEXT,"
                + " ref_flagAttachment TEXT, ref_flagLoaded TEXT, ref_messageId TEXT)");
        db.execSQL("CREATE TABLE addresses (_id INTEGER PRIMARY KEY, message_id INTEGER, ref_addressType TEXT, ref_address TEXT,"
                + " ref_displayName TEXT)");
        db.execSQL("CREATE TABLE attachments (ref_id INTEGER PRIMARY KEY, message_id INTEGER, ref_fileName TEXT, ref_mimeType TEXT,"
                + " ref_data TEXT, ref_encoding TEXT, ref_attachment_continue_download_status TEXT, ref_size TEXT, ref_contentId TEXT,"
                + " bytes BLOB)");
        return true;
    }

    /** The table a uri names, and the message it is limited to (or null). */
    private static String[] route(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 2 && path.get(1).equals("message-security")) {
            return new String[]{"messages", null};
        }
        if (path.size() == 4 && path.get(1).equals("address")) {
            return new String[]{"addresses", path.get(3)};
        }
        if (path.size() == 4 && path.get(1).equals("attachment")) {
            return new String[]{"attachments", path.get(3)};
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] route = route(uri);
        if (route[1] == null) {
            return db.query(route[0], projection, selection, selectionArgs, null, null, sortOrder);
        }
        return db.query(route[0], projection, "message_id = ?", new String[]{route[1]}, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] route = route(uri);
        ContentValues row = new ContentValues(values);
        if (route[1] != null) {
            row.put("message_id", Long.parseLong(route[1]));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(route[0], null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        db.delete("addresses", null, null);
        db.delete("attachments", null, null);
        return db.delete("messages", null, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The mail app's messages are not changed from outside");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** attachment-security/&lt;id&gt;: the attachment's bytes through a file of the provider's own. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !path.get(0).equals("attachment-security")) {
            throw new FileNotFoundException(uri.toString());
        }
        try (Cursor cursor = db.query("attachments", new String[]{"bytes"}, "ref_id = ?", new String[]{path.get(1)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(getContext().getCacheDir(), "decoremail-attachment-" + path.get(1));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(cursor.getBlob(0));
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
