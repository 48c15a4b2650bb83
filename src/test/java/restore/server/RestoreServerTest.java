/*
 * Creates the app's ServerService under Robolectric and talks to its RestoreServer over real HTTP
 * on the local port through OkHttp, as a sending phone would. Every request carries the pairing
 * token that setUp stores in p2pManager. The usual order is start-session, notice-contents with
 * the plan, uploads, decode and close-session; after that, the server restores the uploads into
 * the content providers in the background. Tests check the answers, the server instance's task
 * status map, files written to storage and the analytics events logged. tearDown stops the server
 * after each test.
 */
package restore.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Pair;

import app.backup.request.DataCategory;
import app.backup.request.MigrationState;
import app.progress.ProgressListener;
import app.util.MigrationSettings;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.norvemex.mb.datamigration.presentation.DataMigrationApp;
import jp.norvemex.mb.datamigration.presentation.server.ServerService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.provider.CalendarProviderStandIn;
import standin.provider.CallLogProviderStandIn;
import standin.provider.ContactsProviderStandIn;

/** The receiving phone: ServerService started by the app, its RestoreServer on 127.0.0.1:40080. */
@RunWith(RobolectricTestRunner.class)
public class RestoreServerTest {
    /**
     * The token setUp stores in p2pManager; a request with any other token header is refused with
     * 500, as the first test shows.
     */
    private static final String TOKEN = "pairing-token";
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final MediaType OCTETS = MediaType.parse("application/octet-stream");

    private final DataMigrationApp app = (DataMigrationApp) RuntimeEnvironment.getApplication();
    private final OkHttpClient http = new OkHttpClient();
    private ServiceController<ServerService> controller;
    private ServerService service;

    @Before
    public void setUp() {
        app.getP2pManager().setToken(TOKEN);
        // The service is only created, never started through onStartCommand; every test calls the
        // server right away, so it is listening after onCreate alone.
        controller = Robolectric.buildService(ServerService.class, new Intent()).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        service.stopServer();
    }

    /**
     * Runs a request synchronously; callers close the response with try-with-resources.
     */
    private Response call(Request.Builder request) throws Exception {
        return http.newCall(request.build()).execute();
    }

    private Request.Builder to(String path) {
        // Base request for a server path, always with the matching token header.
        return new Request.Builder().url("http://127.0.0.1:40080" + path).addHeader("token", TOKEN);
    }

    private JSONObject getJson(String path) throws Exception {
        // A GET that fails the test on any status other than 200, with the path as the message,
        // and parses the body as a JSON object.
        try (Response response = call(to(path).get())) {
            assertEquals(path, 200, response.code());
            return new JSONObject(response.body().string());
        }
    }

    private String post(String path, RequestBody body) throws Exception {
        // A POST that reads the body before checking the status, so a failure message includes the
        // server's answer text.
        try (Response response = call(to(path).post(body))) {
            String text = response.body().string();
            assertEquals(path + " " + text, 200, response.code());
            return text;
        }
    }

    private int startSession() throws Exception {
        // Session ids come from the server: the first after setUp is 1, and each new session gets
        // the next one.
        return getJson("/v1/start-session").getInt("sessionId");
    }

    private static JSONObject planItem(String api, long length, long count) throws Exception {
        // One plan entry: the upload api name, its byte length and its item count.
        return new JSONObject().put("api", api).put("content-length", length).put("count", count);
    }

    private void noticeContents(int session, JSONObject... items) throws Exception {
        // Posts the plan for a session. total-size and the two flags are fixed; only the contents
        // differ between tests.
        JSONObject plan = new JSONObject().put("total-size", 1000).put("overwrite", false).put("externalToInternal", false)
                .put("contents", new JSONArray(List.of(items)));
        post("/v1/notice-contents/" + session, RequestBody.create(JSON, plan.toString()));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times. Each pass advances the main looper's clock 100 ms and sleeps 50
        // ms of real time so the server threads can run, about 10 s in all; then the condition
        // must hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int count(Uri uri) {
        // Row count of a provider query; the cursor is closed by try-with-resources.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private List<String> eventNames() {
        // Names of all logged analytics events, in logging order, for containsAll checks.
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            names.add(event.first);
        }
        return names;
    }

    @Test
    public void sessionStartsClosesAndRefusesStrangers() throws Exception {
        // A wrong token is refused with 500 and a plain text body, even before any session exists.
        try (Response response = call(new Request.Builder().url("http://127.0.0.1:40080/v1/start-session").addHeader("token", "other"))) {
            assertEquals(500, response.code());
            assertEquals("Request token error", response.body().string());
        }
        // With no session, is-job-running answers 200 with a message saying that none is running.
        assertEquals("No session now, enable start session", getJson("/v1/is-job-running").getString("message"));

        int session = startSession();
        assertEquals(1, session);
        noticeContents(session, planItem("vcard", 10, 1));
        // Once a plan is noticed, is-job-running answers 500 because a job is under way.
        try (Response busy = call(to("/v1/is-job-running").get())) {
            assertEquals(500, busy.code());
        }
        // A session id other than the current one gets 403.
        try (Response wrongSession = call(to("/v1/close-session/" + (session + 5)).get())) {
            assertEquals(403, wrongSession.code());
        }

        assertEquals("close session", getJson("/v1/close-session/" + session).getString("message"));
        // The closed session's id is no longer accepted, and a new session gets the next one.
        try (Response closed = call(to("/v1/close-session/" + session).get())) {
            assertEquals(403, closed.code());
        }
        assertEquals(session + 1, startSession());
        // abort on the current session is accepted and sets the server instance's aborted flag.
        assertEquals("cancel received", getJson("/v1/abort/" + (session + 1)).getString("message"));
        assertTrue(service.getServerInstance().isAborted());
    }

    @Test
    public void deviceInfoAnswersVersionsStorageAndAccess() throws Exception {
        // The query carries the peer's device details. The answer echoes the device type and app
        // version, and its min_android_version comes from MigrationSettings, not from the query's
        // 20.
        JSONObject info = getJson("/v1/info?devicetype=Android&devicename=Peer&os_version=14&app_version=36110000&min_android_version=20");
        assertEquals("Android", info.getString("devicetype"));
        assertEquals(36110000, info.getInt("app_version"));
        assertEquals(MigrationSettings.companion.getMinVersion(app, "Android"), info.getInt("min_android_version"));
        assertTrue(info.has("min_ios_version") && info.has("min_nfp_version") && info.has("min_kids_version"));
        // Empty version values are taken as missing, and the request is still answered.
        assertEquals("Android", getJson("/v1/info?devicetype=Android&devicename=Peer&os_version=14&app_version=&min_android_version=")
                .getString("devicetype"));

        JSONObject storage = getJson("/v1/storage");
        // storage answers the free internal space and has the SD card fields even when no card is
        // set up.
        assertTrue(storage.getLong("available_storage") >= 0);
        assertTrue(storage.has("mount_sd_storage") && storage.has("available_sd_storage"));

        int session = startSession();
        // access_external within an open session answers access 1.
        assertEquals(1, getJson("/v1/access_external/" + session).getInt("access"));
    }

    @Test
    public void plansAndResultsAreExchanged() throws Exception {
        // A launcher activity of a notes package is registered so the package manager has an app
        // to list; the exchange answer's first app must be that package.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.applicationInfo = new ApplicationInfo();
        launcher.activityInfo.applicationInfo.packageName = "com.example.notes";
        launcher.activityInfo.packageName = "com.example.notes";
        launcher.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        // The peer's app list and mail app details; after the exchange, the server instance holds
        // the peer's mail package name.
        JSONObject peerApps = new JSONObject().put("apps", new JSONArray(List.of("com.example.peer")))
                .put("mail_package_name", "com.example.mail").put("mail_version_name", "1.0")
                .put("mail_version_code", 5).put("mail_disabled", false);

        JSONObject answer = new JSONObject(post("/v1/exchange-apps", RequestBody.create(JSON, peerApps.toString())));
        assertEquals("com.example.notes", answer.getJSONArray("apps").getString(0));
        assertTrue(answer.has("mail_package_name") && answer.has("mail_status"));
        assertEquals("com.example.mail", service.getServerInstance().getMailPackageName());

        int session = startSession();
        // A plan with two entries makes exactly two task states. CONTACT's end time holds its
        // count of 2, and CALL_LOG starts paused.
        noticeContents(session, planItem("vcard", 300, 2), planItem("call-log", 100, 4));
        Map<DataCategory, MigrationState> plan = service.getServerInstance().getTaskStatusMap();
        assertEquals(2, plan.size());
        assertEquals(2L, plan.get(DataCategory.CONTACT).getEndTime());
        assertTrue(plan.get(DataCategory.CALL_LOG).isPaused());

        // A failed result for call-log sets that category's status code and label from errorCode
        // and errorMsg. CONTACT has no result reported and keeps 0.
        JSONObject failed = new JSONObject().put("api", "call-log").put("success", false).put("errorCode", 1001)
                .put("errorMsg", "denied").put("errorMsgJp", "拒否");
        post("/v1/notice-result/" + session, RequestBody.create(JSON,
                new JSONObject().put("contents", new JSONArray(List.of(failed))).toString()));
        assertEquals(1001, plan.get(DataCategory.CALL_LOG).getStatusCode());
        assertEquals("denied", plan.get(DataCategory.CALL_LOG).getLabel());
        assertEquals(0, plan.get(DataCategory.CONTACT).getStatusCode());
    }

    @Test
    public void uploadsAreRestoredIntoTheProvidersAfterCloseSession() throws Exception {
        // Providers are registered for the contacts, calendar and call log authorities and the
        // read and write permissions granted, so the restore can insert rows and the test can
        // count them.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLog.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALL_LOG);
        // A list that is safe to add to from other threads, since progress may be reported off the
        // test thread; only the onContentLength values are kept.
        List<Long> restoreProgress = new CopyOnWriteArrayList<>();
        service.addSessionListener(new ProgressListener() {
            @Override
            public void onHeaders(Map<DataCategory, MigrationState> headers) {
            }

            @Override
            public void onProgress(long percent, long progress, long total) {
            }

            @Override
            public void onContentLength(long percent) {
                restoreProgress.add(percent);
            }

            @Override
            public void onStatus(int code) {
            }
        });
        // Two vCards, and below them one calendar with one event, matching the plan counts of 2
        // and 1.
        String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Taro Yamada\r\nN:Yamada;Taro;;;\r\nTEL;TYPE=cell:090-1111-2222\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Hanako Sato\r\nN:Sato;Hanako;;;\r\nEND:VCARD\r\n";
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nX-WR-CALNAME:Work\r\nBEGIN:VEVENT\r\nDTSTART:20260101T090000Z\r\n"
                + "DTEND:20260101T100000Z\r\nSUMMARY:Meeting\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        // The user agreed to the usage notes, which turns collection on.
        MigrationSettings.companion.setAgreementAccepted(app, true);
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true);
        // Two call records, matching the plan count of 2.
        String calls = "[{\"a\":\"0312345678\",\"b\":1000,\"d\":60,\"c\":1},{\"a\":\"09011112222\",\"b\":2000,\"d\":0,\"c\":3}]";

        int session = startSession();
        // Plan lengths are the string lengths; all three payloads are ASCII, so they equal the
        // UTF-8 byte counts posted.
        noticeContents(session, planItem("vcard", vcard.length(), 2), planItem("icalendar", ics.length(), 1),
                planItem("call-log", calls.length(), 2));
        // The receiving phone's chosen account, as the flow hands it on.
        service.getServerInstance().setTargetAccount(new Account("me@example.com", "com.google"));
        post("/v1/vcard/" + session, RequestBody.create(OCTETS, vcard.getBytes(StandardCharsets.UTF_8)));
        post("/v1/icalendar/" + session, RequestBody.create(OCTETS, ics.getBytes(StandardCharsets.UTF_8)));
        post("/v1/call-log/" + session, RequestBody.create(OCTETS, calls.getBytes(StandardCharsets.UTF_8)));
        // decode with a receipt id comes after the uploads and before close-session.
        getJson("/v1/decode/" + session + "?receipt-id=1");
        assertEquals("close session", getJson("/v1/close-session/" + session).getString("message"));
        // Restore is under way: decode is refused until it ends.
        try (Response decode = call(to("/v1/decode/" + (session + 1) + "?receipt-id=1").get())) {
            assertEquals(500, decode.code());
        }
        // A request that any state accepts leaves the restore state in place.
        getJson("/v1/info?devicetype=Android&devicename=Peer&os_version=14&app_version=36110000&min_android_version=20");
        try (Response decode = call(to("/v1/decode/" + (session + 1) + "?receipt-id=1").get())) {
            assertEquals(500, decode.code());
        }

        // The restore runs after close-session. The test waits for all rows, then for a progress
        // report of 100, then for is-job-running to answer 200 again.
        await(() -> count(CallLog.Calls.CONTENT_URI) == 2 && count(CalendarContract.Events.CONTENT_URI) == 1
                && count(ContactsContract.RawContacts.CONTENT_URI) == 2);
        await(() -> restoreProgress.contains(100L));
        // Once the restore is done the server is idle again, ready for the next session.
        await(() -> {
            try (Response idle = call(to("/v1/is-job-running").get())) {
                return idle.code() == 200;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Map<DataCategory, MigrationState> plan = service.getServerInstance().getTaskStatusMap();
        // Each restored category ends with status code 0 and response code 200.
        for (DataCategory category : List.of(DataCategory.CONTACT, DataCategory.CALENDAR, DataCategory.CALL_LOG)) {
            assertEquals(category.name(), 0, plan.get(category).getStatusCode());
            assertEquals(category.name(), 200, plan.get(category).getResponseCode());
        }
        // No contacts.vcf is left in the app's files folder once the restore has ended.
        assertFalse(new File(app.getFilesDir(), "contacts.vcf").exists());

        // Stopping the server reports each finished category and the total.
        controller.destroy();
        // On failure, the message lists every event name that was logged.
        assertTrue(eventNames().toString(), eventNames().containsAll(List.of("電話帳", "カレンダー", "発着信履歴", "全体")));
    }

    @Test
    public void mediaFilesAreSavedUnderTheTargetFolderWithUniqueNames() throws Exception {
        int session = startSession();
        // Two parts with the same file name DCIM/photo.jpg. Both must be saved, as two separate
        // files, in the DCIM folder under a folder named after the package in external storage.
        noticeContents(session, planItem("media-image", 6, 2));
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String content : List.of("first", "second")) {
            body.addPart(Headers.of("Content-Disposition",
                    "form-data; name=checksum; filename=\"DCIM/photo.jpg\"; from-external=false; external-to-internal=false"),
                    RequestBody.create(OCTETS, content.getBytes(StandardCharsets.UTF_8)));
        }
        post("/v1/media-image/" + session, body.build());

        File folder = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/DCIM");
        File[] saved = folder.listFiles();
        assertEquals(2, saved.length);
        List<String> contents = new ArrayList<>();
        for (File file : saved) {
            contents.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(contents.containsAll(List.of("first", "second")));

        // A part header with a multibyte file name, as another client may send it.
        String part = "--b\r\nContent-Disposition: form-data; name=checksum; from-external=false; filename=\"DCIM/写真.jpg\"\r\n"
                + "Content-Length: 5\r\n\r\nthird\r\n--b--\r\n";
        // A hand-built multipart body with boundary b and one five-byte part. The multibyte file
        // name must survive and become the saved file's name.
        post("/v1/media-image/" + session, RequestBody.create(MediaType.parse("multipart/form-data; boundary=b"),
                part.getBytes(StandardCharsets.UTF_8)));
        assertEquals("third", new String(Files.readAllBytes(new File(folder, "写真.jpg").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anUploadCutOffBeforeItsLengthIsAnsweredAsFailed() throws Exception {
        int session = startSession();
        noticeContents(session, planItem("vcard", 100, 1));
        // A raw socket sends headers declaring 100 bytes but only a short start of the body, then
        // shuts down its output so the server reads end of stream; the status line must be a 500.
        try (Socket socket = new Socket("127.0.0.1", 40080)) {
            socket.getOutputStream().write(("POST /v1/vcard/" + session + " HTTP/1.1\r\nHost: 127.0.0.1\r\ntoken: " + TOKEN
                    + "\r\nContent-Type: application/octet-stream\r\nContent-Length: 100\r\n\r\nBEGIN:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertTrue(status, status.startsWith("HTTP/1.1 500 "));
        }
    }

    @Test
    public void speedTestUploadIsTakenAndDropped() throws Exception {
        int session = startSession();
        // A 2048-byte speed-test upload with pattern 2 is answered with 200, and no received file
        // for that pattern remains in the cache folder.
        try (Response response = call(to("/v1/speed-test/" + session).addHeader("speed-test-pattern", "2")
                .post(RequestBody.create(OCTETS, new byte[2048])))) {
            assertEquals(200, response.code());
        }
        assertFalse(new File(app.getCacheDir(), "speed_test_received_2").exists());
    }

    @Test
    public void analyticsCollectionFollowsTheStoredConsentAtStart() {
        // Collection starts off. After consent is stored, running the application's onCreate again
        // turns it on.
        assertFalse(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
        MigrationSettings.companion.setAgreementAccepted(app, true);
        app.onCreate();
        assertTrue(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
    }
}
