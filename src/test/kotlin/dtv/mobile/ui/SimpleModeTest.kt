/*
 * Robolectric tests of simple mode, which replaces a platform's own screen with its subscribed
 * partitions' rooms. The per-platform switch is saved as `SimpleModeEntry` values in
 * `SubscriptionStoreAndroid`. The last test calls `loadPage` directly with a `ScriptedRepository`
 * to check which list request each kind of partition id turns into.
 */
package dtv.mobile.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import dtv.mobile.AppTest
import dtv.mobile.Ui
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.fake.FakeDtvRepository
import dtv.mobile.state.AppState
import dtv.mobile.state.InMemorySubscriptionStore
import dtv.mobile.state.SimpleModeEntry
import dtv.mobile.state.SubscribedPartition
import dtv.mobile.state.SubscriptionStoreAndroid
import dtv.mobile.ui.screens.loadPage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SimpleModeTest : AppTest() {
    private val store = SubscriptionStoreAndroid(RuntimeEnvironment.getApplication())
    /**
     * Two Huya partitions, so the pills have something to switch between.
     */
    private val lol = SubscribedPartition("huya:1", "英雄联盟", Platform.Huya)
    private val console = SubscribedPartition("huya:1732", "主机游戏", Platform.Huya)

    @Test
    fun theToggleFollowsTheSettingWhichSurvivesARestart() {
        store.saveSubscribedPartitions(listOf(lol))
        start()
        Ui.click("虎牙")
        Ui.click("开启简洁模式")
        // Only the toggled platform gets an entry, and the platform's own screen, marked by "当前:",
        // disappears.
        assertEquals(listOf(SimpleModeEntry(Platform.Huya, true)), store.loadSimpleModeByPlatform())
        assertTrue(Ui.has("关闭简洁模式"))
        assertFalse(Ui.has("当前:"))
        // The setting is per platform, so Douyu still offers to turn simple mode on.
        Ui.click("斗鱼")
        assertTrue(Ui.has("开启简洁模式"))

        // A second start rebuilds the app from storage, so the switch must come back on from the
        // saved setting.
        start()
        Ui.click("虎牙")
        assertTrue(Ui.has("关闭简洁模式"))
        Ui.click("关闭简洁模式")
        assertTrue(Ui.has("当前:"))
        assertEquals(listOf(SimpleModeEntry(Platform.Huya, false)), store.loadSimpleModeByPlatform())
    }

    @Test
    fun withNoSubscribedPartitionThePlatformsOwnScreenShows() {
        store.saveSimpleModeByPlatform(listOf(SimpleModeEntry(Platform.Huya, true)))
        store.saveSubscribedPartitions(listOf(SubscribedPartition("douyu:1:1", "英雄联盟", Platform.Douyu)))
        start()
        Ui.click("虎牙")
        assertTrue(Ui.has("关闭简洁模式") && Ui.has("当前:"))
    }

    @Test
    fun pillsSwitchThePartitionAndPageAndRefreshItsRooms() {
        store.saveSimpleModeByPlatform(listOf(SimpleModeEntry(Platform.Huya, true)))
        store.saveSubscribedPartitions(listOf(lol, console))
        start()
        Ui.click("虎牙")
        Ui.waitUntil { Ui.has("英雄联盟主播1") }
        Ui.click("主机游戏")
        Ui.waitUntil { Ui.has("主机游戏主播1") }

        // The second page of the fake Huya 1732 list; its first room appears only after paging.
        val secondPage = runBlocking { FakeDtvRepository().fetchHuyaLiveList("1732", 2, 20) }.items.first().roomId
        Ui.waitUntil {
            Ui.scrollBy(100_000f)
            Ui.has("主机游戏主播45")
        }
        assertTrue(Ui.indexForKey(secondPage) >= 0)
        Ui.scrollBy(-100_000f)
        Ui.drag("主机游戏主播1", 0f, 600f)
        Ui.waitUntil { Ui.indexForKey(secondPage) == -1 && Ui.has("主机游戏主播1") }
    }

    @Test
    fun eachPlatformsPartitionIdReachesItsOwnList() {
        // Each partition id maps to one expected request. "douyu:1:270" lists category 270 by
        // offset and "douyu::101:1" lists 101 by page. Douyin's "2:10" is logged as type then id
        // with a 107-character token, and Bilibili's "6:236" passes parent and area.
        val cases = mapOf(
            SubscribedPartition("douyu:1:270", "绝地求生", Platform.Douyu) to "douyu2 270 offset=0",
            SubscribedPartition("douyu::101:1", "英雄联盟·高手", Platform.Douyu) to "douyu3 101 page=1",
            lol to "huya 1 page=1",
            SubscribedPartition("douyin:2:10", "聊天", Platform.Douyin) to "douyin 2:10 offset=0 token=107",
            SubscribedPartition("bilibili:6:236", "主机游戏", Platform.Bilibili) to "bilibili 6:236 page=1",
        )
        for ((partition, call) in cases) {
            // A single queued page of three rooms of the partition's own platform.
            val repo = ScriptedRepository(ScriptedRepository.rooms(partition.platform!!, 1, 3))
            val rooms = mutableStateOf(emptyList<Streamer>())
            runBlocking {
                // `reset = true` loads the first page into `rooms` from scratch, so exactly one
                // request is expected.
                loadPage(
                    partition.platform!!, AppState(repo, InMemorySubscriptionStore), 20, mutableStateOf(partition), rooms,
                    mutableStateOf(true), mutableIntStateOf(0), mutableIntStateOf(0), mutableStateOf(null),
                    mutableStateOf(false), mutableStateOf(false), reset = true,
                )
            }
            assertEquals(listOf(call), repo.calls)
            // All three scripted rooms end up in the list.
            assertEquals(3, rooms.value.size)
        }
    }
}
