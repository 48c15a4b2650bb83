/*
 * Checks MigrationSettings under Robolectric. Values written through the companion read back
 * unchanged, and an unset transfer time reads as -1. A peer type with no minimum version of its
 * own gets the Android one, and a null context yields defaults.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrationSettingsTest {
    /**
     * Robolectric gives each test a fresh application, which is why the first assertion can expect
     * the agreement to be unset.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final MigrationSettings.MigrationSettingsCompanion settings = MigrationSettings.companion;

    @Test
    public void storesAndReadsBack() {
        assertFalse(settings.isAgreementAccepted(context));
        // The setter returns true when the value was stored; the null-context test below expects
        // false instead.
        assertTrue(settings.setAgreementAccepted(context, true));
        assertTrue(settings.isAgreementAccepted(context));

        settings.setMessageApplication(context, "jp.norvemex.mb.mail");
        settings.setMessageApplicationVersionCode(context, 2511000L);
        settings.setOemMessageApplicationDisabled(context, true);
        assertEquals("jp.norvemex.mb.mail", settings.getMessageApplication(context));
        assertEquals(2511000L, settings.getMessageApplicationVersionCode(context));
        assertTrue(settings.isOemMessageApplicationDisabled(context));

        // This is read before any write, so -1 is the default for a transfer that never happened.
        assertEquals(-1L, settings.getLastContactTransferTime(context));
        settings.setLastContactTransferTime(context, 1234L);
        settings.setLastCalendarTransferTime(context, 5678L);
        assertEquals(1234L, settings.getLastContactTransferTime(context));
        assertEquals(5678L, settings.getLastCalendarTransferTime(context));
    }

    @Test
    public void deviceLimitsPerPeerType() {
        // The iOS limit differs from the Android one, which is what lets the Windows case show the
        // fallback rather than a shared value.
        assertEquals(36000000, settings.getMinVersion(context, "Android"));
        assertEquals(36100000, settings.getMinVersion(context, "iOS"));
        // A type without its own limit gets the Android one.
        assertEquals(36000000, settings.getMinVersion(context, "Windows"));
    }

    @Test
    public void nullContextGivesDefaults() {
        // With no context, getters return their defaults and setters report failure instead of
        // throwing.
        assertEquals("", settings.getMessageApplication(null));
        assertEquals(-1L, settings.getLastCalendarTransferTime(null));
        assertFalse(settings.setMessageApplication(null, "x"));
    }
}
