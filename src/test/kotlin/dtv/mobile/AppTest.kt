package dtv.mobile

import dtv.mobile.android.MainActivity
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity for a test and leaves nothing running when the test ends. */
abstract class AppTest {
    private val started = mutableListOf<ActivityController<MainActivity>>()

    protected fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            started += it
            Ui.idle(500)
        }

    // Compose's main dispatcher posts once and waits; a post dropped when a test ends stalls the
    // next test, so each test ends settled, with its activities gone.
    @After
    fun settle() {
        Ui.release()
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        Ui.idle()
    }
}
