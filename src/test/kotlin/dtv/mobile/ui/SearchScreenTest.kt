/*
 * Robolectric tests of the search screen. The `search` helper types into the search field and
 * submits it. The tests check matching by name and by room id, the messages for no hits and for a
 * blank keyword, and that a result's follow toggle saves and opens into the player.
 */
package dtv.mobile.ui

import dtv.mobile.AppTest
import dtv.mobile.Ui
import dtv.mobile.state.SubscriptionStoreAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest : AppTest() {
    /**
     * The field is found by its placeholder text and then submitted with the search button.
     */
    private fun search(keyword: String) {
        Ui.type("搜索主播名或房间号", keyword)
        Ui.click("搜索")
    }

    @Test
    fun aSearchFindsTheSelectedPlatformsRoomsByNameOrRoomId() {
        start()
        Ui.click("虎牙")
        Ui.click("搜索")
        assertTrue(Ui.has("在虎牙搜索"))
        search("星秀主播4")
        // A name match is not exact: "星秀主播4" also finds 星秀主播40 but not 星秀主播5.
        Ui.waitUntil { Ui.has("星秀主播4") && Ui.has("星秀主播40") }
        assertFalse(Ui.has("星秀主播5"))
        search("英雄联盟主播12")
        // A second search replaces the earlier results rather than adding to them.
        Ui.waitUntil { Ui.has("英雄联盟主播12") && !Ui.has("星秀主播4") }
    }

    @Test
    fun aSearchWithoutHitsOrKeywordSaysSo() {
        start()
        Ui.click("搜索")
        search("没有这个人")
        Ui.waitUntil { Ui.has("没有找到相关主播") }
        // A keyword of only spaces counts as empty and gets the prompt instead of a search.
        search("  ")
        Ui.waitUntil { Ui.has("请输入主播名或房间号") }
    }

    @Test
    fun aResultOpensThePlayerAndItsFollowToggleSaves() {
        start()
        Ui.click("斗鱼")
        Ui.click("搜索")
        // Searches Douyu by room id "1001", which finds exactly one room.
        search("1001")
        Ui.waitUntil { Ui.texts().count { it == "英雄联盟主播1" } == 1 }
        Ui.click("关注")
        val store = SubscriptionStoreAndroid(RuntimeEnvironment.getApplication())
        assertEquals(listOf("1001"), store.loadFollowedStreamers().map { it.roomId })
        Ui.click("英雄联盟主播1")
        Ui.waitUntil { Ui.has("播放设置") && Ui.has("已关注") }
    }
}
