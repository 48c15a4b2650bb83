package testsupport

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import jp.norvemex.mb.datamigration.presentation.DataMigrationApp
import jp.norvemex.mb.datamigration.presentation.client.ClientService
import jp.norvemex.mb.datamigration.presentation.server.ServerService
import org.robolectric.android.controller.ServiceController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Robolectric as the phone: starts the app from its manifest and follows the screens it opens. */
object AppStart {
    private const val SPLASH_MILLIS = 2500L

    val app: DataMigrationApp get() = RuntimeEnvironment.getApplication() as DataMigrationApp

    /** The launcher activity as Android starts it, the splash time passing, and the screen it reaches. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SPLASH_MILLIS))
        ShadowSystemSplash.handOver(splash)
        shadowOf(Looper.getMainLooper()).idle()
        return next(splash)!!
    }

    /** The activity that [from] started last, created and shown; null when it started none. */
    fun next(from: Activity): Activity? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * The app's services, which Android creates when a screen binds them: the host creates them
     * and hands their binders to the binding screens.
     */
    fun services(): List<ServiceController<out Service>> =
        listOf(Robolectric.buildService(ServerService::class.java), Robolectric.buildService(ClientService::class.java)).map { controller ->
            controller.create().also {
                val service = it.get()
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, service.javaClass),
                    ComponentName(app, service.javaClass), service.onBind(Intent()))
            }
        }

    /** The texts that the screen shows, top to bottom. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws the screen into a PNG file. */
    fun savePng(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
