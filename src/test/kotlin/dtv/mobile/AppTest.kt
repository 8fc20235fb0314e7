package dtv.mobile

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import dtv.mobile.android.MainActivity
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Starts MainActivity (or hosts one composable) for a test and leaves nothing running after it. */
abstract class AppTest {
    private val started = mutableListOf<ActivityController<out ComponentActivity>>()

    // Frames follow the clock, so a running animation cannot keep an idle step going forever.
    @Before
    fun pauseChoreographer() = ShadowChoreographer.setPaused(true)

    /** Shows the content alone in an activity, for a part the test hands its own AppState. */
    protected fun host(content: @Composable () -> Unit) {
        close()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        started += controller
        controller.get().setContent { MaterialTheme { content() } }
        Ui.idle()
    }

    protected fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            close()
            started += it
            Ui.idle(500)
        }

    // Compose's main dispatcher posts once and waits; a post dropped when a test ends stalls the
    // next test, so each test ends settled, with its activities gone.
    @After
    fun settle() {
        Ui.release()
        close()
        Ui.idle()
    }

    /** The activity this test shows. */
    protected fun startedActivity(): ComponentActivity = started.last().get()

    /** Ends the activities started so far: one shows at a time. */
    private fun close() {
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        started.clear()
    }
}
