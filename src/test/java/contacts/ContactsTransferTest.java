/*
 * Round-trips contacts through vCard files against a contacts provider registered for
 * ContactsContract.AUTHORITY. addContact builds a raw contact with a structured name, a mobile
 * phone and a work email. contactsOf flattens each raw contact of one account into its data rows,
 * so whole contacts compare as strings. exportContacts runs ContactTaskManager to write the
 * present contacts to a vCard file. importContacts feeds a file to ContactsImporter for the test
 * account, with or without first clearing that account's contacts. The tests cover the export
 * format, a replacing import, an import that keeps existing contacts, and the error codes for
 * unreadable files.
 */
package contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import app.media.ContactTaskManager;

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

import standin.provider.ContactsProviderStandIn;
import testsupport.RecordingCallback;

@RunWith(RobolectricTestRunner.class)
public class ContactsTransferTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the import target; contacts added under the account name "phone" belong to another
     * account and must survive every import.
     */
    private final Account account = new Account("user@example.com", "com.example");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The tests' resolver is taken from ContactsHelper after init, and the importer is given
        // the same one, so both work on the same rows.
        ContactsHelper.companion.init(app);
        resolver = ContactsHelper.companion.getContentResolver();
    }

    private long addContact(String accountName, String name, String family, String given, String phone, String email) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.example");
        Uri uri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        // The insert returns the new raw contact's URI; its last path segment is the row id that
        // the data rows point to.
        long id = Long.parseLong(uri.getLastPathSegment());
        // StructuredName keeps the display name in data1, the given name in data2 and the family
        // name in data3, which is why given comes before family here.
        addData(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, given, family);
        // For phone and email rows, data2 is the type column. It is filled with the mobile and
        // work constants, which the export is expected to write as TYPE=cell and TYPE=work.
        addData(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE), null);
        addData(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, String.valueOf(CommonDataKinds.Email.TYPE_WORK), null);
        return id;
    }

    private void addData(long rawId, String mimeType, String data1, String data2, String data3) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put("data1", data1);
        values.put("data2", data2);
        values.put("data3", data3);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** name / number / address of each contact, as "mimetype:data1" rows of its raw contact. */
    private List<String> contactsOf(String accountName) {
        List<String> rows = new ArrayList<>();
        // Both queries sort by _id, so contacts and their rows come out in insertion order.
        try (Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, "account_name=?", new String[]{accountName}, "_id")) {
            while (raw.moveToNext()) {
                try (Cursor data = resolver.query(ContactsContract.Data.CONTENT_URI, null, "raw_contact_id=?",
                        new String[]{raw.getString(raw.getColumnIndex("_id"))}, "_id")) {
                    StringBuilder contact = new StringBuilder();
                    while (data.moveToNext()) {
                        String mime = data.getString(data.getColumnIndex("mimetype"));
                        // Only the part of the MIME type after the last slash is kept, giving
                        // labels such as name, phone_v2 and email_v2.
                        contact.append(mime.substring(mime.lastIndexOf('/') + 1)).append(':').append(data.getString(data.getColumnIndex("data1"))).append(' ');
                    }
                    rows.add(contact.toString().trim());
                }
            }
        }
        return rows;
    }

    private File exportContacts() {
        ContactTaskManager task = new ContactTaskManager(app, "127.0.0.1", "vcard", "token", 1);
        boolean[] done = {false};
        task.setListener(new ContactTaskManager.ContactCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        // done is asserted right after this call, so the callback must have run before start
        // returns.
        task.start(0);
        assertTrue(done[0]);
        // Every caller adds exactly two contacts before exporting, which is why the count is fixed
        // here.
        assertEquals(2L, task.getRecordCount());
        return new File(task.getFilePath());
    }

    private RecordingCallback importContacts(String path, boolean cleanup) throws Exception {
        RecordingCallback callback = new RecordingCallback();
        // The account goes both to the constructor and to open. With cleanup true, the account's
        // existing contacts are expected to be removed before the cards are written.
        VCardImporter importer = new ContactsImporter(app, account, callback, ContactsHelper.companion.getContentResolver());
        importer.open(path, account, cleanup);
        importer.importFile();
        return callback;
    }

    @Test
    public void contactsGoToAVCardFileOneCardEach() throws Exception {
        addContact("phone", "Taro Yamada", "Yamada", "Taro", "090-1111-2222", "taro@example.com");
        addContact("phone", "Hanako Sato", "Sato", "Hanako", "080-3333-4444", "hanako@example.com");

        String vcf = new String(Files.readAllBytes(exportContacts().toPath()), StandardCharsets.UTF_8);

        // A limit of -1 keeps trailing empty parts, so the number of parts minus one equals the
        // number of BEGIN:VCARD markers, here 2.
        assertEquals(2, vcf.split("BEGIN:VCARD", -1).length - 1);
        assertTrue(vcf, vcf.contains("FN:Taro Yamada"));
        // N lists the family name first and the given name second, separated by a semicolon.
        assertTrue(vcf, vcf.contains("N:Yamada;Taro"));
        assertTrue(vcf, vcf.contains("TEL;TYPE=cell:090-1111-2222"));
        assertTrue(vcf, vcf.contains("EMAIL;TYPE=work:hanako@example.com"));
    }

    @Test
    public void vCardFileGoesIntoTheProviderReplacingTheAccountsContacts() throws Exception {
        addContact("phone", "Taro Yamada", "Yamada", "Taro", "090-1111-2222", "taro@example.com");
        addContact("phone", "Hanako Sato", "Sato", "Hanako", "080-3333-4444", "hanako@example.com");
        File vcf = exportContacts();
        // This contact is added after the export, so it is not in the file, and the cleanup must
        // remove it.
        addContact(account.name, "Old Entry", "Entry", "Old", "000", "old@example.com");

        RecordingCallback callback = importContacts(vcf.getPath(), true);

        // An empty state list means no error code was reported; progress counts 1 and 2 for the
        // two cards.
        assertEquals(List.of(), callback.states);
        assertEquals(Boolean.TRUE, callback.success);
        assertEquals(2L, callback.amount);
        assertEquals(List.of(1L, 2L), callback.progress);
        assertEquals(List.of(
                "name:Taro Yamada phone_v2:090-1111-2222 email_v2:taro@example.com",
                "name:Hanako Sato phone_v2:080-3333-4444 email_v2:hanako@example.com"), contactsOf(account.name));
        // Contacts of other accounts stay.
        assertEquals(2, contactsOf("phone").size());
    }

    @Test
    public void importWithoutCleanupKeepsExistingContacts() throws Exception {
        addContact(account.name, "Old Entry", "Entry", "Old", "000", "old@example.com");
        File vcf = File.createTempFile("one", ".vcf");
        // Lines end in CRLF, and the card carries only a name and a phone: no formatted name and
        // no email.
        Files.write(vcf.toPath(), ("BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E5=B1=B1=E7=94=B0;=E5=A4=AA=E9=83=8E\r\n"
                + "TEL;CELL:090\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));

        RecordingCallback callback = importContacts(vcf.getPath(), false);

        assertEquals(Boolean.TRUE, callback.success);
        List<String> contacts = contactsOf(account.name);
        // There are two contacts: the old entry, kept because cleanup was false, and then the
        // imported card, which is why index 1 is checked.
        assertEquals(2, contacts.size());
        // A 2.1 card: quoted-printable UTF-8 name and a TYPE without its name.
        assertEquals("name:太郎 山田 phone_v2:090", contacts.get(1));
    }

    @Test
    public void brokenFilesReportTheirErrorCodes() throws Exception {
        // This contact exists before every broken import, even though each import asks for
        // cleanup, so its survival at the end shows that cleanup never ran.
        addContact(account.name, "Old Entry", "Entry", "Old", "000", "old@example.com");

        // A path that cannot be opened is reported as 713.
        assertEquals(List.of(713), importContacts(app.getFilesDir() + "/missing.vcf", true).states);

        File notVCard = File.createTempFile("broken", ".vcf");
        // Text with no BEGIN:VCARD gives 714, and no success value is recorded.
        Files.write(notVCard.toPath(), "this is not a vCard\n".getBytes(StandardCharsets.UTF_8));
        RecordingCallback callback = importContacts(notVCard.getPath(), true);
        assertEquals(List.of(714), callback.states);
        assertNull(callback.success);

        File unclosed = File.createTempFile("unclosed", ".vcf");
        // A card that starts but never reaches END:VCARD also gives 714, so a partial card is not
        // imported.
        Files.write(unclosed.toPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Cut Off\r\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of(714), importContacts(unclosed.getPath(), true).states);
        // Nothing was removed or written for the broken files.
        assertEquals(1, contactsOf(account.name).size());
    }
}
