/*
 * Collects one card's properties and turns them into ContentProviderOperation inserts for
 * ContactsProvider. Properties are kept in arrival order. complete fixes the display name from
 * them, and buildOperations then appends one raw contact insert followed by its data rows, each
 * pointing back at that insert by batch index. complete has to run before buildOperations, since
 * the name row uses the display name it sets. Only the first FN, N, ORG, TITLE and phonetic
 * property count, while every TEL, EMAIL, ADR, NOTE, NICKNAME, URL, BDAY and PHOTO gives a row of
 * its own.
 */
package contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * 一张卡片（一个联系人）的实体：收集属性，完成后生成写入 ContactsProvider 的操作。
 */
public final class EntryBuilder {
    /**
     * Used only to pick the order of family and given name for the display name.
     */
    private final int type;
    /**
     * May be null; the raw contact is then written with null account name and type.
     */
    private final Account account;
    /**
     * Arrival order matters: first() returns the earliest property of a name, so a later duplicate
     * FN or N is ignored.
     */
    private final ArrayList<Property> properties = new ArrayList<>();
    private final ArrayList<EntryBuilder> children = new ArrayList<>();
    /**
     * Stays empty until complete finds a name, and stays empty when no fallback has a value.
     */
    private String displayName = "";

    public EntryBuilder(int type, Account account) {
        this.type = type;
        this.account = account;
    }

    public void addProperty(Property property) {
        properties.add(property);
    }

    /** Adds the property with these values in place of its own. */
    public void addPropertyValues(Property property, ArrayList<String> values) {
        properties.add(property.withValues(values));
    }

    /** A nested card (vCard 2.1 AGENT); it is written as a contact of its own. */
    public void addChild(EntryBuilder child) {
        children.add(child);
    }

    public List<Property> getProperties() {
        return properties;
    }

    public List<EntryBuilder> getChildren() {
        return children;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Fixes the display name: FN, else the name parts of N in the entry type's order, else the
     * organization, the first e-mail address or the first number.
     */
    public void complete() {
        Property fn = first("FN");
        // A blank FN is skipped, so the N fallback still runs.
        if (fn != null && !fn.getValue(0).trim().isEmpty()) {
            displayName = fn.getValue(0).trim();
            return;
        }
        Property n = first("N");
        if (n != null) {
            String family = n.getValue(0).trim();
            String given = n.getValue(1).trim();
            // Example: N:Yamada;Taro gives "Yamada Taro" for the Japanese type and "Taro Yamada"
            // for any other; join drops a missing part without leaving a stray space.
            displayName = (type == Settings.ENTRY_TYPE_JAPANESE ? join(" ", family, given) : join(" ", given, family));
            // An N whose name parts are both blank leaves the name empty and falls through to the
            // fallbacks.
            if (!displayName.isEmpty()) {
                return;
            }
        }
        // Only the first property of each name is tried: a blank first EMAIL moves on to TEL even
        // if a second EMAIL has a value.
        for (String fallback : new String[]{"ORG", "EMAIL", "TEL"}) {
            Property property = first(fallback);
            if (property != null && !property.getValue(0).trim().isEmpty()) {
                displayName = property.getValue(0).trim();
                return;
            }
        }
    }

    /**
     * Appends one raw contact insert and its data inserts, which point back at it. An entry with
     * no name and no data adds nothing.
     */
    public void buildOperations(ContentResolver resolver, ArrayList<ContentProviderOperation> operations) {
        // The raw contact insert is appended at this index, ahead of its rows, so each row's
        // RAW_CONTACT_ID back reference points at it. Example: with 7 operations already queued,
        // the raw contact becomes operation 7 and its rows follow from 8.
        int start = operations.size();
        ArrayList<ContentProviderOperation> rows = new ArrayList<>();
        Property n = first("N");
        // An N whose parts are all blank still yields a name row, with null parts and whatever
        // display name complete set.
        if (!displayName.isEmpty() || n != null) {
            // Family, given, middle, prefix and suffix are N components 0 to 4; empty ones are
            // stored as null.
            rows.add(data(start, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                    .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, n == null ? null : emptyToNull(n.getValue(0)))
                    .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, n == null ? null : emptyToNull(n.getValue(1)))
                    .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, n == null ? null : emptyToNull(n.getValue(2)))
                    .withValue(CommonDataKinds.StructuredName.PREFIX, n == null ? null : emptyToNull(n.getValue(3)))
                    .withValue(CommonDataKinds.StructuredName.SUFFIX, n == null ? null : emptyToNull(n.getValue(4)))
                    .withValue(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, valueOf("X-PHONETIC-LAST-NAME"))
                    .withValue(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, valueOf("X-PHONETIC-FIRST-NAME"))
                    .build());
        }
        Property org = first("ORG");
        Property title = first("TITLE");
        // ORG component 0 is the company and 1 the department; the row is always typed as work,
        // even when only TITLE is present.
        if (org != null || title != null) {
            rows.add(data(start, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.COMPANY, org == null ? null : emptyToNull(org.getValue(0)))
                    .withValue(CommonDataKinds.Organization.DEPARTMENT, org == null ? null : emptyToNull(org.getValue(1)))
                    .withValue(CommonDataKinds.Organization.TITLE, title == null ? null : emptyToNull(title.getValue(0)))
                    .withValue(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }
        for (Property property : properties) {
            // Trimmed once here; TEL, EMAIL, NOTE, NICKNAME, URL and BDAY skip a blank value, so
            // no empty row is written.
            String value = property.getValue(0).trim();
            switch (property.getName()) {
                case "TEL":
                    if (!value.isEmpty()) {
                        rows.add(data(start, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(CommonDataKinds.Phone.NUMBER, value)
                                .withValue(CommonDataKinds.Phone.TYPE, phoneType(property))
                                .build());
                    }
                    break;
                case "EMAIL":
                    if (!value.isEmpty()) {
                        rows.add(data(start, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(CommonDataKinds.Email.ADDRESS, value)
                                .withValue(CommonDataKinds.Email.TYPE, emailType(property))
                                .build());
                    }
                    break;
                case "ADR":
                    addAddress(start, property, rows);
                    break;
                case "NOTE":
                    addSingle(start, CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, value, rows);
                    break;
                case "NICKNAME":
                    addSingle(start, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.NAME, value, rows);
                    break;
                case "URL":
                    addSingle(start, CommonDataKinds.Website.CONTENT_ITEM_TYPE, CommonDataKinds.Website.URL, value, rows);
                    break;
                case "BDAY":
                    if (!value.isEmpty()) {
                        // The birthday text is stored as given, with no date parsing.
                        rows.add(data(start, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                .withValue(CommonDataKinds.Event.START_DATE, value)
                                .withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY)
                                .build());
                    }
                    break;
                case "PHOTO":
                    addPhoto(start, property, rows);
                    break;
                // FN, N, ORG, TITLE and unknown names are already covered above or ignored.
                default:
                    break;
            }
        }
        // With no rows, no raw contact is inserted either, so an empty card leaves no contact
        // behind.
        if (rows.isEmpty()) {
            return;
        }
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account == null ? null : account.name)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account == null ? null : account.type)
                .build());
        // Rows keep their order: name, organization, then the per-property rows in arrival order.
        operations.addAll(rows);
    }

    /**
     * rawContactIndex is the position of the raw contact insert within the whole batch, not a row
     * ID.
     */
    private static ContentProviderOperation.Builder data(int rawContactIndex, String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    private static void addSingle(int start, String mimeType, String column, String value, ArrayList<ContentProviderOperation> rows) {
        if (!value.isEmpty()) {
            rows.add(data(start, mimeType).withValue(column, value).build());
        }
    }

    /** ADR components: post office box, extended address, street, city, region, postal code, country. */
    private static void addAddress(int start, Property adr, ArrayList<ContentProviderOperation> rows) {
        // Street and extended address are merged into one street line, with the street first.
        String street = join(" ", adr.getValue(2).trim(), adr.getValue(1).trim());
        // Example: components "", "Apt 2", "1 Main St", "Springfield", "", "12345", "" give the
        // street "1 Main St Apt 2" and the formatted address "1 Main St Apt 2 Springfield 12345".
        String formatted = join(" ", adr.getValue(0).trim(), street, adr.getValue(3).trim(), adr.getValue(4).trim(),
                adr.getValue(5).trim(), adr.getValue(6).trim());
        if (formatted.isEmpty()) {
            return;
        }
        // HOME is checked first, so an address typed both HOME and WORK is stored as home.
        int addressType = adr.hasType("HOME") ? CommonDataKinds.StructuredPostal.TYPE_HOME
                : adr.hasType("WORK") ? CommonDataKinds.StructuredPostal.TYPE_WORK : CommonDataKinds.StructuredPostal.TYPE_OTHER;
        rows.add(data(start, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, formatted)
                .withValue(CommonDataKinds.StructuredPostal.POBOX, emptyToNull(adr.getValue(0).trim()))
                .withValue(CommonDataKinds.StructuredPostal.STREET, emptyToNull(street))
                .withValue(CommonDataKinds.StructuredPostal.CITY, emptyToNull(adr.getValue(3).trim()))
                .withValue(CommonDataKinds.StructuredPostal.REGION, emptyToNull(adr.getValue(4).trim()))
                .withValue(CommonDataKinds.StructuredPostal.POSTCODE, emptyToNull(adr.getValue(5).trim()))
                .withValue(CommonDataKinds.StructuredPostal.COUNTRY, emptyToNull(adr.getValue(6).trim()))
                .withValue(CommonDataKinds.StructuredPostal.TYPE, addressType)
                .build());
    }

    /** Only inline base64 photos are kept; a photo given by URL is left out. */
    private static void addPhoto(int start, Property photo, ArrayList<ContentProviderOperation> rows) {
        List<String> encoding = photo.getParameter("ENCODING");
        // Only the first ENCODING value is checked, case-insensitively; a photo with no ENCODING
        // is also dropped.
        if (encoding.isEmpty() || !(encoding.get(0).equalsIgnoreCase("B") || encoding.get(0).equalsIgnoreCase("BASE64"))) {
            return;
        }
        try {
            // Whitespace is stripped first because a folded base64 value can keep spaces or line
            // breaks; Base64.decode throws IllegalArgumentException on input it can't decode.
            byte[] bytes = Base64.decode(photo.getValue(0).replaceAll("\\s", ""), Base64.DEFAULT);
            rows.add(data(start, CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Photo.PHOTO, bytes).build());
        } catch (IllegalArgumentException e) {
            // A photo that is not valid base64 is dropped; the rest of the contact is kept.
        }
    }

    private static int phoneType(Property tel) {
        // CELL and PAGER win over FAX; FAX only changes the work, home and other types. Example:
        // TYPE=HOME,FAX gives TYPE_FAX_HOME, while TYPE=CELL,FAX gives TYPE_MOBILE.
        boolean fax = tel.hasType("FAX");
        if (tel.hasType("CELL")) {
            return CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (tel.hasType("PAGER")) {
            return CommonDataKinds.Phone.TYPE_PAGER;
        } else if (tel.hasType("WORK")) {
            return fax ? CommonDataKinds.Phone.TYPE_FAX_WORK : CommonDataKinds.Phone.TYPE_WORK;
        } else if (tel.hasType("HOME")) {
            return fax ? CommonDataKinds.Phone.TYPE_FAX_HOME : CommonDataKinds.Phone.TYPE_HOME;
        }
        return fax ? CommonDataKinds.Phone.TYPE_OTHER_FAX : CommonDataKinds.Phone.TYPE_OTHER;
    }

    private static int emailType(Property email) {
        // Checked in the order CELL, WORK, HOME, so the first match wins when several are listed.
        if (email.hasType("CELL")) {
            return CommonDataKinds.Email.TYPE_MOBILE;
        } else if (email.hasType("WORK")) {
            return CommonDataKinds.Email.TYPE_WORK;
        } else if (email.hasType("HOME")) {
            return CommonDataKinds.Email.TYPE_HOME;
        }
        return CommonDataKinds.Email.TYPE_OTHER;
    }

    /**
     * Linear scan with an exact, case-sensitive name match; null when no property has that name.
     */
    private Property first(String name) {
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    private String valueOf(String name) {
        Property property = first(name);
        // A blank value becomes null, so the column is left unset and does not hold an empty
        // string.
        return property == null ? null : emptyToNull(property.getValue(0).trim());
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Null and empty parts are skipped, so no doubled or edge separators appear; all-empty input
     * gives "".
     */
    private static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }
}
