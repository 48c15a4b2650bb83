/*
 * Drives one phone's migration activity through preparation and pairing under Robolectric, with
 * the app's services started before each test and destroyed after it. Each test gets its activity
 * from the testsupport Flow helpers, moves through screens with next and click, and checks the
 * shown fragment, dialogs, started activities and logged analytics events. Sending-phone tests
 * first build the receiving phone's encrypted owner info through the app's p2pManager. They then
 * reset that manager, so the same app plays the sender and scans that info. Radio events come from
 * the Peers helpers such as groupFormed, linkUp and linkDown.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration

import android.app.Activity
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.view.SurfaceView
import app.camera.CameraManager as LegacyCameraManager
import jp.norvemex.mb.datamigration.presentation.datamigration.camera.CaptureFragment as LegacyCaptureFragment
import org.robolectric.shadows.ShadowCameraCharacteristics
import testsupport.Flow
import android.app.Service
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.carrier.CarrierInfo
import com.google.firebase.analytics.FirebaseAnalytics
import jp.norvemex.mb.datamigration.R
import jp.norvemex.mb.datamigration.presentation.datamigration.camera2.CaptureFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.PairingFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.QRPreparationFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.WaitingFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.HowToInstallActivity
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.PermissionFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.SelectOsFragment
import jp.norvemex.mb.datamigration.presentation.datamigration.prepare.StandbyFragment
import jp.norvemex.mb.datamigration.presentation.view.dialog.DescriptionDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import testsupport.AppStart
import testsupport.AppStart.app
import testsupport.Flow.click
import testsupport.Flow.clickOk
import testsupport.Flow.decode
import testsupport.Flow.dialogTitle
import testsupport.Flow.granted
import testsupport.Flow.idle
import testsupport.Flow.migration
import testsupport.Flow.next
import testsupport.Flow.prepare
import testsupport.Flow.scan
import testsupport.Flow.screen
import testsupport.Peers
import java.time.Duration
import app.util.AesCipher.companion as AesCipher
import app.util.MigrationSettings.companion as MigrationSettings

/** Preparation and pairing, from the top screen, with the app's services and the radio's shadows. */
@RunWith(RobolectricTestRunner::class)
class PairingFlowTest {
    /**
     * Controllers for the services AppStart.services starts in setUp; tearDown destroys each one,
     * so no service outlives its test.
     */
    private lateinit var services: List<ServiceController<out Service>>

    @Before
    fun setUp() {
        // Consent is stored and analytics collection switched on before the services start, so the
        // tests can read the events the flow logs.
        MigrationSettings.setAgreementAccepted(app, true)
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(true)
        services = AppStart.services()
    }

    @After
    fun tearDown() = services.forEach { it.destroy() }

    /**
     * Parameter bundles of the logged analytics events with the given name, in logging order;
     * tests check their direction key or error code.
     */
    private fun events(name: String) = FirebaseAnalytics.getInstance(app).loggedEvents.filter { it.first == name }.map { it.second }

    @Test
    fun preparationLeadsFromPermissionsToTheScanScreen() {
        // First run: the permission screen asks, every requested permission is answered as denied,
        // and the next started activity must carry error code 105.
        var activity = migration()
        assertTrue(activity.screen is PermissionFragment)
        activity.next()
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val error = AppStart.next(activity)!!
        assertEquals(105, error.intent.getIntExtra("extra_error_code", 0))

        // Second run: choosing the Android sending layout sets both osTypeNow and roleNow to 1.
        // The owner info of a receiving phone carries os 1 with role 2.
        activity = granted()
        // the other phone is an Android phone, and this one sends
        activity.click(R.id.androidFromLayout)
        assertEquals(1, activity.osTypeNow)
        assertEquals(1, activity.roleNow)
        activity.next()
        // only the Android guide is offered; it shows the store's QR code of this app
        assertEquals(View.GONE, activity.findViewById<View>(R.id.iosLayout).visibility)
        activity.click(R.id.androidInstallButton)
        // Tapping the Android install button starts the guide activity, which shows a QR bitmap;
        // decode turns it back into text, which must be the store page URL built from this app's
        // package name.
        val guide = AppStart.next(activity) as HowToInstallActivity
        val qr = (guide.findViewById<ImageView>(R.id.howtoinstall_image).drawable as BitmapDrawable).bitmap
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", decode(qr))
        guide.findViewById<Button>(R.id.howtoinstall_done).performClick()
        // Robolectric does not deliver a finished activity's result to its caller, so the result
        // for the pending request is handed back with RESULT_OK. The main looper is then idled so
        // the standby screen is shown.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        idle()
        assertTrue(activity.screen is StandbyFragment)
        assertEquals(app.getString(R.string.text_standby_description), activity.findViewById<TextView>(R.id.standbyDescription).text.toString())
        activity.next()
        assertTrue(activity.screen is QRPreparationFragment)
        activity.next()
        // the scan screen, with the guide to the QR code over it
        assertTrue(activity.screen is CaptureFragment)
        assertTrue(activity.supportFragmentManager.fragments.any { it is DescriptionDialog })
    }

    @Test
    fun receivingPhoneShowsItsOwnerInfoAndWaits() {
        val activity = granted()
        activity.prepare(R.id.androidToLayout)
        assertTrue(activity.screen is PairingFragment)
        // On the pairing screen, the activity's server service already holds a server instance,
        // before any group has formed.
        assertNotNull(activity.serverService?.serverInstance)
        Peers.groupFormed(app)
        // Once the group is reported formed, the owner-info QR is shown. Decoded and decrypted
        // with AesCipher, it is a JSON object with the group's ssid, os 1, role 2 and the
        // p2pManager token.
        val qr = (activity.findViewById<ImageView>(R.id.image_owner_info).drawable as BitmapDrawable).bitmap
        val owner = JSONObject(AesCipher.decrypt(decode(qr)))
        assertEquals("DIRECT-ab-Receiver", owner.getString("ssid"))
        assertEquals(1, owner.getInt("os"))
        assertEquals(2, owner.getInt("role"))
        assertEquals(app.p2pManager.token, owner.getString("token"))
        // Exactly one QR-generation event is logged, and its direction key holds the receiving
        // side's value.
        assertEquals("移行先", events("QR生成").single().getString(CarrierInfo.directionKey))

        // the sending phone joins the group
        Peers.groupFormed(app, WifiP2pDevice().apply { deviceName = "Sender"; deviceAddress = "02:00:00:00:00:02" })
        // A second groupFormed that names a client device stands for the sender joining, and it
        // moves the screen to WaitingFragment.
        assertTrue(activity.screen is WaitingFragment)
    }

    /** The receiving phone's group and its owner info, encrypted as its QR code carries it. */
    private fun receiver(role: Int = 2): String {
        // Sets the role, creates and forms the group, and encrypts the owner info built with an
        // empty int array. The reset comes after all of that, so the caller then acts as the
        // sending phone. Passing role 1 gives owner info with a sender's role, which the mismatch
        // test uses.
        app.p2pManager.role = role
        app.p2pManager.createGroup()
        Peers.groupFormed(app)
        val ownerInfo = AesCipher.encrypt(app.p2pManager.buildOwnerInfo(intArrayOf()))
        // the sending phone's radio knows nothing of the other phone's group
        app.p2pManager.reset()
        return ownerInfo
    }

    @Test
    fun sendingPhoneScansConnectsAndShakesHands() {
        // The owner info is built before the activity exists, so receiver()'s reset of p2pManager
        // has already run when the flow starts.
        val ownerInfo = receiver()
        val activity = granted()
        activity.prepare(R.id.androidFromLayout)
        activity.scan(ownerInfo)
        // connecting: the token read from the code, a progress dialog; the radio brings the link up
        assertEquals(JSONObject(AesCipher.decrypt(ownerInfo)).getString("token"), app.p2pManager.token)
        // linkUp reports the connection, and await keeps polling until the progress dialog's title
        // turns to the connected text.
        Peers.linkUp(app)
        Peers.await { activity.dialogTitle == app.getString(R.string.title_connected) }
        // Once connected, the activity's bound service is the client side.
        assertEquals("ClientService", activity.boundService)
        // At least one pairing event carries the sending direction's value and error code 0.
        assertTrue(events("ペアリング").any { it.getString(CarrierInfo.directionKey) == "移行元" && it.getInt("エラーコード") == 0 })
        // connected, the scan's time limit no longer runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        // Three minutes of looper time pass with no activity started, so no timeout error screen
        // comes up.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun whereCamera2IsOnlyLegacyTheOldCameraReadsTheCodeAndConnects() {
        // The only camera is registered with camera2 hardware level LEGACY; the cast below shows
        // that this sends the flow to the older camera's capture fragment.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        val ownerInfo = receiver()
        val activity = granted()
        activity.prepare(R.id.androidFromLayout)
        val capture = activity.screen as LegacyCaptureFragment
        // the system makes the preview's surface; the camera opens and its frames show the code
        capture.surfaceCreated(capture.requireView().findViewById<SurfaceView>(R.id.capture_surface_view).holder)
        // The fragment's cameraManager and that manager's camera are private fields. They are read
        // by reflection so that preview frames can be pushed into the shadow camera.
        val manager = LegacyCaptureFragment::class.java.getDeclaredField("cameraManager").apply { isAccessible = true }.get(capture) as LegacyCameraManager
        val camera = LegacyCameraManager::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(manager) as Camera
        val size = manager.configuration.cameraResolution
        val token = JSONObject(AesCipher.decrypt(ownerInfo)).getString("token")
        // Frames are built at the configured camera resolution and fed one at a time, with
        // Peers.settle between frames. The loop stops once p2pManager holds the code's token, and
        // the await after it covers a read that ends after the last frame.
        for (frame in Flow.frames(ownerInfo, size.x, size.y)) {
            if (app.p2pManager.token == token) break
            shadowOf(camera).invokePreviewCallback(frame)
            Peers.settle()
        }
        Peers.await { app.p2pManager.token == token }
        // The fragment must report its capture as completed once the token was taken.
        assertTrue(capture.completed)
    }

    @Test
    fun scanOfAPhoneWithTheSameRoleGives303AndNoLinkGives401() {
        var activity = granted()
        activity.prepare(R.id.androidFromLayout)
        // Owner info with role 1, the same role as this sending phone, starts an error activity
        // with code 303.
        activity.scan(receiver(role = 1))
        val mismatch = shadowOf(activity).nextStartedActivityForResult
        assertEquals(303, mismatch.intent.getIntExtra("extra_error_code", 0))
        // The error screen comes at once, but no pairing event exists right after the scan; later
        // exactly one appears, with the same 303.
        assertTrue(events("ペアリング").isEmpty())
        Peers.await { events("ペアリング").isNotEmpty() }
        assertEquals(303, events("ペアリング").single().getInt("エラーコード"))

        // A new activity scans a valid code, but no link ever comes up; after three minutes of
        // looper time, the next started activity carries code 401.
        activity = migration()
        activity.prepare(R.id.androidFromLayout)
        activity.scan(receiver())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(401, AppStart.next(activity)!!.intent.getIntExtra("extra_error_code", 0))
    }

    @Test
    fun backAndCancelEndThePairing() {
        var activity = granted()
        // before pairing, back goes back a screen, then leaves
        activity.click(R.id.androidFromLayout)
        activity.next()
        // From the screen after the OS choice, back returns to SelectOsFragment, and a second back
        // finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.screen is SelectOsFragment)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        // while the receiving phone pairs, back asks first; OK ends the group and the screen
        activity = migration()
        activity.prepare(R.id.androidToLayout)
        Peers.groupFormed(app)
        // With the receiving side's group formed, back shows the cancel confirmation instead of
        // leaving. OK then finishes the activity and clears p2pManager.group.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(app.getString(R.string.title_cancel), activity.dialogTitle)
        activity.clickOk()
        assertTrue(activity.isFinishing)
        assertEquals(null, app.p2pManager.group)
    }

    @Test
    fun lostLinkEndsThePairing() {
        // a paired sending phone that loses the link says so; OK ends the screen
        val ownerInfo = receiver()
        val activity = granted()
        activity.prepare(R.id.androidFromLayout)
        activity.scan(ownerInfo)
        Peers.linkUp(app)
        Peers.await { activity.dialogTitle == app.getString(R.string.title_connected) }
        // linkDown replaces the connected dialog's title with the disconnected text with no wait.
        // OK then finishes the activity, and p2pManager reports that it is not connected.
        Peers.linkDown(app)
        assertEquals(app.getString(R.string.title_disconnected), activity.dialogTitle)
        activity.clickOk()
        assertTrue(activity.isFinishing)
        assertFalse(app.p2pManager.connected)
    }
}
