/*
 * Checks CarrierInfo.detectCarrierName against one active subscription set on Robolectric's
 * SubscriptionManager shadow, with and without the phone-state permission. It also checks
 * CpuInfo's core count and the values kept by the RateTable companion.
 */
package app.carrier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.SubscriptionManager;

import app.backup.request.CpuInfo;
import app.backup.request.RateTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CarrierInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call replaces the active subscription list with a single entry, so successive calls in
     * one test do not pile up.
     */
    private String carrierFor(String mcc, String mnc, int carrierId) {
        SubscriptionManager manager = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        shadowOf(manager).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
                .setId(1).setMcc(mcc).setMnc(mnc).setCarrierId(carrierId).buildSubscriptionInfo());
        return new CarrierInfo().detectCarrierName(app);
    }

    @Test
    public void carrierNameFromOperatorCode() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("DC", carrierFor("440", "10", 0));
        assertEquals("YM", carrierFor("440", "00", 0));
        assertEquals("AU", carrierFor("440", "52", 0));
        // For 440/20 the carrier id picks the suffix after the joined codes: 2100 gives _YM and 1
        // gives _SB.
        assertEquals("44020_YM", carrierFor("440", "20", 2100));
        assertEquals("44020_SB", carrierFor("440", "20", 1));
        // A code pair without its own name comes back as the MCC followed by the MNC.
        assertEquals("310260", carrierFor("310", "260", 0));
    }

    @Test
    public void carrierNameNeedsPhoneStatePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without READ_PHONE_STATE the name is "-", even for a code that otherwise maps to "DC".
        assertEquals("-", carrierFor("440", "10", 0));
    }

    @Test
    public void cpuCountAndRateTable() {
        assertEquals(Runtime.getRuntime().availableProcessors(), CpuInfo.coreCount());
        assertEquals(0.05d, RateTable.Companion.getRate(7), 0d);
        assertEquals(0.0d, RateTable.Companion.getRate(1), 0d);
        assertEquals(1250000L, RateTable.Companion.getSizeLimit(3));
        assertEquals(3125000L, RateTable.Companion.getSizeLimit(99));
        // A write for key 99 is ignored, while a write for key 4 is kept.
        RateTable.Companion.setSizeLimit(99, 5L);
        assertEquals(3125000L, RateTable.Companion.getSizeLimit(99));
        RateTable.Companion.setSizeLimit(4, 5L);
        assertEquals(5L, RateTable.Companion.getSizeLimit(4));
        // The values live in the companion object, so this call leaves key 4 at 2000000 instead of
        // 5 for later code in the same class loader.
        RateTable.Companion.setSizeLimit(4, 2000000L);
    }
}
