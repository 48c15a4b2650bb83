/*
 * Exercises both directions of the call log transfer against a provider class registered for
 * CallLog.AUTHORITY. CallLogTask exports rows to a JSON file, and CallLogParser reads such a file
 * back and replaces the provider's rows. addCall writes raw rows, and calls renders each row as
 * number, date, duration and type, so whole tables compare as string lists. compose wires a
 * completion flag into the task's callback and starts it. Each test grants or denies the call log
 * permissions on the application shadow before running.
 */
package calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;

import app.media.CallLogTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.provider.CallLogProviderStandIn;
import testsupport.RecordingCallback;

@RunWith(RobolectricTestRunner.class)
public class CallLogTransferTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registering the provider under this authority makes CallLog.Calls.CONTENT_URI resolve to
        // it, so the test and the code under test see the same rows.
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLog.AUTHORITY);
        resolver = app.getContentResolver();
    }

    private void addCall(String number, long date, long duration, int type) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", date);
        values.put("duration", duration);
        values.put("type", type);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    private List<String> calls() {
        List<String> rows = new ArrayList<>();
        // Sorting by _id returns rows in insertion order, which the list comparisons rely on.
        try (Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndex("number")) + " " + cursor.getLong(cursor.getColumnIndex("date"))
                        + " " + cursor.getLong(cursor.getColumnIndex("duration")) + " " + cursor.getInt(cursor.getColumnIndex("type")));
            }
        }
        return rows;
    }

    /**
     * The one-element array is a mutable cell the anonymous callback can set; onFailed leaves it
     * alone, so false afterwards means completion was never reported.
     */
    private CallLogTask compose(boolean[] completed) {
        CallLogTask task = new CallLogTask(app, "127.0.0.1", "call-log", "token", 1);
        task.setListener(new CallLogTask.Callback() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onCompleted() {
                completed[0] = true;
            }
        });
        // The assertions follow this call directly, so the export must have finished or failed by
        // the time it returns.
        task.startComposing();
        return task;
    }

    @Test
    public void callLogGoesToAJsonFileWithoutVoiceMail() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Three calls of types 1, 3 and 4. Only the type 4 row is expected to be left out, giving
        // a record count of 2 and no trace of its number in the file.
        addCall("0312345678", 1000L, 60L, 1);
        addCall("09011112222", 2000L, 0L, 3);
        addCall("1417", 3000L, 10L, 4);
        boolean[] completed = {false};

        CallLogTask task = compose(completed);

        assertTrue(completed[0]);
        assertEquals(2L, task.getRecordCount());
        String json = new String(Files.readAllBytes(new File(task.getFilePath()).toPath()), StandardCharsets.UTF_8);
        // The file uses short keys: the number sits under "a" and the type under "c". The restore
        // input below uses the same layout, with "b" for the date and "d" for the duration.
        assertTrue(json, json.contains("\"a\": \"0312345678\""));
        assertTrue(json, json.contains("\"c\": 3"));
        assertTrue(json, !json.contains("1417"));
    }

    @Test
    public void withoutPermissionExportReports1001() {
        // With READ_CALL_LOG denied, the task records error 1001 with its message and never calls
        // onCompleted.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        boolean[] completed = {false};

        CallLogTask task = compose(completed);

        assertEquals(1001, task.getErrorCode());
        assertEquals("Access to the call log is not allowed.", task.getErrorMessage());
        assertTrue(!completed[0]);
    }

    @Test
    public void jsonReplacesTheCallLogReportingEachInsert() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        // This earlier row must be gone afterwards, which shows that restore removes the existing
        // call log before inserting.
        addCall("old", 1L, 1L, 1);
        File json = File.createTempFile("call_log", ".json");
        // The three entries are a normal call, a type 4 entry and one of type 9. Only the first
        // and third are inserted, so progress reads 1 then 2. The amount reported on completion is
        // 1, the skipped entry, and type 9 ends up stored as 3.
        Files.write(json.toPath(), ("[{\"a\":\"0312345678\",\"b\":1000,\"d\":60,\"c\":1},"
                + "{\"a\":\"1417\",\"b\":1500,\"d\":5,\"c\":4},"
                + "{\"a\":\"09011112222\",\"b\":2000,\"d\":0,\"c\":9}]").getBytes(StandardCharsets.UTF_8));
        RecordingCallback callback = new RecordingCallback();

        CallLogParser parser = new CallLogParser(app, callback);
        // open only has to reach the file; parsing and the provider writes happen in
        // restoreCallLog, which is why the broken-content case further down still opens.
        assertTrue(parser.open(json.getPath()));
        parser.restoreCallLog();

        assertEquals(List.of(1L, 2L), callback.progress);
        assertEquals(Boolean.TRUE, callback.success);
        // The skipped voice mail entry is what onCompleted counts.
        assertEquals(1L, callback.amount);
        // Type 9 is unknown and is stored as 3 (missed).
        assertEquals(List.of("0312345678 1000 60 1", "09011112222 2000 0 3"), calls());
    }

    @Test
    public void restoreFailures() throws Exception {
        // Each failure path gets a fresh callback that should record exactly one state: 1011 for a
        // missing file, 1012 when writing the call log is denied, 1014 for content that is not
        // JSON, and 1015 when deleting the old rows throws.
        RecordingCallback missing = new RecordingCallback();
        assertTrue(!new CallLogParser(app, missing).open(app.getFilesDir() + "/missing.json"));
        assertEquals(List.of(1011), missing.states);

        File json = File.createTempFile("call_log", ".json");
        Files.write(json.toPath(), "[{\"a\":\"1\",\"b\":1,\"d\":1,\"c\":1}]".getBytes(StandardCharsets.UTF_8));
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALL_LOG);
        addCall("kept", 1L, 1L, 1);
        RecordingCallback denied = new RecordingCallback();
        CallLogParser parser = new CallLogParser(app, denied);
        assertTrue(parser.open(json.getPath()));
        parser.restoreCallLog();
        // Denial is reported before anything is deleted, so the single existing row is still
        // there.
        assertEquals(List.of(1012), denied.states);
        assertEquals(1, calls().size());

        // The permission is granted again so that the next two cases fail on their content, not on
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        Files.write(json.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        RecordingCallback broken = new RecordingCallback();
        parser = new CallLogParser(app, broken);
        assertTrue(parser.open(json.getPath()));
        parser.restoreCallLog();
        assertEquals(List.of(1014), broken.states);

        Files.write(json.toPath(), "[{\"a\":\"1\",\"b\":1,\"d\":1,\"c\":1}]".getBytes(StandardCharsets.UTF_8));
        // Re-registering the authority swaps in DeleteFails. The single "kept" row at the end
        // shows that the failed delete changed nothing and that no new rows were inserted.
        Robolectric.setupContentProvider(DeleteFails.class, CallLog.AUTHORITY);
        addCall("kept", 1L, 1L, 1);
        RecordingCallback undeleted = new RecordingCallback();
        parser = new CallLogParser(app, undeleted);
        assertTrue(parser.open(json.getPath()));
        parser.restoreCallLog();
        assertEquals(List.of(1015), undeleted.states);
        // No success value is recorded, so a failed delete ends the restore without reporting
        // completion.
        assertEquals(null, undeleted.success);
        assertEquals(List.of("kept 1 1 1"), calls());
    }

    /**
     * A provider for the same authority whose delete always throws; it drives the 1015 path.
     */
    public static class DeleteFails extends CallLogProviderStandIn {
        @Override
        public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
            throw new IllegalStateException("delete failed");
        }
    }
}
