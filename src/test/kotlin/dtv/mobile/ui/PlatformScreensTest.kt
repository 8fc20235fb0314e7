/*
 * Robolectric UI tests run each platform's partition screen against the fake catalog, using the
 * `Case` table for the labels, the subscription id and the rooms that platform shows. Each test
 * starts the app and calls `open` for a platform. It clicks and waits by visible text through
 * `Ui`. Where the UI should persist something, it checks that through a `SubscriptionStoreAndroid`
 * built on the same application. The loops run all four cases in one app session, so each case
 * starts from the screen the previous case left.
 */
package dtv.mobile.ui

import dtv.mobile.AppTest
import dtv.mobile.Ui
import dtv.mobile.model.Platform
import dtv.mobile.repo.fake.FakeDtvRepository
import dtv.mobile.state.SubscriptionStoreAndroid
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlatformScreensTest : AppTest() {
    /**
     * Reads the same application's persisted data as the app does, so the assertions see exactly
     * what the UI saved.
     */
    private val store = SubscriptionStoreAndroid(RuntimeEnvironment.getApplication())

    /** What each platform's screen shows for the fake catalog. */
    private class Case(
        val platform: Platform,
        val category2: String,
        val firstSub: String,
        val secondSub: String,
        val more: String,
        val subscribed: String,
        val id: String,
        val pageSize: Int,
    )

    /**
     * Douyin differs from the other three: its second-level pills are entertainment ones, and its
     * subscribed button reads "取消" rather than "已订阅".
     */
    private val cases = listOf(
        Case(Platform.Douyu, "单机热游", "主机游戏", "我的世界", "更多分类", "已订阅", "douyu:2:15", 20),
        Case(Platform.Huya, "单机", "主机游戏", "我的世界", "选择二级分区", "已订阅", "huya:1732", 20),
        Case(Platform.Douyin, "娱乐", "聊天", "才艺", "更多分类", "取消", "douyin:2:10", 15),
        Case(Platform.Bilibili, "单机", "主机游戏", "我的世界", "更多分区", "已订阅", "bilibili:6:236", 20),
    )

    /**
     * Waits for a first room to show so that no assertion runs against a list that is still
     * loading.
     */
    private fun open(case: Case) {
        Ui.click(case.platform.title)
        Ui.waitUntil { Ui.has("主播1") }
    }

    @Test
    fun categoriesPillsAndTheSheetSelectPartitions() {
        start()
        for (case in cases) {
            open(case)
            // The default partition's rooms come from one of two categories, so either first room
            // proves the list loaded.
            assertTrue(case.platform.title, Ui.has("英雄联盟主播1") || Ui.has("王者荣耀主播1"))
            Ui.click(case.category2)
            Ui.waitUntil { Ui.has("${case.firstSub}主播1") }
            Ui.click(case.more)
            // Waiting for exactly one copy of the label means the sheet has opened with it, and
            // the count is checked again after the pick, so selecting must not leave the label
            // shown twice.
            Ui.waitUntil { Ui.texts().count { it == case.secondSub } == 1 }
            Ui.click(case.secondSub)
            Ui.waitUntil { Ui.has("${case.secondSub}主播1") }
            assertEquals(case.platform.title, 1, Ui.texts().count { it == case.secondSub })
        }
    }

    @Test
    fun douyuShowsTheThirdLevelChipsOfTheSubCategory() {
        start()
        open(cases[0])
        assertTrue(Ui.has("全部") && Ui.has("英雄联盟·娱乐"))
        Ui.click("英雄联盟·高手")
        Ui.waitUntil { Ui.has("英雄联盟·高手主播1") }
        Ui.click("全部")
        Ui.waitUntil { Ui.has("英雄联盟主播1") }
    }

    @Test
    fun subscribingSavesThePartitionAndReopeningRestoresIt() {
        start()
        for (case in cases) {
            open(case)
            Ui.click(case.category2)
            Ui.waitUntil { Ui.has("${case.firstSub}主播1") }
            Ui.click("订阅")
            assertTrue(Ui.has(case.subscribed))
            // The newest stored entry carries the platform's own id form, for example "douyu:2:15"
            // for Douyu's 单机热游/主机游戏.
            assertEquals(case.id, store.loadSubscribedPartitions().last().id)
            Ui.click("返回")
            // Reopening without clicking any category must land on the subscribed partition again.
            open(case)
            assertTrue(case.platform.title, Ui.has("${case.firstSub}主播1"))
            // The subscribed button toggles back, and the store then holds no entry with that id.
            Ui.click(case.subscribed)
            assertTrue(store.loadSubscribedPartitions().none { it.id == case.id })
        }
        // Every case above unsubscribed again, so the third-level chip's subscription is the only
        // stored entry, and its id has the double-colon form.
        open(cases[0])
        Ui.click("单机热游")
        Ui.click("主机游戏·高手")
        Ui.waitUntil { Ui.has("主机游戏·高手主播1") }
        Ui.click("订阅")
        assertEquals("douyu::1501:15", store.loadSubscribedPartitions().single().id)
        Ui.click("返回")
        open(cases[0])
        Ui.waitUntil { Ui.has("主机游戏·高手主播1") }
    }

    @Test
    fun scrollingLoadsTheNextPagesUntilTheListEndsAndPullingReloadsTheFirst() {
        start()
        val repo = FakeDtvRepository()
        for (case in cases) {
            open(case)
            // Fetches from a separate fake repository what should be the second page: Douyu at
            // offset 20 with limit 20, Huya and Bilibili at page 2, and Douyin at offset 15 with
            // limit 15.
            val secondPage = runBlocking {
                when (case.platform) {
                    Platform.Douyu -> repo.fetchDouyuLiveListByCate2("1", 20, 20)
                    Platform.Huya -> repo.fetchHuyaLiveList("1", 2, 20)
                    Platform.Douyin -> repo.fetchDouyinPartitionLiveList("1", "1", 15, 15, "")
                    Platform.Bilibili -> repo.fetchBilibiliLiveList(2, 86, 2, 20)
                }
            }.items.first()
            // Index -1 means that room's key is not in the list yet, so only the first page is
            // loaded.
            assertEquals(-1, Ui.indexForKey(secondPage.roomId))
            // The category prefix of a name such as "英雄联盟主播21" builds the labels of that list's
            // later rooms.
            val name = secondPage.name.substringBefore("主播")
            // Each poll scrolls far down to trigger the next page, and it stops once room 45 shows
            // and neither loading footer is left, so the list has ended.
            Ui.waitUntil {
                Ui.scrollBy(100_000f)
                Ui.has("${name}主播45") && !Ui.has("加载更多…") && !Ui.has("继续滑动加载更多")
            }
            assertTrue(Ui.indexForKey(secondPage.roomId) >= 0)

            Ui.scrollBy(-100_000f)
            // Dragging down from the first room pulls to refresh, which must drop the later pages
            // and reload only the first.
            Ui.drag("${name}主播1", 0f, 600f)
            Ui.waitUntil { Ui.indexForKey(secondPage.roomId) == -1 && Ui.has("${name}主播1") }
        }
    }

    @Test
    fun aRoomOpensThePlayerAndItsFollowToggleSaves() {
        start()
        for (case in cases) {
            open(case)
            // Clicks the first follow button on the list, and the newest followed streamer must
            // belong to this platform.
            Ui.click("关注")
            assertEquals(case.platform, store.loadFollowedStreamers().last().platform)
            Ui.click(store.loadFollowedStreamers().last().name)
            Ui.waitUntil { Ui.has("播放设置") }
            assertTrue(Ui.has("已关注"))
            Ui.click("返回")
        }
        // One follow per platform adds up to four.
        assertEquals(4, store.loadFollowedStreamers().size)
    }
}
