package dtv.mobile

import dtv.mobile.android.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts MainActivity under Robolectric and writes a screenshot of the
 * first screen to target/screenshots/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.idle(1_000)
        println("Shown: ${Ui.texts()}")
        Ui.screenshot(activity.window.decorView, File("target/screenshots/start.png"))
    }
}
