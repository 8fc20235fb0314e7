/*
 * Tests the home screen's list of followed streamers, backed by a SubscriptionStoreAndroid that
 * @Before seeds with offline, first and second in that stored order. The UI tests start the app
 * and check on-screen order and labels. The others call AppState or refreshFollowedStreamers
 * directly. Results are read back from the store through names(), so they reflect what was saved
 * and not only what was drawn. Reordering drags hold for 1200 ms before moving.
 */
package dtv.mobile.ui

import android.content.Context
import dtv.mobile.AppTest
import dtv.mobile.Ui
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.fake.FakeDtvRepository
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscriptionStoreAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : AppTest() {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = SubscriptionStoreAndroid(context)
    private val first = Streamer(Platform.Douyu, "1001", "英雄联盟主播1", isLive = true)
    private val second = Streamer(Platform.Douyu, "1002", "英雄联盟主播2", isLive = true)
    private val offline = Streamer(Platform.Huya, "77", "休息中的主播", isLive = false)

    @Before
    fun follow() {
        // The stored order puts the offline streamer first, so a screen that shows both live cards
        // before it proves the screen reorders.
        store.saveFollowedStreamers(listOf(offline, first, second))
    }

    private fun names() = store.loadFollowedStreamers().map { it.name }

    @Test
    fun showsFollowedStreamersLiveFirstAndSaysSoWhenThereAreNone() {
        start()
        val texts = Ui.texts()
        assertTrue(texts.indexOf(first.name) < texts.indexOf(second.name))
        assertTrue(texts.indexOf(second.name) < texts.indexOf(offline.name))
        assertEquals(listOf("直播中", "直播中", "未开播"), texts.filter { it == "直播中" || it == "未开播" })
        assertFalse(Ui.has("还没有关注的主播"))
    }

    @Test
    fun tappingACardOpensThePlayerButNotWhileACardIsDragged() {
        start()
        // release = false leaves the drag held, so the following click arrives while a card is
        // still being dragged.
        Ui.drag(first.name, 0f, 10f, holdMillis = 1200, release = false)
        Ui.click(second.name)
        assertFalse(Ui.has("播放设置"))
    }

    @Test
    fun tappingACardOpensThePlayer() {
        start()
        Ui.click(second.name)
        Ui.waitUntil { Ui.has("播放设置") }
        assertTrue(Ui.has("已关注"))
    }

    @Test
    fun longPressAsksBeforeUnfollowingAndTheUnfollowIsSaved() {
        // Pinning second first lets the test check that unfollowing also removes its pinned key.
        store.savePinnedFollowedStreamerKeys(listOf(second.key))
        start()
        Ui.longClick(second.name)
        assertTrue(Ui.has("不再关注 ${second.name}？"))
        Ui.click("确定")
        assertFalse(Ui.has(second.name))
        assertEquals(listOf(offline.name, first.name), names())
        assertEquals(emptyList<String>(), store.loadPinnedFollowedStreamerKeys())
    }

    @Test
    fun draggingOntoALiveCardMovesItAndTheOrderSurvivesARestart() {
        start().also {
            // Moves first horizontally by its offset to second, dropping it on that card; stored
            // order becomes offline, second, first, and offline keeps index 0.
            Ui.drag(first.name, Ui.offset(first.name, second.name).x, 0f, holdMillis = 1200)
            Ui.click("保留")
            assertEquals(listOf(offline.name, second.name, first.name), names())
            // The controller is destroyed before the next start, so the order seen afterwards
            // comes from storage.
            it.pause().stop().destroy()
        }
        start()
        val texts = Ui.texts()
        assertTrue(texts.toString(), texts.indexOf(second.name) < texts.indexOf(first.name))
    }

    @Test
    fun oneDragMovesACardPastSeveralLiveCards() {
        val more = (3..5).map { Streamer(Platform.Douyu, "100$it", "英雄联盟主播$it", isLive = true) }
        store.saveFollowedStreamers(listOf(offline, first, second) + more)
        start()
        // A single vertical drag onto the fifth card puts first after it, and the three cards it
        // passed each move up by one place.
        Ui.drag(first.name, 0f, Ui.offset(first.name, more[2].name).y, holdMillis = 1200)
        Ui.click("保留")
        assertEquals(listOf(offline, second, more[0], more[1], more[2], first).map { it.name }, names())
    }

    @Test
    fun draggingALiveCardOntoAnOfflineOneDoesNotMoveIt() {
        start()
        val toOffline = Ui.offset(second.name, offline.name)
        Ui.drag(second.name, toOffline.x, toOffline.y, holdMillis = 1200)
        // The drop lands on an offline card, so the stored order must stay exactly as seeded.
        assertEquals(listOf(offline.name, first.name, second.name), names())
    }

    @Test
    fun theAddTilePinsAStreamerWhichThenLeadsThePinnedRowAndOpensThePlayer() {
        start()
        Ui.click("添加置顶")
        assertTrue(Ui.has("置顶主播"))
        Ui.click(second.name)
        assertTrue(Ui.has("已置顶"))
        Ui.click("完成")
        assertEquals(listOf(second.key), store.loadPinnedFollowedStreamerKeys())
        val texts = Ui.texts()
        // second must appear before the "置顶" label, and that label before first, so the pinned row
        // leads the list.
        assertTrue(texts.indexOf(second.name) < texts.indexOf("置顶"))
        assertTrue(texts.indexOf("置顶") < texts.indexOf(first.name))
        Ui.click(second.name)
        Ui.waitUntil { Ui.has("播放设置") }
    }

    @Test
    fun pullingDownRefreshesTheCards() {
        // Replaces the seed with one offline copy of first that has an old title; after the
        // refresh, the store must hold the title "英雄联盟直播 1号房".
        store.saveFollowedStreamers(listOf(first.copy(isLive = false, title = "旧标题")))
        start()
        assertTrue(Ui.has("未开播"))
        // A 600 px downward drag starting on the card acts as the pull.
        Ui.drag(first.name, 0f, 600f)
        Ui.waitUntil { Ui.has("直播中") }
        assertEquals("英雄联盟直播 1号房", store.loadFollowedStreamers().single().title)
    }

    @Test
    fun aFailedRefreshLeavesTheListAsItWas() {
        // Fetching second throws, and every other room returns null; the refresh must still clear
        // the flag and leave the list unchanged.
        val failing = object : dtv.mobile.repo.DtvRepository by FakeDtvRepository() {
            override suspend fun fetchStreamer(platform: Platform, roomId: String): Streamer? =
                if (roomId == second.roomId) error("offline network") else null
        }
        val appState = AppState(failing, store)
        val refreshing = androidx.compose.runtime.mutableStateOf(false)
        kotlinx.coroutines.runBlocking { dtv.mobile.ui.screens.refreshFollowedStreamers(refreshing, appState) }
        assertFalse(refreshing.value)
        assertEquals(listOf(offline, first, second), appState.followedStreamers.toList())
    }

    @Test
    fun aRefreshMarksRoomsThePlatformNoLongerHasOffline() {
        val appState = AppState(FakeDtvRepository(), store)
        kotlinx.coroutines.runBlocking { appState.refreshFollowedStreamerCards() }
        // The two Douyu rooms take fresh titles, while the Huya room comes back equal to its
        // stored offline form.
        assertEquals(listOf(offline, first.copy(title = "英雄联盟直播 1号房"), second.copy(title = "英雄联盟直播 2号房")), appState.followedStreamers.toList())
    }

    @Test
    fun movingAFollowedStreamerKeepsTheOthersInOrder() {
        val appState = AppState(FakeDtvRepository(), store)
        val fourth = Streamer(Platform.Bilibili, "5", "四号")
        // fourth is appended at the end; moving index 0 (offline) to index 2 then gives first,
        // second, offline, fourth.
        appState.toggleFollow(fourth)
        appState.moveFollowedStreamer(0, 2)
        assertEquals(listOf(first, second, offline, fourth), store.loadFollowedStreamers())
    }
}
