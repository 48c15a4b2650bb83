package start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testsupport.AppStart
import testsupport.MessageApps
import testsupport.PhoneData
import java.io.File

/**
 * The README's start: the phone's providers and message app (stand-ins), then the app as Android
 * starts it, from its manifest. Prints the screen that it reaches and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        PhoneData.install(AppStart.app)
        MessageApps.install(AppStart.app, "jp.norvemex.mb.plusmessage", 3000000)
        val screen = AppStart.launch()
        val png = AppStart.savePng(screen, File("target/start/${screen.javaClass.simpleName}.png"))
        println("screen: ${screen.javaClass.simpleName}")
        AppStart.texts(screen).forEach { println("  $it") }
        println("saved: ${png.absolutePath}")
    }
}
