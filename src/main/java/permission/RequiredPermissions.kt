package permission

import android.Manifest
import android.os.Build

/**
 * The runtime permissions that a migration needs: the camera for the QR code, nearby devices for
 * Wi-Fi Direct, and the data that is moved (contacts, calendar, call log, media, phone state).
 */
fun getRequiredPermissions(): List<String> = listOfNotNull(
    Manifest.permission.CAMERA,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.NEARBY_WIFI_DEVICES.takeIf { Build.VERSION.SDK_INT >= 33 },
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.WRITE_CONTACTS,
    Manifest.permission.READ_CALENDAR,
    Manifest.permission.WRITE_CALENDAR,
    Manifest.permission.READ_CALL_LOG,
    Manifest.permission.WRITE_CALL_LOG,
    Manifest.permission.READ_PHONE_STATE,
    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.READ_MEDIA_VIDEO.takeIf { Build.VERSION.SDK_INT >= 33 },
    Manifest.permission.READ_MEDIA_AUDIO.takeIf { Build.VERSION.SDK_INT >= 33 },
)
