/*
 * Calls each platform screen's loadPage directly, outside any composition, against a
 * ScriptedRepository that serves three fixed pages and records one string per request. Mutable
 * states owned by the test stand in for the screen's rooms, hasMore, loading and loadingMore. Each
 * platform adds its own page, offset or token state. check() runs one reset and three appends,
 * then compares the recorded requests and the merged room ids.
 */
package dtv.mobile.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import dtv.mobile.AppTest
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.BilibiliCate2
import dtv.mobile.repo.DouyinCate2
import dtv.mobile.repo.DouyuCate2
import dtv.mobile.repo.DouyuCate3
import dtv.mobile.repo.HuyaCate2
import dtv.mobile.state.AppState
import dtv.mobile.state.InMemorySubscriptionStore
import dtv.mobile.ui.ScriptedRepository.Companion.rooms
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each platform's loadPage: a reset loads the first page, appends skip rooms already shown, and an
 * empty page or one of repeats ends the list, while pages or offsets count as the platform's API
 * wants them.
 */
@RunWith(RobolectricTestRunner::class)
class LoadPageTest : AppTest() {
    /**
     * JUnit creates a new instance for each test, so every test starts with empty rooms and
     * hasMore set to true.
     */
    private val rooms = mutableStateOf(emptyList<Streamer>())
    private val hasMore = mutableStateOf(true)
    private val loading = mutableStateOf(false)
    private val loadingMore = mutableStateOf(false)

    /** Pages of size n: 1..n, then half repeats and half new, then repeats only. */
    private fun script(platform: Platform, n: Int) = ScriptedRepository(
        rooms(platform, 1, n),
        rooms(platform, n / 2 + 1, n + n / 2),
        rooms(platform, 1, n),
    )

    /**
     * With n = 20, the first page gives rooms 1..20 and the second gives 11..30, of which only
     * 21..30 are new. The third page repeats 1..20 and so ends the list, leaving ids 1..30 and
     * hasMore false. Four loads against three expected calls mean the append after the end must
     * send no request.
     */
    private fun check(repo: ScriptedRepository, n: Int, calls: List<String>, load: suspend (Boolean) -> Unit) = runBlocking {
        load(true)
        repeat(3) { load(false) }
        assertEquals(calls, repo.calls)
        assertEquals((1..n + n / 2).map { "$it" }, rooms.value.map { it.roomId })
        assertFalse(hasMore.value || loading.value || loadingMore.value)
        // A reset starts over even after the end.
        load(true)
        // The reset's request must equal the very first one, so the page or offset restarts from
        // the beginning.
        assertEquals(calls.first(), repo.calls.last())
    }

    @Test
    fun douyuCountsOffsetsForSubCategoriesAndPagesForThirdLevelOnes() {
        val repo = script(Platform.Douyu, 20)
        // The flag is set beforehand because loadPage must clear it, as asserted after check.
        val appState = AppState(repo, InMemorySubscriptionStore).apply { platformSwitchLoading = true }
        val cate2 = mutableStateOf<DouyuCate2?>(DouyuCate2("1", "英雄联盟"))
        val cate3 = mutableStateOf<DouyuCate3?>(null)
        val page = mutableStateOf(1)
        // Second-level Douyu requests step the offset by the page size of 20, not by one.
        check(repo, 20, listOf("douyu2 1 offset=0", "douyu2 1 offset=20", "douyu2 1 offset=40")) {
            dtv.mobile.ui.screens.douyu.loadPage(appState, cate2, rooms, hasMore, page, loading, loadingMore, cate3, it)
        }
        assertFalse(appState.platformSwitchLoading)

        val byPage = script(Platform.Douyu, 20)
        // With a third-level category chosen, requests switch to it and count pages from 1; the
        // first of the two calls is the reset.
        cate3.value = DouyuCate3("101", "高手")
        runBlocking {
            repeat(2) { dtv.mobile.ui.screens.douyu.loadPage(AppState(byPage, InMemorySubscriptionStore), cate2, rooms, hasMore, page, loading, loadingMore, cate3, it == 0) }
        }
        assertEquals(listOf("douyu3 101 page=1", "douyu3 101 page=2"), byPage.calls)
    }

    @Test
    fun huyaCountsPagesFromOne() {
        val repo = script(Platform.Huya, 20)
        val appState = AppState(repo, InMemorySubscriptionStore)
        val cate2 = mutableStateOf<HuyaCate2?>(HuyaCate2("1", "英雄联盟"))
        // The page state starts at 0, yet the reset requests page=1.
        val page = mutableStateOf(0)
        check(repo, 20, listOf("huya 1 page=1", "huya 1 page=2", "huya 1 page=3")) {
            dtv.mobile.ui.screens.huya.loadPage(appState, cate2, rooms, hasMore, page, loading, loadingMore, it)
        }
    }

    @Test
    fun douyinAdvancesItsOffsetByWholePagesAndKeepsItsTokenUntilAReset() {
        val repo = script(Platform.Douyin, 15)
        val appState = AppState(repo, InMemorySubscriptionStore)
        val cate2 = mutableStateOf<DouyinCate2?>(DouyinCate2("1", "1", "王者荣耀"))
        val offset = mutableIntStateOf(0)
        val token = mutableStateOf("")
        val tokens = mutableListOf<String>()
        // The offset steps by whole pages of 15, and every request carries the same token.
        check(repo, 15, listOf("douyin 1:1 offset=0 token=107", "douyin 1:1 offset=15 token=107", "douyin 1:1 offset=30 token=107")) {
            dtv.mobile.ui.screens.douyin.loadPage(appState, cate2, rooms, hasMore, offset, token, loading, loadingMore, it)
            tokens += token.value
        }
        // The token held after each of the first four loads is the same, and the final reset
        // leaves a different one.
        assertEquals(1, tokens.dropLast(1).distinct().size)
        assertFalse(tokens.last() == tokens.first())
    }

    @Test
    fun bilibiliCountsPagesFromOne() {
        val repo = script(Platform.Bilibili, 20)
        val appState = AppState(repo, InMemorySubscriptionStore)
        val cate2 = mutableStateOf<BilibiliCate2?>(BilibiliCate2(86, 2, "英雄联盟"))
        // The page state starts at a stale 7 to show that a reset ignores it and requests page 1;
        // the category's two numbers appear in the request as "2:86".
        val page = mutableIntStateOf(7)
        check(repo, 20, listOf("bilibili 2:86 page=1", "bilibili 2:86 page=2", "bilibili 2:86 page=3")) {
            dtv.mobile.ui.screens.bilibili.loadPage(appState, cate2, rooms, hasMore, page, loading, loadingMore, it)
        }
    }
}
