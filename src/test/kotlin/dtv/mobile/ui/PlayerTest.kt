/*
 * Robolectric tests of the player screen, both reached through the app and hosted directly with a
 * hand-built `AppState`. `Recorder` wraps the fake repository so a test can see every play-address
 * request in order. It can also hold the first request until a gate completes, or answer it with
 * an unreachable address. `Device` installs a decoder before each test and removes it after, and
 * `waitForVideo` treats surfaces being provided plus a first danmaku line as playback. Settings go
 * through `SubscriptionStoreAndroid`, so the tests can check what the drawer and the header save.
 */
package dtv.mobile.ui

import android.content.res.Configuration
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dtv.mobile.AppTest
import dtv.mobile.Device
import dtv.mobile.Ui
import dtv.mobile.model.Platform
import dtv.mobile.model.Streamer
import dtv.mobile.repo.DtvRepository
import dtv.mobile.repo.fake.FakeDtvRepository
import dtv.mobile.state.AppState
import dtv.mobile.state.SubscriptionStoreAndroid
import dtv.mobile.ui.player.StreamPlayer
import dtv.mobile.ui.screens.PlayerScreen
import kotlinx.coroutines.CompletableDeferred
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    private val store = SubscriptionStoreAndroid(RuntimeEnvironment.getApplication())

    /** The fake repository, recording each play request; the first can be held, or answered with another address. */
    private class Recorder(val firstUrl: String? = null, val gate: CompletableDeferred<Unit>? = null) : DtvRepository by FakeDtvRepository() {
        // A separate fake instance answers the recorded play calls, while every other method goes
        // to the fake named in the delegation.
        private val fake = FakeDtvRepository()
        val calls = mutableListOf<String>()

        // The call is appended before the size check, so only the very first request waits on the
        // gate and may get `firstUrl`; later requests always reach the fake.
        private suspend fun record(call: String, url: suspend () -> String): String {
            calls += call
            if (calls.size == 1) {
                gate?.await()
                if (firstUrl != null) return firstUrl
            }
            return url()
        }

        override suspend fun fetchDouyuPlayUrl(roomId: String, rate: String?, cdn: String?) =
            record("douyu rate=$rate cdn=$cdn") { fake.fetchDouyuPlayUrl(roomId, rate, cdn) }
        override suspend fun fetchHuyaPlayUrl(roomId: String) = record("huya") { fake.fetchHuyaPlayUrl(roomId) }
        override suspend fun fetchDouyinPlayUrl(roomId: String, quality: String?) =
            record("douyin quality=$quality") { fake.fetchDouyinPlayUrl(roomId, quality) }
        override suspend fun fetchBilibiliPlayUrl(roomId: String, qn: Int?) =
            record("bilibili qn=$qn") { fake.fetchBilibiliPlayUrl(roomId, qn) }
    }

    /**
     * A live room with id "1001" whose name is the platform title followed by "主播", for example
     * "虎牙主播".
     */
    private fun room(platform: Platform) = Streamer(platform, "1001", "${platform.title}主播", "标题", isLive = true)

    /**
     * Playback counts as started once surfaces are provided and, within 10 seconds, a danmaku line
     * beginning with "观众" shows.
     */
    private fun waitForVideo() {
        Ui.waitUntil { Device.provideSurfaces() }
        Ui.waitUntil(10_000) { Ui.texts().any { it.startsWith("观众") } }
    }

    /**
     * The decoder is installed fresh for each test and removed after it.
     */
    @Before
    fun installDecoder() = Device.installDecoder()

    @After
    fun removeDecoder() = Device.removeDecoder()

    @Test
    fun aRoomPlaysWithItsDanmakuInThePanelUnderAHorizontalVideoAndAReloadPlaysItAgain() {
        start()
        Ui.click("虎牙")
        Ui.click("英雄联盟主播1")
        waitForVideo()
        val texts = Ui.texts()
        // "刷新" coming before the first danmaku in text order puts the danmaku panel below the
        // controls of a horizontal video.
        assertTrue(texts.indexOf("刷新") < texts.indexOfFirst { it.startsWith("观众1：欢迎来到") })
        assertTrue(Ui.has("全屏"))
        // The same address again: the player starts over and the video's size brings fullscreen back.
        Ui.click("刷新")
        Ui.waitUntil(10_000) { Device.provideSurfaces() && Ui.has("全屏") && Ui.has("观众") }
    }

    @Test
    fun anOfflineStreamerOrNoneShowsWhyNothingPlays() {
        // An offline room must show its reason without requesting any play address, and a null
        // room shows its own message.
        val repo = Recorder()
        host { PlayerScreen(AppState(repo, store), room(Platform.Huya).copy(isLive = false)) }
        assertTrue(Ui.has("主播暂未开播"))
        assertEquals(emptyList<String>(), repo.calls)
        host { PlayerScreen(AppState(repo, store), null) }
        assertTrue(Ui.has("未选择直播间"))
    }

    @Test
    fun theLoadingIndicatorShowsUntilTheAddressArrivesAndEachPlatformsChoiceReachesIt() {
        // The expected request sequence per platform: the first request has no choice set, and
        // each pick adds one request. For Douyu, 蓝光 sets rate 4 and 备用线路 then adds the CDN while
        // keeping that rate. Huya has no quality choice, so it makes a single request.
        val expected = mapOf(
            Platform.Douyu to listOf("douyu rate=null cdn=null", "douyu rate=4 cdn=null", "douyu rate=4 cdn=tct-h5"),
            Platform.Huya to listOf("huya"),
            Platform.Douyin to listOf("douyin quality=null", "douyin quality=hd"),
            Platform.Bilibili to listOf("bilibili qn=null", "bilibili qn=400"),
        )
        val picks = mapOf(Platform.Douyu to listOf("蓝光", "备用线路"), Platform.Douyin to listOf("超清"), Platform.Bilibili to listOf("蓝光"))
        for ((platform, calls) in expected) {
            // The held gate keeps the address from arriving, so the indeterminate progress
            // indicator can be observed before `complete` releases it.
            val gate = CompletableDeferred<Unit>()
            val repo = Recorder(gate = gate)
            host { PlayerScreen(AppState(repo, store), room(platform)) }
            assertTrue(Ui.nodes().any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate })
            gate.complete(Unit)
            Ui.waitUntil { Ui.has("播放设置") }
            Ui.click("播放设置")
            picks[platform].orEmpty().forEach(Ui::click)
            // The quality section is present for every platform except Huya.
            assertEquals(platform != Platform.Huya, Ui.has("画质"))
            assertEquals(calls, repo.calls)
        }
    }

    @Test
    fun aFailedPlayShowsTheErrorAndTheReloadPlays() {
        // Port 9 on localhost refuses the connection, so the first address fails with the player's
        // source error, and the reload's second request gets a working fake address.
        val repo = Recorder(firstUrl = "http://127.0.0.1:9/live.flv")
        host { PlayerScreen(AppState(repo, store), room(Platform.Huya)) }
        Ui.waitUntil(10_000) { Ui.has("Source error") }
        Ui.click("刷新")
        waitForVideo()
        assertEquals(2, repo.calls.size)
    }

    @Test
    fun aFailedHttpsAddressIsRetriedOverHttp() {
        val errors = mutableListOf<String>()
        // A failing https address is reported through the error callback as a retry marker
        // carrying the http form of the same address. A failing http address gets an ordinary
        // error without that marker.
        host { StreamPlayer("https://127.0.0.1:9/live.flv", false, true, false, {}, { errors += it }) }
        Ui.waitUntil(10_000) { errors.isNotEmpty() }
        assertEquals("__retry_http__:http://127.0.0.1:9/live.flv", errors.single())
        host { StreamPlayer("http://127.0.0.1:9/live.flv", false, true, false, {}, { errors += it }) }
        Ui.waitUntil(10_000) { errors.size == 2 }
        assertFalse(errors.last().startsWith("__retry_http__:"))
    }

    @Test
    fun blockedWordsFilterTheDanmakuAndTheDrawerAddsThem() {
        // The keyword is saved before the screen opens, so filtering applies from the first
        // message.
        store.saveDanmuBlockKeywords(listOf("666"))
        host { PlayerScreen(AppState(FakeDtvRepository(), store), room(Platform.Huya)) }
        waitForVideo()
        // The sixth line comes right after the blocked fifth, which the panel would still show.
        Ui.waitUntil(10_000) { Ui.has("晚上好") }
        assertFalse(Ui.has("666"))
        Ui.click("播放设置")
        Ui.type("添加屏蔽词", "晚上")
        Ui.click("添加")
        // Adding appends the new word after the existing ones, and the filter applies to the
        // danmaku already shown.
        assertEquals(listOf("666", "晚上"), store.loadDanmuBlockKeywords())
        assertFalse(Ui.has("：晚上好"))
        Ui.click("删除屏蔽词 666")
        assertEquals(listOf("晚上"), store.loadDanmuBlockKeywords())
    }

    @Test
    fun aVerticalVideoHasItsDanmakuOverItAndNoFullscreen() {
        // The fake Douyin stream is vertical, so no fullscreen button is offered.
        host { PlayerScreen(AppState(FakeDtvRepository(), store), room(Platform.Douyin)) }
        waitForVideo()
        assertFalse(Ui.has("全屏"))
        val texts = Ui.texts()
        // The header is drawn over the video, then the danmaku, then the side controls.
        assertTrue(texts.indexOf("抖音主播") < texts.indexOfFirst { it.startsWith("观众") })
        assertTrue(texts.indexOfFirst { it.startsWith("观众") } < texts.indexOf("播放设置"))
    }

    @Test
    fun landscapeEntersFullscreenWithScrollingDanmakuAtTheLandscapeSize() {
        // The landscape qualifier makes the player enter fullscreen on its own. The expected size
        // 14 × 1.2 × 1.2 ≈ 20.16 combines the saved scale of 1.2 with another factor of 1.2.
        RuntimeEnvironment.setQualifiers("+land")
        store.saveDanmakuFontScale(1.2f)
        start()
        Ui.click("虎牙")
        Ui.click("英雄联盟主播1")
        Ui.waitUntil { Device.provideSurfaces() }
        Ui.waitUntil(10_000) { Ui.has("退出全屏") && !Ui.has("日夜模式") }
        Ui.waitUntil(10_000) { Ui.has("主播好") }
        assertEquals(14f * 1.2f * 1.2f, Ui.fontSize("主播好"), 0.01f)
        Ui.click("退出全屏")
        assertTrue(Ui.has("日夜模式") && Ui.has("全屏"))
        // Leaving fullscreen restores the top bar without rotating the device back to portrait.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, RuntimeEnvironment.getApplication().resources.configuration.orientation)
    }

    @Test
    fun fullscreenHidesTheTopBarUntilThePlayerIsLeft() {
        // A back press while in fullscreen must leave the player entirely, so the platform
        // screen's "当前:" and the top bar show again.
        val controller = start()
        Ui.click("虎牙")
        Ui.click("英雄联盟主播1")
        waitForVideo()
        Ui.click("全屏")
        Ui.waitUntil { Ui.has("退出全屏") && !Ui.has("日夜模式") }
        controller.get().onBackPressedDispatcher.onBackPressed()
        Ui.idle(500)
        assertTrue(Ui.has("日夜模式") && Ui.has("当前:"))
    }

    @Test
    fun theDrawersSlidersAreSavedWithTheStoresLimitsAndSizeThePanel() {
        val appState = AppState(FakeDtvRepository(), store)
        host { PlayerScreen(appState, room(Platform.Huya)) }
        waitForVideo()
        Ui.click("播放设置")
        Ui.slide("弹幕字号", 1.3f)
        Ui.slide("横屏弹幕字号", 1.5f)
        Ui.slide("弹幕不透明度", 0.5f)
        Ui.slide("弹幕区域", 0.75f)
        // Each slider writes straight through to the store at the value it was moved to.
        assertEquals(listOf(1.3f, 1.5f, 0.5f, 0.75f), with(store) {
            listOf(loadDanmakuFontScale(), loadLandscapeDanmakuFontScale(), loadDanmakuOpacity(), loadDanmakuAreaFraction())
        })
        val message = Ui.texts().first { it.startsWith("观众") }
        // Portrait danmaku uses the base size times the saved scale: 14 × 1.3 = 18.2.
        assertEquals(14f * 1.3f, Ui.fontSize(message), 0.01f)

        // Out-of-range values meet the store's limits: a font scale of 3 leaves 1.3 in place, and
        // an area fraction of 0 is saved as 0.25.
        appState.danmakuFontScale = 3f
        appState.danmakuAreaFraction = 0f
        assertEquals(1.3f, appState.danmakuFontScale)
        assertEquals(0.25f, store.loadDanmakuAreaFraction())
    }

    @Test
    fun theHeaderFollowsTheStreamerAndGoesBack() {
        start()
        Ui.click("虎牙")
        Ui.click("英雄联盟主播2")
        Ui.waitUntil { Ui.has("播放设置") }
        Ui.click("关注")
        assertTrue(Ui.has("已关注"))
        assertEquals(listOf("英雄联盟主播2"), store.loadFollowedStreamers().map { it.name })
        // Several nodes are labelled "返回", and the last one is taken as the player header's back
        // button.
        Ui.click(Ui.nodes().last { Ui.run { it.label() } == "返回" })
        assertTrue(Ui.has("当前:"))
    }
}
