/*
 * Runs under Robolectric with the application's real string resources. It checks how transfer
 * error codes map to TransferError constants and their title, message, action and link texts, and
 * how message-app error codes are turned into text and remapped. That depends on the message
 * application stored in MigrationSettings, so the third test sets that setting before each group
 * of assertions.
 */
package app.backup.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.util.MigrationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorCatalogueTest {
    /**
     * The Robolectric application context resolves the real resource strings that the assertions
     * compare against.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorCodesGiveTheirTexts() {
        TransferError connection = ErrorMessages.fromCode(401);
        assertEquals(TransferError.FAILED_CONNECTION_ERROR, connection);
        assertEquals("Connection failed", context.getString(connection.getTitleResId()));
        // Passing -1 as the code gives the plain message with no code added, matching the rule
        // checked in the last test.
        assertEquals("The phones could not connect.", ErrorMessages.getMessageForError(context, connection, -1));
        assertEquals("Bring the phones close together and try again.", context.getString(connection.getActionResId()));

        TransferError version = ErrorMessages.fromCode(601);
        assertEquals("Version mismatch", context.getString(version.getTitleResId()));
        // The $default form takes its third argument from the declared default, since mask 4 marks
        // that position, so the 0 passed there is not used.
        assertEquals("The app versions of the two phones do not match.", ErrorMessages.getMessageForError$default(context, version, 0, 4, null));

        // toErrorCode is a second way from a number to a constant; 9902 gives CANCEL.
        TransferError cancel = ErrorMessages.toErrorCode(9902);
        assertEquals(TransferError.CANCEL, cancel);
        assertEquals("Cancelled", context.getString(cancel.getTitleResId()));
        assertEquals("", context.getString(cancel.getLinkResId()));
    }

    @Test
    public void unknownAndMissingCodes() {
        // Code 0 gives null rather than a constant, while an unlisted code such as 12345 falls
        // back to UNKNOWN_ERROR.
        assertNull(ErrorMessages.fromCode(0));
        assertEquals(TransferError.UNKNOWN_ERROR, ErrorMessages.fromCode(12345));
        // Codes shared by several constants resolve to the first one declared.
        assertEquals(TransferError.HTTP_IO_ERROR, ErrorMessages.fromCode(501));
        // A null error gives an empty string instead of failing.
        assertEquals("", ErrorMessages.getMessageForError(context, null, -1));
    }

    @Test
    public void messageAppErrorsAreFormattedWithTheirCode() {
        // For this app, code 4002 with the flag true is remapped to 906.
        MigrationSettings.companion.setMessageApplication(context, "jp.norvemex.mb.plusmessage");
        assertEquals("Message app server error (5003).", BackupRequests.getErrorString(context, 5003));
        assertEquals("Unknown message app error (42).", BackupRequests.getErrorMessage(context, 42));
        assertEquals(906, BackupRequests.mapErrorCode(context, 4002, true));

        MigrationSettings.companion.setMessageApplication(context, "jp.norvemex.mb.mail");
        // The version code is set along with the name; code 1000 becomes 802 or 803 depending on
        // the boolean flag.
        MigrationSettings.companion.setMessageApplicationVersionCode(context, 2400000L);
        assertEquals("The mail app did not answer (801).", BackupRequests.getErrorString(context, 801));
        assertEquals(802, BackupRequests.mapErrorCode(context, 1000, true));
        assertEquals(803, BackupRequests.mapErrorCode(context, 1000, false));

        // With an empty app name the generic mail text is used, and 1000 maps to 9901 whatever the
        // version code.
        MigrationSettings.companion.setMessageApplication(context, "");
        assertEquals("An error occurred in the mail app (7).", BackupRequests.getErrorString(context, 7));
        assertEquals(9901, BackupRequests.mapErrorCode(context, 1000, true));
    }

    @Test
    public void localizedMessageFormatsOnlyNonNegativeCodes() {
        // A code of 0 or more is formatted into the text, so 3 appears in parentheses; -1 returns
        // the resource text unchanged.
        assertEquals("Message app I/O error (3).", ErrorMessages.getLocalizedMessage(context, 2131755342, 3));
        assertEquals("No data", ErrorMessages.getLocalizedMessage(context, 2131755613, -1));
    }
}
