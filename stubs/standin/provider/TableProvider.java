package standin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in base for the phone's own content providers, which Robolectric lacks: an in-memory
 * SQLite database whose tables are named by the first path segment of the uri
 * (content://authority/table[/id]). Query parameters such as caller_is_syncadapter are ignored.
 * Registered by the tests and by the start with Robolectric.setupContentProvider.
 */
public abstract class TableProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** CREATE statements of the tables, each with an INTEGER PRIMARY KEY _id. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : schema()) {
            db.execSQL(statement);
        }
        return true;
    }

    /** The table that the uri names. */
    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The path segment that holds a row's id, when the uri names one. */
    protected int idSegment() {
        return 1;
    }

    /** Adds "_id = <id>" to the selection when the uri ends in an id. */
    private String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() <= idSegment()) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(segments.get(idSegment()));
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values == null ? new ContentValues() : values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), withId(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, withId(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
