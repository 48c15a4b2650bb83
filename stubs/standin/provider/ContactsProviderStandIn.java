package standin.provider;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts): raw contacts and
 * their data rows. Deleting a raw contact deletes its data rows.
 */
public class ContactsProviderStandIn extends TableProvider {
    @Override
    protected String[] schema() {
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        data.append(")");
        return new String[]{
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)",
                data.toString(),
                "CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END"
        };
    }
}
