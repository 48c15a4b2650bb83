/*
 * Builds the contacts upload in two steps that share the file at filePath and recordCount. start
 * reads every raw contact and its data rows from the contacts provider into ez-vcard cards and
 * writes them. Only after that do createBody and createRequest send the file with its count. Each
 * failure goes through fail, which records the error code, removes the file unless files are kept
 * and calls onFailure; success calls onSuccess. cancel calls ApiRequest's own cancel and sets a
 * volatile flag, which readContacts checks per data row and start checks before writing.
 */
package app.media;

import okhttp3.Request;
import okhttp3.RequestBody;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import app.backup.request.DataCategory;
import app.util.Logger;
import app.util.MigrationSettings;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Uploads the contacts as a .vcf file (vCard 3.0, one card per raw contact). start writes the file
 * from the contacts provider and reports to the listener; the upload then sends that file with
 * its card count. Failures set the error code: 701 (no permission), 702 (query failed), 706 (write
 * failed) or 9902 (canceled).
 */
public final class ContactTaskManager extends ApiRequest {
    private static final String TAG = ContactTaskManager.class.getSimpleName();
    private ContactCallback listener;
    /**
     * The number of cards written by the last successful start; a failure leaves it as it was.
     */
    private long recordCount;
    private final String filePath;
    /**
     * Written by cancel and read by start and readContacts, possibly on another thread, hence
     * volatile.
     */
    private volatile boolean canceled;

    public ContactTaskManager(Context context, String destAddr, String api, String token, int platform) {
        super(context, destAddr, api, token, platform);
        // One fixed file in the app's files directory, which each start overwrites.
        this.filePath = context.getFilesDir().getPath() + File.separator + "contacts.vcf";
        this.setConnectionType(DataCategory.CONTACT);
    }

    public final long getRecordCount() {
        return this.recordCount;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    /**
     * File.length gives 0 when the file does not exist, such as after deleteTempFile.
     */
    public final long getFileSize() {
        return (new File(this.filePath)).length();
    }

    public final void setListener(ContactCallback listener) {
        this.listener = listener;
    }

    /**
     * The file is kept when isFilesKept is set, so it can stay on disk after a failure.
     */
    public final void deleteTempFile() {
        File file = new File(this.filePath);
        if (file.exists() && !MigrationSettings.companion.isFilesKept(this.getContext())) {
            file.delete();
        }
    }

    /**
     * Writes the file and calls the listener. mode is the data selection screen's mode; it
     * selects nothing here, since every contact is written whatever the mode.
     */
    public final void start(int mode) {
        // Reset per run so an earlier cancel does not end this one.
        canceled = false;
        Context context = getContext();
        // Checked before any query, so without READ_CONTACTS the provider is never touched and 701
        // is reported.
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            fail(701);
            return;
        }
        List<VCard> cards = readContacts(context.getContentResolver());
        if (cards == null) {
            fail(702);
            return;
        }
        // readContacts breaks off on cancel and returns the cards read so far. This check drops
        // them instead of writing a partial file.
        if (canceled) {
            fail(9902);
            return;
        }
        // FileOutputStream truncates an earlier file, and try-with-resources closes it on the
        // failure path too. prodId(false) leaves the PRODID property out of the output.
        try (FileOutputStream output = new FileOutputStream(filePath)) {
            Ezvcard.write(cards).version(VCardVersion.V3_0).prodId(false).go(output);
        } catch (IOException e) {
            Logger.companion.logErrorWithThrowable(TAG, e, () -> "Failed to write vCard file.");
            fail(706);
            return;
        }
        // Set only after the file is complete, so createRequest sends the count of the file it
        // uploads.
        this.recordCount = cards.size();
        Logger.companion.logDebugWithTag(TAG, () -> "Composing vCard is completed: [path=" + filePath + ", count=" + recordCount + "]");
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private void fail(int errorCode) {
        Logger.companion.logDebugWithTag(TAG, () -> "Composing vCard occurred error by errorCode : " + errorCode);
        // The code is set before onFailure, so the listener already finds it; the file is removed
        // before the listener is called as well.
        setErrorCode(errorCode);
        deleteTempFile();
        if (listener != null) {
            listener.onFailure();
        }
    }

    /** One card per raw contact that is not deleted, in _id order; null when a query fails. */
    private List<VCard> readContacts(ContentResolver resolver) {
        // Keyed by raw contact id. LinkedHashMap keeps the _id order of the query, which becomes
        // the card order in the file.
        Map<Long, VCard> cards = new LinkedHashMap<>();
        // Rows flagged DELETED are left out, so their data rows find no card below and are
        // ignored.
        Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.DELETED + "=0", null, ContactsContract.RawContacts._ID);
        if (raw == null) {
            return null;
        }
        try {
            while (raw.moveToNext()) {
                cards.put(raw.getLong(0), new VCard());
            }
        } finally {
            raw.close();
        }
        // Reads all columns of all data rows in one pass, ordered by _id; RAW_CONTACT_ID matches
        // each row to its card.
        Cursor data = resolver.query(ContactsContract.Data.CONTENT_URI, null, null, null, ContactsContract.Data._ID);
        if (data == null) {
            return null;
        }
        try {
            // Holds one Organization per card, so several organization rows of a contact add their
            // company and department to a single ORG property.
            Map<VCard, Organization> organizations = new HashMap<>();
            while (data.moveToNext()) {
                // On cancel the loop stops but the cards built so far are still returned; start
                // then discards them.
                if (canceled) {
                    break;
                }
                VCard card = cards.get(data.getLong(data.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID)));
                if (card != null) {
                    addData(card, data, organizations);
                }
            }
        } finally {
            data.close();
        }
        return new ArrayList<>(cards.values());
    }

    /**
     * Null both when the column is absent from the cursor and when its value is SQL NULL.
     */
    private static String column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Gives 0 for an absent column or SQL NULL. 0 matches none of the type cases below, so the
     * default type is used.
     */
    private static int intColumn(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    private static void addData(VCard card, Cursor data, Map<VCard, Organization> organizations) {
        String mimeType = column(data, ContactsContract.Data.MIMETYPE);
        // data1 is the main value column of every data kind, such as the number of a phone row or
        // the display name of a name row.
        String value = column(data, "data1");
        if (mimeType == null) {
            return;
        }
        switch (mimeType) {
            case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE: {
                card.setFormattedName(value);
                StructuredName name = new StructuredName();
                name.setFamily(column(data, CommonDataKinds.StructuredName.FAMILY_NAME));
                name.setGiven(column(data, CommonDataKinds.StructuredName.GIVEN_NAME));
                addIfPresent(name.getAdditionalNames(), column(data, CommonDataKinds.StructuredName.MIDDLE_NAME));
                addIfPresent(name.getPrefixes(), column(data, CommonDataKinds.StructuredName.PREFIX));
                addIfPresent(name.getSuffixes(), column(data, CommonDataKinds.StructuredName.SUFFIX));
                card.setStructuredName(name);
                // The phonetic names become X-PHONETIC-LAST-NAME and X-PHONETIC-FIRST-NAME, each
                // only when present.
                String phoneticFamily = column(data, CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
                String phoneticGiven = column(data, CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
                if (phoneticFamily != null) {
                    card.addExtendedProperty("X-PHONETIC-LAST-NAME", phoneticFamily);
                }
                if (phoneticGiven != null) {
                    card.addExtendedProperty("X-PHONETIC-FIRST-NAME", phoneticGiven);
                }
                break;
            }
            case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                if (value != null) {
                    card.addTelephoneNumber(value, phoneTypes(intColumn(data, CommonDataKinds.Phone.TYPE)));
                }
                break;
            case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                if (value != null) {
                    card.addEmail(value, emailType(intColumn(data, CommonDataKinds.Email.TYPE)));
                }
                break;
            case CommonDataKinds.Organization.CONTENT_ITEM_TYPE: {
                Organization organization = organizations.get(card);
                if (organization == null) {
                    organization = new Organization();
                    organizations.put(card, organization);
                    card.setOrganization(organization);
                }
                addIfPresent(organization.getValues(), value);
                addIfPresent(organization.getValues(), column(data, CommonDataKinds.Organization.DEPARTMENT));
                String title = column(data, CommonDataKinds.Organization.TITLE);
                if (title != null) {
                    card.addTitle(title);
                }
                break;
            }
            case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE: {
                Address address = new Address();
                address.setPoBox(column(data, CommonDataKinds.StructuredPostal.POBOX));
                address.setStreetAddress(column(data, CommonDataKinds.StructuredPostal.STREET));
                address.setLocality(column(data, CommonDataKinds.StructuredPostal.CITY));
                address.setRegion(column(data, CommonDataKinds.StructuredPostal.REGION));
                address.setPostalCode(column(data, CommonDataKinds.StructuredPostal.POSTCODE));
                address.setCountry(column(data, CommonDataKinds.StructuredPostal.COUNTRY));
                int type = intColumn(data, CommonDataKinds.StructuredPostal.TYPE);
                // Only home and work map to a vCard type; other postal types give an address
                // without TYPE.
                if (type == CommonDataKinds.StructuredPostal.TYPE_HOME) {
                    address.getTypes().add(AddressType.HOME);
                } else if (type == CommonDataKinds.StructuredPostal.TYPE_WORK) {
                    address.getTypes().add(AddressType.WORK);
                }
                card.addAddress(address);
                break;
            }
            case CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                if (value != null) {
                    card.addNote(value);
                }
                break;
            case CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                if (value != null) {
                    card.setNickname(value);
                }
                break;
            case CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                if (value != null) {
                    card.addUrl(value);
                }
                break;
            case CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                // Only birthdays are kept, as BDAY text in whatever form the provider stores them.
                if (value != null && intColumn(data, CommonDataKinds.Event.TYPE) == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    card.addExtendedProperty("BDAY", value);
                }
                break;
            case CommonDataKinds.Photo.CONTENT_ITEM_TYPE: {
                int index = data.getColumnIndex(CommonDataKinds.Photo.PHOTO);
                byte[] photo = index < 0 ? null : data.getBlob(index);
                // The photo blob is attached with the JPEG image type.
                if (photo != null) {
                    card.addPhoto(new Photo(photo, ImageType.JPEG));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Null and empty strings are both skipped, so no empty name part or organization unit is
     * written.
     */
    private static void addIfPresent(List<String> list, String value) {
        if (value != null && !value.isEmpty()) {
            list.add(value);
        }
    }

    /**
     * Example: TYPE_FAX_WORK gives WORK and FAX. An unlisted type, including 0 from intColumn,
     * gives VOICE.
     */
    private static TelephoneType[] phoneTypes(int type) {
        switch (type) {
            case CommonDataKinds.Phone.TYPE_MOBILE:
                return new TelephoneType[]{TelephoneType.CELL};
            case CommonDataKinds.Phone.TYPE_HOME:
                return new TelephoneType[]{TelephoneType.HOME};
            case CommonDataKinds.Phone.TYPE_WORK:
                return new TelephoneType[]{TelephoneType.WORK};
            case CommonDataKinds.Phone.TYPE_FAX_HOME:
                return new TelephoneType[]{TelephoneType.HOME, TelephoneType.FAX};
            case CommonDataKinds.Phone.TYPE_FAX_WORK:
                return new TelephoneType[]{TelephoneType.WORK, TelephoneType.FAX};
            case CommonDataKinds.Phone.TYPE_OTHER_FAX:
                return new TelephoneType[]{TelephoneType.FAX};
            case CommonDataKinds.Phone.TYPE_PAGER:
                return new TelephoneType[]{TelephoneType.PAGER};
            default:
                return new TelephoneType[]{TelephoneType.VOICE};
        }
    }

    /**
     * EmailType.get("CELL") supplies the mobile type by name. Any other type, 0 included, gives
     * INTERNET.
     */
    private static EmailType[] emailType(int type) {
        switch (type) {
            case CommonDataKinds.Email.TYPE_HOME:
                return new EmailType[]{EmailType.HOME};
            case CommonDataKinds.Email.TYPE_WORK:
                return new EmailType[]{EmailType.WORK};
            case CommonDataKinds.Email.TYPE_MOBILE:
                return new EmailType[]{EmailType.get("CELL")};
            default:
                return new EmailType[]{EmailType.INTERNET};
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Besides ApiRequest's own cancel, sets the flag that start and readContacts read.
        this.canceled = true;
    }

    @Override
    public RequestBody createBody() {
        // Sends the file that start wrote; after deleteTempFile it no longer exists.
        return this.createFileBody(new File(this.filePath));
    }

    @Override
    public Request createRequest() throws IOException, JSONException {
        // recordCount stays 0 until start has written the file, so the request is built after it.
        Map<String, String> jsonBody = new HashMap<>();
        // The count goes as the text form of the number under data-count.
        jsonBody.put("data-count", String.valueOf(this.recordCount));
        return this.createPostRequestWith(jsonBody);
    }

    public interface ContactCallback {
        void onSuccess();

        void onFailure();
    }
}
