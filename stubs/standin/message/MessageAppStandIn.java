package standin.message;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the phone's message apps, which are other programs: the plus message app
 * (jp.norvemex.mb.plusmessage) and the legacy mail app (jp.norvemex.mb.mail). Each answers the
 * broadcasts that this app sends to its BackupRestoreReceiver with the replies that this app
 * reads; the replies reach this app through its MailBroadCastReceiver. Both keep their messages
 * in the decoremail provider stand-in (the mail app here is the legacy one, below version
 * 2511000). A backup file holds the messages as JSON; a VMSG file restores its records' box,
 * subject and text. Exports and restores end on the main thread after delayMillis, so that a
 * cancel can come first.
 */
public final class MessageAppStandIn {
    public static final String PLUS = "jp.norvemex.mb.plusmessage";
    public static final String MAIL = "jp.norvemex.mb.mail";
    private static final String[] REQUESTS = {"GET_RCS_STATUS", "REQUEST_EXPORT", "REQUEST_RESTORE", "GET_ROOM_LIST",
        "CANCEL_EXPORT", "CANCEL_RESTORE", "GET_MAIL_STATUS", "REQUEST_BACKUP", "REQUEST_RESTORE_VMSG", "CANCEL_BACKUP",
        "CANCEL_RESTORE_VMSG"};
    /** Error code of an export or restore that a cancel ended. */
    private static final int CANCELLED = 1000;
    private static final Map<String, MessageAppStandIn> INSTALLED = new HashMap<>();

    private final Context context;
    private final String pkg;
    private final boolean plus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;
    private long nextReply;

    /** RCS status of the plus app: 2000 and 2001 mean ready. */
    public int rcsStatus = 2000;
    /** Error code with which exports and restores end; 0 for success. */
    public int errorCode = 0;
    /** When false the app does not answer at all. */
    public boolean answering = true;
    /** How long an export or restore takes. */
    public long delayMillis = 100;

    private MessageAppStandIn(Context context, String pkg) {
        this.context = context.getApplicationContext();
        this.pkg = pkg;
        this.plus = PLUS.equals(pkg);
    }

    private static BroadcastReceiver receiver(String pkg) {
        return PLUS.equals(pkg) ? new jp.norvemex.mb.plusmessage.backup.api.receiver.BackupRestoreReceiver()
                : new jp.norvemex.mb.mail.backup.api.receiver.BackupRestoreReceiver();
    }

    /** Starts the app of the package (PLUS or MAIL): its receiver takes this app's requests. */
    public static MessageAppStandIn install(Context context, String pkg) {
        MessageAppStandIn app = new MessageAppStandIn(context, pkg);
        INSTALLED.put(pkg, app);
        IntentFilter requests = new IntentFilter();
        IntentFilter fileRequests = new IntentFilter();
        fileRequests.addDataScheme("content");
        for (String request : REQUESTS) {
            requests.addAction(pkg + ".action." + request);
            fileRequests.addAction(pkg + ".action." + request);
        }
        app.context.registerReceiver(receiver(pkg), requests, Context.RECEIVER_EXPORTED);
        app.context.registerReceiver(receiver(pkg), fileRequests, Context.RECEIVER_EXPORTED);
        return app;
    }

    /** Hands a request to the installed app of the package. */
    public static void receive(String pkg, Intent intent) {
        MessageAppStandIn app = INSTALLED.get(pkg);
        if (app != null) {
            app.onRequest(intent);
        }
    }

    private String extra(String name) {
        return pkg + (plus ? ".EXTRA_" : ".extra.") + name;
    }

    /** Answers with a status and an error code; 0 is success. */
    private void reply(String action, int code, Intent extras) {
        Intent reply = extras == null ? new Intent() : new Intent(extras);
        reply.setAction(pkg + ".action." + action);
        reply.putExtra(extra("RESPONSE_STATUS"), code == 0);
        reply.putExtra(extra("RESPONSE_ERROR_CODE"), code);
        reply.putExtra(extra("RESPONSE_ERROR_MSG"), code == 0 ? "" : "error " + code);
        send(reply);
    }

    /** Replies go out one after the other, 10 ms apart, in the order they were made. */
    private void send(Intent reply) {
        nextReply = Math.max(SystemClock.uptimeMillis(), nextReply) + 10;
        handler.postAtTime(() -> context.sendBroadcast(reply), nextReply);
    }

    private void later(Runnable work) {
        pending = work;
        handler.postDelayed(() -> {
            if (pending == work) {
                pending = null;
                work.run();
            }
        }, delayMillis);
    }

    private void onRequest(Intent intent) {
        if (!answering || intent.getAction() == null) {
            return;
        }
        String request = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        switch (request) {
            case "GET_RCS_STATUS":
                Intent status = new Intent().putExtra(extra("RCS_STATUS"), rcsStatus);
                send(status.setAction(pkg + ".action.RESPONSE_RCS_STATUS").putExtra(extra("RESPONSE_ERROR_CODE"), 0));
                break;
            case "GET_ROOM_LIST":
                reply("RESPONSE_ROOM_LIST", 0, new Intent().putExtra(extra("TOTAL_COUNT"), (long) count()));
                break;
            case "GET_MAIL_STATUS":
                reply("RESPONSE_MAIL_STATUS", 0, new Intent().putExtra(extra("ESTIMATED_MBK_MAIL_COUNT"), count())
                        .putExtra(extra("ESTIMATED_MBK_SIZE"), (long) backup().getBytes(StandardCharsets.UTF_8).length));
                break;
            case "REQUEST_EXPORT":
            case "REQUEST_BACKUP": {
                Uri file = plus ? intent.getData() : Uri.parse(intent.getStringExtra(extra("URI_FILE")));
                later(() -> export(file, plus ? "FINISH_EXPORT" : "FINISH_BACKUP"));
                if (plus) {
                    reply("RESPONSE_EXPORT", 0, null);
                }
                break;
            }
            case "REQUEST_RESTORE":
            case "REQUEST_RESTORE_VMSG": {
                Uri file = intent.getData();
                boolean vmsg = request.endsWith("VMSG");
                later(() -> restore(file, vmsg));
                if (plus) {
                    reply("RESPONSE_RESTORE", 0, null);
                }
                break;
            }
            default:
                // A cancel ends the pending export or restore with a failure.
                Runnable cancelled = pending;
                pending = null;
                if (cancelled != null) {
                    String finish = request.contains("RESTORE") ? (request.endsWith("VMSG") ? "FINISH_RESTORE_VMSG" : "FINISH_RESTORE")
                            : plus ? "FINISH_EXPORT" : "FINISH_BACKUP";
                    reply(finish, CANCELLED, null);
                }
                if (plus) {
                    reply("RESPONSE_" + request, 0, null);
                }
        }
    }

    private int count() {
        try (Cursor cursor = context.getContentResolver().query(DecoremailProviderStandIn.MESSAGES, null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private void export(Uri file, String finish) {
        int code = errorCode;
        if (code == 0) {
            try (OutputStream out = context.getContentResolver().openOutputStream(file, "w")) {
                out.write(backup().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                code = 9999;
            }
        }
        reply(finish, code, new Intent().putExtra(extra("URI_EXPORT_FILE"), file));
    }

    private void restore(Uri file, boolean vmsg) {
        int code = errorCode;
        if (code == 0) {
            try (InputStream in = context.getContentResolver().openInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    bytes.write(buffer, 0, read);
                }
                String text = bytes.toString(StandardCharsets.UTF_8.name());
                if (vmsg) {
                    restoreVmsg(text);
                } else {
                    restoreBackup(text);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                code = 9999;
            }
        }
        reply(vmsg ? "FINISH_RESTORE_VMSG" : "FINISH_RESTORE", code, null);
    }

    /** The app's own backup: every message with its addresses and attachments, as JSON. */
    private String backup() {
        ContentResolver resolver = context.getContentResolver();
        JSONArray messages = new JSONArray();
        try (Cursor cursor = resolver.query(DecoremailProviderStandIn.MESSAGES, null, null, null, "ref_id")) {
            while (cursor != null && cursor.moveToNext()) {
                JSONObject message = row(cursor);
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("ref_id"));
                message.put("addresses", rows(resolver.query(DecoremailProviderStandIn.addresses(id), null, null, null, null)));
                message.put("attachments", rows(resolver.query(DecoremailProviderStandIn.attachments(id), null, null, null, null)));
                messages.put(message);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return messages.toString();
    }

    private static JSONObject row(Cursor cursor) throws JSONException {
        JSONObject row = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if (name.equals("ref_id") || name.equals("_id") || name.equals("message_id")) {
                continue;
            }
            row.put(name, cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
                    ? Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP) : cursor.getString(i));
        }
        return row;
    }

    private static JSONArray rows(Cursor cursor) throws JSONException {
        JSONArray rows = new JSONArray();
        try (Cursor c = cursor) {
            while (c != null && c.moveToNext()) {
                rows.put(row(c));
            }
        }
        return rows;
    }

    private static ContentValues values(JSONObject row) throws JSONException {
        ContentValues values = new ContentValues();
        for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = row.get(key);
            if (key.equals("bytes")) {
                values.put(key, Base64.decode((String) value, Base64.NO_WRAP));
            } else if (!(value instanceof JSONArray) && value != JSONObject.NULL) {
                values.put(key, value.toString());
            }
        }
        return values;
    }

    private void restoreBackup(String text) throws JSONException {
        ContentResolver resolver = context.getContentResolver();
        JSONArray messages = new JSONArray(text);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            long id = Long.parseLong(resolver.insert(DecoremailProviderStandIn.MESSAGES, values(message)).getLastPathSegment());
            JSONArray addresses = message.getJSONArray("addresses");
            for (int a = 0; a < addresses.length(); a++) {
                resolver.insert(DecoremailProviderStandIn.addresses(id), values(addresses.getJSONObject(a)));
            }
            JSONArray attachments = message.getJSONArray("attachments");
            for (int a = 0; a < attachments.length(); a++) {
                resolver.insert(DecoremailProviderStandIn.attachments(id), values(attachments.getJSONObject(a)));
            }
        }
    }

    private static final Pattern RECORD = Pattern.compile("BEGIN:VMSG\r\n(.*?)END:VMSG\r\n", Pattern.DOTALL);
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?UTF-8\\?B\\?([^?]*)\\?=");

    /** Each VMSG record becomes a message of its box, with its subject and first text part. */
    private void restoreVmsg(String text) {
        Matcher record = RECORD.matcher(text);
        while (record.find()) {
            String body = record.group(1);
            ContentValues values = new ContentValues();
            String box = field(body, "X-IRMC-BOX");
            values.put("ref_folderType", box.equals("SENTBOX") ? "2" : box.equals("OUTBOX") ? "3" : "1");
            values.put("ref_msgType", field(body, "X-IRMC-TYPE").equals("SMS") ? "2" : "1");
            Matcher word = ENCODED_WORD.matcher(field(body, "Subject"));
            StringBuilder subject = new StringBuilder();
            while (word.find()) {
                subject.append(new String(Base64.decode(word.group(1), Base64.DEFAULT), StandardCharsets.UTF_8));
            }
            values.put("ref_subject", subject.toString());
            Matcher part = Pattern.compile("Content-Type: text/plain[^\r]*\r\nContent-Transfer-Encoding: base64\r\n\r\n([A-Za-z0-9+/=\r\n]*?)(\r\n\r\n|\r\n--|$)",
                    Pattern.DOTALL).matcher(body);
            values.put("ref_textContent", part.find()
                    ? new String(Base64.decode(part.group(1), Base64.DEFAULT), StandardCharsets.UTF_8) : "");
            context.getContentResolver().insert(DecoremailProviderStandIn.MESSAGES, values);
        }
    }

    private static String field(String record, String name) {
        Matcher matcher = Pattern.compile("(?m)^" + name + ":(.*?)\r?$").matcher(record);
        return matcher.find() ? matcher.group(1).trim() : "";
    }
}
